package com.lorlatra.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The popup a program reminder shows over the screen in front: Watch, Watch later or Dismiss.
 * Unanswered, it closes after the "reminderTimeout" setting (seconds, "0" = until dismissed) and
 * then does what "reminderAction" says (dismiss, watch or later).
 */
final class ReminderPopup {
    static void show(Activity activity, String scope, ServiceApi.Item item) {
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long timeout = Long.parseLong(settings.getString("reminderTimeout", "15")) * 1000L;
        String after = settings.getString("reminderAction", "dismiss");
        long now = System.currentTimeMillis();
        AlertDialog dialog = new TvDialog(activity)
                .setTitle(item.name + (item.programStart > now + 60_000 ? " starts soon" : " is starting"))
                .setMessage(MyListPage.time(item) + "\n" + item.channelName)
                .setPositiveButton("Watch", (popup, which) -> watch(activity, scope, item))
                .setNeutralButton("Watch later", (popup, which) -> later(activity, scope, item))
                .setNegativeButton("Dismiss", null)
                .create();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable expire = () -> {
            if (activity.isDestroyed() || !dialog.isShowing()) return;
            dialog.dismiss();
            if (after.equals("watch")) watch(activity, scope, item);
            else if (after.equals("later")) later(activity, scope, item);
        };
        // A choice made in time cancels the timeout.
        dialog.setOnDismissListener(popup -> handler.removeCallbacks(expire));
        dialog.show();
        if (timeout > 0) handler.postDelayed(expire, timeout);
    }

    /**
     * Plays the reminder's channel as the home screen does: full screen in the All channels list,
     * after the PIN for a locked channel.
     */
    private static void watch(Activity activity, String scope, ServiceApi.Item item) {
        new Thread(() -> {
            Playlist.Channel found = null;
            try {
                for (Playlist.Channel channel : LiveSession.prepare(activity).channels)
                    if (channel.streamId.equals(item.id)) { found = channel; break; }
            } catch (Exception ignored) {}
            Playlist.Channel channel = found;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                ChannelRules rules = new ChannelRules(activity, scope);
                if (channel == null || rules.hidden(channel)) {
                    Toast.makeText(activity, item.channelName + " is not in your channel list.", Toast.LENGTH_LONG).show();
                    return;
                }
                Runnable play = () -> activity.startActivity(new Intent(activity, PlayerActivity.class)
                        .putExtra("url", channel.url).putExtra("name", rules.name(channel)).putExtra("liveGroup", "All channels"));
                if (rules.locked(channel)) PinLock.content(activity, true, play);
                else { PinLock.resetOnUnblocked(activity); play.run(); }
            });
        }, "HitFire reminder").start();
    }

    /**
     * Fires the same reminder again in 5 minutes, or at the start if that is sooner.
     */
    private static void later(Activity activity, String scope, ServiceApi.Item item) {
        long now = System.currentTimeMillis();
        long trigger = item.programStart > now ? Math.min(item.programStart, now + 300_000L) : now + 300_000L;
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = ProgramReminder.alarm(activity, scope, item.key());
        // Inexact without the exact-alarm permission, as ProgramReminder.schedule does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms())
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        Toast.makeText(activity, "You will be reminded again in " + Math.max(1, (trigger - now + 59_999L) / 60_000L)
                + " min", Toast.LENGTH_SHORT).show();
    }
}
