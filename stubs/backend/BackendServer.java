// Stand-in for the app's backend (not servable): a small HTTPS server on this machine (JDK
// HttpsServer + gson) answering what the app asks of https://<domain>/:
//   POST /oapi/method/<name>  the OAPI methods (see OapiMethods), multipart form as OapiRequest sends
//   GET  /oauth/authorize/... the sign-in page OapiRequest's session restore opens; it hands the
//                             token, refresh secret and uid to the app through the page bridge
//   GET  /app/...             the web app page WebViewActivity loads
// The app's domain is "localhost:<port>". Its certificate is stubs/backend/backend.p12 (CN=localhost,
// SAN localhost and 127.0.0.1); a client trusts it through trustThisServer(), which points
// javax.net.ssl.trustStore at stubs/backend/truststore.p12. Paths are relative to the working
// directory (the project root). Settings: stubs/backend/backend-settings.json.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    public static final String DIR = "stubs/backend";
    public static final String KEYSTORE = DIR + "/backend.p12";
    public static final String TRUSTSTORE = DIR + "/truststore.p12";
    public static final String SETTINGS = DIR + "/backend-settings.json";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A signed-in account: what the sign-in page hands to the app. */
    public static final class Session {
        public final long uid;
        public final String token;
        public final long refreshSecret;
        public final String rlPassword;

        Session(long uid, String token, long refreshSecret, String rlPassword) {
            this.uid = uid;
            this.token = token;
            this.refreshSecret = refreshSecret;
            this.rlPassword = rlPassword;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final OapiMethods methods;

    private BackendServer(HttpsServer server, ExecutorService executor, OapiMethods methods) {
        this.server = server;
        this.executor = executor;
        this.methods = methods;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the settings file beside the server. */
    public static BackendServer start(int port) {
        return start(port, SETTINGS);
    }

    public static BackendServer start(int port, String settingsPath) {
        try {
            JsonObject settings;
            try (Reader reader = Files.newBufferedReader(Paths.get(settingsPath), StandardCharsets.UTF_8)) {
                settings = JsonParser.parseReader(reader).getAsJsonObject();
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            // the JVM's preferred TLS provider: under Robolectric that is Conscrypt, whose EC
            // parameters the JDK's own TLS cannot use
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            BackendServer backend = new BackendServer(server, executor, new OapiMethods(settings));
            server.createContext("/oapi/method/", backend::handleOapi);
            server.createContext("/oauth/authorize", backend::handleOauth);
            server.createContext("/app/", backend::handleApp);
            server.start();
            log("listening on https://localhost:" + backend.port() + "/");
            return backend;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("backend stand-in cannot start (run from the project root): " + e, e);
        }
    }

    /**
     * Makes this JVM's default TLS trust the server's certificate (and only it): sets
     * javax.net.ssl.trustStore / trustStorePassword / trustStoreType to stubs/backend/truststore.p12.
     * Call it before the first HTTPS connection of the JVM, since the default SSL context reads
     * these properties once.
     */
    public static void trustThisServer() {
        System.setProperty("javax.net.ssl.trustStore", new File(TRUSTSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ----------- what the backend recorded (copies) ----------- //

    /** How many times an OAPI method (or "/oauth/authorize") was called. */
    public int calls(String method) {
        synchronized (methods) {
            return methods.calls.getOrDefault(method, 0);
        }
    }

    /** Every statistic.install request's fields (v = "1" attribution form, "2" install form). */
    public List<Map<String, String>> installs() {
        synchronized (methods) {
            return new ArrayList<>(methods.installs);
        }
    }

    /** Every accepted user.sessionStarted request's fields, plus "uid". */
    public List<Map<String, String>> sessionsStarted() {
        synchronized (methods) {
            return new ArrayList<>(methods.sessions);
        }
    }

    /** The current push subscriptions by push token: push.subscribe's fields plus "uid". */
    public Map<String, Map<String, String>> pushSubscriptions() {
        synchronized (methods) {
            return new LinkedHashMap<>(methods.pushSubscriptions);
        }
    }

    /** Every purchase reported by billing.androidIAP or billing.androidSyncSubs ("method" tells). */
    public List<Map<String, String>> iapReports() {
        synchronized (methods) {
            return new ArrayList<>(methods.iapReports);
        }
    }

    /** statistic.push counters: total value per field. */
    public Map<String, Long> statCounters() {
        synchronized (methods) {
            return new LinkedHashMap<>(methods.statCounters);
        }
    }

    /** statistic.push V3 events, each as sent. */
    public List<Map<String, String>> statEvents() {
        synchronized (methods) {
            return new ArrayList<>(methods.statEvents);
        }
    }

    /** Signs up a new account (for deviceId, may be null), as the sign-in page would. */
    public Session createSession(String deviceId) {
        return methods.createSession(deviceId);
    }

    // ----------- HTTP ----------- //

    private void handleOapi(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestURI().getPath().substring("/oapi/method/".length());
            if (!exchange.getRequestMethod().equals("POST") && !exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            JsonObject answer = methods.call(method, readForm(exchange));
            log(method + " -> " + (answer.has("error") ? "error " + answer.getAsJsonObject("error").get("code") : "ok"));
            send(exchange, 200, "application/json", answer.toString());
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "internal error: " + e);
        }
    }

    /**
     * /oauth/authorize/<target>/?client_id=..&response_type=token&... On success the page hands the
     * session to the app through window.webviewBridgeNative (save_token, save_secret, save_uid, as
     * WebAppInterface takes them), stores the token cookie and goes on to /app/.
     */
    private void handleOauth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/oauth/authorize".length());
        String target = path.replace("/", "");
        Form query = readForm(exchange);
        try {
            Session s = methods.oauthSignIn(target, query);
            log("/oauth/authorize" + path + " -> signed in uid " + s.uid);
            String token = "{\"token\":\"" + s.token + "\"}";
            String secret = "{\"secret\":" + s.refreshSecret + "}";
            String uid = "{\"uid\":\"" + s.uid + "\"}";
            send(exchange, 200, "text/html; charset=utf-8", page("Signed in",
                    "<p id=\"status\">Signed in as user " + s.uid + "</p>\n"
                    + "<script>\n"
                    + "var bridge = window.webviewBridgeNative;\n"
                    + "if (bridge) {\n"
                    + "  bridge.invokeMethod('save_token', '" + token + "', 0);\n"
                    + "  bridge.invokeMethod('save_secret', '" + secret + "', 0);\n"
                    + "  bridge.invokeMethod('save_uid', '" + uid + "', 0);\n"
                    + "}\n"
                    + "document.cookie = 'token=" + s.token + "; path=/';\n"
                    + "location.replace('/app/');\n"
                    + "</script>"));
        } catch (OapiMethods.OapiException e) {
            log("/oauth/authorize" + path + " -> refused (" + e.code + ")");
            send(exchange, e.code == OapiMethods.CODE_CANT_AUTHORIZE_USER ? 401 : 400, "text/html; charset=utf-8",
                    page("Sign in", "<p id=\"status\">Cannot sign in: " + escape(e.getMessage()) + "</p>"));
        }
    }

    /**
     * The web app's page: tells whether the "token" cookie (set by WebViewActivity) is a valid
     * session, and defines window.webviewBridgeJs for the scripts the app runs in it.
     */
    private void handleApp(HttpExchange exchange) throws IOException {
        Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("Cookie"));
        OapiMethods.Account account = methods.accountOf(cookies.get("token"));
        String who;
        if (account != null) {
            who = "<p id=\"status\">Signed in as user " + account.uid + "</p>";
        } else {
            String signIn = "/oauth/authorize/login/?client_id=" + escape(cookies.getOrDefault("appId", "0"))
                    + "&amp;response_type=token&amp;v=4&amp;tryAutologin=1&amp;vendor=2&amp;device_id="
                    + escape(cookies.getOrDefault("deviceId", ""));
            who = "<p id=\"status\">Not signed in</p>\n<p><a href=\"" + signIn + "\">Sign in</a></p>";
        }
        log("GET " + exchange.getRequestURI().getPath() + " -> " + (account != null ? "uid " + account.uid : "no session"));
        send(exchange, 200, "text/html; charset=utf-8", page("App",
                "<p id=\"page\">Page " + escape(exchange.getRequestURI().getPath()) + "</p>\n" + who + "\n"
                + "<script>\n"
                + "window.webviewBridgeJs = {\n"
                + "  invokeMethod: function (name, data) { console.log('bridge ' + name + ' ' + JSON.stringify(data)); },\n"
                + "  goBack: function () { history.back(); }\n"
                + "};\n"
                + "</script>"));
    }

    private static Form readForm(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        return Form.parse(exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body);
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> map = new LinkedHashMap<>();
        if (header != null) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
