/*
 * Wraps another multipart content body, delegating its filename, charset, length and transfer
 * encoding, and sends its bytes through ProgressOutputStream on write. That stream forwards writes
 * in chunks of at most 1024 bytes and checks the client's cancel flag before each chunk. It
 * reports progress to the listener as a percent of the wrapped body's length.
 */
package de.selnodor.directupload.http;

import de.selnodor.core.exception.CancelledException;
import de.selnodor.core.http.HttpClientBase;
import de.selnodor.core.progress.ProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * Wraps a content body and reports the write progress to a listener.
 */
public class ProgressContentBody extends AbstractContentBody {

    private ContentBody body;
    private ProgressListener listener;
    private final HttpClientBase client;

    public ProgressContentBody(String mimeType, ContentBody body, ProgressListener listener, HttpClientBase client) {
        super(mimeType);
        this.body = body;
        this.listener = listener;
        this.client = client;
    }

    @Override
    public String getFilename() {
        return body.getFilename();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new counting stream is created for each writeTo call, so every write starts counting
        // from zero.
        body.writeTo(new ProgressOutputStream(out, listener));
    }

    @Override
    public String getCharset() {
        return body.getCharset();
    }

    @Override
    public long getContentLength() {
        return body.getContentLength();
    }

    @Override
    public String getTransferEncoding() {
        return body.getTransferEncoding();
    }

    public class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        public void write(int c) throws IOException {
            out.write(c);
            bytesWritten += 1;
            // Percent is written divided by length times 100, clamped to 0–100. An unknown length
            // of -1 gives a negative value and so 0, and a length of 0 gives infinity and so 100.
            listener.onProgress((int) Math.min(Math.max(
                    ((float) bytesWritten / getContentLength()) * 100, 0), 100));
        }

        /**
         * For example, 2500 bytes go out as 1024, 1024 and a 452-byte tail. Cancel is checked
         * before each of the three writes, and progress is reported after each full chunk and once
         * at the end. Exactly 1024 bytes go out as a single tail write.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 1024) {
                if (client.isCancelled()){
                    // Throwing here stops the body partway through; uploadBytes catches the cancel
                    // and aborts the request.
                    throw new CancelledException();
                }
                out.write(b, off, 1024);
                bytesWritten += 1024;
                listener.onProgress((int) Math.min(Math.max(
                        ((float) bytesWritten / getContentLength()) * 100, 0), 100));
                off += 1024;
                len -= 1024;
            }
            if (len > 0){
                if (client.isCancelled()){
                    throw new CancelledException();
                }
                out.write(b, off, len);
                bytesWritten += len;
            }
            listener.onProgress((int) Math.min(Math.max(
                    ((float) bytesWritten / getContentLength()) * 100, 0), 100));
        }
    }

}
