package com.lorlatra.app;

import android.media.AudioTrack;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An AudioTrack that plays in time, as a device's does. Robolectric's AudioTrack shadow counts every written frame
 * as played at once, so the player's audio clock (and with it playback) would run as fast as the decoders feed it.
 * Here the playback head moves with Android's clock at the track's sample rate while it plays (or drains after
 * stop), never past what was written. Use with {@code @Config(shadows = AudioTrackClock.class)}.
 */
@Implements(AudioTrack.class)
public class AudioTrackClock extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private double head;
    private long at = -1;
    private boolean started;

    @Implementation @Override protected int getPlaybackHeadPosition() {
        int written = super.getPlaybackHeadPosition();
        long now = SystemClock.elapsedRealtimeNanos();
        int state = track.getPlayState();
        started |= state == AudioTrack.PLAYSTATE_PLAYING;
        if (at >= 0 && started && state != AudioTrack.PLAYSTATE_PAUSED)
            head = Math.min(written, head + (now - at) * (double) track.getSampleRate() / 1e9);
        at = now;
        return (int) head;
    }

    @Implementation @Override protected void flush() {
        super.flush();
        head = 0;
    }
}
