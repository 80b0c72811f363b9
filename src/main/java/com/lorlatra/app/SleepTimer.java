package com.lorlatra.app;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Closes the app after a chosen time. The deadline lives in the process only; the guide, the
 * player and multiview poll expired() and call finishAffinity() when it returns true.
 */
final class SleepTimer {
    /**
     * elapsedRealtime() at which the app closes, or 0 when off.
     */
    private static long deadline;

    static void choose(Activity activity) {
        String[] labels = {"Off", "15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes"};
        int[] choices = {0, 15, 30, 60, 90, 120};
        String title = deadline == 0 ? "Sleep timer" : "Sleep timer · "
                + Math.max(1, (deadline - SystemClock.elapsedRealtime() + 59_999L) / 60_000L) + " min left";
        new TvDialog(activity).setTitle(title).setItems(labels, (dialog, which) -> {
            int minutes = choices[which];
            deadline = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60_000L;
            Toast.makeText(activity, minutes == 0 ? "Sleep timer off"
                    : "Hit Fire TV closes in " + minutes + " minutes", Toast.LENGTH_SHORT).show();
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * True once the deadline has passed. The timer is off again afterwards, so only the first
     * caller closes the app and the next launch in the same process does not close at once.
     */
    static boolean expired() {
        if (deadline == 0 || SystemClock.elapsedRealtime() < deadline) return false;
        deadline = 0;
        return true;
    }
}
