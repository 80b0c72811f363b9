/*
 * Builds the home screen's lanes of cards from live channels, viewing history, saved items and the
 * catalog snapshots. load gathers everything from preferences and stores into an Input, and build
 * then turns it into up to six lanes: continue watching, favorite channels, recent channels, saved
 * items, latest movies and latest shows. Each lane is capped at LIMIT cards and left out when
 * empty. Live lanes need includeTv, while VOD lanes need includeVod and a non-kids profile;
 * history entries are swapped for the catalog's current copy of the same item when one exists.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class HomeRows {
    static final int LIMIT = 20;
    /**
     * Resume points at or below MIN_RESUME hide a title from continue watching; DAY sets the
     * cutoff for recent channels.
     */
    private static final long MIN_RESUME = 15_000, DAY = 86_400_000L;

    /**
     * A playlist channel together with the id, label and flags resolved from ChannelRules and
     * favorites; key is "live:" plus the URL hash and is used to drop duplicate cards.
     */
    static final class Live {
        final Playlist.Channel channel;
        final String id, key, label;
        final boolean favorite, hidden, locked;
        Live(Playlist.Channel channel, String id, String key, String label, boolean favorite, boolean hidden, boolean locked) {
            this.channel = channel; this.id = id; this.key = key; this.label = label;
            this.favorite = favorite; this.hidden = hidden; this.locked = locked;
        }
    }

    /**
     * Everything build needs, so lanes can be built without a Context. The number maps are keyed
     * by the preference name with its prefix removed.
     */
    static final class Input {
        long now;
        boolean kids;
        boolean includeTv = true;
        boolean includeVod = true;
        int recentDays = 7;
        int recentCount = 20;
        List<ServiceApi.Item> history = Collections.emptyList();
        List<ServiceApi.Item> saved = Collections.emptyList();
        List<ServiceApi.Item> movies = Collections.emptyList();
        List<ServiceApi.Item> shows = Collections.emptyList();
        final List<Live> live = new ArrayList<>();
        final List<String> recent = new ArrayList<>();
        final Map<String, Long> seen = new HashMap<>();
        final Map<String, Long> positions = new HashMap<>(), durations = new HashMap<>(), watched = new HashMap<>();
        final Map<String, String> resumeKeys = new HashMap<>();
        final Set<String> vodLocks = new HashSet<>();
    }

    /**
     * channel is set only on live cards and item only on VOD cards; mediaKey, position, duration
     * and resume are filled only on resumable continue-watching cards.
     */
    static final class Card {
        final String key, label, image, subtitle, mediaKey;
        final ServiceApi.Item item;
        final Playlist.Channel channel;
        final long position, duration;
        final boolean resume;
        Card(String key, String label, String image, String subtitle, String mediaKey, ServiceApi.Item item,
             Playlist.Channel channel, long position, long duration, boolean resume) {
            this.key = key; this.label = label; this.image = image; this.subtitle = subtitle;
            this.mediaKey = mediaKey; this.item = item; this.channel = channel;
            this.position = position; this.duration = duration; this.resume = resume;
        }
    }

    static final class Lane {
        final String id, title;
        final List<Card> cards;
        Lane(String id, String title, List<Card> cards) {
            // The cards are copied, so later changes to the caller's list do not reach the lane.
            this.id = id; this.title = title; this.cards = Collections.unmodifiableList(new ArrayList<>(cards));
        }
    }

    static List<Lane> load(Context context, ServiceApi api, List<Playlist.Channel> channels,
                           CatalogStore.Snapshot movies, CatalogStore.Snapshot shows) {
        Input input = new Input();
        input.now = System.currentTimeMillis();
        input.kids = Profiles.kids();
        input.includeTv = api.stored.optBoolean("includeTv", true);
        input.includeVod = api.stored.optBoolean("includeVod", true);
        ChannelRules rules = new ChannelRules(context, api.scope);
        // Each "vodGroup:" entry set to true locks a VOD category; the rest of the key is matched
        // against "type:category" in allowed.
        for (Map.Entry<String, ?> e : rules.prefs.getAll().entrySet()) {
            if (e.getKey().startsWith("vodGroup:") && Boolean.TRUE.equals(e.getValue()))
                input.vodLocks.add(e.getKey().substring("vodGroup:".length()));
        }
        if (input.includeTv) {
            Set<String> favorites = FavoriteSync.read(context, api, Profiles.active);
            if (channels != null) for (Playlist.Channel channel : channels) {
                // Favorites are stored as the same URL hash that forms the live key.
                String key = ServiceApi.hash(channel.url);
                input.live.add(new Live(channel, rules.id(channel), "live:" + key, rules.name(channel),
                        favorites.contains(key), rules.hidden(channel), rules.locked(channel)));
            }
            SharedPreferences history = context.getSharedPreferences(
                    Profiles.store("live-history-" + api.scope), Context.MODE_PRIVATE);
            // The stored recent list holds channel ids in order; if it cannot be parsed it is
            // ignored and the recent lane stays empty.
            try {
                JSONArray recent = new JSONArray(history.getString("recent", "[]"));
                for (int i = 0; i < recent.length(); i++) {
                    String channel = recent.optString(i, "");
                    if (!channel.isEmpty()) input.recent.add(channel);
                }
            } catch (Exception ignored) {}
            // "seen." entries hold the last-watched time for each channel id.
            copyNumbers(history.getAll(), "seen.", input.seen);
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // A value of "45" clamps to 30, and "abc" falls back to 7.
            input.recentDays = bounded(settings.getString("recentDays", "7"), 7, 1, 30);
            input.recentCount = bounded(settings.getString("recentCount", "20"), 20, 0, LIMIT);
        }
        if (input.includeVod && !input.kids) {
            Library library = new Library(context, api.scope);
            input.history = library.items("history");
            input.saved = library.items("saved");
            Map<String, ?> values = library.prefs.getAll();
            copyNumbers(values, "position-", input.positions);
            copyNumbers(values, "duration-", input.durations);
            copyNumbers(values, "time-", input.watched);
            for (Map.Entry<String, ?> e : values.entrySet()) {
                if (e.getKey().startsWith("resume-key-") && e.getValue() instanceof String) {
                    input.resumeKeys.put(e.getKey().substring("resume-key-".length()), (String) e.getValue());
                }
            }
            // Catalog snapshots are used only when they belong to the same cache scope as api;
            // otherwise the lists stay empty.
            if (movies != null && api.cacheScope.equals(movies.api.cacheScope)) input.movies = movies.items;
            if (shows != null && api.cacheScope.equals(shows.api.cacheScope)) input.shows = shows.items;
        }
        return build(input);
    }

    static List<Lane> build(Input input) {
        List<Lane> out = new ArrayList<>();
        // Maps each history or saved key to its current catalog copy, so cards show fresh names
        // and images.
        Map<String, ServiceApi.Item> current = currentItems(input);
        if (input.includeVod && !input.kids) add(out, "continue", "Continue watching", continued(input, current));
        if (input.includeTv) {
            Map<String, Live> byId = new HashMap<>();
            List<Card> favorites = new ArrayList<>();
            Set<String> favoriteKeys = new HashSet<>();
            for (Live channel : input.live) {
                if (!allowed(input, channel)) continue;
                // Only allowed channels enter byId, so hidden or locked channels cannot reach the
                // recent lane; the first channel with a given id wins.
                byId.putIfAbsent(channel.id, channel);
                // The key set is checked only after the size test, and it drops repeated favorites
                // that share a URL.
                if (channel.favorite && favorites.size() < LIMIT && favoriteKeys.add(channel.key)) {
                    favorites.add(liveCard(channel));
                }
            }
            add(out, "favorites", "Favorite channels", favorites);

            List<Card> recent = new ArrayList<>();
            Set<String> recentKeys = new HashSet<>();
            // The days are clamped again because build can be called with an Input made elsewhere;
            // with 7 days, only channels seen in the last 604,800,000 ms qualify.
            long cutoff = input.now - Math.max(1, Math.min(30, input.recentDays)) * DAY;
            int count = Math.max(0, Math.min(LIMIT, input.recentCount));
            // Stored order is kept, and a count of 0 leaves the lane empty.
            for (String id : input.recent) {
                if (recent.size() >= count) break;
                Live channel = byId.get(id);
                // A missing or null seen time counts as never watched, so that channel is skipped.
                Long seen = input.seen.containsKey(id) ? input.seen.get(id) : 0L;
                if (channel != null && seen != null && seen > 0 && seen >= cutoff
                        && recentKeys.add(channel.key)) recent.add(liveCard(channel));
            }
            add(out, "recent", "Recently watched channels", recent);
        }
        if (input.includeVod && !input.kids) {
            List<ServiceApi.Item> saved = new ArrayList<>(input.saved);
            sortHistory(saved, input.watched);
            List<Card> savedCards = new ArrayList<>();
            Set<String> savedKeys = new HashSet<>();
            for (ServiceApi.Item stored : saved) {
                // Both the stored copy and the current copy must pass allowed, so a lock on either
                // copy's category hides the item.
                ServiceApi.Item item = current.containsKey(stored.key()) ? current.get(stored.key()) : stored;
                if (allowed(input, stored) && allowed(input, item) && savedKeys.add(item.key())) {
                    savedCards.add(vodCard(item, metadata(item), "", 0, 0, false));
                    if (savedCards.size() == LIMIT) break;
                }
            }
            add(out, "saved", "My movies and shows", savedCards);
            latest(out, input, "movies", "movie", input.movies);
            latest(out, input, "shows", "series", input.shows);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Kids profiles see only channels whose group Profiles.kidGroup accepts.
     */
    private static boolean allowed(Input input, Live channel) {
        return !channel.hidden && !channel.locked
                && (!input.kids || Profiles.kidGroup(channel.channel.group));
    }

    /**
     * Only movies and series with a non-empty id pass; a lock entry such as "movie:Drama" hides
     * that category.
     */
    private static boolean allowed(Input input, ServiceApi.Item item) {
        return item != null && !item.id.isEmpty()
                && (item.type.equals("movie") || item.type.equals("series"))
                && !input.vodLocks.contains(item.type + ":" + item.category);
    }

    private static Card liveCard(Live channel) {
        return new Card(channel.key, channel.label, channel.channel.logo, channel.channel.group,
                "", null, channel.channel, 0, 0, false);
    }

    private static Card vodCard(ServiceApi.Item item, String subtitle, String mediaKey,
                                long position, long duration, boolean resume) {
        return new Card(item.key(), item.name, item.image, subtitle, mediaKey, item, null,
                position, duration, resume);
    }

    /**
     * Empty lanes are dropped, so the caller never gets a lane without cards.
     */
    private static void add(List<Lane> out, String id, String title, List<Card> cards) {
        if (!cards.isEmpty()) out.add(new Lane(id, title, cards));
    }

    /**
     * History is walked from the most recently watched. Movies resume under their own key, while a
     * series needs a stored resume key of the form "episode:<digits>"; otherwise it gets a "Choose
     * episode" card with no progress.
     */
    private static List<Card> continued(Input input, Map<String, ServiceApi.Item> current) {
        List<ServiceApi.Item> history = new ArrayList<>(input.history);
        sortHistory(history, input.watched);
        List<Card> cards = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ServiceApi.Item stored : history) {
            ServiceApi.Item item = current.containsKey(stored.key()) ? current.get(stored.key()) : stored;
            if (!allowed(input, stored) || !allowed(input, item) || !seen.add(item.key())) continue;
            String mediaKey = item.type.equals("movie") ? item.key()
                    : input.resumeKeys.containsKey(item.key()) ? input.resumeKeys.get(item.key()) : "";
            if (item.type.equals("series") && !mediaKey.matches("episode:[0-9]+")) {
                cards.add(vodCard(item, "Choose episode", "", 0, 0, false));
            } else {
                // Missing or null durations and positions count as 0, and negative durations are
                // raised to 0.
                Long durationValue = input.durations.containsKey(mediaKey) ? input.durations.get(mediaKey) : 0L;
                long duration = Math.max(0, durationValue == null ? 0L : durationValue);
                Long positionValue = input.positions.containsKey(mediaKey) ? input.positions.get(mediaKey) : 0L;
                long resume = PlaybackProgress.resumePosition(positionValue == null ? 0L : positionValue, duration, false);
                // Titles whose resume point from PlaybackProgress is 15 s or less are left out
                // entirely.
                if (resume <= MIN_RESUME) continue;
                // A resume point of 754,000 ms reads "Resume · 12:34".
                cards.add(vodCard(item, "Resume · " + position(resume), mediaKey, resume, duration, true));
            }
            // Skipped items do not count toward the limit, since only added cards are counted.
            if (cards.size() == LIMIT) break;
        }
        return cards;
    }

    /**
     * Keeps the LIMIT items with the newest added times through insertion, treating negative times
     * as 0. The title says "Recently added" only if at least one item has a positive date.
     */
    private static void latest(List<Lane> out, Input input, String id, String type,
                               List<ServiceApi.Item> source) {
        List<ServiceApi.Item> recent = new ArrayList<>(LIMIT);
        Set<String> keys = new HashSet<>();
        boolean hasKnownDate = false;
        for (ServiceApi.Item item : source) {
            if (!type.equals(item.type) || !allowed(input, item) || keys.contains(item.key())) continue;
            hasKnownDate |= item.added > 0;
            int index = 0;
            while (index < recent.size() && Math.max(0, recent.get(index).added) >= Math.max(0, item.added)) index++;
            // An index of LIMIT means the item is older than all kept items, so it is skipped.
            if (index < LIMIT) {
                recent.add(index, item);
                keys.add(item.key());
                // When the list grows past LIMIT, the oldest item is dropped and its key freed, so
                // a later item with that key can be placed.
                if (recent.size() > LIMIT) keys.remove(recent.remove(LIMIT).key());
            }
        }
        List<Card> cards = new ArrayList<>(recent.size());
        for (ServiceApi.Item item : recent) cards.add(vodCard(item, metadata(item), "", 0, 0, false));
        add(out, id, type.equals("movie")
                ? hasKnownDate ? "Recently added movies" : "Movies"
                : hasKnownDate ? "Recently added shows" : "Shows", cards);
    }

    /**
     * Only keys that appear in history or saved are looked up; when movies and shows share a key,
     * the shows entry wins because it is written last.
     */
    private static Map<String, ServiceApi.Item> currentItems(Input input) {
        Map<String, ServiceApi.Item> out = new HashMap<>();
        if (!input.includeVod || input.kids) return out;
        Set<String> needed = new HashSet<>();
        for (ServiceApi.Item item : input.history) needed.add(item.key());
        for (ServiceApi.Item item : input.saved) needed.add(item.key());
        if (needed.isEmpty()) return out;
        for (ServiceApi.Item item : input.movies) if (needed.contains(item.key())) out.put(item.key(), item);
        for (ServiceApi.Item item : input.shows) if (needed.contains(item.key())) out.put(item.key(), item);
        return out;
    }

    /**
     * Sorts by watched time, newest first, so unwatched items (time 0) go last; ties are ordered
     * by key so the order is the same on every call.
     */
    private static void sortHistory(List<ServiceApi.Item> items, Map<String, Long> watched) {
        items.sort((left, right) -> {
            int result = Long.compare(watched.getOrDefault(right.key(), 0L), watched.getOrDefault(left.key(), 0L));
            return result == 0 ? left.key().compareTo(right.key()) : result;
        });
    }

    /**
     * A series with year "2019" reads "2019 · Show", and a movie with no year reads "Movie".
     */
    private static String metadata(ServiceApi.Item item) {
        String type = item.type.equals("series") ? "Show" : "Movie";
        return item.year.isEmpty() ? type : item.year + " · " + type;
    }

    /**
     * Minutes are not split into hours: 3,725,000 ms reads "62:05".
     */
    private static String position(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A null or non-numeric value gives the fallback; any other number is clamped into min..max.
     */
    private static int bounded(String value, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(value))); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Non-numeric values under the prefix are skipped, and "position-X" is stored under "X".
     */
    private static void copyNumbers(Map<String, ?> source, String prefix, Map<String, Long> target) {
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Number) {
                target.put(entry.getKey().substring(prefix.length()), ((Number) entry.getValue()).longValue());
            }
        }
    }
}
