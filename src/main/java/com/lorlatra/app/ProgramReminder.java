/*
 * Schedules, cancels and delivers TV program reminders. toggle stores a program's JSON under
 * "reminder-<key>" in the Library prefs and sets an alarm through schedule; remove cancels that
 * alarm and any posted notification, then drops the entry. onReceive handles two cases. After boot
 * or an app update it reschedules each stored reminder that has not started yet. When an alarm
 * fires it posts a notification, then shows a popup over the foreground activity or a toast, but
 * only if the active profile and account match those recorded in the alarm.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONObject;

public final class ProgramReminder extends BroadcastReceiver {
    static PendingIntent alarm(Context c, String scope, String key) {
        // Every reminder uses request code 0, so the data URI, built from scope, active profile
        // and key, keeps each one a distinct PendingIntent; FLAG_UPDATE_CURRENT refreshes the
        // extras when the same reminder is set again.
        return PendingIntent.getBroadcast(c, 0, new Intent(c, ProgramReminder.class)
                .setAction("program")
                .setData(Uri.parse("hitfire-reminder:" + scope + ":" + Profiles.active + ":" + key))
                .putExtra("profile", Profiles.active).putExtra("scope", scope).putExtra("key", key),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context c, String scope, ServiceApi.Item item) {
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = alarm(c, scope, item.key());
        // Lead time in minutes from settings; a non-numeric value makes parseLong throw.
        long offset = Long.parseLong(c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("reminderOffset", "2"));
        // E.g. a program starting at 20:00 with offset 2 fires at 19:58; if that moment has
        // passed, it fires one second from now.
        long trigger = Math.max(System.currentTimeMillis() + 1000,
                item.programStart - offset * 60_000L);
        // On Android 12 and later, without exact-alarm permission it falls back to an inexact
        // alarm that the system may delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms())
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
    }

    static void toggle(Context c, Library lib, ServiceApi.Item item) throws Exception {
        String message;
        // A stored entry decides the direction, so an existing reminder can be removed even after
        // its program started, but a new one needs a future start.
        if (lib.prefs.contains("reminder-" + item.key())) {
            remove(c, lib, item); message = "Reminder removed";
        } else if (item.programStart <= System.currentTimeMillis()) {
            message = "Choose a future program for a reminder.";
        } else {
            schedule(c, lib.scope, item);
            // The item JSON is saved so onReceive can rebuild the program when the alarm fires.
            lib.prefs.edit().putString("reminder-" + item.key(), item.json().toString()).apply();
            message = "Reminder set for " + MyListPage.time(item);
        }
        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }

    static void remove(Context c, Library lib, ServiceApi.Item item) {
        // Failures while cancelling are swallowed so the stored entry is still removed below.
        try {
            String scope = lib.scope;
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
                    .cancel(alarm(c, scope, item.key()));
            ((android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel((scope + item.key()).hashCode());
        } catch (Exception ignored) {}
        lib.prefs.edit().remove("reminder-" + item.key()).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ServiceApi api = new ServiceApi(context);
            // The Library opens the prefs for the account scope of this ServiceApi, the same place
            // toggle wrote to for that scope.
            Library lib = new Library(context, api.scope);
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                    Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Only reminders still in the future are rescheduled; stored ones that already
                // started are left as they are.
                for (ServiceApi.Item item : lib.items("reminder"))
                    if (item.programStart > System.currentTimeMillis()) schedule(context, api.scope, item);
                return;
            }
            // Ignore reminders set under another profile or account.
            if (!Profiles.active.equals(intent.getStringExtra("profile")) ||
                    !api.scope.equals(intent.getStringExtra("scope"))) return;
            String key = intent.getStringExtra("key");
            String stored = lib.prefs.getString("reminder-" + key, null);
            // The reminder was removed after the alarm was set, so nothing is shown.
            if (stored == null) return;
            ServiceApi.Item item = ServiceApi.Item.from(new JSONObject(stored), "live");
            // A program that already ended is skipped; one that started but has not ended still
            // notifies.
            if (item.programEnd < System.currentTimeMillis()) return;

            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Created on every delivery; creating a channel whose id already exists does not reset
            // the user's settings for it.
            nm.createNotificationChannel(
                    new NotificationChannel("program-reminders", "TV program reminders",
                            NotificationManager.IMPORTANCE_HIGH));
            Intent ui = new Intent(context, BrowseActivity.class).putExtra("mode", "list")
                    .putExtra("reminderKey", key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The key's hash is the request code, so tap intents for different reminders do not
            // overwrite each other.
            PendingIntent content = PendingIntent.getActivity(context, key.hashCode(), ui,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(context, "program-reminders")
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(item.name + (item.programStart >
                            System.currentTimeMillis() + 60_000 ? " starts soon" : " is starting"))
                    .setContentText(item.channelName)
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .build();
            nm.notify((api.scope + key).hashCode(), n);
            Activity foreground = HitFireApplication.foreground.get();
            // An in-app popup when an activity is in front, otherwise a toast; any exception in
            // this method drops the reminder silently.
            if (foreground != null) ReminderPopup.show(foreground, api.scope, item);
            else Toast.makeText(context, item.name + " is starting on " + item.channelName,
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }
}
