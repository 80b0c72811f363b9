/*
 * Adds up how long each media item plays, keyed by a hash of its URI, into SharedPreferences while
 * attached as a player listener. Time is saved every 10 seconds during playback and whenever
 * playback starts, stops or changes item. close saves the last stretch and detaches the listener.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

final class WatchTime implements Player.Listener {
    final Player player;
    final Handler timer = new Handler(Looper.getMainLooper());
    SharedPreferences store;
    boolean closed;
    String key = "";
    long start;

    WatchTime(Context context, Player player) {
        this.player = player;
        LiveSession.Snapshot session = LiveSession.peek();
        if (session != null) {
            store = context.getSharedPreferences(Profiles.store("channel-watch-" + session.api.scope),
                    Context.MODE_PRIVATE);
            player.addListener(this);
            update();
            return;
        }
        Context application = context.getApplicationContext();
        // Without a live session, the store is loaded off the main thread and attached on the main
        // looper, unless close ran first. If loading throws, the listener is never attached.
        new Thread(() -> {
            SharedPreferences times;
            try { times = ChannelSorting.times(application); } catch (Exception ignored) { return; }
            timer.post(() -> {
                if (closed) return;
                store = times;
                player.addListener(this);
                update();
            });
        }, "watch-time-account").start();
    }

    /**
     * While playback continues, saves time every 10 seconds and restarts the clock, so long
     * playback is stored in pieces instead of only at the end.
     */
    final Runnable tick = new Runnable() { public void run() {
        flush();
        if (player.isPlaying()) {
            start = SystemClock.elapsedRealtime();
            timer.postDelayed(this, 10000);
        }
    }};

    void flush() {
        // A start of 0 means no stretch is being timed, so repeated flushes never count the same
        // time twice.
        if (store != null && start > 0 && !key.isEmpty()) {
            long elapsed = Math.max(0, SystemClock.elapsedRealtime() - start);
            store.edit().putLong(key, store.getLong(key, 0) + elapsed).apply();
        }
        start = 0;
    }

    void update() {
        // Time played so far is credited to the previous item before key switches to the new one.
        timer.removeCallbacks(tick);
        flush();
        MediaItem item = player.getCurrentMediaItem();
        key = item != null && item.localConfiguration != null
                ? ServiceApi.hash(item.localConfiguration.uri.toString()) : "";
        if (player.isPlaying()) {
            start = SystemClock.elapsedRealtime();
            timer.postDelayed(tick, 10000);
        }
    }

    public void onIsPlayingChanged(boolean playing) { update(); }
    public void onMediaItemTransition(MediaItem item, int reason) { update(); }

    void close() {
        closed = true;
        timer.removeCallbacksAndMessages(null);
        flush();
        player.removeListener(this);
    }
}
