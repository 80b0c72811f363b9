package com.lorlatra.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

/** Process start-up, and the activity currently in the foreground (null when none is resumed). */
public final class HitFireApplication extends Application {
    static final AtomicReference<Activity> foreground = new AtomicReference<>();

    @Override public void onCreate() {
        super.onCreate();
        Profiles.init(this);
        SettingsMaintenance.start(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                foreground.set(activity);
                // Throttled to one check in six hours, and only with the appUpdates setting on.
                AppUpdates.autoCheck(activity);
            }
            @Override public void onActivityPaused(Activity activity) { foreground.compareAndSet(activity, null); }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
