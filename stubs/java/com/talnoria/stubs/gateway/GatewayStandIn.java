// Stand-in for the app's HTTPS gateway (not the real service) and its update channel, for tests and a console
// start under Robolectric only: one HTTPS server on 127.0.0.1 with all state in memory. Host app.example serves
// updates (GET /updates/...); any other host is the gateway (POST /v1/<action>).
package com.talnoria.stubs.gateway;

import static com.talnoria.stubs.gateway.StandInSupport.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

public final class GatewayStandIn {
    private static final Set<String> OPEN_ACTIONS = Set.of("phoneCode", "phoneLogin", "login", "plans");
    private static final String UPDATES = "/updates/android/production/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");
    private static GatewayStandIn shared;

    private final Map<String, Action> actions = new HashMap<>();
    private final GatewayActions gateway = new GatewayActions(actions);
    private Release release;
    private int cutNextDownloadAfter = -1;

    private record Release(int versionCode, String version, byte[] apk, String notes) {
        String path() {
            return UPDATES + "App-" + version + "-android.apk";
        }
    }

    /** The stand-in of this JVM (class loader) on 127.0.0.1:443, started by the first call. */
    public static synchronized GatewayStandIn shared() {
        if (shared == null) {
            shared = start(443);
        }
        return shared;
    }

    /** Starts a stand-in with its own empty state on 127.0.0.1 and the given port. */
    public static GatewayStandIn start(int port) {
        try {
            return new GatewayStandIn(port);
        } catch (Exception e) {
            throw new IllegalStateException("gateway stand-in could not start on 127.0.0.1:" + port, e);
        }
    }

    private GatewayStandIn(int port) throws Exception {
        PracticeActions.register(actions);
        SSLContext ssl = sslContext(System.getProperty("standin.keystore"), System.getProperty("standin.password"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "gateway-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private static SSLContext sslContext(String keystore, String password) throws Exception {
        if (keystore == null || password == null) {
            throw new IllegalStateException("set the system properties standin.keystore and standin.password");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    /** The last sign-in code sent to this phone, or null. */
    public synchronized String lastSms(String phone) {
        return gateway.lastSms(phone);
    }

    public synchronized void publishRelease(int versionCode, String version, byte[] apk, String notes) {
        release = new Release(versionCode, version, apk.clone(), notes);
    }

    public synchronized void withdrawRelease() {
        release = null;
    }

    /** The next APK response sends only this many body bytes, then the connection closes. */
    public synchronized void cutNextDownloadAfter(int bytes) {
        cutNextDownloadAfter = bytes;
    }

    private void handle(HttpExchange exchange) {
        try {
            exchange.getResponseHeaders().set("X-Request-Id", randomHex(8));
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d*$", "");
            try {
                if (host.equalsIgnoreCase("app.example")) {
                    serveUpdate(exchange);
                } else {
                    serveGateway(exchange);
                }
            } catch (ApiError e) {
                if (e.retryAfter > 0) {
                    exchange.getResponseHeaders().set("Retry-After", String.valueOf(e.retryAfter));
                }
                sendJson(exchange, e.status, error(e.code, e.getMessage()));
            } catch (Exception e) {
                sendJson(exchange, 500, error("INTERNAL", String.valueOf(e)));
            }
        } catch (IOException e) {
            // The client has gone; nobody is left to answer.
        } finally {
            exchange.close();
        }
    }

    private static String error(String code, String message) {
        return obj("error", obj("message", message, "code", code)).toString();
    }

    private void serveGateway(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/v1/") ? path.substring(4) : "";
        Action action = actions.get(name);
        if (action == null || !exchange.getRequestMethod().equals("POST")) {
            throw fail(404, "NOT_FOUND", "没有这个接口：" + exchange.getRequestMethod() + " " + path);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (name.equals("reviewGenerate")) {
            Thread.sleep(1_500); // slow on purpose, so the app can try cancelling
        }
        String reply;
        synchronized (this) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            GatewayActions.Device device = OPEN_ACTIONS.contains(name) ? null : gateway.authenticate(authorization);
            reply = action.run(parse(body), device).toString();
        }
        sendJson(exchange, 200, reply);
    }

    private void serveUpdate(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Release current;
        int cut;
        synchronized (this) {
            current = release;
            cut = current != null && path.equals(current.path()) ? cutNextDownloadAfter : -1;
            cutNextDownloadAfter = cut >= 0 ? -1 : cutNextDownloadAfter;
        }
        if (current == null || !exchange.getRequestMethod().equals("GET")) {
            throw fail(404, "NOT_FOUND", "没有已发布的版本");
        }
        if (path.equals(UPDATES + "latest.json")) {
            sendJson(exchange, 200, obj("schema", 1, "applicationId", "com.talnoria.mobile",
                    "versionCode", current.versionCode(), "version", current.version(),
                    "url", "https://app.example" + current.path(), "sha256", sha256(current.apk()),
                    "bytes", current.apk().length, "notes", current.notes()).toString());
            return;
        }
        if (!path.equals(current.path())) {
            throw fail(404, "NOT_FOUND", "没有这个版本：" + path);
        }
        byte[] apk = current.apk();
        // Only the open-ended form bytes=N- is honoured; a closed range such as bytes=0-99, a
        // suffix range or a list of ranges fails the match and gets the whole file with status
        // 200, which HTTP allows a server to do.
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")).trim());
        boolean partial = range.matches();
        long start = partial ? Long.parseLong(range.group(1)) : 0;
        if (start >= apk.length && partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            throw fail(416, "RANGE_NOT_SATISFIABLE", "范围超出文件长度 " + apk.length);
        }
        if (partial) {
            String contentRange = "bytes " + start + "-" + (apk.length - 1) + "/" + apk.length;
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        int length = apk.length - (int) start;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        // When cut short, the server closes the connection instead of finishing the response.
        exchange.getResponseBody().write(apk, (int) start, cut >= 0 ? Math.min(cut, length) : length);
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
