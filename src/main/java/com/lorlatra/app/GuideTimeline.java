/*
 * Works out the first half-hour slot to show so that a guide window of a given width reaches a
 * target time.
 */
package com.lorlatra.app;

final class GuideTimeline {
    static final long SLOT = 30L * 60L * 1000L;

    static long liveWindow(long firstSlot, long lastSlot, long now, float width) {
        long current = Math.floorDiv(now, SLOT) * SLOT;
        return fit(Math.max(firstSlot, current), Math.max(lastSlot, now), width);
    }

    static long fit(long start, long end, float width) {
        // Each slot takes 160 width units, so a width of 504 spans three slots; when end lies past
        // the span, the result is rounded up to a slot boundary.
        long span = (long) ((Math.max(80f, width - 24f) / 160f) * SLOT);
        return end < start ? Math.floorDiv(end, SLOT) * SLOT
                : end <= start + span ? start
                : Math.floorDiv(end - span + SLOT - 1, SLOT) * SLOT;
    }
}
