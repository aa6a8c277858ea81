// Stand-in for the app's content and function servers: one HTTPS server on 127.0.0.1:443.
package com.obrerio.nyum.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves {@code <folder>/<host>/<path>} for every host it is reached by, and on
 * functions.example the custom-token and Instagram endpoints. Tokens are {@code <uid>.<signature>},
 * the signature being the lowercase hex HMAC-SHA256 of the uid keyed with SIGNING_KEY.
 * The key store server.jks is read from the folder of the trust store (javax.net.ssl.trustStore),
 * else from stubs/.
 */
public class ContentServer {
    private static final String SIGNING_KEY = "nyum-functions-signing-key";
    private static final String FUNCTIONS_HOST = "functions.example";
    private static final String PASSWORD = "changeit";

    private static ContentServer running;

    private final HttpsServer server;
    private volatile File folder;

    private ContentServer(File folder) throws Exception {
        this.folder = folder;
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore",
                "stubs/truststore.jks"));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(trustStore.getAbsoluteFile()
                .getParentFile(), "server.jks"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1:443, or, when it already runs in this JVM, makes it serve
     * the given folder from now on.
     */
    public static synchronized ContentServer start(File folder) throws Exception {
        if (running == null) {
            running = new ContentServer(folder);
        } else {
            running.folder = folder;
        }
        return running;
    }

    /** Stops the server and frees the port; a later start opens a new one. */
    public void stop() {
        synchronized (ContentServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    /** A token that the Auth stand-in accepts for this uid. */
    private static String token(String uid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(uid.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return uid + "." + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();

        if (FUNCTIONS_HOST.equals(host)) {
            if ("/customToken".equals(path)) {
                String uid = query(exchange, "uid");
                send(exchange, uid == null || uid.isEmpty() ? 400 : 200, "text/plain",
                        uid == null || uid.isEmpty() ? "missing uid" : token(uid));
                return;
            } else if ("/app/redirect".equals(path)) {
                String link = "nyum-instagram-sign://app/instagram-mobile-callback?code="
                        + UUID.randomUUID().toString().replace("-", "");
                send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" "
                        + "content=\"0;url=" + link + "\"></head><body><a href=\"" + link
                        + "\">Sign in with Instagram</a></body></html>");
                return;
            } else if ("/app/instagram-mobile-exchange-code".equals(path)) {
                String code = query(exchange, "code");
                send(exchange, code == null || code.isEmpty() ? 400 : 200, "text/plain",
                        code == null || code.isEmpty() ? "missing code"
                                : token("ig-" + code.replaceAll("[^A-Za-z0-9_-]", "_")));
                return;
            }
        }

        File root = new File(folder, host).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (host.isEmpty() || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html"
                : name.endsWith(".json") || !name.contains(".") ? "application/json"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
