/*
 * Holds at most one prepared ExoPlayer and its source URL for a later handoff, and releases the
 * player if nobody takes it within 15 seconds. take cancels the timer and passes ownership to the
 * caller.
 */
package com.lorlatra.app;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

final class GuidePlayback {
    static final Handler timer = new Handler(Looper.getMainLooper());
    static final Runnable expire = () -> {
        if (GuidePlayback.pending != null) GuidePlayback.pending.release();
        pending = null;
        url = null;
    };
    static ExoPlayer pending;
    static String url;
    static boolean fullscreen;

    static void offer(ExoPlayer player, String source) {
        timer.removeCallbacks(expire);
        // Running expire here releases any earlier player before it is overwritten.
        expire.run();
        pending = player;
        url = source;
        fullscreen = false;
        timer.postDelayed(expire, 15_000);
    }

    static ExoPlayer take() {
        timer.removeCallbacks(expire);
        ExoPlayer player = pending;
        pending = null;
        return player;
    }
}
