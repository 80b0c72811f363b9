// Stands in for the household sync host https://sync.example/profile/api/{session,profiles,sync,activity}
// (FavoriteSyncApi, FavoriteSync, ViewingSync): session tokens for the IPTV accounts, the profile roster, favourites
// merged per profile with per-device acks, and viewing history merged with epochs and base/session conflicts.
// Everything is kept in memory, per IPTV username.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Sync {
    private static final long MAX_NUMBER = 9007199254740991L;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Object[]> tokens = new HashMap<>();   // token -> {user, expiresAt}
    private static final Map<String, Household> households = new HashMap<>();

    private static final class Household {
        Map<String, String> roster = new LinkedHashMap<>();
        final Map<String, Favorites> favorites = new HashMap<>();
        final Map<String, Viewing> viewing = new HashMap<>();
    }

    private static final class Favorites {
        final Map<String, Boolean> on = new HashMap<>();
        final Map<String, Long> acks = new HashMap<>();
    }

    private static final class Viewing {
        long epoch, counter;
        final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
        final Map<String, Long> acks = new HashMap<>();
    }

    /** A request the host refuses with this status. */
    private static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String why) { super(why); this.status = status; }
    }

    private Sync() {}

    static synchronized void reset() { tokens.clear(); households.clear(); }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/profile/api/")) { StandIn.text(ex, 404, "Not found"); return; }
        if (!ex.getRequestMethod().equals("POST")) { StandIn.text(ex, 405, "POST only"); return; }
        Object reply;
        try {
            if (StandIn.refuseSyncTokens) throw new Refused(401, "tokens refused");
            if (!"tv".equals(ex.getRequestHeaders().getFirst("X-HitFire-Sync"))) throw new Refused(400, "not a TV");
            byte[] raw = StandIn.body(ex, 1 << 20);
            if (raw == null) throw new Refused(413, "body too large");
            Map<String, Object> body;
            try { body = Json.object(Json.parse(new String(raw, StandardCharsets.UTF_8))); }
            catch (RuntimeException e) { throw new Refused(400, "bad JSON"); }
            String route = path.substring(13);
            synchronized (Sync.class) {
                if (route.equals("session")) reply = session(body);
                else {
                    Household h = households.computeIfAbsent(user(ex), u -> new Household());
                    switch (route) {
                        case "profiles": reply = profiles(h, body); break;
                        case "sync": reply = favorites(h, body); break;
                        case "activity": reply = activity(h, body); break;
                        default: throw new Refused(404, "no route " + route);
                    }
                }
            }
        } catch (Refused r) {
            StandIn.json(ex, r.status, Json.map("error", r.getMessage()));
            return;
        }
        StandIn.json(ex, 200, reply);
    }

    private static Object session(Map<String, Object> body) throws IOException {
        Map<String, Object> account = Iptv.account(text(body, "username"), text(body, "password"));
        if (account == null || !Iptv.active(account)) throw new Refused(401, "service sign-in refused");
        byte[] t = new byte[32];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        long seconds = Json.num(StandIn.settings(), "syncTokenSeconds", 3600);
        tokens.put(token, new Object[]{account.get("username"), System.currentTimeMillis() + seconds * 1000});
        return Json.map("token", token, "expiresIn", seconds);
    }

    private static String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] s = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (s == null || (long) s[1] <= System.currentTimeMillis()) throw new Refused(401, "token refused");
        return (String) s[0];
    }

    private static Object profiles(Household h, Map<String, Object> body) {
        Map<String, String> next = new LinkedHashMap<>(h.roster);
        for (Object o : list(body, "profiles", 1000)) {
            Map<String, Object> p = object(o);
            String id = profile(p, "id"), name = text(p, "name");
            if (name.isEmpty() || name.length() > 30) throw new Refused(400, "bad name");
            next.put(id, name);
        }
        // Requests are partial, so profiles are only added or renamed; over 32 is the household limit.
        if (next.size() > 32) throw new Refused(409, "profile limit");
        h.roster = next;
        List<Object> out = new ArrayList<>();
        next.forEach((id, name) -> out.add(Json.map("id", id, "name", name)));
        return Json.map("profiles", out);
    }

    private static Object favorites(Household h, Map<String, Object> body) {
        String profile = profile(body, "profile"), device = device(body);
        List<Map<String, Object>> ops = new ArrayList<>();
        for (Object o : list(body, "ops", 250)) {
            Map<String, Object> op = object(o);
            number(op, "seq", 1);
            streamId(text(op, "id"));
            if (!(op.get("on") instanceof Boolean) || op.containsKey("seed") && !(op.get("seed") instanceof Boolean))
                throw new Refused(400, "bad op");
            ops.add(op);
        }
        ops.sort(Comparator.comparingLong(op -> (Long) op.get("seq")));
        Favorites f = h.favorites.computeIfAbsent(profile, p -> new Favorites());
        Map<String, Boolean> before = new HashMap<>(f.on);
        long ack = f.acks.getOrDefault(device, 0L);
        for (Map<String, Object> op : ops) {
            long seq = (Long) op.get("seq");
            if (seq <= ack) continue;   // sent again after a lost answer
            String id = (String) op.get("id");
            // A seed (pre-sync favourite) never overrides what the household already decided.
            if (Json.bool(op, "seed")) { if (Json.bool(op, "on")) f.on.putIfAbsent(id, true); }
            else f.on.put(id, Json.bool(op, "on"));
            ack = seq;
        }
        List<String> set = new ArrayList<>();
        f.on.forEach((id, on) -> { if (on) set.add(id); });
        if (set.size() > 4096) {
            f.on.clear();
            f.on.putAll(before);
            throw new Refused(409, "favourite limit");
        }
        f.acks.put(device, ack);
        set.sort(Comparator.comparing((String id) -> id.length()).thenComparing(id -> id));
        return Json.map("favorites", set, "ack", ack);
    }

    private static Object activity(Household h, Map<String, Object> body) {
        String profile = profile(body, "profile"), device = device(body);
        long epoch = number(body, "epoch", 0);
        List<Map<String, Object>> ops = new ArrayList<>();
        for (Object o : list(body, "ops", 100)) ops.add(viewingOp(object(o)));
        ops.sort(Comparator.comparingLong(op -> (Long) op.get("seq")));
        Viewing v = h.viewing.computeIfAbsent(profile, p -> new Viewing());
        long ack = v.acks.getOrDefault(device, 0L);
        // Changes made in an older epoch (before a clear elsewhere) are acknowledged but not applied.
        boolean stale = epoch != v.epoch;
        List<Object> conflicts = new ArrayList<>();
        for (Map<String, Object> op : ops) {
            long seq = (Long) op.get("seq");
            if (seq <= ack) continue;
            ack = seq;
            if (stale) continue;
            if (op.get("kind").equals("clear")) {
                String scope = (String) op.get("scope");
                for (Map<String, Object> r : v.records.values()) {
                    boolean live = ((String) r.get("key")).startsWith("live:");
                    if (!Json.bool(r, "deleted") && (scope.equals("all") || scope.equals("live") == live)) {
                        r.put("deleted", true);
                        r.put("version", ++v.counter);
                    }
                }
                v.epoch++;
                stale = true;
                continue;
            }
            String key = (String) op.get("key");
            Map<String, Object> r = v.records.get(key);
            boolean write = Json.bool(op, "seed") ? r == null
                    : r == null || ((Long) r.get("version")).equals(op.get("base")) || op.get("session").equals(r.get("session"));
            if (write) {
                v.records.put(key, Json.map("key", key, "item", op.get("item"), "position", op.get("position"),
                        "duration", op.get("duration"), "watchedAt", op.get("watchedAt"), "version", ++v.counter,
                        "deleted", false, "session", op.get("session")));
            } else if (!Json.bool(op, "seed")) conflicts.add(seq);
        }
        if (v.records.size() > 500) {
            // Keep the 500 newest, dropping cleared records first.
            List<Map<String, Object>> order = new ArrayList<>(v.records.values());
            order.sort(Comparator.comparing((Map<String, Object> r) -> !Json.bool(r, "deleted"))
                    .thenComparingLong(r -> (Long) r.get("watchedAt")).thenComparingLong(r -> (Long) r.get("version")));
            for (Map<String, Object> r : order.subList(0, order.size() - 500)) v.records.remove((String) r.get("key"));
        }
        v.acks.put(device, ack);
        List<Object> records = new ArrayList<>();
        for (Map<String, Object> r : v.records.values()) {
            Map<String, Object> copy = new LinkedHashMap<>(r);
            copy.remove("session");
            records.add(copy);
        }
        return Json.map("records", records, "ack", ack, "epoch", v.epoch, "conflicts", conflicts);
    }

    private static Map<String, Object> viewingOp(Map<String, Object> op) {
        number(op, "seq", 1);
        String kind = text(op, "kind");
        if (kind.equals("clear")) {
            String scope = text(op, "scope");
            if (!scope.equals("all") && !scope.equals("live") && !scope.equals("vod")) throw new Refused(400, "bad scope");
            return op;
        }
        if (!kind.equals("set")) throw new Refused(400, "bad kind");
        String key = text(op, "key"), item = text(op, "item");
        int colon = key.indexOf(':');
        String type = colon < 0 ? "" : key.substring(0, colon);
        if (!(type.equals("movie") || type.equals("episode") || type.equals("live"))) throw new Refused(400, "bad key");
        streamId(key.substring(colon + 1));
        if (type.equals("episode") ? !item.startsWith("series:") : !item.equals(key)) throw new Refused(400, "bad item");
        if (type.equals("episode")) streamId(item.substring(7));
        long position = number(op, "position", 0), duration = number(op, "duration", 0);
        number(op, "watchedAt", 0);
        number(op, "base", 0);
        if (position > 604_800_000L || duration > 604_800_000L || type.equals("live") && position + duration != 0)
            throw new Refused(400, "bad position");
        String session = text(op, "session");
        try { if (!UUID.fromString(session).toString().equals(session)) throw new IllegalArgumentException(); }
        catch (IllegalArgumentException e) { throw new Refused(400, "bad session"); }
        if (op.containsKey("seed") && !(op.get("seed") instanceof Boolean)) throw new Refused(400, "bad seed");
        return op;
    }

    // ---- validation ----

    private static Map<String, Object> object(Object o) {
        if (!(o instanceof Map)) throw new Refused(400, "object expected");
        return Json.object(o);
    }

    private static List<Object> list(Map<String, Object> o, String key, int limit) {
        if (!(o.get(key) instanceof List)) throw new Refused(400, key + " expected");
        List<Object> l = Json.array(o.get(key));
        if (l.size() > limit) throw new Refused(413, "too many " + key);
        return l;
    }

    private static String text(Map<String, Object> o, String key) {
        if (!(o.get(key) instanceof String)) throw new Refused(400, key + " expected");
        return (String) o.get(key);
    }

    private static long number(Map<String, Object> o, String key, long min) {
        Object v = o.get(key);
        if (!(v instanceof Long) || (Long) v < min || (Long) v > MAX_NUMBER) throw new Refused(400, "bad " + key);
        return (Long) v;
    }

    private static String profile(Map<String, Object> o, String key) {
        String id = text(o, key);
        if (id.equals("default") || id.equals("kids")) return id;
        try { if (UUID.fromString(id).toString().equals(id) && id.length() == 36) return id; }
        catch (IllegalArgumentException ignored) { }
        throw new Refused(400, "bad profile");
    }

    private static String device(Map<String, Object> o) {
        String d = text(o, "device");
        if (d.isEmpty() || d.length() > 100) throw new Refused(400, "bad device");
        return d;
    }

    private static void streamId(String id) {
        if (!id.matches("[1-9][0-9]{0,19}")) throw new Refused(400, "bad id " + id);
    }
}
