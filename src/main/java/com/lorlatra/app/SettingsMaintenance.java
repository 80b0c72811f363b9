/*
 * Each start call replaces the stored application context; only the first also posts tick on the
 * main looper, to run once after 60 seconds.
 */
package com.lorlatra.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

final class SettingsMaintenance {
    static Context app;
    static final Handler timer = new Handler(Looper.getMainLooper());
    static boolean started;
    static final Runnable tick = () -> {};

    static void start(Context context) {
        app = context.getApplicationContext();
        if (started) return;
        started = true;
        timer.postDelayed(tick, 60_000L);
    }
}
