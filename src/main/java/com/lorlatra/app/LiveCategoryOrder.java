package com.lorlatra.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider's live category order, stored with the account as "liveCategoryOrder" and applied
 * to the guide's groups.
 */
final class LiveCategoryOrder {
    // Category names in the order get_live_categories lists them, trimmed as Playlist trims groups.
    static JSONArray capture(String categoriesJson) throws Exception {
        JSONArray categories = new JSONArray(categoriesJson);
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < categories.length(); i++) {
            String name = ServiceApi.Item.clean(categories.getJSONObject(i), "category_name").trim();
            if (!name.isEmpty()) names.add(name);
        }
        return new JSONArray(names);
    }

    /**
     * Returns the groups sorted by name when asked, otherwise in the stored provider order with
     * groups it does not know appended in playlist order. Without a stored order the playlist
     * order stays.
     */
    static List<String> from(JSONObject stored, Collection<String> groups, boolean byName) {
        List<String> ordered = new ArrayList<>(groups);
        if (byName) {
            ordered.sort(Comparator.comparing(group -> group.toLowerCase(Locale.ROOT)));
            return ordered;
        }
        JSONArray order = stored == null ? null : stored.optJSONArray("liveCategoryOrder");
        if (order == null) return ordered;
        Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < order.length(); i++) rank.putIfAbsent(order.optString(i), i);
        // List.sort is stable, so unknown groups keep their playlist order at the end.
        ordered.sort(Comparator.comparingInt(group -> rank.getOrDefault(group, Integer.MAX_VALUE)));
        return ordered;
    }
}
