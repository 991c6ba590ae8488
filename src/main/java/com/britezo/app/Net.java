/*
 * Sends POST requests and returns the status together with the body parsed as JSON. postJson and
 * postForm only build the request body; both go through send, which attaches the WebView's cookie
 * for the base URL, posts, and reads either the normal or the error stream. Any exception is
 * turned into a Result with status 0 and a null body, so callers check ok() or status instead of
 * catching. The calls block until a response arrives or a timeout expires.
 */
package com.britezo.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tiny HTTP POST helper. Authenticates with the WebView's own session cookie. Failures are
 * returned as a 0 status, not thrown.
 */
final class Net {
    private Net() {}

    /** Outcome of a POST. status 0 = network/IO error. */
    static final class Result {
        /**
         * This is the HTTP status code, or 0 when the request or the body building failed.
         */
        final int status;
        final JSONObject body; // parsed JSON response, may be null
        Result(int status, JSONObject body) { this.status = status; this.body = body; }
        /**
         * Only 2xx counts as ok, so status 0 is not ok.
         */
        boolean ok() { return status >= 200 && status < 300; }
    }

    /**
     * Any Throwable from CookieManager is turned into null, and the request then goes out without
     * a Cookie header.
     */
    private static String cookie(String url) {
        try { return CookieManager.getInstance().getCookie(url); }
        catch (Throwable t) { return null; }
    }

    /** POST a JSON body to base+path. */
    static Result postJson(String base, String path, String json) {
        // The JSON text is sent as UTF-8 bytes.
        return send(base, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST a multipart/form-data body. {@code fields} are [name,value] text parts (null values
     * are skipped); {@code jpeg} is attached as a "snapshot" file part if non-empty.
     */
    static Result postForm(String base, String path, String[][] fields, byte[] jpeg) {
        // The boundary changes with every call because it is built from System.nanoTime.
        String boundary = "----tn" + System.nanoTime();
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (String[] f : fields) {
                // A part whose value is null is left out entirely.
                if (f[1] == null) continue;
                buf.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (jpeg != null && jpeg.length > 0) {
                buf.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"snapshot\";"
                        + " filename=\"snap.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                buf.write(jpeg);
                buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter ends with "--" after the boundary.
            buf.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(base, path, "multipart/form-data; boundary=" + boundary, buf.toByteArray());
        } catch (Exception e) {
            return new Result(0, null);
        }
    }

    private static Result send(String base, String path, String contentType, byte[] body) {
        HttpURLConnection c = null;
        try {
            // base and path are joined exactly as given.
            c = (HttpURLConnection) new URL(base + path).openConnection();
            // The connect timeout is 15 s and the read timeout is 20 s.
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setRequestProperty("Accept", "application/json");
            // The cookie is looked up for base, not for the full URL.
            String cookie = cookie(base);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }

            int status = c.getResponseCode();
            // Any status of 400 or above reads the error stream, so the server's error JSON is
            // still returned.
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject json = null;
            if (is != null) {
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = is.read(chunk)) > 0) resp.write(chunk, 0, n);
                is.close();
                // A body that is not a JSON object leaves json null, but the status is still
                // returned.
                try { json = new JSONObject(resp.toString("UTF-8")); } catch (Exception ignored) { }
            }
            return new Result(status, json);
        } catch (Exception e) {
            return new Result(0, null);
        } finally {
            // The connection is disconnected on every path, including after a failure.
            if (c != null) c.disconnect();
        }
    }
}
