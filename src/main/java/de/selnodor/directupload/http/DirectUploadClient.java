/*
 * Talks to the image host's web pages over HTTP and turns the returned HTML into model objects
 * with regular expressions. One shared instance keeps the cookie store and the time of the last
 * successful login. loadAlbums, loadImages and loadImageDetails call login first when that time is
 * 15 minutes old or more, and login counts as successful only when the page fetched afterwards
 * shows the gallery select box. Uploads post a multipart form whose file part is wrapped in
 * ProgressContentBody, so progress and cancellation are handled while the bytes go out. The
 * resulting page, or in gallery mode the link info page it points to, is parsed into an
 * UploadRecord, and failures surface as ApiException, UploadException, LoginException or
 * PageParseException.
 */
package de.selnodor.directupload.http;

import android.text.Html;

import de.selnodor.core.exception.AbortedException;
import de.selnodor.core.exception.ApiException;
import de.selnodor.core.exception.CancelledException;
import de.selnodor.core.http.HttpClientBase;
import de.selnodor.core.http.SslSocketFactory;
import de.selnodor.core.progress.ProgressListener;
import de.selnodor.directupload.model.Gallery;
import de.selnodor.directupload.model.GalleryImage;
import de.selnodor.directupload.model.NamedItem;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.share.ShareFormatter;
import de.selnodor.directupload.util.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Connection settings are fixed in the constructor; everything else is request building plus
 * pattern matching on returned HTML, so a change in the site's markup shows up as empty lists or
 * PageParseException.
 */
public class DirectUploadClient extends HttpClientBase {

