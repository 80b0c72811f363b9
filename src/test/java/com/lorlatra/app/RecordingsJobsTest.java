/*
 * Drives the recording features the way a remote would, through Robolectric: each test calls
 * Harness's start() and signIn(), opens the guide's channel options with the Menu key, picks
 * dialog rows, and then checks what follows. The checks cover the JSON items in RecordStore, the
 * RecordingService's foreground notification, the AlarmManager alarms and focus on the Recordings
 * screen. Robolectric only queues startService requests, so nextService drains that queue and
 * startedService or deliver hands each request to the service, as the system would. The tests
 * share state through RecordStore, the static RecordingService.active set and that start queue, so
 * each start request must be consumed in the order the app sent it.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Recordings as users reach them: the guide's channel options, the service, alarms, the Recordings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class RecordingsJobsTest {
    @Test
    public void recordNowFromTheChannelOptionsThenStopFromTheRecordingsScreen() throws Exception {
        start();
        GuideActivity guide = signIn();
        // "Record" followed by a length row creates one store item at once, which only() then
        // asserts is the single entry.
        click(options(guide), "Record");
        pick("30 minutes");
        assertEquals("Recording started. View it in Recordings.", ShadowToast.getTextOfLatestToast());
        JSONObject item = only();
        assertEquals("101", item.getString("stream"));
        // The "30 minutes" row gives a span of 30 × 60000 = 1,800,000 ms between the item's start
        // and end.
        assertEquals(30 * 60000L, item.getLong("end") - item.getLong("start"));

        // Without this the service would never run, because Robolectric records the app's start
        // request but does not create the service itself.
        ServiceController<RecordingService> service = startedService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Recording · Hit Fire TV", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", shown.actions[0].title.toString());
        String id = item.getString("id");
        File file = RecordStore.file(guide, id);
        // More than 100,000 bytes are awaited so that the packet check after the stop has a real
        // stream to scan.
        waitFor("bytes in the recording", () -> state(id).equals("Recording") && file.length() > 100000);

        AppNavigation.go(guide, 4);
        // follow returns the RecordingsActivity that AppNavigation.go(guide, 4) started; each row
        // on its panel is tagged with its recording id.
        RecordingsActivity screen = follow(guide, RecordingsActivity.class);
        View row = screen.panel.findViewWithTag(id);
        assertTrue(texts(row).contains("Recording"));
        find(screen.content, "Recording now");
        row.performClick();
        pick("Stop recording");
        // Confirming the stop makes the app send another start request to the service; deliver
        // passes it on, and without that call the running service never learns of the stop.
        press("Stop recording");
        deliver(service);
        // Both conditions are needed: the recording's entry must leave RecordingService.active and
        // the service must have stopped itself.
        waitFor("the recording to stop", () -> RecordingService.active.isEmpty() && shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Stopped", state(id));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        byte[] saved = Files.readAllBytes(file.toPath());
        assertTrue(saved.length > 100000);
        // Every 188-byte packet must begin with the MPEG-TS sync byte 0x47; the bound p + 188 <=
        // length skips a trailing partial packet, so a 112,900-byte file checks offsets 0 through
        // 112,612.
        for (int p = 0; p + 188 <= saved.length; p += 188) assertEquals("TS sync byte at " + p, 0x47, saved[p]);
        // Advancing the screen's looper by a second runs the delayed work queued on it, so the row
        // is read after it has been redrawn.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(screen.panel.findViewWithTag(id)).contains("Stopped"));
    }

    @Test
    public void scheduleACustomRecordingCancelItThenLetTheAlarmStartIt() throws Exception {
        start();
        // Exact alarms are allowed here, and the recording is set three hours ahead so it cannot
        // start during the test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        GuideActivity guide = signIn();
        AlarmManager alarms = (AlarmManager) guide.getSystemService(Activity.ALARM_SERVICE);
        long at = System.currentTimeMillis() + 3 * 3600_000L;
        schedule(guide, at, "1 hour");
        assertEquals("Recording scheduled. Keep this Fire TV powered on.", ShadowToast.getTextOfLatestToast());
        JSONObject item = only();
        assertEquals("Scheduled", item.getString("state"));
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        // The one alarm fires at the stored start and is also the next alarm clock.
        assertEquals(item.getLong("start"), set.get(0).triggerAtTime);
        assertEquals(item.getLong("start"), alarms.getNextAlarmClock().getTriggerTime());
        // The time dialog sets only hours and minutes, so start and the requested time are
        // compared by whole minutes.
        assertEquals(at / 60000, item.getLong("start") / 60000);

        AppNavigation.go(guide, 4);
        RecordingsActivity screen = follow(guide, RecordingsActivity.class);
        screen.panel.findViewWithTag(item.getString("id")).performClick();
        pick("Cancel scheduled recording");
        press("Cancel recording");
        // Cancelling removes both the alarm and the store entry, so the list is empty and only()
        // in the next step sees just the new item.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, RecordStore.list(guide).length());
        screen.finish();

        schedule(guide, at, "1 hour");
        JSONObject next = only();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        // Firing the alarm makes the app request a service start, which startedService then
        // consumes and runs.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        ServiceController<RecordingService> service = startedService();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        waitFor("the scheduled recording to record", () -> state(next.optString("id")).equals("Recording")
                && RecordStore.file(guide, next.optString("id")).length() > 0);
        // Destroying the service ends the recording, and the wait lets its worker leave
        // RecordingService.active before the test returns.
        service.destroy();
        waitFor("the recording to stop", () -> RecordingService.active.isEmpty());
    }

    @Test
    public void aDroppedStreamIsReconnectedTwiceThenTheRecordingIsInterrupted() throws Exception {
        start();
        GuideActivity guide = signIn();
        click(options(guide), "Record");
        pick("15 minutes");
        String id = only().getString("id");
        ServiceController<RecordingService> service = startedService();
        // Three drops are made, and the test waits for a reconnect only after the first two; the
        // third drop gets no reconnect, so the recording ends as interrupted.
        for (int drop = 1; drop <= 3; drop++) {
            until("the stream to flow", () -> state(id).equals("Recording"));
            // The clock is read before the drop so that the wait below can see the 0.5 s pause
            // taken before the reconnect.
            long before = SystemClock.uptimeMillis();
            standin.StandIn.dropLive("101");
            // The service pauses 0.5 s, "Reconnecting", before it reconnects. Robolectric's clock moves on by that pause
            // at once, so the pause is seen on the clock, and the next drop waits for the new connection.
            if (drop < 3) until("a reconnect", () -> SystemClock.uptimeMillis() >= before + 500 && state(id).equals("Recording"));
        }
        waitFor("the recording to end", () -> RecordingService.active.isEmpty() && shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Interrupted: connection or storage unavailable", state(id));
        assertTrue(RecordStore.file(guide, id).length() > 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    @Config(shadows = TvResources.class)
    public void theRecordingsScreenPlaysAndDeletesAndKeepsItsPlace() throws Exception {
        start();
        GuideActivity guide = signIn();
        String older = recordAndStop(guide), newer = recordAndStop(guide);
        AppNavigation.go(guide, 4);
        // Building the activity through a controller, from the intent the guide started, lets the
        // test pause, stop, restart and destroy it.
        ActivityController<RecordingsActivity> controller = Robolectric.buildActivity(RecordingsActivity.class, started(guide, RecordingsActivity.class)).setup();
        RecordingsActivity screen = controller.get();
        // The newest recording takes focus first, and Down moves focus to the older one below it.
        assertEquals(newer, screen.getWindow().getDecorView().findFocus().getTag());
        arrow(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(older, screen.getWindow().getDecorView().findFocus().getTag());
        screen.getWindow().getDecorView().findFocus().performClick();
        pick("Play recording");
        Intent play = started(screen, PlayerActivity.class);
        assertEquals(older, play.getStringExtra("recording"));
        assertEquals(older, play.getStringExtra("mediaKey"));
        assertEquals("recordings", play.getStringExtra("scope"));
        assertTrue(play.getBooleanExtra("vod", false));
        assertEquals(Uri.fromFile(RecordStore.file(guide, older)).toString(), RecordStore.uri(guide, older));
        controller.pause().stop();
        // After a full stop and restart the screen keeps focus on the row it had before.
        controller.restart().resume();
        assertEquals(older, screen.getWindow().getDecorView().findFocus().getTag());

        arrow(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(newer, screen.getWindow().getDecorView().findFocus().getTag());
        screen.getWindow().getDecorView().findFocus().performClick();
        pick("Delete recording");
        press("Delete");
        // A confirmed delete removes the store entry, the file and the row, and focus falls to the
        // remaining older row.
        assertNull(RecordStore.get(guide, newer));
        assertFalse(RecordStore.file(guide, newer).exists());
        assertNull(screen.panel.findViewWithTag(newer));
        assertEquals(older, screen.getWindow().getDecorView().findFocus().getTag());
        controller.pause().stop().destroy();

        AppNavigation.go(guide, 4);
        RecordingsActivity again = follow(guide, RecordingsActivity.class);
        // A fresh Recordings screen also opens on the remaining recording.
        assertEquals(older, again.getWindow().getDecorView().findFocus().getTag());
        assertNotNull(again.panel.findViewWithTag(older));
    }

    @Test
    public void aFinishedRecordingIsExportedToTheChosenFolder() throws Exception {
        start();
        File disk = Files.createTempDirectory("storage").toFile();
        // FolderProvider serves the temporary directory as a document tree and returns the tree
        // URI that the picker result hands back.
        Uri tree = FolderProvider.install(disk);
        GuideActivity guide = signIn();
        click(options(guide), "⚙   Settings");
        SettingsActivity settings = follow(guide, SettingsActivity.class);
        click(settings.content, "Other");
        click(settings.content, "Recording");
        click(settings.content, "Recordings folder");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(610, picker.requestCode);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The folder's display name is stored after the result arrives, so the test polls for it
        // rather than reading it at once.
        waitFor("the folder's name", () -> "Recordings".equals(settings.prefs.getString("recordFolderName", "")));
        assertEquals(tree.toString(), settings.prefs.getString("recordFolder", ""));
        assertEquals(tree, guide.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        idle();
        find(settings.content, "Recordings");
        settings.finish();

        String id = recordAndStop(guide);
        JSONObject item = RecordStore.get(guide, id);
        assertEquals("Stopped", item.getString("state"));
        Uri document = Uri.parse(item.getString("document"));
        assertEquals(FolderProvider.AUTHORITY, document.getAuthority());
        File exported = FolderProvider.file(DocumentsContract.getDocumentId(document));
        assertEquals(new File(disk, "Recordings"), exported.getParentFile());
        // The exported name turns every character that is not a letter, digit, space, dot,
        // underscore or hyphen into "_", then appends "-", the id and ".ts"; "News: 9/10" becomes
        // "News_ 9_10-" + id + ".ts".
        assertEquals(item.getString("name").replaceAll("[^\\p{L}\\p{N} ._-]", "_") + "-" + id + ".ts", exported.getName());
        assertEquals(item.getLong("bytes"), exported.length());
        assertTrue(exported.length() > 100000);
        // After export the local file is gone, yet the recording counts as available and its URI
        // is the exported document.
        assertFalse(RecordStore.file(guide, id).exists());
        assertTrue(RecordStore.available(guide, id));
        assertEquals(document.toString(), RecordStore.uri(guide, id));
    }

    @Test
    public void afterARebootARunningRecordingIsInterruptedAndFutureOnesAreArmedAgain() throws Exception {
        start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        GuideActivity guide = signIn();
        AlarmManager alarms = (AlarmManager) guide.getSystemService(Activity.ALARM_SERVICE);
        schedule(guide, System.currentTimeMillis() + 3 * 3600_000L, "30 minutes");
        String future = only().getString("id");
        click(options(guide), "Record");
        pick("15 minutes");
        ServiceController<RecordingService> service = startedService();
        // Item 1 is the record-now entry, added after the scheduled one at item 0.
        String running = RecordStore.list(guide).optJSONObject(1).getString("id");
        waitFor("the recording to run", () -> state(running).equals("Recording"));

        // Power is cut: what the store held on disk stays, the process and the alarms are gone.
        String disk = guide.getSharedPreferences("recordings", 0).getString("items", "");
        service.destroy();
        waitFor("the service to end", () -> RecordingService.active.isEmpty());
        guide.getSharedPreferences("recordings", 0).edit().putString("items", disk).commit();
        // Cancelling every alarm mimics a reboot, which clears all alarms the app had set.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The boot broadcast must mark the running item as interrupted and re-arm an alarm at the
        // future item's start.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("Interrupted by device restart", state(running));
        assertEquals("Scheduled", state(future));
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(RecordStore.get(guide, future).getLong("start"), armed.triggerAtTime);
        shadowOf(alarms).fireAlarm(armed);
        idle();
        // The re-armed alarm starts the service with the future item's id as its "id" extra.
        assertEquals(future, nextService().getStringExtra("id"));
    }

    /** Waits for a condition of the app's worker threads, checking every 5 ms (20 s at most). */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        // The loop polls on the test thread and never idles the main looper, so only the app's
        // worker threads can make the condition true; it fails once 20 s of wall-clock time have
        // passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Record now on the selected channel, a few bytes, then Stop from the notification. Returns the id. */
    static String recordAndStop(GuideActivity guide) {
        click(options(guide), "Record");
        pick("15 minutes");
        JSONArray list = RecordStore.list(guide);
        // The item just added is the last one in the store's list.
        String id = list.optJSONObject(list.length() - 1).optString("id");
        ServiceController<RecordingService> service = startedService();
        waitFor("bytes in the recording", () -> RecordStore.file(guide, id).length() > 100000);
        try {
            // The notification's first action is Stop; send() is wrapped because
            // PendingIntent.send throws a checked exception.
            shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The Stop intent reaches the app as a start request, which deliver hands to the running
        // service.
        deliver(service);
        waitFor("the recording to stop", () -> RecordingService.active.isEmpty());
        return id;
    }

    // ---- helpers (also used by RecordingsRulesTest) ----

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * An arrow key on the remote: the screen sees it first; if it leaves it, focus moves to the next view that way,
     * as the window's input stage does on a device (Robolectric hands keys to the views only).
     */
    static void arrow(Activity activity, int keyCode) {
        long now = android.os.SystemClock.uptimeMillis();
        // The key-down event is stamped now and the key-up now + 50, and the key-up is always
        // sent, whatever the screen did with the key-down.
        boolean used = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        View focused = activity.getWindow().getDecorView().findFocus();
        // Focus is moved only when the activity left the key unused; any key code other than Up,
        // Down or Left is treated as Right.
        if (!used && focused != null) {
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    /** Opens the guide's channel options for the selected channel, as the remote's Menu key does. */
    static View options(GuideActivity guide) {
        key(guide, KeyEvent.KEYCODE_MENU);
        // The options appear as the dialog in front after the Menu key is pressed.
        return dialog().getWindow().getDecorView();
    }

    /** Custom recording → Schedule recording → date → time → length, as the dialogs ask. */
    static void schedule(GuideActivity guide, long at, String length) {
        click(options(guide), "Custom recording");
        pick("Schedule recording");
        Calendar c = Calendar.getInstance();
        // Calendar reads the time in the default zone, and its zero-based month matches what
        // DatePickerDialog.updateDate expects.
        c.setTimeInMillis(at);
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(length);
    }

    /** Clicks the view whose text is exactly this, or its nearest clickable parent. */
    static void click(View root, String text) {
        View hit = exact(root, text);
        assertNotNull("no \"" + text + "\" in " + texts(root), hit);
        while (!hit.isClickable()) hit = (View) hit.getParent();
        hit.performClick();
        idle();
    }

    /** Picks a row of the list dialog in front. */
    static void pick(String label) {
        idle();
        ListView list = ((AlertDialog) dialog()).getListView();
        // Each adapter item is compared as text to the label, and the click is made with a freshly
        // made row view, since the list is never laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        fail("no \"" + label + "\" in the dialog");
    }

    /** Presses the dialog button with this caption. */
    static void press(String caption) {
        idle();
        AlertDialog d = (AlertDialog) dialog();
        // Only the positive, negative and neutral buttons are checked, and missing ones are
        // skipped.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            if (d.getButton(which) != null && d.getButton(which).getText().toString().equals(caption)) {
                d.getButton(which).performClick();
                idle();
                return;
            }
        fail("no button \"" + caption + "\"");
    }

    /** The recording service as the system starts it from the app's last start request. */
    static ServiceController<RecordingService> startedService() {
        Intent intent = nextService();
        // The service is created and then gets its first start command with start id 1.
        return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    /** Delivers the app's next start request to the running service, as the system does. */
    static void deliver(ServiceController<RecordingService> service) {
        // Every delivered command uses start id 2, after the first one that startedService sent.
        service.withIntent(nextService()).startCommand(0, 2);
        idle();
    }

    static Intent nextService() {
        Intent[] found = new Intent[1];
        // Each poll drains all queued start requests and keeps the last RecordingService one, so
        // other queued services are dropped and a later call sees only newer requests.
        waitFor("a RecordingService start", () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(RecordingService.class.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static JSONObject only() {
        JSONArray list = RecordStore.list(app());
        // The message shows the whole list when it does not hold exactly one item.
        assertEquals(list.toString(), 1, list.length());
        return list.optJSONObject(0);
    }

    static String state(String id) {
        JSONObject item = RecordStore.get(app(), id);
        // A missing item yields "", so waits can compare states with equals without checking for
        // null.
        return item == null ? "" : item.optString("state");
    }
}
