package com.lorlatra.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Process start-up, the activity currently in the foreground (null when none is resumed), and the
 * favourite and viewing sync pulses while any screen is visible.
 */
public final class HitFireApplication extends Application {
    static final AtomicReference<Activity> foreground = new AtomicReference<>();
    private int started;
    private Runnable stopSync;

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
            @Override public void onActivityStarted(Activity activity) {
                if (started++ > 0) return;
                Runnable favorites = FavoriteSync.observe(HitFireApplication.this, HitFireApplication.this::syncChanged);
                Runnable viewing = ViewingSync.observe(HitFireApplication.this, HitFireApplication.this::syncChanged);
                stopSync = () -> { favorites.run(); viewing.run(); };
            }
            @Override public void onActivityStopped(Activity activity) { if (--started == 0) stopSync.run(); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Synced favourites or history changed: the guide or the library in front shows them. */
    void syncChanged() {
        Activity front = foreground.get();
        ServiceApi api = Profiles.currentApi();
        if (front instanceof GuideActivity && api != null)
            ((GuideActivity) front).favoritesChanged(FavoriteSync.read(front, api, Profiles.active));
        else if (front instanceof BrowseActivity) ((BrowseActivity) front).historyChanged();
    }
}
