/*
 * Stand-in for the two servers the app talks to, which cannot be had here: the image host
 * www.directupload.net and the update server updates.example. Both names resolve to this machine
 * through the JVM's hosts file (stubs/hosts), and this one HTTPS server on port 443 answers them.
 *
 * It does the host's work from what it holds: uploads are stored and served back, accounts log in
 * with a session cookie, galleries and their images are listed in the markup the app reads. The
 * update server serves android/<package>/motd.json from the folder motdFolder().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request on the loopback address at port 443 over TLS, keyed with the store that
 * javax.net.ssl.trustStore names, and routes each one in handle() by its path or by its mode and
 * act query fields. Accounts, sessions, images and recorded uploads sit in maps shared by the
 * daemon worker threads, and the code reaches them under the lock of the one instance that start()
 * creates. An uploaded file is kept only when ImageIO can decode it. Its links carry the current
 * day and an id counted up in base 36. stallNextAnswer() holds the next upload answer after its
 * opening markup until release() is called or 30 seconds pass.
 */
public final class StandInServer {

    public static final String HOST = "https://www.directupload.net/";
    /** Images listed on one page of a gallery. */
    private static final int PAGE_SIZE = 20;

    private static StandInServer instance;

    private final File motdFolder;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private long nextId = 1;
    private volatile int motdRequests;
    private volatile CountDownLatch stall;
    private volatile boolean stalled;

    private static final class Account {
        final String password;
        final Map<Long, String> galleries = new LinkedHashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    private static final class Image {
        final String id;
        final String name;
        final String ext;
        final byte[] bytes;
        final String day = new SimpleDateFormat("yyMMdd").format(new Date());
        final long galleryId;

        Image(String id, String name, byte[] bytes, long galleryId) {
            this.id = id;
            this.name = name;
            this.ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
            this.bytes = bytes;
            this.galleryId = galleryId;
        }

        String mainUrl() {
            return HOST + "file/d/" + day + "/" + id + "_" + ext + ".htm";
        }

        String hotlink() {
            return HOST + "images/" + day + "/" + id + "." + ext;
        }

        String thumb() {
            return HOST + "images/" + day + "/temp/" + id + "." + ext;
        }
    }

    /**
     * Starts the server once per JVM, with the key store that javax.net.ssl.trustStore names.
     */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    private StandInServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        motdFolder = Files.createTempDirectory("motd").toFile();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    // ---- what a test or run sets and reads ----

    public synchronized void addAccount(String user, String password, String... galleries) {
        Account account = new Account(password);
        for (String gallery : galleries) {
            account.galleries.put(nextId++, gallery);
        }
        accounts.put(user, account);
    }

    /**
     * Stores an image in the named gallery of the account, as an upload into it would.
     */
    public synchronized void addImage(String user, String gallery, String name, byte[] bytes) {
        Account account = accounts.get(user);
        for (Map.Entry<Long, String> entry : account.galleries.entrySet()) {
            if (entry.getValue().equals(gallery)) {
                store(name, bytes, entry.getKey());
            }
        }
    }

    /**
     * The form fields of each upload received; the file's name is under "file", its content type
     * under "type", its length under "bytes" and its image size under "size" ("WIDTHxHEIGHT", or
     * "none" when it is no image).
     */
    public synchronized List<Map<String, String>> uploads() {
        return new ArrayList<>(uploads);
    }

    public File motdFolder() {
        return motdFolder;
    }

    /** How often a message of the day was asked for. */
    public int motdRequests() {
        return motdRequests;
    }

