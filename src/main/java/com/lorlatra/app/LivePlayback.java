/*
 * Manages the channel list for live playback inside a player activity. load builds a filtered,
 * sorted list on one background worker and publishes it on the main thread, but only if the
 * activity, this instance and the active profile are unchanged. After that, change and step switch
 * channels through a PIN check for locked channels. Each switch calls remember to record viewing
 * history and fetch to load guide entries for the new channel. Guide results are cached per stream
 * id in epg; pending stops duplicate loads, and a changed epgReset setting clears the whole cache.
 * close stops the history timer and the worker.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class LivePlayback {
    final PlayerActivity owner;
    /**
     * One background thread runs list building, favorites reads and guide loads in the order they
     * were submitted; shutdownNow in close drops any queued tasks.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final List<Playlist.Channel> channels = new ArrayList<>();
    final Map<String, List<GuideData.Program>> epg = new HashMap<>();
    /**
     * Stream ids whose guide load is in flight, so fetch does not submit a second load for the
     * same channel.
     */
    final Set<String> pending = new HashSet<>();
    final Handler historyTimer = new Handler(Looper.getMainLooper());
    String historyChannel = "";
    /**
     * Time at which each stream's guide entries were stored; cleared together with epg when the
     * reset value changes.
     */
    final Map<String, Long> epgTimes = new HashMap<>();
    /**
     * Index into channels of the playing channel; it stays -1 until load finds the activity's url,
     * and channel() returns null while it is out of range.
     */
    int current = -1;
    SharedPreferences history;
    ServiceApi api;
    ViewingSync.Binding viewingBinding;
    ChannelRules rules;
    Set<String> favoriteHashes = Collections.emptySet();
    /**
     * Always replaced as a whole new list rather than edited in place; volatile so a reader on
     * another thread sees the latest assignment.
     */
    volatile List<Playlist.Channel> quickFavorites = java.util.Collections.emptyList();
    /**
     * Bumped by each refreshQuick call; a result is applied only if no later refresh has started.
     * For example, if refreshes 3 and 4 both finish, only refresh 4's favorites are kept.
     */
    int syncGeneration;
    FullGuidePanel panel;
    long watchedMs;
    /**
     * Last seen value of the epgReset setting; when the setting differs, fetch drops all cached
     * guide data.
     */
    long epgEpoch;

    LivePlayback(PlayerActivity owner) { this.owner = owner; }

    void load() {
        // The profile is captured before the worker starts so the UI step can discard the result
        // if the profile switched in the meantime.
        String active = Profiles.active;
        worker.execute(() -> {
            try {
                LiveSession.Snapshot snapshot = LiveSession.prepare(owner);
                ServiceApi service = snapshot.api;
                ChannelRules rules = new ChannelRules(owner, service.scope);
                List<Playlist.Channel> items = new ArrayList<>(snapshot.channels);
                // Intent extras narrow the list by group, quick-find filter, city override and a
                // favorites-only flag.
                String openedGroup = owner.getIntent().getStringExtra("liveGroup");
                String openedFilter = owner.getIntent().getStringExtra("onNowFilter");
                String openedCity = owner.getIntent().getStringExtra("localTvCity");
                boolean favoritesOnly = owner.getIntent().getBooleanExtra("liveFavorites", false);
                // Favorites are matched by a hash of the channel url, not by the channel object.
                Set<String> favorites = FavoriteSync.read(
                        owner, service, Profiles.active);
                // Quick favorites are taken from the full list before filtering, so the group and
                // filter extras do not affect them, but hidden channels are still excluded.
                List<Playlist.Channel> quickFavorites = new ArrayList<>();
                for (Playlist.Channel channel : items) {
                    if (!rules.hidden(channel) && favorites.contains(
                        ServiceApi.hash(channel.url))) quickFavorites.add(channel);
                }
                // A channel is dropped if it is hidden; if a non-empty filter rejects it; if the
                // group is "My Local TV" and the city matcher rejects it; if any other group
                // except "All channels" differs from the channel's group; or if favorites-only is
                // set and it is not a favorite. The city extra takes precedence over LocalTv.city.
                items.removeIf(channel -> rules.hidden(channel)
                    || (openedFilter != null && !openedFilter.isEmpty()
                        && !QuickFind.matches(openedFilter, channel.name, channel.group,
                            favorites.contains(ServiceApi.hash(channel.url)),
                            openedCity != null ? openedCity : LocalTv.city(owner)))
                    || ("My Local TV".equals(openedGroup)
                        ? !LocalTvMatcher.matches(openedCity != null ? openedCity
                            : LocalTv.city(owner), channel.name, channel.group)
                        : openedGroup != null && !openedGroup.equals(
                            "All channels") && !openedGroup.equals(channel.group))
                    || (favoritesOnly && !favorites.contains(
                        ServiceApi.hash(channel.url))));
                ChannelSorting.sort(owner, items, rules, favorites);
                // Favorites-only lists get favorite ordering applied on top of the standard sort.
                if (favoritesOnly) FavoriteOrder.sort(items, rules);
                FavoriteOrder.sort(quickFavorites, rules);
                owner.runOnUiThread(() -> {
                    // Nothing is published if the activity is gone, the owner has a newer
                    // LivePlayback, the profile changed, or the service is no longer current.
                    if (owner.isDestroyed() || owner.live != this
                            || !active.equals(Profiles.active)
                            || !Profiles.current(service)) return;
                    api = service;
                    viewingBinding = ViewingSync.capture(owner, api.scope);
                    this.rules = rules;
                    favoriteHashes = favorites;
                    this.quickFavorites = quickFavorites;
                    // The history store is separate for each service scope and each profile.
                    history = owner.getSharedPreferences(Profiles.store(
                            "live-history-" + api.scope, active), Context.MODE_PRIVATE);
                    channels.addAll(items);
                    // The loop keeps going after a match, so with duplicate urls the last match
                    // wins; with no match, current stays -1.
                    for (int index = 0; index < items.size(); index++)
                        if (items.get(index).url.equals(owner.url)) current = index;
                    // remember and fetch depend on history, rules and api, which are assigned just
                    // above.
                    remember();
                    fetch();
                    owner.controls.invalidate();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns null for the initial -1 or for any stale index.
     */
    Playlist.Channel channel() {
        return current >= 0 && current < channels.size() ? channels.get(current) : null;
    }

    String id(Playlist.Channel channel) { return rules.id(channel); }

    /**
     * Saves the channel as the last played one and as the activity result, then counts watch time
     * before adding it to the recent list.
     */
    void remember() {
        Playlist.Channel channel = channel();
        if (channel == null || history == null) return;
        owner.settings.edit().putString("lastChannel", channel.streamId).apply();
        owner.setResult(Activity.RESULT_OK,
                new Intent().putExtra("playedStream", channel.streamId));
        // Cancels the previous channel's counting ticks so only one channel accumulates watch
        // time.
        historyTimer.removeCallbacksAndMessages(null);
        historyChannel = id(channel);
        watchedMs = 0;
        // recentDelay is in seconds, so "10" gives 10000 ms; zero stores the channel at once.
        long delay = Long.parseLong(owner.settings.getString(
                "recentDelay", "0")) * 1000L;
        if (delay == 0) { storeRecent(channel); return; }
        // Ticks every second and adds a second only while the player reports playing, so paused
        // time does not count. With a 10000 ms delay the channel is stored after ten playing
        // ticks. The ticks stop if the channel changed or the activity was destroyed.
        historyTimer.postDelayed(new Runnable() {
            @Override public void run() {
                if (owner.isDestroyed() || channel() != channel) return;
                if (owner.player != null && owner.player.isPlaying()) watchedMs += 1000L;
                if (watchedMs >= delay) storeRecent(channel);
                else historyTimer.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    /**
     * Puts this channel first, then appends older ids in their stored order, skipping duplicates
     * and ids last seen before the recentDays cutoff, up to recentCount entries.
     */
    void storeRecent(Playlist.Channel channel) {
        List<String> ids = new ArrayList<>();
        ids.add(id(channel));
        try {
            JSONArray old = new JSONArray(history.getString("recent", "[]"));
            // With recentDays "7", the cutoff is 604800000 ms before now.
            long oldest = System.currentTimeMillis()
                    - Long.parseLong(owner.settings.getString("recentDays", "7"))
                    * 86400000L;
            for (int i = 0; i < old.length() && ids.size() < Integer.parseInt(
                    owner.settings.getString("recentCount", "20")); i++) {
                String seenId = old.optString(i);
                // An id with no seen timestamp defaults to now, so it is kept.
                if (!ids.contains(seenId) && history.getLong("seen." + seenId,
                        System.currentTimeMillis()) >= oldest) ids.add(seenId);
            }
        } catch (Exception ignored) {}
        // If parsing fails, the list holds only this channel; its seen time is refreshed.
        history.edit().putString("recent", new JSONArray(ids).toString())
                .putLong("seen." + id(channel), System.currentTimeMillis()).apply();
        ViewingSync.live(viewingBinding, channel);
        owner.controls.invalidate();
    }

    /**
     * Maps stored ids back to loaded channels in stored order, keeping those seen within
     * recentDays and skipping the one now playing; ids with no loaded channel are dropped.
     */
    List<Playlist.Channel> recent() {
        List<Playlist.Channel> result = new ArrayList<>();
        if (history == null) return result;
        try {
            JSONArray ids = new JSONArray(history.getString("recent", "[]"));
            // The recentCount cap limits the ids examined, not the results, so fewer channels can
            // come back.
            for (int i = 0; i < Math.min(ids.length(), Integer.parseInt(
                    owner.settings.getString("recentCount", "20"))); i++)
                for (Playlist.Channel item : channels) {
                    long oldest = System.currentTimeMillis()
                        - Long.parseLong(owner.settings.getString("recentDays", "7"))
                        * 86400000L;
                    if (history.getLong("seen." + ids.optString(i),
                        System.currentTimeMillis()) >= oldest && id(item).equals(
                            ids.optString(i)) && !item.url.equals(owner.url))
                        { result.add(item); break; }
                }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Rereads favorites against the cached session snapshot without rebuilding the channel list.
     */
    void refreshQuick() {
        if (rules == null || api == null || worker.isShutdown()) return;
        int generation = ++syncGeneration;
        String active = Profiles.active;
        ServiceApi service = api;
        worker.execute(() -> {
            LiveSession.Snapshot snapshot = LiveSession.peek();
            // Skips when there is no cached snapshot or the snapshot belongs to another cache
            // scope.
            if (snapshot == null || !snapshot.api.cacheScope.equals(service.cacheScope))
                return;
            Set<String> favorites = FavoriteSync.read(
                    owner, service, active);
            List<Playlist.Channel> quick = new ArrayList<>();
            for (Playlist.Channel channel : snapshot.channels) {
                if (!rules.hidden(channel) && favorites.contains(
                        ServiceApi.hash(channel.url))) quick.add(channel);
            }
            owner.runOnUiThread(() -> {
                if (generation != syncGeneration || owner.isDestroyed()
                        || owner.live != this || !active.equals(Profiles.active)
                        || !Profiles.current(service)) return;
                favoriteHashes = favorites;
                FavoriteOrder.sort(quick, rules);
                quickFavorites = quick;
                if (panel != null) panel.favoritesChanged();
                owner.controls.invalidate();
            });
        });
    }

    /**
     * A channel missing from the list, such as a favorite removed by the group filter, is appended
     * so it can be selected by index.
     */
    void quickChange(Playlist.Channel selected) {
        int index = channels.indexOf(selected);
        if (index < 0) { channels.add(selected); index = channels.size() - 1; }
        change(index);
    }

    void change(int index) { change(index, true); }

    /**
     * An out-of-range index is ignored. For a locked channel, the switch is handed to
     * PinLock.content instead of running directly.
     */
    void change(int index, boolean openOverlay) {
        if (index < 0 || index >= channels.size()) return;
        final Playlist.Channel target = channels.get(index);
        Runnable switchChannel = () -> {
            current = index;
            owner.url = target.url;
            owner.name = rules.name(target);
            // A live channel always starts from position zero and plays.
            owner.position = 0;
            owner.play = true;
            // Let the channel frame switch over, then prepare the player for the new source.
            if (owner.player != null) owner.channelFrame.change(() -> {
                if (owner.player != null) owner.prepare();
            });
            remember();
            fetch();
            if (openOverlay) owner.controls.show(1);
            else owner.controls.hide();
        };
        if (rules.locked(target)) PinLock.content(owner, true, switchChannel);
        else { PinLock.resetOnUnblocked(owner); switchChannel.run(); }
    }

    void step(int direction) { step(direction, true); }

    /**
     * floorMod wraps in both directions: with 5 channels, current 0 and direction -1 gives 4, and
     * current -1 with direction 1 gives 0.
     */
    void step(int direction, boolean openOverlay) {
        if (!channels.isEmpty())
            change(Math.floorMod(current + direction, channels.size()), openOverlay);
    }

    void fetch() {
        long reset = owner.settings.getLong("epgReset", 0);
        if (reset != epgEpoch) {
            epgEpoch = reset;
            epg.clear();
            epgTimes.clear();
            pending.clear();
        }
        Playlist.Channel channel = channel();
        // Skips when there is no channel, the stream id is empty, a load is pending, or entries
        // are cached. An empty cached list also counts as cached, so it is not reloaded until a
        // reset.
        if (channel == null || channel.streamId.isEmpty()
            || pending.contains(channel.streamId)
            || epg.containsKey(channel.streamId)) return;
        final String id = channel.streamId;
        pending.add(id);
        worker.execute(() -> {
            List<GuideData.Program> result = Collections.emptyList();
            // A failed load is stored as an empty list.
            try { result = EpgStore.load(owner, api, id); }
            catch (Exception ignored) {}
            final List<GuideData.Program> loaded = result;
            owner.runOnUiThread(() -> {
                // Discards a result requested before the reset value changed.
                if (owner.isDestroyed() || reset != owner.settings.getLong("epgReset", 0)) return;
                pending.remove(id);
                epg.put(id, loaded);
                epgTimes.put(id, System.currentTimeMillis());
                owner.controls.invalidate();
            });
        });
    }

    /**
     * Returns the first entry, in list order, whose start is at or before now and whose end is
     * after now.
     */
    GuideData.Program now() {
        Playlist.Channel channel = channel();
        if (channel == null) return null;
        long now = System.currentTimeMillis();
        for (GuideData.Program program
                : epg.getOrDefault(channel.streamId, Collections.emptyList()))
            if (program.start <= now && program.end > now) return program;
        return null;
    }

    /**
     * Returns the first entry, in list order, that starts after now.
     */
    GuideData.Program next() {
        Playlist.Channel channel = channel();
        if (channel == null) return null;
        long now = System.currentTimeMillis();
        for (GuideData.Program item
                : epg.getOrDefault(channel.streamId, Collections.emptyList()))
            if (item.start > now) return item;
        return null;
    }

    void list(boolean recent, String filter) {
        // The panel is stored as the controls' dialog.
        owner.controls.dialog = FullGuidePanel.show(this, recent, filter);
    }

    /**
     * Afterwards the worker accepts no tasks, and refreshQuick returns early because isShutdown is
     * true.
     */
    void close() {
        historyTimer.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
