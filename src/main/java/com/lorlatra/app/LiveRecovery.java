/*
 * Monitors one ExoPlayer on the main looper. A tick every second gathers play intent, error,
 * playback state and rendered frame count, and passes them to LiveRecoveryPolicy. Depending on the
 * answer, it does nothing, re-prepares the current media item, or hands the player to a
 * Replacement. Listener callbacks keep reportedError up to date and reset the policy when a
 * different uri starts playing. The restarting flag marks item transitions caused by the tick
 * itself. setActive pauses and resumes ticking, while close stops it permanently.
 */
package com.lorlatra.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Watches a live player once a second and asks its policy whether to restart the current source
 * or to rebuild the player, logging diagnostics along the way.
 */
final class LiveRecovery implements Player.Listener {
    /**
     * Used only for hard actions; when replacement is null, a hard action falls through to the
     * soft restart branch.
     */
    interface Replacement {
        /** Replaces the player when a hard recovery is needed. */
        void rebuild(ExoPlayer oldPlayer, LiveRecoveryPolicy policy);
    }

    final Handler timer = new Handler(Looper.getMainLooper());
    final ExoPlayer player;
    final LiveRecoveryPolicy policy;
    final Replacement replacement;
    /**
     * Last media item seen, used to tell a new source apart from a re-prepare of the same one.
     */
    MediaItem observedItem;
    /**
     * Error from onPlayerError or from a failed reset, used when getPlayerError is null. It is
     * cleared on READY with no error, on a source change, and before each restart.
     */
    PlaybackException reportedError;
    boolean active = true;
    boolean closed;
    /**
     * True only while the tick calls setMediaItem and prepare, so transitions reported then do not
     * reset the policy.
     */
    boolean restarting;
    /**
     * Starts at construction, so the first periodic diagnostic comes at least 30 s later.
     */
    long lastDiagnosticAt = android.os.SystemClock.elapsedRealtime();
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning here skips the rescheduling in finally, which ends the tick chain.
            if (closed || !active) return;
            try {
                // Playback counts as intended only when playWhenReady is set and nothing
                // suppresses it.
                boolean intended = player.getPlayWhenReady()
                    && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
                PlaybackException current = player.getPlayerError();
                if (current == null) current = reportedError;
                int state = player.getPlaybackState();
                // STATE_ENDED is treated as errored, the same as an error.
                boolean errored = current != null || state == Player.STATE_ENDED;
                boolean decoderFailed = current != null && (current.errorCode
                    == PlaybackException.ERROR_CODE_DECODING_FAILED
                    || current.errorCode
                    == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
                MediaItem expectedItem = player.getCurrentMediaItem();
                PlayerFactory.observeSource(player, expectedItem);
                if (current != null) PlayerFactory.recordVideoFailure(player, current);
                boolean videoSelected = player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO);
                boolean videoExpected = PlayerFactory.session(player).videoExpected(videoSelected);
                // frames stays -1 when no video track is selected; ensureUpdated is called before
                // reading the rendered count.
                DecoderCounters video = videoSelected ? player.getVideoDecoderCounters() : null;
                long frames = -1;
                if (video != null) {
                    video.ensureUpdated();
                    frames = video.renderedOutputBufferCount;
                }
                long realtime = android.os.SystemClock.elapsedRealtime();
                long diagnosticAge = realtime - lastDiagnosticAt;
                // Writes this diagnostic at most once every 30 s.
                if (diagnosticAge >= 30000L) {
                    lastDiagnosticAt = realtime;
                    PlayerFactory.diagnostic(player, "watch state=" + state
                        + " playWhenReady=" + player.getPlayWhenReady()
                        + " suppression=" + player.getPlaybackSuppressionReason()
                        + " playing=" + player.isPlaying()
                        + " video=" + videoSelected + " videoExpected=" + videoExpected
                        + " frames=" + frames + " errorCode="
                        + (current == null ? 0 : current.errorCode));
                }
                // With no current media item there is nothing to restart, so the action is NONE.
                LiveRecoveryPolicy.Action action = expectedItem == null
                    ? LiveRecoveryPolicy.Action.NONE
                    : policy.checkAction(realtime, player.getCurrentPosition(),
                        videoExpected, frames, intended, errored, decoderFailed, state == Player.STATE_BUFFERING,
                        state == Player.STATE_READY, player.isPlaying());
                if (action != LiveRecoveryPolicy.Action.NONE) {
                    Log.i("LorlaTraRecovery", "action=" + action + " reason="
                        + policy.lastActionReason + " state=" + state
                        + " attempt=" + policy.attempts + " elapsedMs="
                        + policy.lastActionElapsedMs);
                    PlayerFactory.diagnostic(player, "recovery action=" + action
                        + " reason=" + policy.lastActionReason
                        + " state=" + state
                        + " intended=" + intended
                        + " playing=" + player.isPlaying()
                        + " video=" + videoSelected
                        + " videoExpected=" + videoExpected
                        + " frames=" + frames
                        + " errorCode=" + (current == null ? 0 : current.errorCode));
                }
                // A hard action with no Replacement is handled by the soft restart below.
                if (action == LiveRecoveryPolicy.Action.HARD && replacement != null) {
                    replacement.rebuild(player, policy);
                } else if (action != LiveRecoveryPolicy.Action.NONE) {
                    // Rebind the current source to restart live playback.
                    restarting = true;
                    reportedError = null;
                    try {
                        player.setMediaItem(expectedItem);
                        player.prepare();
                    } catch (RuntimeException exception) {
                        // A failed reset is stored as a decoding error so the next tick sees it.
                        reportedError = new PlaybackException("Live playback reset failed",
                            exception, PlaybackException.ERROR_CODE_DECODING_FAILED);
                    } finally {
                        restarting = false;
                    }
                }
            } catch (RuntimeException exception) {
                PlayerFactory.diagnostic(player, "recoveryException class="
                    + PlayerFactory.safeToken(exception.getClass().getSimpleName())
                    + " closed=" + closed);
                // Any exception in the tick becomes reportedError unless the watcher is closed.
                if (!closed) reportedError = new PlaybackException(
                    "Live playback recovery failed", exception,
                    PlaybackException.ERROR_CODE_DECODING_FAILED);
            } finally {
                // Rescheduling in finally keeps the tick running even after an exception.
                if (!closed && active) timer.postDelayed(this, 1000L);
            }
        }
    };

    LiveRecovery(ExoPlayer player) {
        this(player, new LiveRecoveryPolicy(), null);
    }

    LiveRecovery(ExoPlayer player, Replacement replacement) {
        this(player, new LiveRecoveryPolicy(), replacement);
    }

    LiveRecovery(ExoPlayer player, LiveRecoveryPolicy policy, Replacement replacement) {
        this.player = player;
        this.policy = policy;
        this.replacement = replacement;
        // Records the starting item, suspends the policy, registers for callbacks, and posts the
        // first tick right away.
        observedItem = player.getCurrentMediaItem();
        PlayerFactory.observeSource(player, observedItem);
        policy.suspend();
        player.addListener(this);
        timer.post(tick);
        PlayerFactory.diagnostic(player, "watcherAttached state="
            + player.getPlaybackState()
            + " playWhenReady=" + player.getPlayWhenReady()
            + " suppression=" + player.getPlaybackSuppressionReason());
    }

    @Override public void onPlayerError(PlaybackException error) {
        if (closed) return;
        // Kept so the tick still sees the error after getPlayerError returns null.
        reportedError = error;
        PlayerFactory.recordVideoFailure(player, error);
        PlayerFactory.diagnostic(player, "playerError code=" + error.errorCode
            + " cause=" + PlayerFactory.safeToken(error.getCause() == null
                ? null : error.getCause().getClass().getSimpleName()));
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (closed) return;
        // Reaching READY with no player error clears any stored error.
        if (state == Player.STATE_READY && player.getPlayerError() == null) reportedError = null;
        PlayerFactory.diagnostic(player, "state=" + state
            + " playWhenReady=" + player.getPlayWhenReady()
            + " suppression=" + player.getPlaybackSuppressionReason());
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!closed) PlayerFactory.diagnostic(player, "playWhenReady=" + playWhenReady
            + " reason=" + reason);
    }

    @Override public void onPlaybackSuppressionReasonChanged(int reason) {
        if (!closed) PlayerFactory.diagnostic(player, "suppression=" + reason);
    }

    @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (closed) return;
        PlayerFactory.observeSource(player, mediaItem);
        // Transitions during a self-made restart only update observedItem.
        if (restarting) {
            observedItem = mediaItem;
            return;
        }
        // Resets the policy only when an earlier item exists and the uri differs; a null item or
        // one without local configuration counts as a different source.
        if (observedItem != null && !sameSource(observedItem, mediaItem)) {
            policy.reset();
            reportedError = null;
        }
        observedItem = mediaItem;
    }

    /**
     * Returns false if either item is null or has no local configuration; otherwise compares the
     * uris.
     */
    static boolean sameSource(MediaItem first, MediaItem second) {
        return first != null && second != null
            && first.localConfiguration != null && second.localConfiguration != null
            && first.localConfiguration.uri.equals(second.localConfiguration.uri);
    }

    void setActive(boolean active) {
        // Does nothing when closed or unchanged. The pending tick is removed before reposting so
        // only one tick chain runs.
        if (closed || this.active == active) return;
        this.active = active;
        timer.removeCallbacks(tick);
        policy.suspend();
        PlayerFactory.diagnostic(player, "watcherActive=" + active);
        if (this.active) timer.post(tick);
    }

    void close() {
        // Calling close again does nothing, and setActive returns early once closed, so ticking
        // cannot restart.
        if (closed) return;
        closed = true;
        active = false;
        timer.removeCallbacksAndMessages(null);
        player.removeListener(this);
        PlayerFactory.diagnostic(player, "watcherClosed");
    }
}
