/*
 * Keeps the order and visibility of player menu entries in shared preferences, with separate keys
 * for live and VOD menus. order merges a saved pipe-separated list with the default arrays,
 * visible filters that order by per-item flags for the player, and render builds the settings rows
 * whose dialogs write those same keys.
 */
package com.lorlatra.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PlayerMenu {
    static final String[] LIVE = {"Quick switch", "Search", "Channels list", "Add to Favorites", "Recordings", "Multiview", "Picture-in-picture", "Video tracks", "Audio tracks", "Subtitles", "Video size", "Sleep timer", "Settings"};
    static final String[] VOD = {"TV", "Picture-in-picture", "Video tracks", "Audio tracks", "Subtitles", "Video size", "Playback speed", "Sleep timer", "Settings"};
    static List<String> order(SharedPreferences prefs, boolean movies) {
        String[] defaults = movies ? VOD : LIVE;
        List<String> result = new ArrayList<>();
        // Saved names are kept only if they are still among the defaults, and duplicates are
        // dropped. A missing preference splits to one empty string, which matches no default.
        for (String item : prefs.getString("playerMenuOrder." + (movies ? "vod" : "live"), "").split("\\|"))
            if (Arrays.asList(defaults).contains(item) && !result.contains(item)) result.add(item);
        // Defaults missing from the saved list are appended in default order. For example, a saved
        // live order of "Search|Settings" yields Search, Settings, Quick switch, Channels list,
        // and so on.
        for (String item : defaults) if (!result.contains(item)) result.add(item);
        return result;
    }
    static String key(boolean movies, String item) { return "playerMenu." + (movies ? "vod" : "live") + "." + item; }
    static String[] visible(SharedPreferences prefs, boolean movies, boolean favorite) {
        List<String> items = new ArrayList<>();
        for (String item : order(prefs, movies)) {
            // Settings is shown whatever its flag says; every other item defaults to shown.
            if (item.equals("Settings") || prefs.getBoolean(key(movies, item), true)) {
                // The label is swapped after the flag check, so visibility is still stored under
                // "Add to Favorites".
                if (item.equals("Add to Favorites") && favorite) item = "Remove favorite";
                items.add(item);
            }
        }
        return items.toArray(new String[0]);
    }

    static void render(SettingsActivity a, boolean movies) {
        a.label("Select an option to show, hide or move it. Settings always stays available.", 14);
        for (String item : order(a.prefs, movies)) {
            boolean locked = item.equals("Settings");
            boolean enabled = locked || a.prefs.getBoolean(key(movies, item), true);
            a.row(item, enabled ? "Shown" : "Hidden", null, () -> {
                List<String> actions = new ArrayList<>();
                if (!locked) actions.add(enabled ? "Hide" : "Show");
                actions.add("Move up");
                actions.add("Move down");
                new TvDialog(a).setTitle(item).setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String action = actions.get(which);
                    SharedPreferences.Editor editor;
                    if (action.equals("Show") || action.equals("Hide"))
                        editor = a.prefs.edit().putBoolean(key(movies, item), !enabled);
                    else {
                        List<String> current = order(a.prefs, movies);
                        int from = current.indexOf(item);
                        // The target index is clamped, so moving the first item up gives max(0,
                        // -1) = 0 and swaps it with itself, saving the order unchanged.
                        Collections.swap(current, from, Math.max(0, Math.min(current.size() - 1, from + (action.equals("Move up") ? -1 : 1))));
                        editor = a.prefs.edit().putString("playerMenuOrder." + (movies ? "vod" : "live"), String.join("|", current));
                    }
                    editor.apply();
                    a.show();
                }).show();
            });
        }
        a.button("Restore default menu", () -> a.confirm("Restore this player menu?", () -> {
            // Removing the order key and every item flag makes order and visible fall back to the
            // defaults.
            SharedPreferences.Editor editor = a.prefs.edit().remove("playerMenuOrder." + (movies ? "vod" : "live"));
            for (String item : movies ? VOD : LIVE) editor.remove(key(movies, item));
            editor.apply();
            a.show();
        }));
    }
}
