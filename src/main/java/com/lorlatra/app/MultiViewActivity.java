/*
 * Shows up to MAX channels at once on a MultiviewBoard, with each slot played through a
 * MultiviewEngine. onCreate builds the views and loads a Catalog of visible channels on a
 * background thread. initialize() runs once the catalog exists and the activity is started, then
 * restores the saved board or opens the requested stream. Slot assignments go through choose(),
 * which checks eligibility, asks for a PIN on locked channels and checks the connection allowance.
 * A one-second timer ends the screen when the sleep timer expires or the catalog is no longer
 * current.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public final class MultiViewActivity extends Activity {
    static final int MAX = 4;

    /**
     * Main-thread handler that drives the timer below.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    MultiviewEngine engine;
    MultiviewBoard board;
    Catalog catalog;
    boolean foreground;
    private boolean initialized;
    /**
     * Saved state is held until initialize() can compare it with the loaded catalog.
     */
    private Bundle restore;
    /**
     * Reposts itself every second while started; onStop and onDestroy remove it.
     */
    final Runnable timer = new Runnable() {
        @Override public void run() {
            if (SleepTimer.expired()) {
                // finishAffinity closes every activity of this task, not just Multiview.
                finishAffinity();
                return;
            }
            if (catalog != null && !catalog.current()) {
                finish();
                return;
            }
            clock.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        restore = state;
        // board is read on each call because the engine is built before board is assigned.
        engine = new MultiviewEngine(this, (slot, message) -> {
            MultiviewBoard current = board;
            if (current != null) current.status(slot, message);
        });
        board = new MultiviewBoard(this);
        setContentView(board);
        loader.execute(() -> {
            try {
                Catalog loaded = new Catalog(this);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    catalog = loaded;
                    initialize();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    notice("Open Live TV and sign in to use Multiview.");
                    finish();
                });
            }
        });
    }

    private void initialize() {
        // Called from both the load completion and onStart; whichever runs second with both
        // conditions true does the work, and only once.
        if (!foreground || catalog == null || initialized) return;
        if (!catalog.current()) {
            finish();
            return;
        }
        initialized = true;
        // A saved board is applied only when it came from the same cache scope and profile;
        // otherwise it is discarded.
        if (restore != null && catalog.api.cacheScope.equals(restore.getString("scope"))
                && catalog.profile.equals(restore.getString("profile"))) board.restore(restore);
        restore = null;
        // A restored board already has slots, so the launch stream is not added again.
        if (!board.order.isEmpty()) return;
        Entry first = catalog.byId.get(getIntent().getStringExtra("stream"));
        if (first == null) board.openPicker(true, false);
        else {
            // The picker opens as well, and choose() then asks for the PIN before assigning slot
            // 0.
            if (catalog.rules.locked(first.channel)) board.openPicker(true, false);
            choose(0, first);
        }
    }

    void choose(int slot, Entry entry) {
        if (!eligible(entry) || board.assigned(entry) >= 0) return;
        // Checks repeat inside because the PIN prompt can finish after the catalog changed, the
        // entry was placed elsewhere or the activity stopped.
        Runnable open = () -> {
            if (!eligible(entry) || board.assigned(entry) >= 0 || !foreground) return;
            if (canConnect(slot)) board.assign(slot, entry);
        };
        if (catalog.rules.locked(entry.channel)) PinLock.content(this, true, open);
        else open.run();
    }

    boolean eligible(Entry entry) {
        return catalog != null && catalog.current()
                && entry != null && catalog.byId.get(entry.id) == entry && !catalog.rules.hidden(entry.channel);
    }

    boolean canConnect(int slot) {
        // The third summary field ends with the connection limit after the last slash.
        String[] parts = AccountSummary.read(this);
        String limitText = parts.length == 3 ? parts[2] : "";
        int separator = limitText.lastIndexOf('/');
        // A short summary, no slash or a non-numeric limit all allow the connection.
        if (separator < 0) return true;
        int limit;
        try { limit = Integer.parseInt(limitText.substring(separator + 1).trim()); }
        catch (NumberFormatException ignored) { return true; }
        // A running recording counts as one, plus each other running slot; the slot being replaced
        // is not counted. With limit 2, a recording and one other running slot give used 2 and the
        // slot is refused; a limit of 0 or less never refuses.
        int used = RecordingService.active.isEmpty() ? 0 : 1;
        for (int other = 0; other < MAX; other++) if (other != slot && engine.running(other)) used++;
        if (limit > 0 && used >= limit) {
            notice("Your connection allowance is in use. Remove a screen or stop a recording to add another.");
            return false;
        }
        return true;
    }

    void finishBoard() {
        Entry selected = board.selected();
        // The selected channel's stream id goes back to the caller only while it is still
        // eligible.
        if (eligible(selected)) setResult(RESULT_OK, new Intent().putExtra("multiviewStream", selected.channel.streamId));
        finish();
    }

    void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    int dp(int value) { return AppNavigation.dp(this, value); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The board gets each key first; unhandled keys fall through to default dispatch.
        return (board != null && board.key(event)) || super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() { if (board != null) board.back(); else super.onBackPressed(); }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        // A catalog that went stale while stopped closes the screen; otherwise an initialized
        // board is revalidated before playback resumes.
        if (catalog != null && !catalog.current()) { finish(); return; }
        if (initialized) board.revalidate();
        engine.setForeground(true);
        clock.post(timer);
        initialize();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (catalog != null && initialized) {
            state.putString("scope", catalog.api.cacheScope);
            state.putString("profile", catalog.profile);
            board.save(state);
        } else if (restore != null) state.putAll(restore);
    }

    @Override protected void onStop() {
        foreground = false;
        clock.removeCallbacks(timer); engine.setForeground(false);
        super.onStop();
    }

    @Override protected void onDestroy() {
        clock.removeCallbacks(timer); board.close();
        engine.close(); loader.shutdownNow();
        super.onDestroy();
    }

    static final class Entry {
        final Playlist.Channel channel; final String id; final String name; final String searchName;
        final boolean favorite; final boolean recent;
        Entry(Playlist.Channel channel, ChannelRules rules, Set<String> favorites, Set<String> recents) {
            this.channel = channel; id = rules.id(channel); name = rules.name(channel);
            searchName = name.toLowerCase(Locale.ROOT);
            // Favorites match on a hash of the stream URL, recents on the rules id.
            favorite = favorites.contains(ServiceApi.hash(channel.url)); recent = recents.contains(id);
        }
    }

    static final class Catalog {
        final ServiceApi api; final ChannelRules rules; final String profile;
        final Map<String, Entry> byId = new LinkedHashMap<>(); final Set<String> groups = new LinkedHashSet<>();
        Catalog(MultiViewActivity activity) throws Exception {
            LiveSession.Snapshot snapshot = LiveSession.prepare(activity); api = snapshot.api;
            rules = new ChannelRules(activity, api.scope); profile = Profiles.active;
            // With TV excluded, byId and groups stay empty.
            if (!api.stored.optBoolean("includeTv", true)) return;
            Set<String> favorites = FavoriteSync.read(activity, api, profile);
            SharedPreferences history = activity.getSharedPreferences(Profiles.store("live-history-"
                    + api.scope, profile), MODE_PRIVATE);
            Set<String> recent = new HashSet<>();
            try { JSONArray values = new JSONArray(history.getString("recent", "[]"));
                // Malformed history leaves no recents rather than failing the load.
                for (int i = 0; i < values.length(); i++) recent.add(values.optString(i)); } catch (JSONException ignored) {}
            for (Playlist.Channel channel : snapshot.channels) {
                if (rules.hidden(channel)) continue;
                Entry entry = new Entry(channel, rules, favorites, recent);
                // putIfAbsent keeps the first channel for a duplicate id; groups keep first-seen
                // order.
                byId.putIfAbsent(entry.id, entry); groups.add(channel.group);
            }
        }
        /**
         * Stale once Profiles.current rejects api or the active profile has changed.
         */
        boolean current() { return Profiles.current(api) && profile.equals(Profiles.active); }
    }
}
