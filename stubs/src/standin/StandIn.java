// Stands in for every outside server the app talks to: starts the IPTV service on http port 25461 (Iptv, Media)
// and one https server on port 443 for config.example (the signed remote config, here), tvlink.example (Link),
// sync.example (Sync), releases.example and downloads.example (Releases). Also the controls tests use.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    static final int HTTP_PORT = 25461;
    private static final String COMMANDS = "standin.commands";
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    static volatile boolean running;

    // Controls for tests (reset by reset()).
    static volatile boolean refuseSyncTokens;
    static volatile int releaseChoice;
    static volatile int linkExpiresIn;

    private StandIn() {}

    public static void main(String[] args) throws Exception {
        start();
        if (!running) { System.err.println("Ports " + HTTP_PORT + "/" + httpsPort() + " are held by another copy."); System.exit(1); }
        System.out.println("Stand-in running: http://service.example:" + HTTP_PORT + " and https port "
                + httpsPort() + " (" + String.join(", ", "config.example", "tvlink.example", "sync.example",
                "releases.example", "downloads.example") + "); data " + data());
        Thread.currentThread().join();
    }

    /**
     * Starts both servers; does nothing while running (in this JVM, from any class loader, e.g. another
     * Robolectric sandbox), or when another copy already holds the ports.
     */
    public static synchronized void start() {
        if (running || System.getProperties().get(COMMANDS) != null) return;
        String bind = System.getProperty("standin.bind", "127.0.0.1");
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        try {
            http = HttpServer.create(new InetSocketAddress(bind, HTTP_PORT), 50);
            http.createContext("/", ex -> handle(ex, "service.example"));
            http.setExecutor(pool);
            https = HttpsServer.create(new InetSocketAddress(bind, httpsPort()), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            https.createContext("/", ex -> handle(ex, null));
            https.setExecutor(pool);
        } catch (Exception e) {
            if (http != null) http.stop(0);
            http = null; https = null;
            pool.shutdownNow();
            // Another copy (e.g. run.sh) serves these ports: treat it as running.
            if (e instanceof BindException && String.valueOf(e.getMessage()).contains("in use")) return;
            throw new IllegalStateException("Stand-in could not start", e);
        }
        http.start();
        https.start();
        running = true;
        // Controls called from a copy of this class in another class loader reach the running one through here.
        System.getProperties().put(COMMANDS, (BiConsumer<String, String>) StandIn::apply);
    }

    /** Really stops listening and closes open connections; stored sync data and link codes are kept. */
    public static void stop() { command("stop", null); }

    /** Clears every control, the sync store and the link codes. */
    public static void reset() { command("reset", null); }

    /** Ends the open live .ts connections of this stream id once (a drop); new connections play on. */
    public static void dropLive(String streamId) { command("dropLive", streamId); }

    /** Makes /live/../ID.ts answer 404 (the .m3u8 still plays), like the data flag tsMissing; false undoes it. */
    public static void tsMissing(String streamId, boolean missing) { command(missing ? "tsMissing" : "tsPresent", streamId); }

    /** Makes both /live/../ID.ts and ID.m3u8 answer 404, as for a stream the service no longer has, until reset(). */
    public static void streamMissing(String streamId) { command("streamMissing", streamId); }

    /** With true, the sync host answers 401 to every request (session included). */
    public static void refuseSyncTokens(boolean refuse) { command("refuseSyncTokens", String.valueOf(refuse)); }

    /** Chooses the release latest.json offers by versionCode; 0 = the newest published one in data/releases. */
    public static void release(int versionCode) { command("release", String.valueOf(versionCode)); }

    /** Lifetime of new phone-link codes in seconds; 0 = property standin.linkExpiresIn, else data/settings.json. */
    public static void linkExpiresIn(int seconds) { command("linkExpiresIn", String.valueOf(seconds)); }

    @SuppressWarnings("unchecked")
    private static void command(String name, String arg) {
        Object serving = System.getProperties().get(COMMANDS);
        if (serving instanceof BiConsumer) ((BiConsumer<String, String>) serving).accept(name, arg);
        else apply(name, arg);
    }

    private static synchronized void apply(String name, String arg) {
        switch (name) {
            case "stop":
                if (!running) return;
                running = false;
                System.getProperties().remove(COMMANDS);
                http.stop(0);
                https.stop(0);
                pool.shutdownNow();
                http = null; https = null;
                break;
            case "reset":
                refuseSyncTokens = false;
                releaseChoice = 0;
                linkExpiresIn = 0;
                Media.reset();
                Sync.reset();
                Link.reset();
                break;
            case "dropLive": Media.drop(arg); break;
            case "tsMissing": Media.tsMissing(arg, true); break;
            case "tsPresent": Media.tsMissing(arg, false); break;
            case "streamMissing": Media.streamMissing(arg); break;
            case "refuseSyncTokens": refuseSyncTokens = Boolean.parseBoolean(arg); break;
            case "release": releaseChoice = Integer.parseInt(arg); break;
            case "linkExpiresIn": linkExpiresIn = Integer.parseInt(arg); break;
            default: throw new IllegalArgumentException(name);
        }
    }

    static int httpsPort() { return Integer.getInteger("standin.httpsPort", 443); }

    private static void handle(HttpExchange ex, String fixedHost) {
        try {
            String host = fixedHost != null ? fixedHost : host(ex);
            String path = ex.getRequestURI().getRawPath();
            if (host.equals("service.example")) Iptv.handle(ex);
            else if (host.equals("config.example") || path.equals("/app-config.json")) config(ex);
            else if (host.equals("tvlink.example") || path.startsWith("/link")) Link.handle(ex);
            else if (host.equals("sync.example") || path.startsWith("/profile/")) Sync.handle(ex);
            else if (host.equals("downloads.example")) Releases.downloads(ex);
            else Releases.handle(ex);
        } catch (Throwable e) {
            try { text(ex, 500, "Stand-in error: " + e); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** The Host header without its port. */
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int colon = h.lastIndexOf(':');
        return (colon > 0 && !h.endsWith("]") ? h.substring(0, colon) : h).toLowerCase();
    }

    // config.example/app-config.json: {payload: base64(config JSON), signature: base64} from data/app-config.json.
    private static void config(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/app-config.json")) { text(ex, 404, "Not found"); return; }
        Map<String, Object> doc = Json.object(json("app-config.json"));
        byte[] payload = Json.write(doc.get("config")).getBytes(StandardCharsets.UTF_8);
        json(ex, 200, Json.map("payload", Base64.getEncoder().encodeToString(payload),
                "signature", doc.get("signature")));
    }

    private static SSLContext ssl() throws Exception {
        File store = new File(dir(), "keystore.jks");
        if (!store.isFile()) {
            // certs.sh makes the keystore and truststore if absent.
            ProcessBuilder b = new ProcessBuilder("bash", new File(root(), "stubs/certs.sh").getPath());
            b.environment().put("STANDIN_DIR", dir().getPath());
            Process p = b.directory(root()).inheritIO().start();
            if (p.waitFor() != 0 || !store.isFile()) throw new IOException("certs.sh failed");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- files ----

    /** The project root: the folder holding stubs/data (property standin.root, the working folder or above the classes). */
    static File root() {
        String p = System.getProperty("standin.root");
        if (p != null) return new File(p).getAbsoluteFile();
        File cwd = new File("").getAbsoluteFile();
        if (new File(cwd, "stubs/data").isDirectory()) return cwd;
        try {
            File f = new File(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) if (new File(f, "stubs/data").isDirectory()) return f;
        } catch (Exception ignored) { }
        return cwd;
    }

    static File data() { return new File(root(), "stubs/data"); }

    /** Where certs.sh keeps keystore.jks and truststore.jks (property standin.dir, else target/stubs). */
    static File dir() {
        String p = System.getProperty("standin.dir");
        return p != null ? new File(p).getAbsoluteFile() : new File(root(), "target/stubs");
    }

    static byte[] file(String relative) throws IOException {
        return Files.readAllBytes(new File(data(), relative).toPath());
    }

    static Object json(String relative) throws IOException {
        return Json.parse(new String(file(relative), StandardCharsets.UTF_8));
    }

    static Map<String, Object> settings() throws IOException { return Json.object(json("settings.json")); }

    // ---- HTTP helpers ----

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(decode(k), decode(v));
        }
        return out;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s; }
    }

    /** The request body, or null when it is longer than limit. */
    static byte[] body(HttpExchange ex, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1;) {
                if (out.size() + n > limit) return null;
                out.write(b, 0, n);
            }
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
