/*
 * Shared machinery for clients built on Apache HttpClient. Subclasses supply the client, context,
 * connection manager and cache, while this class reads response bodies with progress and handles
 * cancelling. cancel() may come from another thread: it sets a volatile flag that the read loop
 * checks, and it aborts the request that RequestInterceptor recorded as it went out. A cancelled
 * client stays cancelled until resetCancel() or reset() is called, so callers must clear the flag
 * before the next request.
 */
package de.selnodor.core.http;

import de.selnodor.core.exception.AbortedException;
import de.selnodor.core.exception.ApiException;
import de.selnodor.core.exception.CancelledException;
import de.selnodor.core.progress.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Base of the app's HTTP clients: holds the client and its session, and lets the user cancel the
 * running request.
 */
public abstract class HttpClientBase {

    /**
     * None of these four are assigned in this class; subclasses must set them before any request,
     * and before reset(), which calls into httpClient and cache.
     */
    protected DefaultHttpClient httpClient;
    protected HttpContext httpContext;
    protected ClientConnectionManager connectionManager;
    protected Map<String, Object> cache;

    /**
     * Both are volatile because they are written and read on different threads.
     */
    private volatile boolean cancelled = false;
    private volatile HttpUriRequest runningRequest;

    /**
     * Each subclass gives its own request timeout in milliseconds.
     */
    protected abstract long getTimeoutMillis();

    /**
     * Reads the body as text. A cancel aborts the request and ends in AbortedException.
     */
    protected String readResponse(HttpUriRequest request, HttpResponse response, ProgressListener listener) throws AbortedException, ApiException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return "";
        }
        try {
            InputStream in = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Negative when the server sends no length, which turns progress reporting off below.
            long length = entity.getContentLength();
            int n;
            try {
                while ((n = in.read(buf)) >= 0) {
                    // Checked after each read, so a cancel stops the loop at the next chunk; the
                    // CancelledException then reaches the catch below like any other I/O error.
                    if (cancelled) {
                        throw new CancelledException();
                    }
                    out.write(buf, 0, n);
                    if (listener != null && length > 0) {
                        // Percent of the declared length read so far: 8192 of 20000 bytes gives
                        // 8192 * 100 / 20000 = 40.
                        listener.onProgress((int) (out.size() * 100 / length));
                    }
                }
            } finally {
                // The stream is closed even when a read fails or the loop is cancelled.
                in.close();
            }
            ContentType type = ContentType.get(entity);
            // Decodes with the charset named in the Content-Type header, falling back to UTF-8
            // when there is none.
            return out.toString(type != null && type.getCharset() != null ? type.getCharset().name() : "UTF-8");
        } catch (IOException e) {
            // Any I/O error seen after cancel() counts as the user's abort, whatever its cause;
            // every other one becomes an ApiException.
            if (cancelled) {
                request.abort();
                throw new AbortedException(e);
            }
            throw new ApiException("Error reading the response!", e);
        }
    }

    /**
     * Marks the client cancelled and aborts the running request.
     */
    public void cancel() {
        // The flag is set before the abort, so the IOException the abort causes in readResponse is
        // already seen as a cancel.
        cancelled = true;
        // Read once into a local because the interceptor may replace the field meanwhile; it is
        // null before the first request, and then only the flag takes effect.
        HttpUriRequest request = runningRequest;
        if (request != null) {
            request.abort();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clears an earlier cancel so it does not abort the next request.
     */
    public void resetCancel() {
        cancelled = false;
    }

    /**
     * Forgets the session: new credentials need a new login.
     */
    public void reset() {
        // Clears a pending cancel as well, so the first request after a reset is not aborted.
        resetCancel();
        httpClient.getCookieStore().clear();
        cache.clear();
    }

    /**
     * Follows redirects after a form POST too, as a browser does.
     */
    public static class RedirectHandler extends DefaultRedirectHandler {
        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
            int status = response.getStatusLine().getStatusCode();
            // Decides by status code alone, without looking at the request method, so a POST
            // answered with 301, 302, 303 or 307 is followed; any other status, such as 300 or
            // 304, is not.
            return status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
                    || status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT;
        }
    }

    /**
     * Remembers the request being sent, so that cancel() can abort it.
     */
    public class RequestInterceptor implements HttpRequestInterceptor {
        /**
         * Called before each request goes out; as an inner class it writes the runningRequest of
         * the client that created it, and it only takes effect once a subclass adds it to
         * httpClient.
         */
        @Override
        public void process(HttpRequest request, HttpContext context) {
            // The client may pass in a RequestWrapper around the request; unwrapping gives the
            // object the caller executed, which is the one cancel() must abort.
            HttpRequest original = request instanceof RequestWrapper ? ((RequestWrapper) request).getOriginal() : request;
            if (original instanceof HttpUriRequest) {
                // Each request sent overwrites the field, so cancel() targets the latest one.
                runningRequest = (HttpUriRequest) original;
            }
        }
    }
}
