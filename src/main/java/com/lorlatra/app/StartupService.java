/*
 * Foreground service that waits for the screen to turn on and then brings MainActivity to the
 * front, while the startWake setting is on and launching is allowed. sync starts or stops it to
 * match the setting. onStartCommand and the receiver check the setting again, so a stale start or
 * broadcast does nothing.
 */
package com.lorlatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public final class StartupService extends Service {
    BroadcastReceiver wake;
    /**
     * Below Android 10 activities can be started from the background freely; from 10 on, the
     * overlay permission is what lets launch work.
     */
    static boolean allowed(Context context) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context); }

    static void launch(Context context) {
        if (!allowed(context)) return;
        // NEW_TASK is needed when starting from a non-activity context, and CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking another; launch failures
        // are ignored.
        try { context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); }
        catch (RuntimeException e) { }
    }

    static void sync(Context context) {
        boolean requested = context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("startWake", false);
        // A disabled setting or a missing permission stops any running instance instead of
        // starting one.
        if (!requested || !allowed(context)) { context.stopService(new Intent(context, StartupService.class)); return; }
        // From Android 8, a background start must use startForegroundService, which requires
        // onCreate to call startForeground promptly.
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(new Intent(context, StartupService.class)); else context.startService(new Intent(context, StartupService.class)); }
        catch (RuntimeException e) { }
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifications.createNotificationChannel(new NotificationChannel("startup", "Open on wake", NotificationManager.IMPORTANCE_LOW));
        PendingIntent settings = PendingIntent.getActivity(this, 8, new Intent(this, SettingsActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "startup") : new Notification.Builder(this);
        // The ongoing notification opens SettingsActivity, where the setting can be turned off.
        startForeground(82, builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Hit Fire TV opens on wake").setContentText("Turn this off in Settings → General").setContentIntent(settings).setOngoing(true).build());
        // Screen-on is delivered only to receivers registered at runtime, so the service must stay
        // alive to hear it.
        wake = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("startWake", false)) launch(context); } };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Android 13 and later take an explicit export flag; not exported keeps other apps from
        // sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wake, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(wake, filter);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("startWake", false) || !allowed(this)) { stopSelf(); return START_NOT_STICKY; }
        // Sticky, so the system restarts the service if it is killed while the setting is on.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { if (wake != null) unregisterReceiver(wake); super.onDestroy(); }
}
