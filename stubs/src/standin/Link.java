// Stands in for the phone-link sign-in host https://tvlink.example/link: the TV's exchange (LinkClient) under
// /link/api/codes and the page a phone opens at /link, which hands a typed account to the waiting TV once.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps pending sign-in codes in one shared map. create issues a six-character code and a random
 * token. The phone's form submit stores a username and password on that code. The TV's poll with
 * the matching token then receives them once, and the code is removed. Expired codes are swept on
 * every request, and each code's lifetime comes from StandIn.linkExpiresIn, then a system
 * property, then the settings, and otherwise defaults to 600 seconds.
 */
final class Link {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Code> codes = new ConcurrentHashMap<>();

    private static final class Code {
        final String token;
        final long expiresAt;
        String username, password;
        Code(String token, long expiresAt) { this.token = token; this.expiresAt = expiresAt; }
    }

    private Link() {}

    static void reset() { codes.clear(); }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        codes.values().removeIf(c -> c.expiresAt <= System.currentTimeMillis());
        if (path.equals("/link/api/codes") && method.equals("POST")) create(ex);
        else if (path.startsWith("/link/api/codes/") && method.equals("GET")) poll(ex, path.substring(16));
        else if ((path.equals("/link") || path.equals("/link/")) && method.equals("GET")) page(ex, 200, FORM);
        else if (path.equals("/link/submit") && method.equals("POST")) submit(ex);
        else StandIn.text(ex, 404, "Not found");
    }

    private static long lifetime() throws IOException {
        if (StandIn.linkExpiresIn > 0) return StandIn.linkExpiresIn;
        String p = System.getProperty("standin.linkExpiresIn");
        return p != null ? Long.parseLong(p) : Json.num(StandIn.settings(), "linkExpiresIn", 600);
    }

    private static void create(HttpExchange ex) throws IOException {
        long seconds = lifetime();
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            code = b.toString();
        } while (codes.containsKey(code));
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        codes.put(code, new Code(token, System.currentTimeMillis() + seconds * 1000));
        StandIn.json(ex, 201, Json.map("code", code, "token", token, "expiresIn", seconds));
    }

    private static void poll(HttpExchange ex, String code) throws IOException {
        Code c = codes.get(code);
        if (c == null || !c.token.equals(StandIn.query(ex).get("token"))) {
            StandIn.json(ex, 410, Json.map("status", "expired"));
            return;
        }
        synchronized (c) {
            if (c.username == null) {
                long left = Math.max(0, (c.expiresAt - System.currentTimeMillis() + 999) / 1000);
                StandIn.json(ex, 200, Json.map("status", "waiting", "expiresIn", left));
                return;
            }
            // Handed over once: the code is used up.
            codes.remove(code);
            StandIn.json(ex, 200, Json.map("status", "approved", "username", c.username, "password", c.password));
        }
    }

    private static void submit(HttpExchange ex) throws IOException {
        byte[] body = StandIn.body(ex, 16384);
        Map<String, String> form = StandIn.form(body == null ? "" : new String(body, StandardCharsets.UTF_8));
        String code = form.getOrDefault("code", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        Code c = codes.get(code);
        if (c != null) synchronized (c) {
            if (c.username == null && codes.get(code) == c) {
                c.username = form.getOrDefault("username", "").trim();
                c.password = form.getOrDefault("password", "");
                page(ex, 200, "<h1>Sent to your TV</h1><p>Confirm on your TV to finish signing in.</p>");
                return;
            }
        }
        page(ex, 404, "<h1>Code not found or expired</h1><p><a href=\"/link/\">Try again</a> with the code your TV shows now.</p>");
    }

    private static final String FORM = "<h1>Sign in on your TV</h1>"
            + "<form method=\"post\" action=\"/link/submit\">"
            + "<p><label>Code on your TV<br><input name=\"code\" id=\"code\" autocomplete=\"off\" required></label></p>"
            + "<p><label>Username<br><input name=\"username\" autocomplete=\"username\" required></label></p>"
            + "<p><label>Password<br><input name=\"password\" type=\"password\" autocomplete=\"current-password\" required></label></p>"
            + "<p><button type=\"submit\">Send to TV</button></p></form>"
            + "<script>if (location.hash.length > 1) document.getElementById('code').value = decodeURIComponent(location.hash.substring(1));</script>";

    private static void page(HttpExchange ex, int status, String content) throws IOException {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Hit Fire TV phone link</title></head><body>" + content + "</body></html>";
        StandIn.send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
