/*
 * ContentServer: a stand-in for the retail-demo app's content server, for the tests and for a
 * local start. It is not the real server; it serves what lies in three local folders.
 *
 * Start:  java stubs/contentserver/ContentServer.java [--port 8090] [--bind 127.0.0.1]
 *             [--videos DIR] [--images DIR] [--apks DIR] [--sync-hours 4] [--apk-des TEXT]
 * Each option can also be given as a system property named contentserver.OPTION, e.g.
 * -Dcontentserver.sync-hours=2 (an option wins over a property). Folder defaults: content/video,
 * content/image, content/apk under the working directory; a missing folder counts as empty.
 * From code (tests): ContentServer s = ContentServer.start(8090, videoDir, imageDir, apkDir, 4);
 * ... s.stop(); (or start(bind, port, videoDir, imageDir, apkDir, syncHours, apkDes)).
 *
 * POST /content/service takes the app's message (MakeXml):
 *   <com.insure.system.util.Message><value>NAME</value><extra><entry><string>K</string>
 *   <string>V</string></entry>...</extra><command>N</command></com.insure.system.util.Message>
 * and answers, in the shape Xml4Map reads, value "请求成功" and extra/entry(list)/list/map items:
 * - getVideoList / getImageList: the files of the video / image folder whose name before the first
 *   "." (as the app reports it) is not in the comma-separated entry videoName / imageName; keys
 *   VIDEOS_|IMAGES_ ID (1-based position in the folder sorted by name), NAME (name without
 *   extension), SIZE (bytes), URL (http://HOST/content/files/video|image/get/FILE.EXT, the file
 *   name being the 8th "/"-part), DATE (last modified, yyyy-MM-dd HH:mm:ss), MD5 (hex), FLAG ("1").
 *   Files without an extension and hidden files are not listed (the app cannot store them).
 * - getTime: one map, SYNC_TIME = the sync-hours setting.
 * - getApks: the APK of the apk folder (the newest if several), when its version differs from the
 *   entry "code" the device sent, else an empty list. The version comes from the file name,
 *   NAME-VERSION.apk (melrovik-1.1.apk is 1.1; without "-" the whole base name). Keys APKS_ID ("1"),
 *   APKS_NAME (file name), APKS_URL (http://HOST/content/apk//FILE.apk), APKS_DES (the apk-des
 *   setting), APKS_CODE (the version), APKS_FLAG ("1"), APKS_MD5.
 * HOST is the Host header of the request (else bind:port). The folders are read at each request.
 * A message that does not parse, or names another request, gets HTTP 400 with value "请求格式错误"
 * or "未知请求" and no extra.
 * GET /content/files/video/get/NAME, /content/files/image/get/NAME and /content/apk/NAME serve the
 * files (NAME URL-encoded as URLEncoder does it: "+" is a space). "Range: bytes=N-" (or N-M, -S)
 * gives 206 with Content-Range; N equal to the file length gives an empty 206 (so a resumed ".temp"
 * that is already whole is completed by the app); N beyond the length is ignored (200, whole file).
 * One line per request is logged to stdout.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ContentServer {
    public static final String SERVICE_PATH = "/content/service";
    static final String VIDEO_PATH = "/content/files/video/get/";
    static final String IMAGE_PATH = "/content/files/image/get/";
    static final String APK_PATH = "/content/apk/";
    static final String OK = "请求成功";
    static final Pattern RANGE = Pattern.compile("\\s*bytes=(\\d*)-(\\d*)\\s*");

    private final HttpServer server;
    private final ExecutorService executor;
    private final String bind, apkDes;
    private final File videos, images, apks;
    private final int syncHours;

    /** Starts serving at once; port 0 picks a free port (see port()). */
    public static ContentServer start(String bind, int port, File videos, File images, File apks,
            int syncHours, String apkDes) throws IOException {
        return new ContentServer(bind, port, videos, images, apks, syncHours, apkDes);
    }

    /** As above, on 127.0.0.1 with the default APK description "新版本". */
    public static ContentServer start(int port, File videos, File images, File apks, int syncHours)
            throws IOException {
        return start("127.0.0.1", port, videos, images, apks, syncHours, "新版本");
    }

    private ContentServer(String bind, int port, File videos, File images, File apks, int syncHours,
            String apkDes) throws IOException {
        this.bind = bind;
        this.videos = videos;
        this.images = images;
        this.apks = apks;
        this.syncHours = syncHours;
        this.apkDes = apkDes;
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        executor = Executors.newCachedThreadPool(r -> { // daemon: never keeps a test JVM alive
            Thread t = new Thread(r, "contentserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new LinkedHashMap<>();
        String[][] keys = {{"port", "8090"}, {"bind", "127.0.0.1"}, {"videos", "content/video"},
            {"images", "content/image"}, {"apks", "content/apk"}, {"sync-hours", "4"},
            {"apk-des", "新版本"}};
        for (String[] k : keys) o.put(k[0], System.getProperty("contentserver." + k[0], k[1]));
        for (int i = 0; i < args.length; i++) {
            String a = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (!o.containsKey(a) || i + 1 >= args.length) {
                System.err.println("usage: ContentServer [--port N] [--bind ADDR] [--videos DIR]"
                        + " [--images DIR] [--apks DIR] [--sync-hours N] [--apk-des TEXT]");
                System.exit(2);
            }
            o.put(a, args[++i]);
        }
        ContentServer s = start(o.get("bind"), Integer.parseInt(o.get("port")),
                new File(o.get("videos")), new File(o.get("images")), new File(o.get("apks")),
                Integer.parseInt(o.get("sync-hours")), o.get("apk-des"));
        System.out.println("content server on http://" + o.get("bind") + ":" + s.port()
                + SERVICE_PATH + " videos=" + s.videos.getAbsolutePath() + " images="
                + s.images.getAbsolutePath() + " apks=" + s.apks.getAbsolutePath()
                + " syncHours=" + s.syncHours);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String note = "";
        int status;
        try {
            if (path.equals(SERVICE_PATH)) {
                String[] r = ex.getRequestMethod().equals("POST")
                        ? service(ex, ex.getRequestBody().readAllBytes())
                        : new String[] {String.valueOf(send(ex, 405, "POST only")), ""};
                status = Integer.parseInt(r[0]);
                note = r[1];
            } else if (path.startsWith(VIDEO_PATH)) {
                status = serveFile(ex, videos, path.substring(VIDEO_PATH.length()));
            } else if (path.startsWith(IMAGE_PATH)) {
                status = serveFile(ex, images, path.substring(IMAGE_PATH.length()));
            } else if (path.startsWith(APK_PATH)) {
                status = serveFile(ex, apks, path.substring(APK_PATH.length()));
            } else {
                status = send(ex, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            note = e.toString();
            try {
                send(ex, 500, note);
            } catch (IOException | RuntimeException ignored) { // the answer had already begun
            }
        } finally {
            ex.close();
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println("[contentserver] " + ex.getRequestMethod() + " " + path
                + (range != null ? " (" + range + ")" : "") + " -> " + status + " " + note);
    }

    /** Answers one message; returns {status, log note}. */
    private String[] service(HttpExchange ex, byte[] body) throws IOException {
        String value;
        Map<String, String> extra = new LinkedHashMap<>();
        try {
            // Let a stray, unescaped "&" through as text.
            String text = new String(body, StandardCharsets.UTF_8)
                    .replaceAll("&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(null); // no "[Fatal Error]" on stderr: the exception is logged
            Element root = db.parse(new InputSource(new StringReader(text))).getDocumentElement();
            Element v = child(root, "value"), ext = child(root, "extra");
            value = v == null ? "" : v.getTextContent().trim();
            for (Node n = ext == null ? null : ext.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().equals("entry")) {
                    List<String> s = new ArrayList<>();
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) s.add(c.getTextContent());
                    }
                    if (!s.isEmpty()) extra.put(s.get(0), s.size() > 1 ? s.get(1) : "");
                }
            }
        } catch (Exception e) {
            return reply(ex, 400, "请求格式错误", null, "bad message: " + e.getMessage());
        }
        List<Map<String, String>> items;
        switch (value) {
            case "getVideoList":
                items = catalogue(ex, videos, "VIDEOS_", VIDEO_PATH, extra.get("videoName"));
                break;
            case "getImageList":
                items = catalogue(ex, images, "IMAGES_", IMAGE_PATH, extra.get("imageName"));
                break;
            case "getTime":
                items = new ArrayList<>();
                items.add(Map.of("SYNC_TIME", String.valueOf(syncHours)));
                break;
            case "getApks":
                items = apk(ex, extra.get("code"));
                break;
            default:
                return reply(ex, 400, "未知请求", null, "unknown request '" + value + "'");
        }
        return reply(ex, 200, OK, items, value + " " + extra + ", " + items.size() + " item(s)");
    }

    private List<Map<String, String>> catalogue(HttpExchange ex, File dir, String prefix,
            String urlPath, String have) throws IOException {
        Set<String> known = new HashSet<>();
        if (have != null) {
            for (String n : have.split(",")) known.add(n.trim());
        }
        List<Map<String, String>> items = new ArrayList<>();
        File[] files = listFiles(dir);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String base = f.getName().substring(0, f.getName().indexOf('.'));
            if (known.contains(base)) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put(prefix + "ID", String.valueOf(i + 1));
            m.put(prefix + "NAME", base);
            m.put(prefix + "SIZE", String.valueOf(f.length()));
            m.put(prefix + "URL", "http://" + host(ex) + urlPath + f.getName());
            m.put(prefix + "DATE", fmt.format(new Date(f.lastModified())));
            m.put(prefix + "MD5", md5(f));
            m.put(prefix + "FLAG", "1");
            items.add(m);
        }
        return items;
    }

    private List<Map<String, String>> apk(HttpExchange ex, String code) throws IOException {
        List<Map<String, String>> items = new ArrayList<>();
        File newest = null;
        for (File f : listFiles(apks)) {
            if (f.getName().toLowerCase().endsWith(".apk")
                    && (newest == null || f.lastModified() >= newest.lastModified())) newest = f;
        }
        if (newest == null) return items;
        String version = apkVersion(newest.getName());
        if (version.equals(code == null ? null : code.trim())) return items;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("APKS_ID", "1");
        m.put("APKS_NAME", newest.getName());
        m.put("APKS_URL", "http://" + host(ex) + APK_PATH + "/" + newest.getName());
        m.put("APKS_DES", apkDes);
        m.put("APKS_CODE", version);
        m.put("APKS_FLAG", "1");
        m.put("APKS_MD5", md5(newest));
        items.add(m);
        return items;
    }

    /** NAME-VERSION.apk gives VERSION; without "-", the name without ".apk". */
    static String apkVersion(String fileName) {
        String base = fileName.substring(0, fileName.length() - ".apk".length());
        return base.substring(base.lastIndexOf('-') + 1);
    }

    /** Regular, non-hidden files with an extension, sorted by name. */
    private static File[] listFiles(File dir) {
        File[] fs = dir.listFiles(f -> f.isFile() && f.getName().indexOf('.') > 0
                && !f.getName().endsWith("."));
        if (fs == null) return new File[0];
        Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
        return fs;
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty() || !h.matches("[A-Za-z0-9.\\-:\\[\\]]+")) {
            h = bind + ":" + port();
        }
        return h;
    }

    private String[] reply(HttpExchange ex, int status, String value, List<Map<String, String>> items,
            String note) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<com.insure.system.util.Message><value>").append(esc(value)).append("</value>");
        if (items != null) {
            sb.append("<extra><entry><string>list</string>");
            sb.append(items.isEmpty() ? "<list/>" : "<list>");
            for (Map<String, String> m : items) {
                sb.append("<map>");
                for (Map.Entry<String, String> e : m.entrySet()) {
                    sb.append("<entry><string>").append(esc(e.getKey())).append("</string><string>")
                            .append(esc(e.getValue())).append("</string></entry>");
                }
                sb.append("</map>");
            }
            sb.append(items.isEmpty() ? "" : "</list>").append("</entry></extra>");
        }
        sb.append("</com.insure.system.util.Message>");
        send(ex, status, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        return new String[] {String.valueOf(status), note};
    }

    private int serveFile(HttpExchange ex, File dir, String rawName) throws IOException {
        while (rawName.startsWith("/")) rawName = rawName.substring(1);
        String name;
        try {
            name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a broken %-escape
            name = "";
        }
        File f = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !f.isFile()) {
            return send(ex, 404, "no such file: " + name);
        }
        if (!ex.getRequestMethod().equals("GET")) {
            return send(ex, 405, "GET only");
        }
        long len = f.length();
        long from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher rm = range == null ? null : RANGE.matcher(range);
        if (rm != null && rm.matches() && !(rm.group(1).isEmpty() && rm.group(2).isEmpty())) {
            long a, b;
            if (rm.group(1).isEmpty()) { // suffix: the last S bytes
                a = Math.max(0, len - Long.parseLong(rm.group(2)));
                b = len - 1;
            } else {
                a = Long.parseLong(rm.group(1));
                b = rm.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(rm.group(2)));
            }
            if (a <= len && a <= b + 1) { // beyond the end: ignore the range, send it all
                from = a;
                to = b;
                status = 206;
                ex.getResponseHeaders().set("Content-Range",
                        from < len ? "bytes " + from + "-" + to + "/" + len : "bytes */" + len);
            }
        }
        long count = Math.max(0, to - from + 1);
        String type = name.toLowerCase().endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (count == 0) {
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
        return status;
    }

    private static int send(HttpExchange ex, int status, String text) throws IOException {
        return send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
            return String.format("%032x", new java.math.BigInteger(1, d.digest()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    /** XML text: the five markup characters escaped, characters XML 1.0 forbids dropped. */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }
}
