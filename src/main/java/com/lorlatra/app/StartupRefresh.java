/*
 * Runs the startup refresh on a low-priority background thread. Playlist preparation runs first
 * unless the refresh was explicitly requested, and guide preparation is then queued on
 * PlaylistSettings.guides. The running flag allows one refresh at a time and stays set until the
 * guide step finishes or queueing throws.
 */
package com.lorlatra.app;

import android.content.Context;
import android.os.Process;

import java.util.concurrent.atomic.AtomicBoolean;

final class StartupRefresh {
    static final AtomicBoolean running = new AtomicBoolean();

    static void start(Context context) { start(context, false); }

    static void start(Context context, boolean explicitRefresh) {
        // A call made while a refresh is in flight returns without doing anything.
        if (!running.compareAndSet(false, true)) return;
        // The application context outlives the caller, which may be an activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                if (!explicitRefresh) PlaylistSettings.prepareStartup(appContext);
                // Guide work runs on the guide executor; the flag clears once it finishes.
                PlaylistSettings.guides.execute(() -> {
                    try {
                        EpgStore.prepareStartup(appContext);
                    } finally {
                        running.set(false);
                    }
                });
            } catch (RuntimeException exception) {
                running.set(false);
            }
        }, "startup-refresh").start();
    }
}
