/*
 * Runs up to four live-stream players side by side on the main thread, one per slot, each with its
 * own channel, view, recovery policy and decoder-fallback state. play, retry and clear change what
 * a slot shows. setForeground builds players only while visible and releases them all when hidden.
 * A one-second tick on the main looper asks each slot's recovery policy whether to re-open the
 * media or rebuild the player. Player errors first switch once to an alternate URL, then either
 * wait for the tick to recover or mark the slot failed, and status text reaches the Listener only
 * when it changes.
 */
package com.lorlatra.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.ui.PlayerView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class MultiviewEngine {
    interface Listener { void status(int slot, String label); }

    /**
     * Per-slot state: url can differ from channel.url after an alternate swap, alternateTried
     * limits that swap to once per play, and earliestRetry is an elapsedRealtime deadline before
     * which watch leaves the slot alone.
     */
    private static final class Slot {
        Playlist.Channel channel; String url; ExoPlayer player; PlayerView view;
        final LiveRecoveryPolicy recovery = new LiveRecoveryPolicy();
        LiveDecoderFallback codecs = new LiveDecoderFallback(); boolean alternateTried;
        boolean decoderFailure; boolean failed; String status; long earliestRetry;
    }

    private final Context context;
    private final Listener listener;
    /**
     * Slot indexes passed to the public methods must be 0 to 3; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Slot[] slots = new Slot[4];
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * audible is -1 when no slot should be heard; start reads it so players created later get the
     * right volume.
     */
    private boolean foreground; private boolean closed; private int audible = -1;

    MultiviewEngine(Context context, Listener listener) {
        this.context = context; this.listener = listener;
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
    }

    PlayerView newView(FrameLayout parent) {
        // One manufacturer and hardware pair gets the texture-based layout; every other device
        // gets the video layout.
        int layout = "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && "mt8696".equalsIgnoreCase(Build.HARDWARE)
                ? R.layout.hitfire_multiview_texture : R.layout.hitfire_multiview_video;
        PlayerView view = (PlayerView) LayoutInflater.from(context).inflate(layout, parent, false);
        // The view and its children take no focus, so remote-control focus stays with the
        // surrounding screen.
        view.setFocusable(false); view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.setKeepScreenOn(true); return view;
    }

    /**
     * Rebinds the slot's current player, which may be null, to a new view and detaches the old
     * view; passing the same view again does nothing.
     */
    void attach(int index, PlayerView view) {
        Slot s = slots[index]; if (s.view == view) return;
        if (s.view != null) s.view.setPlayer(null); s.view = view;
        if (view != null) view.setPlayer(s.player);
    }

    void play(int index, Playlist.Channel channel) {
        if (closed) return; Slot s = slots[index];
        // Replaying the same channel URL is skipped unless the slot failed; the check uses
        // channel.url, so a slot running on its alternate URL still counts as unchanged.
        if (s.channel != null && s.channel.url.equals(channel.url) && !s.failed) return;
        release(s); s.channel = channel; s.url = channel.url; s.alternateTried = false;
        // Each new channel gets a fresh decoder fallback and recovery state; when hidden, only the
        // channel is stored and setForeground starts it later.
        s.failed = false; s.codecs = new LiveDecoderFallback(); s.recovery.reset(); s.earliestRetry = 0L;
        s.decoderFailure = false; if (foreground) start(index);
    }

    void retry(int index) { Slot s = slots[index]; if (!closed && s.channel != null) {
        // Clearing channel first defeats play's same-URL check, so the slot is rebuilt even if it
        // had not failed.
        Playlist.Channel c = s.channel; s.channel = null; play(index, c); }
    }
    boolean running(int index) { return slots[index].player != null; }
    boolean failed(int index) { return slots[index].failed; }

    /**
     * Passing -1 mutes every slot; a slot with no player yet gets its volume when start creates
     * it.
     */
    void setAudio(int index) {
        audible = index;
        for (int i = 0; i < slots.length; i++) if (i != index && slots[i].player != null)
            slots[i].player.setVolume(0f);
        if (index >= 0 && slots[index].player != null) slots[index].player.setVolume(1f);
    }

    void setForeground(boolean visible) {
        if (closed || foreground == visible) return; foreground = visible; handler.removeCallbacks(tick);
        for (int i = 0; i < slots.length; i++) {
            // Hiding releases players but keeps channels, so becoming visible restarts them;
            // failed slots stay stopped until play or retry.
            Slot s = slots[i]; s.recovery.suspend();
            if (!visible) release(s); else if (s.channel != null && !s.failed) start(i);
        }
        if (visible) handler.postDelayed(tick, 1000L);
    }

    void clear(int index) {
        Slot s = slots[index]; release(s); s.channel = null; s.url = null;
        s.failed = false; s.recovery.reset(); setStatus(index, "");
    }

    void close() {
        closed = true; foreground = false; handler.removeCallbacks(tick);
        for (Slot s : slots) { release(s); s.channel = null; s.view = null; s.url = null; }
    }

    private void setStatus(int index, String value) {
        // status starts as null, so the first empty string still reaches the listener.
        Slot s = slots[index]; if (!value.equals(s.status)) { s.status = value; listener.status(index, value); }
    }
    private void release(Slot s) {
        // s.player is cleared before release so the old player's callbacks fail their s.player ==
        // player checks and are ignored.
        ExoPlayer player = s.player; s.player = null; if (s.view != null) s.view.setPlayer(null);
        if (player != null) player.release();
    }

    private void start(int index) {
        Slot s = slots[index]; if (!foreground || closed || s.channel == null) return;
        try {
            ExoPlayer player = PlayerFactory.createForMultiview(context, s.codecs, index); s.player = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).build(), /* handleAudioFocus= */ false);
            player.setVolume(index == audible ? 1f : 0f);
            // Each player is limited to 1280x720 and 5,000,000 bit/s, keeping the load of four
            // streams down.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(5000000).build());
            if (s.view != null) s.view.setPlayer(player);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // Callbacks from a replaced player, while hidden, or after an error are
                    // ignored; the buffering label shows Reconnecting once recovery has made an
                    // attempt.
                    if (foreground && s.player == player && player.getPlayerError() == null) {
                        if (state == Player.STATE_READY) setStatus(index, "");
                        if (state == Player.STATE_BUFFERING)
                            setStatus(index, s.recovery.attempts > 0 ? "Reconnecting…" : "Connecting…");
                    }
                }
                @Override public void onPlayerError(PlaybackException error) {
                    if (foreground && s.player == player) handleError(index, error);
                }
            });
            open(index);
        } catch (RuntimeException error) { fail(index, "This screen could not start. Choose another channel or retry."); }
    }

    private void open(int index) {
        Slot s = slots[index]; ExoPlayer player = s.player;
        if (!foreground || player == null) return; s.decoderFailure = false;
        // The decoder fallback is told the URL before every prepare, including re-opens after an
        // alternate swap.
        s.codecs.source(s.url); player.setMediaItem(MediaItem.fromUri(s.url));
        player.prepare(); player.play();
    }

    private void handleError(int index, PlaybackException error) {
        Slot s = slots[index]; int status = httpStatus(error);
        // The alternate is derived from the channel's own URL and is tried at most once per play.
        String alternate = !s.alternateTried && MultiviewSource.canTryAlternate(status, error.errorCode)
                ? MultiviewSource.alternate(s.channel.url, s.channel.streamId) : null;
        // Only the URL changes here; the errored player counts as ended, so the next tick's
        // recovery action re-opens it with the new URL.
        if (alternate != null) { s.alternateTried = true; s.url = alternate; }
        else if (!recoverable(status, error)) {
            fail(index, status == 401 || status == 403
                    ? "Channel access denied. Check your service connection allowance."
                    : "Unable to play this channel. Press OK for options."); return; }
        // A 429 holds the slot for 30 seconds, for example an error at 100000 ms blocks watch
        // until 130000 ms.
        if (status == 429) s.earliestRetry = SystemClock.elapsedRealtime() + 30_000L;
        s.decoderFailure = PlayerFactory.recordVideoFailure(s.player, error);
        setStatus(index, "Reconnecting…");
    }

    private static boolean recoverable(int status, PlaybackException error) {
        // When an HTTP code exists it alone decides: 404, 408, 429 and 500 to 599 are retried,
        // anything else, including 401 and 403, fails.
        if (status != 0) return status == 404 || status == 408 || status == 429 || status >= 500 && status < 600;
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            // A decoding failure is retried only if a MediaCodecDecoderException sits in the cause
            // chain; the identity set stops the walk on a cyclic chain.
            for (Throwable cause = error.getCause(); cause != null && seen.add(cause); cause = cause.getCause()) if (cause instanceof MediaCodecDecoderException) return true;
        }
        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }

    private static int httpStatus(PlaybackException error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The walk starts at the error itself and returns 0 when no invalid-response exception is
        // found.
        for (Throwable cause = error; cause != null && seen.add(cause); cause = cause.getCause())
            if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        return 0;
    }

    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!foreground || closed) return; long now = SystemClock.elapsedRealtime();
        // An exception in one slot fails only that slot; the rest are still checked and the tick
        // is rescheduled.
        for (int i = 0; i < slots.length; i++) try { watch(i, now); } catch (RuntimeException error) {
            fail(i, "This screen stopped. Press OK for options."); }
        handler.postDelayed(this, 1000L);
    }};

    private void watch(int index, long now) {
        Slot s = slots[index]; ExoPlayer player = s.player; if (player == null || now < s.earliestRetry) return;
        int state = player.getPlaybackState(); boolean ended = player.getPlayerError() != null || state == Player.STATE_ENDED;
        DecoderCounters counters = player.getVideoDecoderCounters(); if (counters != null) counters.ensureUpdated();
        // Rendering progress is only reported when the view is on screen with a real size and a
        // video format; otherwise -1 is passed as the frame count.
        boolean rendering = s.view != null && s.view.isShown() && s.view.getWidth() > 0 && s.view.getHeight() > 0
                && player.getVideoFormat() != null && counters != null;
        LiveRecoveryPolicy.Action action = s.recovery.checkAction(now, player.getCurrentPosition(), rendering,
                rendering ? counters.renderedOutputBufferCount : -1L, player.getPlayWhenReady(), ended,
                s.decoderFailure, state == Player.STATE_BUFFERING, state == Player.STATE_READY, player.isPlaying());
        if (action == LiveRecoveryPolicy.Action.NONE) return; setStatus(index, "Reconnecting…");
        // HARD builds a new player through start, which uses the slot's current decoder fallback,
        // while any other action stops and re-prepares the same player.
        if (action == LiveRecoveryPolicy.Action.HARD) { release(s); start(index); } else { player.stop(); open(index); }
    }

    private void fail(int index, String message) {
        // The channel is kept, so retry can replay it after the failure message.
        Slot s = slots[index]; release(s); s.failed = true; setStatus(index, message);
    }
}
