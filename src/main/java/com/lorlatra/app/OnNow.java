/*
 * Finds the programme airing at a given time in a channel's guide and reports its remaining
 * minutes and progress.
 */
package com.lorlatra.app;

import java.util.List;

/** Derives the current live programme from an existing channel's guide. */
final class OnNow {
    static final String GROUP="On Now";

    /**
     * Intervals are half-open, so a program ending exactly now is skipped.
     */
    static GuideData.Program current(List<GuideData.Program> programs, long now) {
        for(GuideData.Program p:programs) {
            if(p.start<=now&&now<p.end) return p;
        }
        return null;
    }

    static long minutesLeft(GuideData.Program program, long now) {
        // Rounds up, so 61 s left gives 2.
        return Math.max(0,(program.end-now+59_999)/60_000);
    }

    static float progress(GuideData.Program program, long now) {
        return program.end>program.start?Math.max(0,Math.min(1,(float)(now-program.start)/(program.end-program.start))):0;
    }
}
