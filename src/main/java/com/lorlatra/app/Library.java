/*
 * Keeps one account's saved titles and watch history in a SharedPreferences store named per
 * account scope and per profile. Keys are a prefix such as saved-, history- or time- followed by
 * the item key. Items are stored as JSON and rebuilt through ServiceApi.Item.from, with history
 * ordered by last-watched time. Static helpers work on a separate progress store passed in by the
 * caller, recording resume positions, durations and which episode a series should resume at.
 * Clearing history removes local keys by prefix and also clears the matching viewing data through
 * ViewingSync.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Library {
    final SharedPreferences prefs;
    final Context context;
    final String scope, profile;
    Library(Context context, String accountScope) {
        scope = accountScope;
        // The profile is fixed at construction; clearHistory later compares it with whichever
        // profile is active then.
        profile = Profiles.active;
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(Profiles.store("library-" + accountScope, profile), Context.MODE_PRIVATE);
    }

    /**
     * Membership depends only on whether the saved- key exists, not on its value.
     */
    boolean saved(ServiceApi.Item item) { return prefs.contains("saved-" + item.key()); }
    void toggle(ServiceApi.Item item) {
        if (saved(item)) prefs.edit().remove("saved-" + item.key()).apply();
        else prefs.edit().putString("saved-" + item.key(), item.json().toString()).apply();
    }
    /**
     * Stores the item and a millisecond timestamp under the same item key; items uses that
     * timestamp for ordering.
     */
    void watched(ServiceApi.Item item) { prefs.edit().putString("history-" + item.key(), item.json().toString()).putLong("time-" + item.key(), System.currentTimeMillis()).apply(); }
    /**
     * prefix is given without the dash, so "history" matches history-movie:5. Values that are not
     * parsable JSON strings are skipped, and a missing type falls back to movie. The result is
     * sorted newest first by time-, and entries with no timestamp come last.
     */
    List<ServiceApi.Item> items(String prefix) {
        List<ServiceApi.Item> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix + "-")) {
                try { JSONObject object = new JSONObject((String) entry.getValue()); list.add(ServiceApi.Item.from(object, object.optString("type", "movie"))); } catch (Exception ignored) {}
            }
        }
        // Most recently watched first.
        list.sort((a, b) -> Long.compare(prefs.getLong("time-" + b.key(), 0), prefs.getLong("time-" + a.key(), 0)));
        return list;
    }
    /**
     * Looks first in the supplied content, then in history, then in saved items, and returns the
     * first match or null. An invalid type/key pair returns null without scanning.
     */
    ServiceApi.Item homeItem(String type, String key, List<ServiceApi.Item> content) {
        ServiceApi.Item item = findHomeItem(type, key, content);
        if (item == null) item = findHomeItem(type, key, items("history"));
        if (item == null) item = findHomeItem(type, key, items("saved"));
        return item;
    }

    static ServiceApi.Item findHomeItem(String type, String key, List<ServiceApi.Item> items) {
        if (!validItemKey(type, key)) return null;
        for (ServiceApi.Item item : items) if (type.equals(item.type) && key.equals(item.key())) return item;
        return null;
    }

    /**
     * Accepts only movie or series keys of the form type:digits. For example, series:42 passes,
     * while movie:abc and episode:3 fail.
     */
    static boolean validItemKey(String type, String key) {
        return ("movie".equals(type) || "series".equals(type))
                && key != null && key.matches(type + ":[0-9]+");
    }

    /**
     * Returns itemKey only when a series key is paired with an episode:digits play key, so
     * (series:42, episode:7) gives series:42. Otherwise it returns the empty string, which callers
     * test with isEmpty.
     */
    static String episodeParent(String itemKey, String playKey) {
        return validItemKey("series", itemKey)
                && playKey != null && playKey.matches("episode:[0-9]+") ? itemKey : "";
    }

    /**
     * Reads the stored position and duration (0 when absent) and passes them to
     * PlaybackProgress.resumePosition as not finished.
     */
    static long savedPosition(SharedPreferences progress, String playKey) {
        return PlaybackProgress.resumePosition(progress.getLong("position-" + playKey, 0),
                progress.getLong("duration-" + playKey, 0), false);
    }

    /**
     * Records the episode as the series' resume target; any other key pair changes nothing.
     */
    static void trackEpisode(SharedPreferences progress, String itemKey, String playKey) {
        String seriesKey = episodeParent(itemKey, playKey);
        if (!seriesKey.isEmpty()) progress.edit().putString("resume-key-" + seriesKey, playKey).apply();
    }

    static void saveProgress(SharedPreferences progress, String itemKey, String playKey,
                             long position, long duration, boolean finished) {
        // A null play key leaves the store untouched.
        if (playKey == null) return;
        SharedPreferences.Editor edit = progress.edit().putLong("position-" + playKey,
                PlaybackProgress.resumePosition(position, duration, finished));
        // A zero or unknown duration does not overwrite one saved earlier.
        if (duration > 0) edit.putLong("duration-" + playKey, duration);
        String seriesKey = episodeParent(itemKey, playKey);
        if (!seriesKey.isEmpty()) edit.putString("resume-key-" + seriesKey, playKey);
        // Only movies and series episodes with a positive position get a new timestamp, so
        // progress saved at position 0 keeps the previous time- value.
        if ((validItemKey("movie", itemKey) || !seriesKey.isEmpty()) && position > 0)
            edit.putLong("time-" + itemKey, System.currentTimeMillis());
        // All keys go through one editor, so they are applied together.
        edit.apply();
    }

    void clearHistory() {
        // A sync capture is taken only while the construction-time profile is still active;
        // otherwise null is passed to ViewingSync.clear.
        ViewingSync.clear(profile.equals(Profiles.active) ? ViewingSync.capture(context, scope) : null, "vod");
        clearHistory(prefs);
    }

    static void clearRecent(Context context, ServiceApi api) {
        // Uses the currently active profile, unlike the instance methods, which keep the
        // construction-time one.
        String active = Profiles.active;
        ViewingSync.clear(ViewingSync.capture(context, api.scope), "live");
        SharedPreferences live = context.getSharedPreferences(Profiles.store("live-history-" + api.scope, active),
                Context.MODE_PRIVATE);
        // Removes the recent entry and every seen. key in a single edit; all other keys stay.
        SharedPreferences.Editor edit = live.edit().remove("recent");
        for (String key : live.getAll().keySet())
            if (key.startsWith("seen.")) edit.remove(key);
        edit.apply();
    }

    /**
     * Leaves saved- entries alone, so bookmarked titles survive a history clear.
     */
    static void clearHistory(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("history-") || key.startsWith("time-")
                    || key.startsWith("position-") || key.startsWith("duration-")
                    || key.startsWith("resume-key-"))
                edit.remove(key);
        edit.apply();
    }
}
