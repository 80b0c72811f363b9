// Stands in for the IPTV service at http://service.example:25461 (an Xtream-style panel): player_api.php (account,
// categories, streams, VOD and series info, catch-up listings), xmltv.php (gzip), the images its data names, and
// the stream paths, which it checks and hands to Media. Data: stubs/data/{accounts,settings,live,vod,series,guide}.json.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

final class Iptv {
    private Iptv() {}

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/player_api.php")) { playerApi(ex); return; }
        if (path.equals("/xmltv.php")) { xmltv(ex); return; }
        if (path.startsWith("/images/")) { image(ex, path.substring(8)); return; }
        String[] p = path.substring(1).split("/", -1);
        boolean stream = p.length == 4 && (p[0].equals("live") || p[0].equals("movie") || p[0].equals("series"))
                || p.length == 5 && p[0].equals("hls") || p.length == 6 && p[0].equals("timeshift");
        if (!stream) { StandIn.text(ex, 404, "Not found"); return; }
        Map<String, Object> account = account(StandIn.decode(p[1]), StandIn.decode(p[2]));
        if (account == null) { StandIn.text(ex, 401, "Wrong username or password"); return; }
        if (!active(account)) { StandIn.text(ex, 403, "Account " + account.get("status")); return; }
        String user = (String) account.get("username");
        String last = p[p.length - 1];
        int dot = last.lastIndexOf('.');
        String id = dot < 0 ? last : last.substring(0, dot), ext = dot < 0 ? "" : last.substring(dot + 1);
        switch (p[0]) {
            case "live": Media.live(ex, user, channel(id), ext); break;
            case "hls": Media.segment(ex, channel(p[3]), id); break;
            case "timeshift": Media.timeshift(ex, channel(id), p[3], StandIn.decode(p[4])); break;
            default: Media.vod(ex, p[0].equals("movie") ? movieFile(id) : episodeFile(id));
        }
    }

    // ---- data ----

    static Map<String, Object> account(String user, String password) throws IOException {
        for (Object o : Json.array(StandIn.json("accounts.json"))) {
            Map<String, Object> a = Json.object(o);
            if (a.get("username").equals(user)) return a.get("password").equals(password) ? a : null;
        }
        return null;
    }

    static boolean active(Map<String, Object> account) {
        return "Active".equalsIgnoreCase(String.valueOf(account.get("status")));
    }

    static List<Map<String, Object>> list(String file, String key) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.array(Json.object(StandIn.json(file)).get(key))) out.add(Json.object(o));
        return out;
    }

    static Map<String, Object> find(String file, String key, String id) throws IOException {
        for (Map<String, Object> m : list(file, key)) if (String.valueOf(m.get("id")).equals(id)) return m;
        return null;
    }

    static Map<String, Object> channel(String id) throws IOException { return find("live.json", "channels", id); }

    static String movieFile(String id) throws IOException {
        Map<String, Object> m = find("vod.json", "movies", id);
        return m == null ? null : (String) m.get("file");
    }

    static String episodeFile(String id) throws IOException {
        Map<String, Object> e = episodes().get(id);
        return e == null ? null : (String) e.get("file");
    }

    /** Every episode by id, each with "season" and "series" added. */
    static Map<String, Map<String, Object>> episodes() throws IOException {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> s : list("series.json", "series"))
            for (Object so : Json.array(s.get("seasons"))) {
                Map<String, Object> season = Json.object(so);
                for (Object eo : Json.array(season.get("episodes"))) {
                    Map<String, Object> e = new LinkedHashMap<>(Json.object(eo));
                    e.put("season", season.get("number"));
                    e.put("series", s.get("id"));
                    out.put(String.valueOf(e.get("id")), e);
                }
            }
        return out;
    }

    static String zone() throws IOException { return (String) StandIn.settings().get("timezone"); }

    // ---- player_api.php ----

    private static void playerApi(HttpExchange ex) throws Exception {
        Map<String, String> q = StandIn.query(ex);
        String action = q.getOrDefault("action", "");
        Map<String, Object> account = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (account == null) {
            StandIn.json(ex, action.isEmpty() ? 200 : 401, Json.map("user_info", Json.map("auth", 0)));
            return;
        }
        if (action.isEmpty()) { StandIn.json(ex, 200, accountInfo(ex, account)); return; }
        if (!active(account)) {
            StandIn.json(ex, 403, Json.map("user_info", Json.map("auth", 1, "status", account.get("status"))));
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/";
        Object out;
        switch (action) {
            case "get_live_categories": out = categories("live.json"); break;
            case "get_vod_categories": out = categories("vod.json"); break;
            case "get_series_categories": out = categories("series.json"); break;
            case "get_live_streams": out = liveStreams(base, q.get("category_id")); break;
            case "get_vod_streams": out = vodStreams(base, q.get("category_id")); break;
            case "get_series": out = seriesList(base, q.get("category_id")); break;
            case "get_vod_info": out = vodInfo(base, q.getOrDefault("vod_id", "")); break;
            case "get_series_info": out = seriesInfo(base, q.getOrDefault("series_id", "")); break;
            case "get_simple_data_table": out = dataTable(q.getOrDefault("stream_id", "")); break;
            default: StandIn.json(ex, 400, Json.map("error", "unknown action " + action)); return;
        }
        StandIn.json(ex, 200, out);
    }

    private static Map<String, Object> accountInfo(HttpExchange ex, Map<String, Object> a) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        // exp_date is recomputed on each request as now plus exp_days (30 by default), so the
        // account never nears expiry however long a test runs, where a real panel reports a
        // stored, fixed expiry.
        Map<String, Object> user = Json.map("username", a.get("username"), "password", a.get("password"),
                "message", "", "auth", 1, "status", a.get("status"),
                "exp_date", String.valueOf(now + Json.num(a, "exp_days", 30) * 86400),
                "is_trial", "0", "active_cons", String.valueOf(Media.connections((String) a.get("username"))),
                "created_at", String.valueOf(Json.num(a, "created", now)),
                "max_connections", String.valueOf(Json.num(a, "max_connections", 1)),
                "allowed_output_formats", List.of("m3u8", "ts"));
        String host = StandIn.host(ex);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone(zone()));
        Map<String, Object> server = Json.map("url", host.isEmpty() ? "service.example" : host,
                "port", String.valueOf(StandIn.HTTP_PORT), "https_port", "", "server_protocol", "http",
                "rtmp_port", "", "timezone", zone(), "timestamp_now", now, "time_now", time.format(new Date()));
        return Json.map("user_info", user, "server_info", server);
    }

    private static List<Object> categories(String file) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(file, "categories"))
            out.add(Json.map("category_id", c.get("id"), "category_name", c.get("name"), "parent_id", 0));
        return out;
    }

    private static List<Object> liveStreams(String base, String category) throws IOException {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, Object> c : list("live.json", "channels")) {
            num++;
            if (category != null && !category.equals(c.get("category"))) continue;
            long archive = Json.num(c, "archiveDays", 0);
            out.add(Json.map("num", num, "name", c.get("name"), "stream_type", "live", "stream_id", c.get("id"),
                    "stream_icon", base + c.get("logo"), "epg_channel_id", c.get("epg"),
                    "added", String.valueOf(c.get("added")), "is_adult", "0", "category_id", c.get("category"),
                    "category_ids", List.of(Long.parseLong((String) c.get("category"))), "custom_sid", "",
                    "tv_archive", archive > 0 ? 1 : 0, "direct_source", "", "tv_archive_duration", archive));
        }
        return out;
    }

    private static String clock(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static Map<String, Object> movieRow(String base, Map<String, Object> m, int num) throws IOException {
        long seconds = Media.seconds((String) m.get("file"));
        return Json.map("num", num, "name", m.get("name"), "title", m.get("name"), "year", m.get("year"),
                "stream_type", "movie", "stream_id", m.get("id"), "stream_icon", base + m.get("poster"),
                "rating", m.get("rating"), "rating_5based", Double.parseDouble((String) m.get("rating")) / 2,
                "added", String.valueOf(m.get("added")), "is_adult", "0", "category_id", m.get("category"),
                "category_ids", List.of(Long.parseLong((String) m.get("category"))),
                "container_extension", m.get("ext"), "custom_sid", "", "direct_source", "",
                "plot", m.get("plot"), "cast", m.get("cast"), "director", m.get("director"), "genre", m.get("genre"),
                "youtube_trailer", m.get("trailer"), "backdrop_path", List.of(base + m.get("backdrop")),
                "duration_secs", seconds, "duration", clock(seconds));
    }

    private static List<Object> vodStreams(String base, String category) throws IOException {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, Object> m : list("vod.json", "movies")) {
            num++;
            if (category == null || category.equals(m.get("category"))) out.add(movieRow(base, m, num));
        }
        return out;
    }

    private static Object vodInfo(String base, String id) throws IOException {
        Map<String, Object> m = find("vod.json", "movies", id);
        if (m == null) return Json.map("info", List.of(), "movie_data", List.of());
        long seconds = Media.seconds((String) m.get("file"));
        Map<String, Object> info = Json.map("name", m.get("name"), "o_name", m.get("name"),
                "cover_big", base + m.get("poster"), "movie_image", base + m.get("poster"),
                "releasedate", m.get("releaseDate"), "youtube_trailer", m.get("trailer"),
                "director", m.get("director"), "actors", m.get("cast"), "cast", m.get("cast"),
                "description", m.get("plot"), "plot", m.get("plot"), "age", "", "country", "",
                "genre", m.get("genre"), "backdrop_path", List.of(base + m.get("backdrop")),
                "duration_secs", seconds, "duration", clock(seconds), "rating", m.get("rating"));
        Map<String, Object> data = Json.map("stream_id", m.get("id"), "name", m.get("name"),
                "added", String.valueOf(m.get("added")), "category_id", m.get("category"),
                "container_extension", m.get("ext"), "custom_sid", "", "direct_source", "");
        return Json.map("info", info, "movie_data", data);
    }

    private static Map<String, Object> seriesRow(String base, Map<String, Object> s, int num) {
        return Json.map("num", num, "name", s.get("name"), "title", s.get("name"),
                "year", ((String) s.get("releaseDate")).substring(0, 4), "series_id", s.get("id"),
                "cover", base + s.get("cover"), "plot", s.get("plot"), "cast", s.get("cast"),
                "director", s.get("director"), "genre", s.get("genre"), "releaseDate", s.get("releaseDate"),
                "release_date", s.get("releaseDate"), "last_modified", String.valueOf(s.get("added")),
                "rating", s.get("rating"), "rating_5based", Double.parseDouble((String) s.get("rating")) / 2,
                "backdrop_path", List.of(base + s.get("backdrop")), "youtube_trailer", s.get("trailer"),
                "episode_run_time", "1", "category_id", s.get("category"),
                "category_ids", List.of(Long.parseLong((String) s.get("category"))),
                "season_count", Json.array(s.get("seasons")).size());
    }

    private static List<Object> seriesList(String base, String category) throws IOException {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Map<String, Object> s : list("series.json", "series")) {
            num++;
            if (category == null || category.equals(s.get("category"))) out.add(seriesRow(base, s, num));
        }
        return out;
    }

    private static Object seriesInfo(String base, String id) throws IOException {
        Map<String, Object> s = find("series.json", "series", id);
        if (s == null) return Json.map("seasons", List.of(), "info", List.of(), "episodes", List.of());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Object so : Json.array(s.get("seasons"))) {
            Map<String, Object> season = Json.object(so);
            long n = Json.num(season, "number", 1);
            List<Object> rows = new ArrayList<>();
            int num = 0;
            for (Object eo : Json.array(season.get("episodes"))) {
                Map<String, Object> e = Json.object(eo);
                long seconds = Media.seconds((String) e.get("file"));
                rows.add(Json.map("id", String.valueOf(e.get("id")), "episode_num", ++num, "title", e.get("title"),
                        "container_extension", e.get("ext"), "custom_sid", "", "added", String.valueOf(s.get("added")),
                        "season", n, "direct_source", "",
                        "info", Json.map("plot", e.get("plot"), "movie_image", base + s.get("cover"),
                                "duration_secs", seconds, "duration", clock(seconds),
                                "releasedate", s.get("releaseDate"))));
            }
            seasons.add(Json.map("air_date", s.get("releaseDate"), "episode_count", rows.size(), "id", n,
                    "name", "Season " + n, "overview", "", "season_number", n, "cover", base + s.get("cover"),
                    "cover_big", base + s.get("cover")));
            episodes.put(String.valueOf(n), rows);
        }
        Map<String, Object> info = seriesRow(base, s, 0);
        info.remove("num");
        return Json.map("seasons", seasons, "info", info, "episodes", episodes);
    }

    // ---- guide ----

    /** One programme: times in epoch ms. */
    static final class Programme {
        final long start, stop;
        final String title, desc;
        Programme(long start, long stop, String title, String desc) {
            this.start = start; this.stop = stop; this.title = title; this.desc = desc;
        }
    }

    /**
     * The channel's programmes from guidePastHours ago to guideFutureHours ahead: guide.json's events placed
     * from the current half hour, and the channel's cycle (live.json) laid end to end from a fixed point in
     * time, leaving out what overlaps an event.
     */
    static List<Programme> programmes(Map<String, Object> channel, long now) throws IOException {
        Map<String, Object> settings = StandIn.settings();
        // Events sit relative to the half hour that now falls in, counted from the epoch, so the
        // guide moves with the clock instead of keeping fixed broadcast times: at 10:47 UTC, slot
        // is 10:30, and an event with start 30 and minutes 60 runs from 11:00 to 12:00.
        long slot = now - now % 1_800_000L;
        long from = now - Json.num(settings, "guidePastHours", 72) * 3_600_000L;
        long to = now + Json.num(settings, "guideFutureHours", 24) * 3_600_000L;
        List<Programme> events = new ArrayList<>();
        for (Object o : Json.array(Json.object(StandIn.json("guide.json")).get("events"))) {
            Map<String, Object> e = Json.object(o);
            if (!String.valueOf(e.get("channel")).equals(String.valueOf(channel.get("id")))) continue;
            long start = slot + Json.num(e, "start", 0) * 60_000L;
            events.add(new Programme(start, start + Json.num(e, "minutes", 60) * 60_000L,
                    (String) e.get("title"), Json.str(e, "desc", "")));
        }
        List<Programme> out = new ArrayList<>(events);
        List<Object> cycle = Json.array(channel.get("cycle"));
        long length = 0;
        for (Object c : cycle) length += ((Number) Json.array(c).get(1)).longValue() * 60_000L;
        if (length > 0) {
            // The cycle is laid from the last multiple of its length at or before from, counted
            // from the epoch, so its items fall on the same times on every request. For example,
            // with a 90-minute cycle and from at 01:00 UTC, t starts at 00:00 UTC, since a day is
            // 16 cycles.
            for (long t = from - Math.floorMod(from, length); t < to; ) {
                for (Object c : cycle) {
                    List<Object> item = Json.array(c);
                    long stop = t + ((Number) item.get(1)).longValue() * 60_000L;
                    boolean free = stop > from && t < to;
                    // A cycle item that overlaps any event is dropped whole rather than cut, so
                    // the guide can have gaps around events.
                    for (Programme e : events) if (t < e.stop && e.start < stop) free = false;
                    String title = (String) item.get(0);
                    if (free) out.add(new Programme(t, stop, title, title + " on " + channel.get("name") + "."));
                    t = stop;
                }
            }
        }
        out.sort((a, b) -> Long.compare(a.start, b.start));
        return out;
    }

    private static Object dataTable(String id) throws IOException {
        Map<String, Object> c = channel(id);
        List<Object> rows = new ArrayList<>();
        if (c != null) {
            long now = System.currentTimeMillis();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(zone()));
            Base64.Encoder b64 = Base64.getEncoder();
            boolean archive = Json.num(c, "archiveDays", 0) > 0;
            for (Programme p : programmes(c, now))
                rows.add(Json.map("id", String.valueOf(p.start / 1000), "epg_id", c.get("epg"),
                        "title", b64.encodeToString(p.title.getBytes(StandardCharsets.UTF_8)), "lang", "en",
                        "start", f.format(new Date(p.start)), "end", f.format(new Date(p.stop)),
                        "description", b64.encodeToString(p.desc.getBytes(StandardCharsets.UTF_8)),
                        "channel_id", c.get("epg"), "start_timestamp", p.start / 1000, "stop_timestamp", p.stop / 1000,
                        "now_playing", p.start <= now && now < p.stop ? 1 : 0,
                        "has_archive", archive && p.stop <= now ? 1 : 0));
        }
        return Json.map("epg_listings", rows);
    }

    // ---- xmltv.php ----

    private static void xmltv(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIn.query(ex);
        Map<String, Object> account = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (account == null || !active(account)) { StandIn.text(ex, 401, "Wrong username or password"); return; }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/";
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone()));
        long now = System.currentTimeMillis();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        List<Map<String, Object>> channels = list("live.json", "channels");
        for (Map<String, Object> c : channels)
            x.append("  <channel id=\"").append(xml(c.get("epg"))).append("\"><display-name>").append(xml(c.get("name")))
                    .append("</display-name><icon src=\"").append(xml(base + c.get("logo"))).append("\"/></channel>\n");
        for (Map<String, Object> c : channels)
            for (Programme p : programmes(c, now))
                x.append("  <programme start=\"").append(f.format(new Date(p.start))).append("\" stop=\"")
                        .append(f.format(new Date(p.stop))).append("\" channel=\"").append(xml(c.get("epg")))
                        .append("\"><title lang=\"en\">").append(xml(p.title)).append("</title><desc lang=\"en\">")
                        .append(xml(p.desc)).append("</desc></programme>\n");
        x.append("</tv>\n");
        byte[] body = x.toString().getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(body); }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        StandIn.send(ex, 200, "application/xml; charset=utf-8", body);
    }

    private static String xml(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- images ----

    private static void image(HttpExchange ex, String name) throws IOException {
        File f = new File(StandIn.data(), "images/" + name);
        if (!name.matches("[A-Za-z0-9._-]+\\.png") || !f.isFile()) { StandIn.text(ex, 404, "No such image"); return; }
        StandIn.send(ex, 200, "image/png", StandIn.file("images/" + name));
    }
}
