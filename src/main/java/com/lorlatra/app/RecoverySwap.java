/*
 * Builds and disposes of replacement ExoPlayer instances for live-playback recovery. prepare
 * copies the current player's audio, track, playback, volume and play-when-ready settings onto a
 * new player built by PlayerFactory; release and log swallow and record failures; failed reports a
 * failed swap to LiveRecovery as a decoding error.
 */
package com.lorlatra.app;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

final class RecoverySwap {
    /**
     * The current player stays untouched; on any runtime failure the half-built replacement is
     * released before the error is rethrown.
     */
    static ExoPlayer prepare(
            Context context,
            ExoPlayer current,
            MediaItem item
    ) {
        ExoPlayer replacement = null;
        try {
            replacement = PlayerFactory.createForRecovery(context, current);
            replacement.setAudioAttributes(current.getAudioAttributes(), true);
            replacement.setHandleAudioBecomingNoisy(true);
            replacement.setTrackSelectionParameters(
                    current.getTrackSelectionParameters()
            );
            replacement.setPlaybackParameters(current.getPlaybackParameters());
            replacement.setVolume(current.getVolume());
            replacement.setMediaItem(item);
            replacement.setPlayWhenReady(current.getPlayWhenReady());
            return replacement;
        } catch (RuntimeException error) {
            release(replacement);
            throw error;
        }
    }

    /**
     * Null is ignored, and a release failure is only logged so cleanup cannot throw.
     */
    static void release(ExoPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.release();
        } catch (RuntimeException error) {
            log("release", error);
        }
    }

    /**
     * A null recovery still logs; otherwise the error is wrapped as a PlaybackException and passed
     * on as a decoding failure.
     */
    static void failed(
            LiveRecovery recovery,
            String stage,
            RuntimeException error
    ) {
        log(stage, error);
        if (recovery != null) {
            recovery.onPlayerError(new PlaybackException(
                    "Live player replacement failed",
                    error,
                    PlaybackException.ERROR_CODE_DECODING_FAILED
            ));
        }
    }

    /**
     * Logs only the stage and the exception's simple class name, not its message.
     */
    static void log(String stage, RuntimeException error) {
        Log.w(
                "LorlaTraRecovery",
                "replacement=" + stage
                        + " errorClass=" + error.getClass().getSimpleName()
        );
    }
}
