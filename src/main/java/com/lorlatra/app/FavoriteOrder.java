/*
 * Stores a user-chosen order of favorite channels as a JSON array of ids in preferences, under a
 * profile-scoped key. sort ranks a list by position in that array. moveTo rewrites the array after
 * a move in the favorites-only view, then calls refresh to refilter and keep the moved channel
 * selected.
 */
package com.lorlatra.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

final class FavoriteOrder {
    private static String key() { return Profiles.store("favorite-order"); }

    private static LinkedHashSet<String> saved(ChannelRules rules) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(rules.prefs.getString(key(), "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        } catch (JSONException e) { ids.clear(); }
        return ids;
    }

    static void sort(List<Playlist.Channel> items, ChannelRules rules) {
        Map<String, Integer> ranks = new HashMap<>();
        // The set has already removed duplicates, so ranks run 0, 1, 2 in stored order.
        for (String id : saved(rules)) ranks.put(id, ranks.size());
        if (ranks.isEmpty()) return;
        // Ids that are not stored share rank MAX_VALUE, so they compare equal and go after every
        // ranked one.
        items.sort((a, b) -> Integer.compare(
                ranks.getOrDefault(rules.id(a), Integer.MAX_VALUE),
                ranks.getOrDefault(rules.id(b), Integer.MAX_VALUE)));
    }

    static void moveTo(final GuideActivity activity, Playlist.Channel channel, int destination) {
        int source = activity.visible.indexOf(channel);
        // Only acts in the favorites-only view, with both indices inside the visible list.
        if (!activity.favoritesOnly || source < 0 || destination < 0 ||
                destination >= activity.visible.size()) return;
        ChannelRules rules = activity.rules;
        List<Playlist.Channel> favorites = new ArrayList<>();
        for (Playlist.Channel candidate : activity.all) {
            if (activity.favorites.contains(activity.key(candidate)) && !rules.hidden(candidate)) {
                favorites.add(candidate);
            }
        }
        ChannelSorting.sort(activity, favorites, rules, activity.favorites);
        // The stored order comes first; current favorites not yet stored are appended in their
        // sorted order.
        LinkedHashSet<String> persisted = saved(rules);
        for (Playlist.Channel favorite : favorites) persisted.add(rules.id(favorite));
        List<String> all = new ArrayList<>(persisted);
        int globalSource = all.indexOf(rules.id(channel));
        int globalDestination = all.indexOf(rules.id(activity.visible.get(destination)));
        // Both the moved channel and the target must be in the merged order, and a move onto the
        // same slot writes nothing.
        if (globalSource < 0 || globalDestination < 0 || globalSource == globalDestination) return;

        List<String> visible = new ArrayList<>();
        for (Playlist.Channel item : activity.visible) visible.add(rules.id(item));
        List<String> replacement = new ArrayList<>(visible);
        // Example: visible [A,B,C] with source 0 and destination 2 becomes [B,C,A].
        replacement.add(destination, replacement.remove(source));
        Map<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < all.size(); i++) positions.put(all.get(i), i);
        // The rearranged ids fill only the slots the visible ids held, so others stay put: all
        // [A,X,B,C] becomes [B,X,C,A].
        for (int i = 0; i < visible.size(); i++) all.set(positions.get(visible.get(i)), replacement.get(i));
        rules.prefs.edit().putString(key(), new JSONArray(all).toString()).apply();
        refresh(activity, channel);
    }

    static void refresh(GuideActivity activity, Playlist.Channel channel) {
        activity.filter();
        // After filtering the channel may sit elsewhere; if it is no longer visible, the selection
        // is left unchanged.
        int selection = activity.visible.indexOf(channel);
        if (selection >= 0) {
            activity.selection = selection;
            activity.updateSelectedGuide();
        }
    }
}
