package com.lorlatra.app;

/** Position to resume a previous session from. Live playback and negative
 *  positions start at zero; a missing duration keeps the position, and a
 *  position within ten seconds of a known end starts over. */
final class PlaybackProgress {
    /**
     * With 3_600_000 ms duration, any position from 3_590_000 ms on restarts at 0.
     */
    static long resumePosition(long positionMs, long durationMs, boolean live) {
        if (live || positionMs < 0) return 0;
        return durationMs > 0 && positionMs >= durationMs - 10_000 ? 0 : positionMs;
    }
}
