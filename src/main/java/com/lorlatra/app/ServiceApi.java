/*
 * Builds requests to the signed-in service from the account JSON that Vault returns, and turns the
 * replies into catalog items, category maps, detail objects and live channel lists. The
 * constructor reads the stored account once and derives the base URL and credentials that request
 * and stream place into URLs. catalog, categories and details all go through request, which shares
 * one process-wide, size-limited response cache and a separate timestamp map across every
 * instance. Item holds one movie or show row, can be filled further by enrich with detail fields,
 * and round-trips through json.
 */
package com.lorlatra.app;

import android.content.Context;
import android.util.LruCache;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceApi {
    /**
     * Holds raw response bodies keyed by cacheScope and action; sizeOf counts two bytes per UTF-16
     * char, so the 12 MiB budget holds about 6,291,456 characters before least-recently-used
     * entries are evicted.
     */
    static final LruCache<String, String> responses = new LruCache<String, String>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, String value) { return value.length() * 2; }
    };
    /**
     * Records when each cached key was stored; request treats entries older than five minutes as
     * stale. Every access to this map and to responses in this class holds the responses lock.
     */
    static final Map<String, Long> responseTimes = new HashMap<>();
    final JSONObject stored;
    final String root, user, password, scope, cacheScope;

    /**
     * Throws when Vault has no stored sign-in, and getString throws JSONException when the stored
     * object lacks source; user and password default to empty strings.
     */
    ServiceApi(Context context) throws Exception {
        String raw = new Vault(context).read();
        if (raw == null) throw new Exception("Sign in first");
        stored = new JSONObject(raw);
        // Trailing slashes are stripped so that appending a path starting with a slash gives one
        // separator, e.g. a source ending in two slashes becomes the bare base.
        root = stored.getString("source").replaceAll("/+$", "");
        user = stored.optString("accountUser");
        password = stored.optString("accountPassword");
        scope = hash(root + "\n" + user);
        // cacheScope includes the password, so changing the password yields new cache keys and
        // responses stored under the old credentials are not matched.
        cacheScope = hash(root + "\n" + user + "\n" + password);
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters. Each byte is
     * masked to 0–255 and split into nibbles, e.g. byte 0xAB gives v = 171, 171 >>> 4 = 10 ('a')
     * and 171 & 15 = 11 ('b').
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[bytes.length * 2];
            final char[] chars = "0123456789abcdef".toCharArray();
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 255;
                hex[i * 2] = chars[v >>> 4];
                hex[i * 2 + 1] = chars[v & 15];
            }
            return new String(hex);
        } catch (Exception e) {
            // Any failure, such as NoSuchAlgorithmException from getInstance, is rethrown
            // unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Form-encodes a value for use in a query or path segment using UTF-8; spaces become '+' and
     * reserved characters become percent escapes.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Clears bodies and timestamps together under one lock so request never observes one map
     * emptied while the other still holds entries.
     */
    static void clearResponses() {
        synchronized (responses) { responses.evictAll(); responseTimes.clear(); }
    }

    String request(String action) throws Exception {
        // Only per-item info requests are cached; full listings are always fetched fresh
        boolean cacheableAction = !action.equals("get_vod_streams") && !action.equals("get_vod_categories")
                && !action.equals("get_series") && !action.equals("get_series_categories")
                && (action.startsWith("get_vod_") || action.startsWith("get_series"));
        // The action string carries any item parameters, e.g. get_vod_info&vod_id=42, so each item
        // gets its own key; an action starting with neither get_vod_ nor get_series is not cached.
        String key = cacheScope + ":" + action;
        if (cacheableAction) synchronized (responses) {
            String cached = responses.get(key);
            // A hit counts only within 300000 ms (five minutes) of storing; a missing timestamp
            // defaults to 0, which makes the entry look stale and forces a fetch.
            if (cached != null && System.currentTimeMillis()
                    - responseTimes.getOrDefault(key, 0L) < 300000L) return cached;
        }
        // An empty action leaves out the action parameter entirely.
        String url = root + "/player_api.php?username=" + encode(user) + "&password=" + encode(password)
                + (action.isEmpty() ? "" : "&action=" + action);
        String response = HttpTransport.fetch(url, 48 * 1024 * 1024).body;
        // The lock is not held during the fetch, so two concurrent misses for one key may both
        // fetch; the later put overwrites the earlier body and time.
        if (cacheableAction) synchronized (responses) {
            responses.put(key, response);
            responseTimes.put(key, System.currentTimeMillis());
            // Timestamps for keys the LruCache has evicted would otherwise pile up; once more than
            // 300 are tracked, those without a live cache entry are dropped.
            if (responseTimes.size() > 300) responseTimes.keySet().retainAll(responses.snapshot().keySet());
        }
        return response;
    }

    String stream(String section, String id, String extension) {
        // Only all-digit ids are accepted, so the id never adds path separators or query text;
        // anything else throws IllegalArgumentException.
        if (!id.matches("[0-9]+")) throw new IllegalArgumentException("Invalid stream");
        // An extension that is not 1 to 8 letters or digits falls back to mp4, e.g. mkv is kept
        // but m3u8?x becomes mp4.
        if (!extension.matches("[A-Za-z0-9]{1,8}")) extension = "mp4";
        // Credentials are placed in the path, giving root/section/user/password/id.extension.
        return root + "/" + section + "/" + encode(user) + "/" + encode(password) + "/" + id + "." + extension;
    }

    List<Item> catalog(String type) throws Exception {
        // includeVod defaults to true, so only an explicit false skips the request and returns an
        // empty list. The type movie selects the movie listing; any other type selects the series
        // listing.
        if (!stored.optBoolean("includeVod", true)) return new ArrayList<>();
        JSONArray rows = new JSONArray(request(type.equals("movie") ? "get_vod_streams" : "get_series"));
        List<Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            Item item = Item.from(rows.getJSONObject(i), type);
            // Rows without an id are dropped, and a later row repeating a key already seen is
            // skipped, so the first occurrence wins.
            if (!item.id.isEmpty() && seen.add(item.key())) items.add(item);
        }
        return items;
    }

    /**
     * Maps category_id to category_name in response order; a repeated id keeps its first position
     * but takes the later name.
     */
    LinkedHashMap<String, String> categories(String type) throws Exception {
        JSONArray rows = new JSONArray(request(type.equals("movie") ? "get_vod_categories" : "get_series_categories"));
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            result.put(row.optString("category_id"), row.optString("category_name"));
        }
        return result;
    }

    /**
     * The item parameter becomes part of the action and hence of the cache key, so each item's
     * details are cached separately for five minutes.
     */
    JSONObject details(Item item) throws Exception {
        return new JSONObject(request(item.type.equals("movie")
                ? "get_vod_info&vod_id=" + encode(item.id)
                : "get_series_info&series_id=" + encode(item.id)));
    }

    List<Playlist.Channel> live() throws Exception { return live(stored, root); }

    /**
     * Static so a caller holding only the stored JSON and root can parse channels without
     * constructing a ServiceApi and reading Vault again.
     */
    static List<Playlist.Channel> live(JSONObject stored, String root) throws Exception {
        if (!stored.optBoolean("includeTv", true)) return new ArrayList<>();
        String playlist = stored.getString("playlist");
        // Only a .ts directly before a line break or the end of the text is rewritten, e.g. a line
        // ending 101.ts becomes 101.m3u8 while .ts elsewhere in a line is left alone.
        if (stored.optString("outputFormat", "ts").equals("m3u8"))
            playlist = playlist.replaceAll("\\.ts(?=\\r?\\n|$)", ".m3u8");
        return Playlist.parse(playlist, root);
    }

    static final class Item {
        String id = "", type = "movie", name = "", image = "", backdrop = "", plot = "", cast = "";
        String director = "", genre = "", year = "", rating = "", category = "", extension = "mp4";
        long added;
        String trailer = "", duration = "", channelName = "";
        long programStart, programEnd;
        int seasons;
        boolean reminder;

        /**
         * Entries with a programStart get it appended, so the same id at two start times yields
         * two keys, e.g. movie:7 versus movie:7:5000.
         */
        String key() { return type + ":" + id + (programStart > 0 ? ":" + programStart : ""); }
        /**
         * Maps both an absent key and the literal text null to an empty string.
         */
        static String clean(JSONObject o, String key) {
            String v = o.optString(key, "");
            return v.equals("null") ? "" : v;
        }

        /**
         * Field names differ by type: movies read stream_id, stream_icon and added, any other type
         * reads series_id, cover and last_modified. Only the first backdrop_path entry is kept.
         */
        static Item from(JSONObject o, String type) {
            Item item = new Item();
            item.type = type;
            item.programStart = o.optLong("program_start");
            item.programEnd = o.optLong("program_end");
            item.channelName = clean(o, "channel_name");
            item.reminder = o.optBoolean("reminder");
            item.duration = clean(o, "duration");
            item.seasons = o.optInt("season_count");
            item.id = clean(o, type.equals("movie") ? "stream_id" : "series_id");
            item.name = clean(o, "name");
            item.image = clean(o, type.equals("movie") ? "stream_icon" : "cover");
            item.plot = clean(o, "plot");
            item.cast = clean(o, "cast");
            item.director = clean(o, "director");
            item.genre = clean(o, "genre");
            item.year = clean(o, "year");
            item.rating = clean(o, "rating");
            item.category = clean(o, "category_id");
            item.extension = o.optString("container_extension", "mp4");
            item.added = o.optLong(type.equals("movie") ? "added" : "last_modified");
            item.trailer = clean(o, "youtube_trailer");
            JSONArray art = o.optJSONArray("backdrop_path");
            if (art != null) item.backdrop = art.optString(0, "");
            return item;
        }

        /**
         * Overlays detail fields onto a listing item: each field takes the detail value, then an
         * alternate key where one exists, else keeps its current value. Year and image are filled
         * only while still empty; year takes the first four characters of release_date or
         * releasedate, e.g. 2019-05-01 gives 2019.
         */
        void enrich(JSONObject o) {
            plot = o.optString("plot", o.optString("description", plot));
            cast = o.optString("cast", o.optString("actors", cast));
            director = o.optString("director", director);
            genre = o.optString("genre", genre);
            rating = o.optString("rating", rating);
            duration = o.optString("duration", duration);
            trailer = o.optString("youtube_trailer", trailer);
            String date = o.optString("release_date", o.optString("releasedate", ""));
            if (year.isEmpty() && date.length() >= 4) year = date.substring(0, 4);
            JSONArray art = o.optJSONArray("backdrop_path");
            if (art != null) backdrop = art.optString(0, backdrop);
            if (image.isEmpty()) image = o.optString("movie_image", o.optString("cover", image));
        }

        /**
         * Writes each field under every name from reads for either type, e.g. id as both stream_id
         * and series_id and added as both added and last_modified, so from(json(), type) restores
         * the item whichever type is passed.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("season_count", seasons).put("program_start", programStart)
                        .put("program_end", programEnd).put("channel_name", channelName)
                        .put("reminder", reminder).put("duration", duration)
                        .put("type", type).put("stream_id", id).put("series_id", id).put("name", name)
                        .put("stream_icon", image).put("cover", image).put("plot", plot)
                        .put("cast", cast).put("director", director).put("genre", genre)
                        .put("year", year).put("rating", rating).put("category_id", category)
                        .put("container_extension", extension).put("added", added).put("last_modified", added)
                        .put("youtube_trailer", trailer).put("backdrop_path", new JSONArray().put(backdrop));
            } catch (JSONException ignored) {}
            return o;
        }
    }
}