    /**
     * Created on the first getInstance call and reused afterwards, so all callers share one cookie
     * store and one login time.
     */
    private static DirectUploadClient instance;
    /**
     * Each upload-result pattern accepts its snippet either as the body of a textarea tag or as a
     * single-quoted value attribute followed by a space, and group 1 is the snippet itself; here
     * it is the page URL of the uploaded file.
     */
    private static final Pattern mainUrlPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(https?://[^<]*directupload.net/file/[^<]+.htm)(?:</textarea>|' )");
    /**
     * Group 1 is the whole BBCode link with thumbnail; group 2 is the thumbnail image URL inside
     * the IMG tag, which parseUploadResult stores as the thumbnail URL.
     */
    private static final Pattern bbcodeThumbPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(\\[URL=https?://[^/]*directupload.net/file/[^\\]]*.htm\\] *\\[IMG\\](https?://[^/]*directupload.net/(?:images|images/user)/\\d+/temp/[^\\[]*)\\[/IMG\\]\\[/URL\\])(?:</textarea>|' )");
    /**
     * HTML anchor wrapping the thumbnail image; the match is still entity-escaped, so
     * parseUploadResult unescapes part of it afterwards.
     */
    private static final Pattern ebayThumbPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(<a href=\"https?://[^\"]*directupload.net/[^\"]*.htm\"[^>]*><img src=\"https?://[^\"]*directupload.net/(?:images|images/user)/[^\"]*\"[^<]*</a>)(?:</textarea>|' )");
    /**
     * BBCode for the full-size image, linked to the site's front page rather than to the file
     * page.
     */
    private static final Pattern bbcodeOrgPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(\\[URL=https?://www.directupload.net\\] *\\[IMG\\]https?://[^/]*directupload.net/images/[^\\[]*\\[/IMG\\]\\[/URL\\])(?:</textarea>|' )");
    /**
     * HTML form of the full-size image, linked to the front page.
     */
    private static final Pattern ebayOrgPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(<a href=\"https?://www.directupload.net\"[^>]*><img src=\"https?://[^\"]*directupload.net/images/[^\"]*\"[^<]*</a>)(?:</textarea>|' )");
    /**
     * Direct image URL; the lazy quantifier stops at the first closing textarea or quote-space.
     */
    private static final Pattern hotlinkPattern = Pattern.compile(
            "(?:<textarea[^>]+>|value=')(https?://[^\"]*directupload.net/images/[^<']*?)(?:</textarea>|' )");
    /**
     * Relative path of the link info page, taken from a window.open call in the gallery-mode
     * upload response.
     */
    private static final Pattern linkInfoPattern = Pattern.compile(
            "window.open\\('(Modules/User/LinkInfo/l_info.php?[^']+)'");

    /**
     * One gallery box on the gallery overview page: group 1 is the name, 2 the image count, 3 the
     * thumbnail URL, 4 the gallery URL, and 5 a second link that parseAlbums does not read. DOTALL
     * lets the match run across line breaks.
     */
    private static final Pattern albumPattern = Pattern.compile("<div style=\"[^\"]*border:[^\"]*3px[^\"]*solid[^\"]*#eaeaea;[^\"]*\"><div style=\"[^\"]*font-size:[^\"]*15px;[^\"]*\">([^<]+)</div><div [^>]+>(\\d+)[^<]+</div><div [^>]+><img src=\"([^\"]+)\"[^>]+></div><div [^>]+><a [^>]+><img [^>]+></a><a href=\"([^\"]+)\"[^>]*><img [^>]+></a><a [^>]+><img [^>]+></a><a href=\"([^\"]+)\"[^>]*><img [^>]+></a></div></div>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * One image entry of a gallery page: group 1 is the image URL, 2 the thumbnail URL, 3 the text
     * after the Details label, and 4 the relative link info path. The reluctant .+? parts keep
     * each match inside one entry.
     */
    private static final Pattern imageListPattern = Pattern.compile("<div[^>]+>[^<]*<table[^>]+>[^<]*<tr>[^<]*<td[^>]+width=\"165\"[^>]*>[^<]*<a[^>]*href=\"([^\"]+)\"[^>]*>[^<]*<img[^>]*src=\"([^\"]+)\"[^>]*>[^<]*</a>.+?Details:[^<]*</font>[^<]*</td>[^<]*<td>[^<]*<font[^>]*>([^<]+)<.+?window.open\\('(Modules/User/LinkInfo/l_info.php[^']+).+?</div>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Start of the gallery select box; its presence is the only thing the login check looks for.
     */
    private static final Pattern gallerySelectPattern = Pattern.compile("<select[^>]*name=\"gal_id\"");
    /**
     * Numeric option value and visible name of one gallery.
     */
    private static final Pattern galleryOptionPattern = Pattern.compile("<option[^>]+value=\"(\\d+)\"[^>]*>([^<]+)</option>");

    /**
     * 15 minutes, which is 900000 ms; a login this old or older is repeated before the next
     * gallery request.
     */
    private final static long cacheTimeoutMillis = TimeUnit.MINUTES.toMillis(15);
    /**
     * Set only when parseGalleries succeeds; the initial 0 makes the first isSessionFresh call
     * return false.
     */
    private long lastLoginMillis = 0;

    public static DirectUploadClient getInstance() {
        if (instance == null) {
            instance = new DirectUploadClient();
        }
        return instance;
    }

    /**
     * Builds one HttpClient for all requests with at most one connection in total and per route,
     * no connection reuse and 20-second connect and read timeouts. Expect: 100-continue is off, so
     * a form body is sent without waiting for an interim reply. connectionManager, httpContext,
     * httpClient and cache are fields of HttpClientBase that are assigned here.
     */
    private DirectUploadClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", new SslSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf8");

        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // Basic credentials are offered only to the host named in this scope, on any port (-1).
        credProvider.setCredentials(new AuthScope("ebay.de", -1), //add BasicAuth to Ebay
                new UsernamePasswordCredentials("UserNameHere", "UserPasswordHere"));

        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpContext = new BasicHttpContext();
        // Credentials reach requests through this shared context.
        httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credProvider);
        httpClient = new DefaultHttpClient(connectionManager, params);
        // Cookies set by any response, such as the login reply, are sent on later requests for the
        // life of this instance.
        httpClient.setCookieStore(new BasicCookieStore());
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        httpClient.setRedirectHandler(new RedirectHandler());
        httpClient.addRequestInterceptor(new RequestInterceptor());
        HttpProtocolParams.setUserAgent(httpClient.getParams(), "Mozilla/5.0 (Linux; Android 5.0.2; Nexus 10 Build/LRX22G) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.93 Safari/537.36");
        // Lets a redirect chain revisit a URL it has already passed through instead of failing.
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
        cache = new HashMap<>();
    }

    /**
     * Reads the gallery list from the page fetched after login and doubles as the login check.
     * Without the gal_id select the credentials are taken as wrong, so a failed login is logged
     * and LoginException is thrown. On success the login time is stored, and isSessionFresh
     * measures from it.
     */
    private List<NamedItem> parseGalleries(String content) throws LoginException {
        List<NamedItem> galleries = new ArrayList<NamedItem>();
        Matcher galleryTagMatcher = gallerySelectPattern.matcher(content);
        if (!galleryTagMatcher.find()) {
            Analytics.logLogin(false);
            throw new LoginException("Login failed! Wrong credentials!");
        }
        // Cuts the text down to this one select box, so options of other selects on the page are
        // ignored.
        int end = content.indexOf("</select>", galleryTagMatcher.start());
        String galleryTags = content.substring(galleryTagMatcher.start(), end);
        Matcher matcher = galleryOptionPattern.matcher(galleryTags);
        while (matcher.find()) {
            long id = Long.parseLong(matcher.group(1));
            // An option with id 0 is left out; for example, options 0, 12 and 37 give two items.
            if (id == 0) {
                continue;
            }
            // Html.fromHtml decodes entities in the name, so &amp; becomes &.
            String name = Html.fromHtml(matcher.group(2)).toString();
            galleries.add(new NamedItem(id, name));
        }
        Analytics.logLogin(true);
        lastLoginMillis = System.currentTimeMillis();

        return galleries;
    }

    /**
     * Appends one GalleryImage per entry found on a gallery page to list. A page without entries
     * adds nothing, and that is how loadImages detects the last page.
     */
    private void parseImages(String content, ArrayList<GalleryImage> list) {
        Matcher matcher = imageListPattern.matcher(content);
        while (matcher.find()) {
            String url = Html.fromHtml(matcher.group(1).trim()).toString();
            String thumbUrl = Html.fromHtml(matcher.group(2).trim()).toString();
            String imageInfo = Html.fromHtml(matcher.group(3).trim()).toString();
            String linkInfoUrl = Html.fromHtml(matcher.group(4).trim()).toString();
            // The link info path is usually relative, so it is prefixed with the site root; a path
            // that already starts with the root is kept as it is.
            if (!linkInfoUrl.startsWith("https://www.directupload.net/")) {
                linkInfoUrl = "https://www.directupload.net/" + linkInfoUrl;
            }
            list.add(new GalleryImage(url, thumbUrl, linkInfoUrl, imageInfo));
        }
    }

    /**
     * Extracts the six share snippets in a fixed order and stops at the first missing one with a
     * PageParseException that names it, so a partly changed page yields no partial record.
     * Filename and size are left to the caller, and the timestamp is the parse time.
     */
    private UploadRecord parseUploadResult(String content) throws ApiException, PageParseException {
        UploadRecord result = new UploadRecord();
        Matcher matcher = mainUrlPattern.matcher(content);
        if (matcher.find()) {
            result.setMainUrl(matcher.group(1).trim());
        } else {
            throw new PageParseException("Main URL not found!");
        }
        matcher = ebayThumbPattern.matcher(content);
        if (matcher.find()) {
            // Only &quot; and &gt; are unescaped here; other entities stay as they are.
            result.setHtmlWithThumb(matcher.group(1).trim().replace("&quot;", "\"").replace("&gt;", ">"));
        } else {
            throw new PageParseException("Ebay Thumb URL not found!");
        }
        matcher = bbcodeThumbPattern.matcher(content);
        if (matcher.find()) {
            result.setBbcodeThumb(matcher.group(1).trim());
            // The thumbnail URL is group 2 of the same match, the image URL nested inside the
            // BBCode.
            result.setThumbnailUrl(matcher.group(2).trim());
        } else {
            throw new PageParseException("BBCode Thumb URL not found!");
        }
        matcher = bbcodeOrgPattern.matcher(content);
        if (matcher.find()) {
            result.setBbcodeFull(matcher.group(1).trim());
        } else {
            throw new PageParseException("BBCode org URL not found!");
        }
        matcher = ebayOrgPattern.matcher(content);
        if (matcher.find()) {
            result.setHtmlFull(matcher.group(1).trim().replace("&quot;", "\"").replace("&gt;", ">"));
        } else {
            throw new PageParseException("Ebay org URL not found!");
        }
        matcher = hotlinkPattern.matcher(content);
        if (matcher.find()) {
            result.setHotlink(matcher.group(1).trim());
        } else {
            throw new PageParseException("Hotlink URL not found!");
        }

        ShareFormatter.addMarkdownIfMissing(result);

        result.setTimestamp(new Date());
        return result;
    }


    /**
     * Logs in first when the session is stale, then loads the image's link info page. That page
     * carries the same snippets as an upload result and is parsed the same way; network failures
     * become ApiException.
     */
    public UploadRecord loadImageDetails(GalleryImage image, String user, String password) throws AbortedException, ApiException, LoginException, PageParseException {
        if (!isSessionFresh()) {
            login(user, password);
        }
        try {
            HttpGet get = new HttpGet(image.getLinkInfoUrl());
            HttpResponse response = httpClient.execute(get, httpContext);
            return parseUploadResult(readResponse(get, response, null));
        } catch (IOException e) {
            throw new ApiException("Network error while loading images!", e);
        }
    }

    /**
     * Buffers the whole stream in memory, 2048 bytes per read, until read returns -1, then hands
     * the bytes to uploadBytes. A read failure becomes UploadException, and the stream is read to
     * its end but not closed here.
     */
    public UploadRecord uploadStream(InputStream data, String contentType, String name, boolean thumb, String mail, String galleryId, ProgressListener listener) throws UploadException, AbortedException, PageParseException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int l;
            while ((l = data.read(buf)) >= 0) {
                b.write(buf, 0, l);
            }
            b.flush();
            return uploadBytes(b.toByteArray(), contentType, name, thumb, mail, galleryId, listener);
        } catch (IOException e) {
            throw new UploadException("Network error while uploading image!", e);
        }
    }

    public UploadRecord uploadBytes(byte[] data, String contentType, String name, boolean thumb, String mail, String galleryId, ProgressListener listener) throws UploadException, AbortedException, PageParseException {
        // A non-null, non-empty galleryId selects gallery mode, which uses another endpoint,
        // another file field name and extra form fields; otherwise the anonymous upload form is
        // used.
        final boolean userMode = galleryId != null && galleryId.length() != 0;
        HttpPost post = new HttpPost(userMode ?
                "https://www.directupload.net/index.php?mode=user&act=r_upload" :
                "https://www.directupload.net/index.php?mode=upload");
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            ContentBody cb = new ByteArrayBody(data, contentType, name);
            // Wrapping the file part in ProgressContentBody reports percent progress while the
            // body is written and checks this client's cancel flag between chunks.
            entity.addPart(userMode ? "img_files[]" : "bilddatei", new ProgressContentBody(contentType, cb, listener, this));
            if (userMode) {
                entity.addPart("gal_id", new StringBody(galleryId));
                entity.addPart("file_count", new StringBody("1"));
                entity.addPart("input", new StringBody("file"));
                // Gallery mode sends the remaining form fields with fixed values, one entry per
                // array field to match a file_count of 1.
                entity.addPart("new_gallery_name", new StringBody("Neue Galerie"));
                entity.addPart("image_link[]", new StringBody("Die Bild-URL bitte hier einf\ufffdgen"));
                entity.addPart("img_comments[]", new StringBody(""));
                entity.addPart("image_tags[]", new StringBody(""));
            } else {
                // Anonymous mode sends the file name as file_info.
                entity.addPart("file_info",
                        new StringBody(name));
            }
            // The mail field is added only when it is non-blank after trimming, but the untrimmed
            // value is sent.
            if (mail != null && mail.trim().length() > 0) {
                entity.addPart(
                        "image_mail",
                        new StringBody(mail));
            }
            if (thumb) {
                entity.addPart(
                        "showtext",
                        new StringBody("on"));
            }
            post.setEntity(entity);
            HttpResponse response = httpClient.execute(post, httpContext);
            // Only status 200 is parsed; any other status reads the body and then throws
            // UploadException carrying the code.
            if (response.getStatusLine().getStatusCode() == 200) {
                String content = readResponse(post, response, null);
                if (userMode) {
                    //load the link info page in user mode:
                    Matcher matcher = linkInfoPattern.matcher(content);
                    if (matcher.find()) {
                        HttpGet get = new HttpGet("https://www.directupload.net/" + Html.fromHtml(matcher.group(1)).toString());
                        HttpResponse rresponse = httpClient.execute(get);
                        if (rresponse.getStatusLine().getStatusCode() == 200) {
                            content = readResponse(get, rresponse, null);
                        } else {
                            readResponse(get, rresponse, null);
                            throw new UploadException("Network error while uploading image! HTTP Status: " + rresponse.getStatusLine().getStatusCode());
                        }
                    }
                }
                // A PageParseException from here is not caught below and reaches the caller
                // unchanged.
                UploadRecord result = parseUploadResult(content);
                result.setFilename(name);
                // The size is the uploaded byte count, for example 153600 for a 150 KiB file.
                result.setFileSize(data.length);
                return result;
            } else {
                readResponse(post, response, null);
                throw new UploadException("Network error while uploading image! HTTP Status: " + response.getStatusLine().getStatusCode());
            }

        } catch (CancelledException e) {
            //abort immediately if cancel is received:
            if (!post.isAborted()) {
                // A cancel thrown from ProgressOutputStream during the write ends up here;
                // aborting stops the transfer before AbortedException is thrown.
                post.abort();
            }
            throw new AbortedException(e);
        } catch (ClientProtocolException e) {
            throw new UploadException("Network error while uploading image!", e);
        } catch (IOException e) {
            throw new UploadException("Network error while uploading image!", e);
        } catch (ApiException e) {
            // An ApiException is rethrown as UploadException, like the network errors above.
            throw new UploadException("Network error while uploading image!", e);
        }
    }

    /**
     * Logs in when stale, then requests pages 0, 1, 2 and so on of the gallery, stopping at the
     * first page that adds no entries. For example, pages adding 20, 5 and 0 images return 25
     * after three requests. The page number is appended with '&', so the gallery URL must already
     * carry a query string.
     */
    public List<GalleryImage> loadImages(Gallery gallery, String user, String password) throws AbortedException, ApiException, LoginException {
        if (!isSessionFresh()) {
            login(user, password);
        }
        ArrayList<GalleryImage> list = new ArrayList<GalleryImage>();
        int pageCount = 0;
        int galleryCount;
        do {
            try {
                // This is the list size before the page; the loop condition compares against it to
                // see whether the page added anything.
                galleryCount = list.size();
                HttpGet get = new HttpGet(gallery.getUrl() + "&page=" + (pageCount));
                HttpResponse response = httpClient.execute(get, httpContext);
                String content = readResponse(get, response, null);
                parseImages(content, list);
                pageCount++;
            } catch (IOException e) {
                throw new ApiException("Network error while loading images!", e);
            }
        } while (list.size() > galleryCount);
        return list;
    }


    /**
     * Posts the login form and, on status 200, fetches the upload page and lets parseGalleries
     * decide success from its content and return the galleries. A non-200 reply to the form gives
     * ApiException, and encoding and network errors also become ApiException. Direct callers get
     * the gallery list, while the other methods call this only to refresh the session.
     */
    public List<NamedItem> login(String user, String password) throws AbortedException, ApiException, LoginException {
        try {
            List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
            loginParams.add(new BasicNameValuePair("benutzername", user));
            loginParams.add(new BasicNameValuePair("passwort", password));
            loginParams.add(new BasicNameValuePair("anmelden", "Einloggen"));
            HttpPost post = new HttpPost("https://www.directupload.net/index.php?mode=user&act=r_upload");
            post.setEntity(new UrlEncodedFormEntity(loginParams, "UTF-8"));
            HttpResponse response = httpClient.execute(post, httpContext);
            // The form response body is read but not used; only its status decides the next step.
            String rcontent = readResponse(post, response, null);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpGet get = new HttpGet("https://www.directupload.net/index.php?mode=user&act=r_upload");
                response = httpClient.execute(get, httpContext);
                rcontent = readResponse(get, response, null);
                return parseGalleries(rcontent);
            } else {
                throw new ApiException("Connection failed! " + response.getStatusLine().getStatusCode());
            }
        } catch (UnsupportedEncodingException e) {
            throw new ApiException("Error accessing the internet!", e);
        } catch (ClientProtocolException e) {
            throw new ApiException("Error accessing the internet!", e);
        } catch (IOException e) {
            throw new ApiException("Error accessing the internet!", e);
        }
    }

