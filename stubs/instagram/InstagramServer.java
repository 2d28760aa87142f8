package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Instagram private API server, which can't be had: HTTPS on 127.0.0.1 under a key made
 * at start. It keeps the accounts it was started with, logs them in (password checked, {@code csrftoken}
 * cookie handed out), stores photo uploads under their {@code upload_id} and publishes a stored upload with
 * its caption on {@code media/configure/}. Anything else is answered with an error status.
 */
public class InstagramServer {
    /** A published post. */
    public static class Post {
        public final String username;
        public final String caption;
        public final String uploadId;
        public final byte[] photo;

        Post(String username, String caption, String uploadId, byte[] photo) {
            this.username = username;
            this.caption = caption;
            this.uploadId = uploadId;
            this.photo = photo;
        }

        @Override
        public String toString() {
            return username + " posted upload " + uploadId + " (" + photo.length + " bytes) with caption \"" + caption + "\"";
        }
    }

    private static class Upload {
        final String username;
        final byte[] photo;

        Upload(String username, byte[] photo) {
            this.username = username;
            this.photo = photo;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Long> pks = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // csrftoken -> username
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private SSLContext clientContext;

    /** @param accounts user name and password of each account, in turn */
    public InstagramServer(String... accounts) {
        for (int i = 0; i + 1 < accounts.length; i += 2) {
            passwords.put(accounts[i], accounts[i + 1]);
            pks.put(accounts[i], 1000L + i / 2);
        }
    }

    public synchronized void start() throws Exception {
        char[] pass = Long.toHexString(random.nextLong()).toCharArray();
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The API address to give the app. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    /** A context that trusts this server's key, for the app's HTTPS connections. */
    public SSLContext clientContext() {
        return clientContext;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** One line a request: method, path and the status answered. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject reply = new JSONObject();
        int status;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = fail(reply, 405, "method not allowed");
            } else if (path.equals("accounts/login/")) {
                status = login(signedBody(body), reply, exchange);
            } else if (path.equals("upload/photo/")) {
                status = upload(exchange, body, reply);
            } else if (path.equals("media/configure/")) {
                status = configure(exchange, signedBody(body), reply);
            } else {
                status = fail(reply, 404, "unknown endpoint");
            }
        } catch (Exception e) {
            status = fail(reply, 400, "bad request: " + e.getMessage());
        }
        received.add(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private int login(JSONObject request, JSONObject reply, HttpExchange exchange) throws Exception {
        String username = request.getString("username");
        if (!request.getString("password").equals(passwords.get(username))) {
            return fail(reply, 400, "The password you entered is incorrect.");
        }
        String token = Long.toHexString(random.nextLong());
        sessions.put(token, username);
        exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + pks.get(username) + "; Path=/");
        reply.put("logged_in_user", new JSONObject().put("pk", pks.get(username)).put("username", username));
        reply.put("status", "ok");
        return 200;
    }

    private int upload(HttpExchange exchange, byte[] body, JSONObject reply) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> parts = multipart(body, boundary);
        String username = session(exchange, parts.containsKey("_csrftoken") ? new String(parts.get("_csrftoken"), StandardCharsets.UTF_8) : null);
        if (username == null) {
            return fail(reply, 403, "CSRF token missing or incorrect");
        }
        if (!parts.containsKey("upload_id") || !parts.containsKey("photo")) {
            return fail(reply, 400, "upload_id and photo are required");
        }
        String uploadId = new String(parts.get("upload_id"), StandardCharsets.UTF_8);
        uploads.put(uploadId, new Upload(username, parts.get("photo")));
        reply.put("upload_id", uploadId);
        reply.put("status", "ok");
        return 200;
    }

    private int configure(HttpExchange exchange, JSONObject request, JSONObject reply) throws Exception {
        String username = session(exchange, request.optString("_csrftoken", null));
        if (username == null) {
            return fail(reply, 403, "CSRF token missing or incorrect");
        }
        String uploadId = request.optString("upload_id");
        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.username.equals(username)) {
            return fail(reply, 400, "Unknown upload " + uploadId);
        }
        uploads.remove(uploadId);
        Post post = new Post(username, request.optString("caption"), uploadId, upload.photo);
        posts.add(post);
        reply.put("media", new JSONObject().put("pk", posts.size()).put("caption", post.caption));
        reply.put("status", "ok");
        return 200;
    }

    /** The account whose csrftoken cookie the request carries, when the token given in the body matches it. */
    private String session(HttpExchange exchange, String token) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null || token == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("csrftoken") && pair[1].equals(token)) {
                return sessions.get(token);
            }
        }
        return null;
    }

    private static int fail(JSONObject reply, int status, String message) {
        try {
            reply.put("status", "fail");
            reply.put("message", message);
        } catch (Exception ignored) {
        }
        return status;
    }

    /** The JSON of a form body {@code signed_body=<signature>.<json>&ig_sig_key_version=..}. */
    private static JSONObject signedBody(byte[] body) throws Exception {
        for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair[0].equals("signed_body")) {
                String signed = URLDecoder.decode(pair[1], "UTF-8");
                return new JSONObject(signed.substring(signed.indexOf('.') + 1));
            }
        }
        throw new IOException("no signed_body");
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) break;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(headersStart, headersEnd);
            int name = headers.indexOf("name=\"") + "name=\"".length();
            String field = headers.substring(name, headers.indexOf('"', name));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - headersEnd - 4);
            parts.put(field, content.toByteArray());
            start = next + 2;
        }
        return parts;
    }
}
