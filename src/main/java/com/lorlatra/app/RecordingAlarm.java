/*
 * Receives recording alarms and device boot. An alarm carrying an "id" starts RecordingService, in
 * the foreground on Android O and later, and a failure to start is written to the record's status.
 * On boot, restore walks the stored records: ones that were recording are marked interrupted,
 * scheduled ones whose start has passed are marked missed, and future ones are registered again as
 * alarm clocks.
 */
package com.lorlatra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingAlarm extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Boot also resumes open-on-wake and, with "startBoot", opens the app; this branch runs
        // whether or not an account is saved.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) { restore(c); StartupService.sync(c); if (c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("startBoot", false)) StartupService.launch(c); return; }
        String id = i.getStringExtra("id");
        // Intents without an id are ignored.
        if (id == null) return;
        try {
            Intent service = new Intent(c, RecordingService.class).putExtra("id", id);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(service);
            else c.startService(service);
        } catch (Exception e) { RecordStore.status(c, id,
                "Could not start — open Hit Fire TV and try again"); }
    }
    static void restore(Context c) {
        JSONArray a = RecordStore.list(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            String id = o.optString("id"), state = o.optString("state");
            // A recording in progress cannot continue after a restart.
            if (state.equals("Recording") || state.equals("Starting")) {
                RecordStore.status(c, id, "Interrupted by device restart");
            } else if (state.equals("Scheduled")) {
                if (o.optLong("start") <= System.currentTimeMillis())
                    RecordStore.status(c, id, "Missed while device was off");
                else try {
                    // Tapping the system's alarm-clock indicator opens RecordingsActivity.
                    PendingIntent show = PendingIntent.getActivity(c, 0,
                            new Intent(c, RecordingsActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The alarm fires at the stored start time with the operation built by
                    // RecordingsActivity.alarm; if registering throws, the record is marked as
                    // needing a reschedule.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(o.optLong("start"), show),
                            RecordingsActivity.alarm(c, id));
                } catch (Exception e) { RecordStore.status(c, id,
                        "Reschedule required — alarm permission unavailable"); }
            }
        }
    }
}
