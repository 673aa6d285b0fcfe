/*
 * Runs an HTTP server on port 80 of the address that share2. plus the given domain resolves to.
 * While the port is busy it retries the bind every 200 ms for about two minutes, and stop() frees
 * the port. A GetToken request gets a token that encrypts, under the fixed common key, a fresh
 * 24-character session key and the p1 it sent. An ifs.php call takes p1 and p2 from its query or
 * multipart form and decrypts p1 back into that session key and the device. It decrypts p2 with
 * the session key into parameters and hands the m/a action to Cloud. Any other path serves Cloud's
 * file for it or a 404, and a failure before headers are sent gives a 500.
 */
package com.evtenor.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stands in for the app's cloud server (data. / share. / share2. + Constants.SERVER): a small JDK HTTP server on
 * port 80 of the address those names resolve to (the test JVM's hosts file). It speaks the protocol of the app's
 * WipetHttpService: GetToken, then 3DES-encrypted parameters (p1 = token, p2 = parameters), JSON array replies;
 * it serves the files it holds by path. Its data lives in {@link Cloud}, which a run fills and reads.
 */
class CloudServer {

    private static final String COMMON_KEY = "123456789012345678901234";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService pool;

    CloudServer(String domain) throws IOException {
        InetAddress address = InetAddress.getByName("share2." + domain);
        HttpServer s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = HttpServer.create(new InetSocketAddress(address, 80), 50);
            } catch (IOException busy) { // another run holds the port: wait for it
                if (i >= 600) throw busy;
                try { Thread.sleep(200); } catch (InterruptedException e) { throw busy; }
            }
        }
        server = s;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- crypto (the protocol's own 3DES)

    static String encrypt(String plain, String key) throws Exception {
        Cipher c = cipher(Cipher.ENCRYPT_MODE, key);
        byte[] out = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(out) + "\n";
    }

    static String decrypt(String text, String key) throws Exception {
        Cipher c = cipher(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("desede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(key.getBytes())),
                new IvParameterSpec("01234567".getBytes()));
        return c;
    }

    /** A request's decoded parameters plus the device its token was given to. */
    static class Call {
        String device;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String host;

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        /** Absolute URL of a held file, on the share. host of the name the app used. */
        String url(String path) {
            String domain = host.contains(".") ? host.substring(host.indexOf('.') + 1) : host;
            return "http://share." + domain + "/" + path;
        }
    }

    static class Part {
        String name, fileName;
        byte[] data;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/index.php") && "GetToken".equals(query.get("m"))) {
                if (!Cloud.tokenRefused()) {
                    String key = randomKey();
                    String token = URLEncoder.encode(encrypt(key + "," + query.get("p1"), COMMON_KEY), "UTF-8");
                    json(ex, new JSONArray().put(new JSONObject().put("token", token)));
                } else
                    json(ex, new JSONArray().put(new JSONObject().put("success", false).put("status", 1)
                            .put("message", "token refused")));
            } else if (path.equals("/ifs.php")) {
                Call call = new Call();
                call.host = hostOf(ex);
                String p1 = query.get("p1"), p2 = query.get("p2");
                if ("POST".equals(ex.getRequestMethod())) {
                    for (Part part : parseMultipart(ex)) {
                        if (part.fileName != null)
                            call.files.put(part.name, part);
                        else if (part.name.equals("p1"))
                            p1 = URLDecoder.decode(new String(part.data, StandardCharsets.US_ASCII), "UTF-8");
                        else if (part.name.equals("p2"))
                            p2 = URLDecoder.decode(new String(part.data, StandardCharsets.US_ASCII), "UTF-8");
                    }
                }
                String[] session = decrypt(p1, COMMON_KEY).split(",", 2);
                call.device = session.length > 1 ? session[1] : "";
                if (p2 != null && !p2.isEmpty()) {
                    for (String kv : decrypt(p2, session[0]).split("&")) {
                        int eq = kv.indexOf('=');
                        if (eq > 0)
                            call.p.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                }
                String action = query.get("m") + "/" + query.get("a");
                if (action.equals("Download/fileRecommend4"))
                    Cloud.download(ex, call);
                else
                    json(ex, new JSONArray().put(Cloud.answer(action, call)));
            } else {
                byte[] file = Cloud.file(URLDecoder.decode(path.substring(1), "UTF-8"));
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    String type = path.endsWith(".html") ? "text/html; charset=utf-8"
                            : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
                    send(ex, 200, type, file);
                }
            }
        } catch (Exception e) {
            if (ex.getResponseCode() < 0) send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    private static String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "share2.camorama.com";
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    private static String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++)
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    static void json(HttpExchange ex, JSONArray reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0)
                m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static List<Part> parseMultipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Part> parts = new java.util.ArrayList<>();
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
        byte[] body = readAll(ex.getRequestBody());
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII), headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    part.name = attr(line, "name");
                    part.fileName = attr(line, "filename");
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            parts.add(part);
            pos = next + 2;
        }
        return parts;
    }

    private static String attr(String line, String name) {
        int i = line.indexOf(" " + name + "=\"");
        if (i < 0) i = line.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 3;
        return line.substring(s, line.indexOf('"', s));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