    /**
     * 20000 ms, the same value as the socket and connect timeouts set in the constructor.
     */
    @Override
    protected long getTimeoutMillis() {
        return 20000;
    }

    /**
     * Builds one Gallery per box on the overview page. A relative gallery URL is prefixed with the
     * site root, and null is passed as the last Gallery argument.
     */
    private List<Gallery> parseAlbums(String content) {
        ArrayList<Gallery> list = new ArrayList<Gallery>();
        Matcher matcher = albumPattern.matcher(content);
        while (matcher.find()) {
            String name = Html.fromHtml(matcher.group(1).trim()).toString();
            int count = Integer.valueOf(matcher.group(2).trim());
            String thumbUrl = matcher.group(3).trim();
            String url = matcher.group(4).trim();
            if (!url.startsWith("https://www.directupload.net/")) {
                url = "https://www.directupload.net/" + url;
            }
            list.add(new Gallery(url, name, thumbUrl, count, null));
        }
        return list;
    }

    /**
     * True while less than cacheTimeoutMillis has passed since the last successful login. For
     * example, a login 10 minutes ago gives 600000 < 900000, so no new login is made.
     */
    private boolean isSessionFresh() {
        return System.currentTimeMillis() - lastLoginMillis < cacheTimeoutMillis;
    }

    /**
     * Logs in when stale, then fetches the gallery overview page and parses its gallery boxes;
     * network errors become ApiException.
     */
    public List<Gallery> loadAlbums(String user, String password) throws AbortedException, ApiException, LoginException {
        if (!isSessionFresh()) {
            login(user, password);
        }
        HttpGet get = new HttpGet("https://www.directupload.net/index.php?mode=user&act=gal");
        try {
            HttpResponse response = httpClient.execute(get, httpContext);
            String content = readResponse(get, response, null);
            return parseAlbums(content);
        } catch (IOException e) {
            throw new ApiException("Network error while loading galleries!", e);
        }
    }


}
