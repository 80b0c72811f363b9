/*
 * Orders lists of video items by a stored sort preference, can then group them by the playlist's
 * category order, and builds the settings rows that edit these preferences.
 */
package com.lorlatra.app;

import android.content.SharedPreferences;

import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class VodSorting {
    static String order(SharedPreferences preferences, String scope) {
        // Uses the per-scope key first, then the shared sort key, and finally recent for series
        // and playlist for every other scope.
        return preferences.getString("sort." + scope, preferences.getString("sort",
                scope.equals("series") ? "recent" : "playlist"));
    }

    static void apply(List<ServiceApi.Item> items, String sort, boolean categories, List<String> categoryOrder) {
        if (sort.equals("name")) {
            // Lowercased names are computed once per item and looked up by object identity, so
            // items that compare equal never share an entry.
            Map<ServiceApi.Item, String> names = new IdentityHashMap<>();
            for (ServiceApi.Item item : items) names.put(item, item.name.toLowerCase(Locale.ROOT));
            items.sort(Comparator.comparing(names::get));
        } else if (sort.equals("rating")) {
            Map<ServiceApi.Item, Double> ratings = new IdentityHashMap<>();
            for (ServiceApi.Item item : items) ratings.put(item, rating(item.rating));
            // Sorts in descending order by swapping left and right, and missing or unparseable
            // ratings count as 0.
            items.sort((left, right) -> Double.compare(ratings.get(right), ratings.get(left)));
        } else if (sort.equals("recent")) {
            items.sort((left, right) -> Long.compare(right.added, left.added));
        }
        if (categories) {
            Map<String, Integer> rank = new HashMap<>();
            // Only the first occurrence of a category sets its rank, and items in unlisted
            // categories go last. List.sort is stable, so the earlier order survives within each
            // category; playlist or an unknown sort keeps the incoming order.
            for (String category : categoryOrder) if (!rank.containsKey(category)) rank.put(category, rank.size());
            items.sort(Comparator.comparingInt(item -> rank.getOrDefault(item.category, Integer.MAX_VALUE)));
        }
    }

    static double rating(String value) {
        // Null or non-numeric text gives 0, because every exception from parseDouble is caught.
        try { return Double.parseDouble(value); } catch (Exception ignored) { return 0; }
    }

    static void settings(SettingsActivity activity, String scope) {
        activity.choice("Sorting", "sort." + scope,
                new String[] { "By order in playlist", "By name", "By rating", "By date added" },
                new String[] { "playlist", "name", "rating", "recent" }, order(activity.prefs, scope));
        activity.toggle("Group \"All " + (scope.equals("movie") ? "movies" : "shows") + "\" by categories",
                "groupAll." + scope, false);
        activity.label("Categories follow the order supplied by your playlist. Grouping keeps titles together in that category order.", 14);
    }
}