    /** Forgets accounts, sessions, images, uploads and messages of the day. */
    public synchronized void clear() throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(motdFolder.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).filter(file -> !file.equals(motdFolder.toPath())).forEach(file -> file.toFile().delete());
        }
        accounts.clear();
        sessions.clear();
        images.clear();
        uploads.clear();
        nextId = 1;
    }

    /**
     * The next upload's answer stops after its first part until release() or 30 seconds.
     */
    public void stallNextAnswer() {
        stall = new CountDownLatch(1);
    }

    public boolean isStalled() {
        return stalled;
    }

    public void release() {
        CountDownLatch latch = stall;
        if (latch != null) {
            latch.countDown();
        }
    }

    // ---- the host ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String mode = query.get("mode") + "/" + query.get("act");
        boolean post = "POST".equals(exchange.getRequestMethod());

        if (path.startsWith("/android/") && path.endsWith("/motd.json")) {
            motdRequests++;
            File file = new File(motdFolder, path.substring(1));
            if (file.isFile()) {
                send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/images/")) {
            String file = path.substring(path.lastIndexOf('/') + 1);
            Image image = image(file.contains(".") ? file.substring(0, file.indexOf('.')) : file);
            if (image == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/" + ("jpg".equals(image.ext) ? "jpeg" : image.ext), image.bytes);
            }
        } else if (path.equals("/Modules/User/LinkInfo/l_info.php")) {
            Image image = image(query.get("id"));
            Account account = session(exchange);
            if (image == null || account == null || !account.galleries.containsKey(image.galleryId)) {
                page(exchange, "<p>Bild nicht gefunden.</p>");
            } else {
                page(exchange, codes(image));
            }
        } else if ("upload/null".equals(mode) && post) {
            Map<String, Part> parts = parseMultipart(exchange);
            Part file = parts.get("bilddatei");
            Image image = file == null || !isImage(file.bytes) ? null : store(file.fileName, file.bytes, 0);
            record(parts);
            answer(exchange, image == null ? "<p>Die Datei ist kein Bild.</p>" : codes(image));
        } else if ("user/r_upload".equals(mode) && post && isMultipart(exchange)) {
            Map<String, Part> parts = parseMultipart(exchange);
            record(parts);
            Account account = session(exchange);
            Part file = parts.get("img_files[]");
            Part galleryId = parts.get("gal_id");
            if (account == null) {
                page(exchange, loginForm());
            } else if (file == null || !isImage(file.bytes) || galleryId == null
                    || !account.galleries.containsKey(Long.parseLong(galleryId.text()))) {
                answer(exchange, "<p>Der Upload ist fehlgeschlagen.</p>");
            } else {
                Image image = store(file.fileName, file.bytes, Long.parseLong(galleryId.text()));
                answer(exchange, "<p>Upload erfolgreich.</p><a href=\"#\" onclick=\"window.open('Modules/User/LinkInfo/l_info.php?id="
                        + image.id + "','links','width=600')\">Links</a>");
            }
        } else if ("user/r_upload".equals(mode) && post) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            Account account = account(form.get("benutzername"), form.get("passwort"));
            logout(exchange);
            if (account == null) {
                page(exchange, "<p>Benutzername oder Passwort falsch.</p>" + loginForm());
            } else {
                String session = UUID.randomUUID().toString();
                synchronized (this) {
                    sessions.put(session, account);
                }
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                exchange.getResponseHeaders().add("Location", HOST + "index.php?mode=user&act=r_upload");
                send(exchange, 302, "text/html", new byte[0]);
            }
        } else if ("user/r_upload".equals(mode)) {
            Account account = session(exchange);
            page(exchange, account == null ? loginForm() : uploadForm(account));
        } else if ("user/gal".equals(mode)) {
            Account account = session(exchange);
            page(exchange, account == null ? loginForm() : galleries(account));
        } else if ("user/gal_view".equals(mode)) {
            Account account = session(exchange);
            long galleryId = Long.parseLong(query.get("gal_id"));
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
            page(exchange, account == null || !account.galleries.containsKey(galleryId) ? loginForm() : galleryPage(galleryId, page));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Image image(String id) {
        return images.get(id);
    }

    private synchronized Account account(String user, String password) {
        Account account = accounts.get(user);
        return account != null && account.password.equals(password) ? account : null;
    }

    private static String sessionId(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            Matcher matcher = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookies);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private synchronized Account session(HttpExchange exchange) {
        return sessions.get(sessionId(exchange));
    }

    /** A login attempt ends the session it was sent in. */
    private synchronized void logout(HttpExchange exchange) {
        sessions.remove(sessionId(exchange));
    }

    private synchronized Image store(String name, byte[] bytes, long galleryId) {
        Image image = new Image("i" + Long.toString(nextId++, 36), name, bytes, galleryId);
        images.put(image.id, image);
        return image;
    }

    private synchronized void record(Map<String, Part> parts) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Part> entry : parts.entrySet()) {
            Part part = entry.getValue();
            if (part.fileName != null) {
                fields.put("file", part.fileName);
                fields.put("type", part.type);
                fields.put("bytes", String.valueOf(part.bytes.length));
                BufferedImage image = decode(part.bytes);
                fields.put("size", image == null ? "none" : image.getWidth() + "x" + image.getHeight());
            } else {
                fields.put(entry.getKey(), part.text());
            }
        }
        uploads.add(fields);
    }

    private static boolean isImage(byte[] bytes) {
        return decode(bytes) != null;
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    // ---- pages ----

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The six codes of an upload, each in its own text area. */
    private static String codes(Image image) {
        String area = "<textarea class=\"code\" rows=\"2\" readonly>";
        return "<h1>" + escape(image.name) + "</h1>\n"
                + area + image.mainUrl() + "</textarea>\n"
                + area + "<a href=\"" + image.mainUrl() + "\" target=\"_blank\"><img src=\"" + image.thumb() + "\" border=\"0\"></a></textarea>\n"
                + area + "[URL=" + image.mainUrl() + "][IMG]" + image.thumb() + "[/IMG][/URL]</textarea>\n"
                + area + "[URL=" + HOST.substring(0, HOST.length() - 1) + "][IMG]" + image.hotlink() + "[/IMG][/URL]</textarea>\n"
                + area + "<a href=\"" + HOST.substring(0, HOST.length() - 1) + "\" target=\"_blank\"><img src=\"" + image.hotlink() + "\" border=\"0\"></a></textarea>\n"
                + area + image.hotlink() + "</textarea>\n";
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"index.php?mode=user&amp;act=r_upload\"><input type=\"text\" name=\"benutzername\">"
                + "<input type=\"password\" name=\"passwort\"><input type=\"submit\" name=\"anmelden\" value=\"Einloggen\"></form>";
    }

    private static String uploadForm(Account account) {
        StringBuilder page = new StringBuilder("<form method=\"post\" enctype=\"multipart/form-data\" action=\"index.php?mode=user&amp;act=r_upload\">"
                + "<input type=\"file\" name=\"img_files[]\"><select name=\"gal_id\"><option value=\"0\">Keine Galerie</option>");
        for (Map.Entry<Long, String> gallery : account.galleries.entrySet()) {
            page.append("<option value=\"").append(gallery.getKey()).append("\">").append(escape(gallery.getValue())).append("</option>");
        }
        return page.append("</select><input type=\"submit\" value=\"Hochladen\"></form>").toString();
    }

    private synchronized String galleries(Account account) {
        StringBuilder page = new StringBuilder();
        for (Map.Entry<Long, String> gallery : account.galleries.entrySet()) {
            List<Image> content = galleryImages(gallery.getKey());
            String url = "index.php?mode=user&act=gal_view&gal_id=" + gallery.getKey();
            page.append("<div style=\"border: 3px solid #eaeaea;\"><div style=\"font-size: 15px;\">").append(escape(gallery.getValue()))
                    .append("</div><div class=\"count\">").append(content.size()).append(" Bilder</div><div class=\"thumb\"><img src=\"")
                    .append(content.isEmpty() ? HOST + "images/gallery_empty.png" : content.get(0).thumb())
                    .append("\" alt=\"\"></div><div class=\"actions\"><a href=\"#\" title=\"edit\"><img src=\"edit.png\" alt=\"\"></a><a href=\"")
                    .append(url).append("\"><img src=\"view.png\" alt=\"\"></a><a href=\"#\" title=\"share\"><img src=\"share.png\" alt=\"\"></a><a href=\"")
                    .append(url.replace("gal_view", "gal_delete")).append("\"><img src=\"delete.png\" alt=\"\"></a></div></div>\n");
        }
        return page.toString();
    }

    private synchronized List<Image> galleryImages(long galleryId) {
        List<Image> content = new ArrayList<>();
        for (Image image : images.values()) {
            if (image.galleryId == galleryId) {
                content.add(image);
            }
        }
        return content;
    }

    private String galleryPage(long galleryId, int page) {
        List<Image> content = galleryImages(galleryId);
        StringBuilder html = new StringBuilder();
        for (int i = page * PAGE_SIZE; i < Math.min(content.size(), (page + 1) * PAGE_SIZE); i++) {
            Image image = content.get(i);
            html.append("<div class=\"image\"><table border=\"0\"><tr><td valign=\"top\" width=\"165\"><a href=\"").append(image.hotlink())
                    .append("\" target=\"_blank\"><img src=\"").append(image.thumb()).append("\" border=\"0\"></a><br><font size=\"1\">Details:</font></td><td><font size=\"2\">")
                    .append(escape(image.name)).append(", ").append(image.bytes.length).append(" Bytes</font><br><a href=\"#\" onclick=\"window.open('Modules/User/LinkInfo/l_info.php?id=")
                    .append(image.id).append("','links','width=600')\">Links</a></td></tr></table></div>\n");
        }
        return html.toString();
    }

    private static void page(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** An upload's answer: stalls after its first part when a test asked for it. */
    private void answer(HttpExchange exchange, String body) throws IOException {
        CountDownLatch latch = stall;
        if (latch == null) {
            page(exchange, body);
            return;
        }
        stall = null;
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write("<html><body>".getBytes(StandardCharsets.UTF_8));
        out.flush();
        stalled = true;
        try {
            latch.await(30, TimeUnit.SECONDS);
            out.write((body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException | IOException e) {
            // the app gave up on this answer
        } finally {
            stalled = false;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    // ---- requests ----

    private static final class Part {
        String fileName;
        String type;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static boolean isMultipart(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("multipart/form-data");
    }

    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        boundary.find();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String section : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = section.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Part part = new Part();
            part.fileName = fileName.find() ? fileName.group(1) : null;
            Matcher type = Pattern.compile("Content-Type: ([^\\r]+)").matcher(headers);
            part.type = type.find() ? type.group(1) : null;
            String content = section.substring(split + 4);
            part.bytes = content.substring(0, Math.max(0, content.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), part);
        }
        return parts;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
