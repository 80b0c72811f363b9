/*
 * Picks a display mode to suit the playing video and asks the window to switch to it after a delay
 * set in settings. apply returns early unless a player exists, the VOD or live switch setting is
 * on, the video format reports a positive frame rate, and changing the rate or the resolution is
 * enabled. It then scores every supported mode, lowest wins, and schedules that mode through the
 * activity's frameChange callback.
 */
package com.lorlatra.app;

import android.view.Display;
import android.view.WindowManager;

import androidx.media3.common.Format;

final class FrameRate {
    static void apply(PlayerActivity activity) {
        if (activity.player == null || !activity.settings.getBoolean(activity.vod ? "afrVod" : "afr", false)) {
            return;
        }
        Format format = activity.player.getVideoFormat();
        if (format == null || format.frameRate <= 0f
                || activity.settings.getBoolean("afrHighOnly", false) && format.frameRate < 49f) {
            return;
        }
        boolean changeRate = activity.settings.getBoolean("afrRate", true);
        boolean changeResolution = activity.settings.getBoolean("afrResolution", false);
        if (!changeRate && !changeResolution) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        float bestScore = Float.MAX_VALUE;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (!changeResolution && (mode.getPhysicalWidth() != current.getPhysicalWidth() || mode.getPhysicalHeight() != current.getPhysicalHeight())) {
                continue;
            }
            // Treat small panel drift such as 59.94 vs 60 Hz as the same matched rate.
            float matchedRate = mode.getRefreshRate() / format.frameRate;
            float matchError = Math.abs(matchedRate - Math.round(matchedRate));
            // Ratios below 0.98 drop modes slower than the content, for example 30 Hz for 60 fps
            // (0.5).
            if (changeRate && (matchedRate < 0.98f || matchError > 0.03f)) {
                continue;
            }
            // For 24 fps, 24 Hz scores 0 and 48 Hz scores 24, so the lowest matching multiple
            // wins; when only resolution changes, the refresh term favours the current rate.
            float score = (changeResolution ? Math.abs(mode.getPhysicalWidth() - format.width) + Math.abs(mode.getPhysicalHeight() - format.height) : 0)
                    + (changeRate ? matchError * 100f + Math.abs(mode.getRefreshRate() - format.frameRate) : Math.abs(mode.getRefreshRate() - current.getRefreshRate()) * 100f);
            if (score < bestScore) {
                best = mode;
                bestScore = score;
            }
        }
        if (best == null) {
            return;
        }
        final int modeId = best.getModeId();
        // Cancels a switch still pending from an earlier call, so only the latest choice is
        // applied.
        activity.view.removeCallbacks(activity.frameChange);
        activity.frameChange = () -> {
            if (activity.player != null && !activity.isFinishing()) {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.preferredDisplayModeId = modeId;
                activity.getWindow().setAttributes(params);
            }
        };
        // afrDelay holds whole seconds, which are turned into milliseconds here.
        activity.view.postDelayed(activity.frameChange, Long.parseLong(activity.settings.getString("afrDelay", "0")) * 1000L);
    }
}
