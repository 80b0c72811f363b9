/*
 * Robolectric tests in a landscape TV configuration that fix how recordings are timed and started.
 * Each test starts the harness, signs in to reach the guide, creates recordings and reads the
 * stored list back through RecordStore. The first test sets the padding preferences, then checks
 * the stored start and end times and the alarm for three cases: far ahead, inside the padding, and
 * now. The second test checks the exact-alarm prompt, and that a second immediate recording, or a
 * scheduled one coming due, is refused while one records.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static com.lorlatra.app.RecordingsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.provider.Settings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The rules recordings rest on: padding, the exact-alarm permission, one immediate recording at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class RecordingsRulesTest {
    @Test
    public void paddingMovesScheduledStartsEarlierAndEveryEndLater() throws Exception {
        start();
        // Exact alarms are allowed first, so scheduling here is not stopped by the prompt that the
        // second test checks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        GuideActivity guide = signIn();
        // Padding is stored as strings in minutes: 5 before the start and 10 after the end.
        // commit() writes them at once, before any recording is created.
        guide.getSharedPreferences("settings", Activity.MODE_PRIVATE).edit().putString("recordBefore", "5").putString("recordAfter", "10").commit();
        AlarmManager alarms = (AlarmManager) guide.getSystemService(Activity.ALARM_SERVICE);

        long later = System.currentTimeMillis() + 2 * 3600_000L;
        RecordingsActivity.create(guide, "Later", "101", later, 30);
        JSONObject scheduled = last();
        assertEquals("Scheduled", scheduled.getString("state"));
        // Worked: the start is later minus the 5-minute padding.
        assertEquals(later - 5 * 60000L, scheduled.getLong("start"));
        // The end is later plus the 30-minute length plus the 10-minute padding, so 40 minutes in
        // all.
        assertEquals(later + 40 * 60000L, scheduled.getLong("end"));
        // The single alarm fires at the padded start, not at the programme's start.
        assertEquals(later - 5 * 60000L, shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime);

        // A start closer than the padding is pulled to now and records at once.
        long soon = System.currentTimeMillis() + 3 * 60000L;
        RecordingsActivity.create(guide, "Soon", "101", soon, 30);
        JSONObject pulled = last();
        assertEquals("Starting", pulled.getString("state"));
        // The start becomes the current time, so it can only be checked to within 5 seconds.
        assertTrue(Math.abs(pulled.getLong("start") - System.currentTimeMillis()) < 5000);
        // The end still comes from the requested start: soon + 30 + 10 = 40 minutes.
        assertEquals(soon + 40 * 60000L, pulled.getLong("end"));
        // The started service is handed the id of the record just stored.
        assertEquals(pulled.getString("id"), nextService().getStringExtra("id"));

        // Record now keeps its start and gets only the end padding.
        long now = System.currentTimeMillis();
        RecordingsActivity.create(guide, "Now", "101", now, 15);
        JSONObject immediate = last();
        // An immediate recording is not moved 5 minutes earlier.
        assertEquals(now, immediate.getLong("start"));
        // The end is now + 15 + 10 = 25 minutes.
        assertEquals(now + 25 * 60000L, immediate.getLong("end"));
        // There is still one alarm, so neither the pulled-in recording nor the immediate one added
        // an alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void schedulingNeedsExactAlarmsAndOnlyOneImmediateRecordingRuns() throws Exception {
        start();
        GuideActivity guide = signIn();
        AlarmManager alarms = (AlarmManager) guide.getSystemService(Activity.ALARM_SERVICE);
        // Three hours ahead is well outside any padding, so this is a plain scheduled recording.
        long at = System.currentTimeMillis() + 3 * 3600_000L;
        schedule(guide, at, "30 minutes");
        // Exact alarms are not allowed in this test yet, so scheduling shows the permission prompt
        // and stores nothing.
        find(dialog().getWindow().getDecorView(), "Allow scheduled recordings");
        assertEquals(0, RecordStore.list(guide).length());
        press("Open settings");
        Intent settings = shadowOf(guide).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings request names this app's own package.
        assertEquals("package:com.lorlatra.app", settings.getDataString());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(guide, at, "30 minutes");
        // Once exact alarms are allowed, the same request stores exactly one scheduled recording.
        String later = only().getString("id");
        click(options(guide), "Record");
        pick("15 minutes");
        String now = last().getString("id");
        ServiceController<RecordingService> service = startedService();
        waitFor("the recording to run", () -> state(now).equals("Recording"));

        click(options(guide), "Record");
        pick("15 minutes");
        // The second immediate request is refused with this toast. The list stays at two records,
        // and no service start is queued.
        assertEquals("Stop the current recording first.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, RecordStore.list(guide).length());
        assertNull(shadowOf(app()).getNextStartedService());

        // The scheduled one comes due while the immediate one records.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        idle();
        // The running service gets the due recording. It rejects that recording and keeps the
        // active one untouched.
        deliver(service);
        assertEquals("Not recorded: another recording is active", state(later));
        // RecordingService.active holds the id of the recording in progress.
        assertEquals(now, RecordingService.active);
        assertEquals("Recording", state(now));
        service.destroy();
        // Destroying the service ends the recording, and active becomes empty.
        waitFor("the recording to stop", () -> RecordingService.active.isEmpty());
    }

    /**
     * Returns the most recently added record, which is the last entry of the stored list. On an
     * empty list the index is -1, and optJSONObject returns null.
     */
    static JSONObject last() {
        JSONArray list = RecordStore.list(app());
        return list.optJSONObject(list.length() - 1);
    }
}
