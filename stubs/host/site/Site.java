/*
 * Stand-in for the BriteZo website, on localhost (the JDK's HTTP server), with only what the app
 * calls under /app: the page at server.url, the update feed made from the newest APK in a folder
 * (files named <versionCode>-<versionName>.apk; the sha256 recorded beside one in <file>.sha256, if
 * any, else computed) and the APK itself, and the safety paths, which
 * need the session cookie that login sets and answer "no_duty" for a driver whose owner removed
 * them. Every request it takes is kept in requests.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Site {
    public static final int PORT = 8765;
    /** Each request taken: "POST /app/api/safety/event kind=eyes_closed snapshot=1234 bytes ...". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> removed = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final File apks;

    public Site(File apks) throws IOException {
        this.apks = apks;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** The driver logs in: the value of the "session" cookie the site sets. */
    public String login(String driver) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, driver);
        removed.remove(driver);
        return token;
    }

    /** The driver's owner removes them from the truck or company. */
    public void remove(String driver) { removed.add(driver); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        requests.add(x.getRequestMethod() + " " + path + describe(x, body));
        if (path.equals("/app/")) {
            reply(x, 200, "text/html", "<html><body><h1>BriteZo</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app/api/app/latest")) {
            File apk = newest();
            if (apk == null) { reply(x, 404, "application/json", "{}".getBytes()); return; }
            String[] v = apk.getName().replace(".apk", "").split("-", 2);
            String json = "{\"versionCode\":" + v[0] + ",\"versionName\":\"" + v[1] + "\",\"url\":\"/app/apk/"
                    + apk.getName() + "\",\"size\":" + apk.length() + ",\"sha256\":\"" + recorded(apk) + "\"}";
            reply(x, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/app/apk/") && new File(apks, path.substring(9)).isFile()) {
            reply(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(apks, path.substring(9)).toPath()));
        } else if (path.startsWith("/app/api/safety/")) {
            String driver = driver(x.getRequestHeaders().getFirst("Cookie"));
            if (driver == null) reply(x, 401, "application/json", "{\"error\":\"login\"}".getBytes());
            else if (removed.contains(driver)) reply(x, 403, "application/json", "{\"error\":\"no_duty\"}".getBytes());
            else reply(x, 200, "application/json", "{\"ok\":true}".getBytes());
        } else {
            reply(x, 404, "text/plain", new byte[0]);
        }
    }

    private String driver(String cookie) {
        if (cookie == null) return null;
        Matcher m = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private File newest() {
        File best = null;
        File[] all = apks == null ? null : apks.listFiles((d, n) -> n.matches("\\d+-.+\\.apk"));
        if (all != null) for (File f : all)
            if (best == null || code(f) > code(best)) best = f;
        return best;
    }

    private static int code(File f) { return Integer.parseInt(f.getName().split("-")[0]); }

    /** Multipart parts as name=value (a file part as its size), or a JSON body as it is. */
    private static String describe(HttpExchange x, byte[] body) {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return "";
        if (!type.startsWith("multipart/form-data")) return " " + new String(body, StandardCharsets.UTF_8);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        StringBuilder s = new StringBuilder();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (head < 0 || !name.find()) continue;
            String value = part.substring(head + 4, part.length() - 2);
            s.append(' ').append(name.group(1)).append('=')
                    .append(part.contains("filename=") ? value.length() + " bytes" : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    private static String recorded(File apk) throws IOException {
        File sha = new File(apk.getPath() + ".sha256");
        return sha.isFile() ? Files.readString(sha.toPath()).trim() : sha256(apk);
    }

    private static String sha256(File f) throws IOException {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))
                s.append(String.format("%02x", b));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }
}
