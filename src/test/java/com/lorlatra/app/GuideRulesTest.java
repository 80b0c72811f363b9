/*
 * Robolectric tests of the rules under the guide's screens: XMLTV import into EpgStore and the
 * reading settings applied on load, the drawer's category order and when the launch refresh
 * rewrites it, the single expiry of SleepTimer, ProgramReminder's alarm times and their re-arming
 * on boot, and a Multiview result in On Now. Tests either call start() themselves or go through
 * signedIn(), which waits out the launch refresh so its background work ends inside the test that
 * started it. The helpers at the end build XMLTV text, a saved account, reminder items, and look
 * up an item's alarm.
 */
package com.lorlatra.app;

import static com.lorlatra.app.GuideJobsTest.*;
import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The rules the guide's jobs rest on: EPG import and read, the drawer's category order, the sleep timer, reminders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class GuideRulesTest {
    /**
     * One hour in milliseconds; the EPG test floors the clock to it and all programme and reminder
     * times are built from it.
     */
    static final long HOUR = 3_600_000L;

    /**
     * Five programmes go in but the count and the reads keep three: "Unmapped" belongs to a
     * channel the mapping lacks, and "Too Old" (200 hours back) is dropped while "Yesterday" (48
     * hours back) is kept.
     */
    @Test
    public void epgImportKeepsMappedListingsInItsWindowAndReadsThemTrimmedAndShifted() throws Exception {
        start();
        Context c = RuntimeEnvironment.getApplication();
        ServiceApi api = account(c);
        // Floors now to the start of the hour, e.g. 10:37 becomes 10:00, so programmes start on
        // whole hours and their starts can be compared exactly after the round trip through text.
        long slot = System.currentTimeMillis() / HOUR * HOUR;
        // Stream id 101 is tied to the XMLTV channel "metro.example"; nothing maps
        // "other.example", and stream 102 has no entry at all.
        Map<String, String> mapping = Map.of("101", "metro.example");
        // programme() writes the times with a +0200 offset, so the exact starts read back below
        // show the import converts the zone back to the same instants.
        String guide = tv(programme("metro.example", slot - 48 * HOUR, slot - 47 * HOUR, "Yesterday", "Old news."),
                programme("metro.example", slot, slot + HOUR, "Now Showing", "On now."),
                programme("metro.example", slot + HOUR, slot + 2 * HOUR, "Up Next", "Later on."),
                programme("metro.example", slot - 200 * HOUR, slot - 199 * HOUR, "Too Old", ""),
                programme("other.example", slot, slot + HOUR, "Unmapped", ""));
        // importGuide returns how many programmes it kept: the two dropped ones are not counted.
        assertEquals(3, XmlGuide.importGuide(c, api, mapping, stream(guide)));
        List<GuideData.Program> read = EpgStore.load(c, api, "101");
        assertEquals(List.of("Yesterday", "Now Showing", "Up Next"), titles(read));
        assertEquals(slot, read.get(1).start);
        assertEquals(slot + HOUR, read.get(1).end);
        assertEquals("On now.", read.get(1).description);
        // An unmapped stream reads as an empty list rather than null.
        assertTrue(EpgStore.load(c, api, "102").isEmpty());

        // epgShift is read in minutes at load time, with no new import: "90" moves the start from
        // slot to slot + 5,400,000 ms.
        settings(c).edit().putString("epgShift", "90").apply();
        assertEquals(slot + 90 * 60_000L, EpgStore.load(c, api, "101").get(1).start);
        // A negative shift moves times earlier, epgPastDays "0" drops "Yesterday" (it ended 47
        // hours before slot), and with epgDescriptions off the description comes back as "", not
        // null.
        settings(c).edit().putString("epgShift", "-60").putString("epgPastDays", "0").putBoolean("epgDescriptions", false).apply();
        read = EpgStore.load(c, api, "101");
        assertEquals(List.of("Now Showing", "Up Next"), titles(read));
        assertEquals(slot - HOUR, read.get(0).start);
        assertEquals("", read.get(0).description);

        // Another import replaces what has not ended and keeps the past; one that matches nothing keeps the saved guide.
        settings(c).edit().clear().apply();
        // Settings are cleared so the shift and past-day rules set above don't touch the reads
        // that follow; the count of 1 covers only the new file's programmes, not the past ones
        // kept from before.
        assertEquals(1, XmlGuide.importGuide(c, api, mapping, stream(tv(programme("metro.example", slot, slot + HOUR, "Breaking", "")))));
        assertEquals(List.of("Yesterday", "Breaking"), titles(EpgStore.load(c, api, "101")));
        // A mapping that matches nothing in the file fails with IOException instead of returning
        // 0.
        assertThrows(IOException.class, () -> XmlGuide.importGuide(c, api, Map.of("101", "nothing.example"), stream(guide)));
        assertEquals(List.of("Yesterday", "Breaking"), titles(EpgStore.load(c, api, "101")));
    }

    /**
     * The saved liveCategoryOrder sets the drawer's group order unless groupSort is "name"; hidden
     * groups drop out, and a launch refresh rewrites the saved order only when the provider's
     * differs.
     */
    @Test
    public void drawerListsGroupsInTheProvidersOrderOrByNameAndTheLaunchRefreshStoresOnlyAChangedList() throws Exception {
        // signedIn() has already waited for the launch refresh, so the session seen next is the
        // one it left.
        GuideActivity g = signedIn();
        // An unchanged list isn't written, so a guide loading at launch keeps its live session.
        LiveSession.Snapshot session = LiveSession.peek();
        PlaylistSettings.prepareStartup(g);
        // assertSame, not assertEquals: the very snapshot object must survive, showing the session
        // was neither cleared nor rebuilt.
        assertSame(session, LiveSession.peek());
        Vault vault = new Vault(g);
        // Adds the order to the saved JSON and keeps its other fields; "Movies" names no group the
        // service lists, and the result below shows it is left out while News and Entertainment,
        // absent from the saved order, come after it.
        vault.write(new JSONObject(vault.read()).put("liveCategoryOrder", new JSONArray(List.of("Kids", "Sports", "Movies"))).toString());
        // Clearing the session makes the reopened guide load its groups again and so apply the
        // saved order just written.
        LiveSession.clear();
        GuideActivity reopened = launch(GuideActivity.class);
        waitFor("the reopened guide", () -> reopened.loaded);
        assertEquals(List.of("Kids", "Sports", "News", "Entertainment"), groups(reopened));
        // toggle flips the hidden flag, and buildMenu must run again before the drawer's list
        // shows the change; the second toggle restores Kids before the name sort is checked.
        reopened.rules.toggle("hideGroup:Kids");
        reopened.buildMenu();
        assertEquals(List.of("Sports", "News", "Entertainment"), groups(reopened));
        reopened.rules.toggle("hideGroup:Kids");
        settings((Context) g).edit().putString("groupSort", "name").apply();
        reopened.buildMenu();
        assertEquals(List.of("Entertainment", "Kids", "News", "Sports"), groups(reopened));
        // With no saved order (null) and false as the last argument, the groups keep the set's
        // insertion order, not name order.
        assertEquals(List.of("News", "Sports", "Kids"), LiveCategoryOrder.from(null, new LinkedHashSet<>(List.of("News", "Sports", "Kids")), false));
        // A changed one is: the provider's order comes back in place of the one written above.
        PlaylistSettings.prepareStartup(g);
        // Both sides are compared as JSON text: the vault now holds exactly what capture makes of
        // the provider's get_live_categories reply.
        assertEquals(LiveCategoryOrder.capture(new ServiceApi(g).request("get_live_categories")).toString(),
                new JSONObject(vault.read()).getJSONArray("liveCategoryOrder").toString());
    }

    /**
     * A chosen time fires expired() once when it runs out, the dialog reopened mid-run shows the
     * minutes left, and Off stops the timer.
     */
    @Test
    public void sleepTimerExpiresOnceAfterTheChosenTimeAndOffCancelsIt() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(SleepTimer.expired());
        SleepTimer.choose(a);
        choose(alert(), "30 minutes");
        // 29 minutes in, the 30-minute timer has not run out; one more minute reaches it.
        later(29 * 60_000L);
        assertFalse(SleepTimer.expired());
        later(60_000L);
        assertTrue(SleepTimer.expired());
        // Expiry is reported a single time: the next check is false again.
        assertFalse(SleepTimer.expired());

        SleepTimer.choose(a);
        choose(alert(), "15 minutes");
        // 15 minutes chosen, 5 passed, so reopening the dialog shows 10 left; the message argument
        // prints the dialog's text if that fails.
        later(5 * 60_000L);
        SleepTimer.choose(a);
        assertTrue(text(alert()), text(alert()).contains("Sleep timer · 10 min left"));
        choose(alert(), "Off");
        assertEquals("Sleep timer off", ShadowToast.getTextOfLatestToast());
        // 20 minutes is past the cancelled 15, so a timer still running would have expired by now.
        later(20 * 60_000L);
        assertFalse(SleepTimer.expired());
    }

    /**
     * Alarms go off the reminder offset before the start (2 minutes by default), a start closer
     * than the offset gets an alarm about a second away, past programmes are refused, a second
     * toggle removes, and a boot broadcast re-arms only reminders yet to come.
     */
    @Test
    public void remindersAreSetBeforeTheStartAndSetAgainAfterARestart() throws Exception {
        start();
        Context c = RuntimeEnvironment.getApplication();
        ServiceApi api = account(c);
        Library library = new Library(c, api.scope);
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        // Taken once so every item time and expected trigger are measured from the same instant.
        long now = System.currentTimeMillis();
        ServiceApi.Item evening = item("Evening News", now + HOUR), late = item("Late Show", now + 2 * HOUR),
                soon = item("Soon", now + 60_000L), over = item("Over", now - 60_000L);

        ProgramReminder.toggle(c, library, evening);
        // With no offset chosen the alarm is set 2 minutes early: programStart - 120,000 ms.
        assertEquals(evening.programStart - 2 * 60_000L, alarm(alarms, evening).triggerAtTime);
        assertTrue(library.prefs.contains("reminder-" + evening.key()));
        settings(c).edit().putString("reminderOffset", "10").apply();
        ProgramReminder.toggle(c, library, late);
        assertEquals(late.programStart - 10 * 60_000L, alarm(alarms, late).triggerAtTime);
        ProgramReminder.toggle(c, library, soon);
        // "Soon" starts in 60 s, inside the 10-minute offset, so start minus offset is already
        // past; the alarm lands at now + 1000 ms within a 1000 ms tolerance, i.e. 0 to 2 s from
        // now.
        assertEquals(now + 1000, alarm(alarms, soon).triggerAtTime, 1000);
        ProgramReminder.toggle(c, library, over);
        assertEquals("Choose a future program for a reminder.", ShadowToast.getTextOfLatestToast());
        assertNull(alarm(alarms, over));
        // Toggling a set reminder again removes both its alarm and its "reminder-" entry in the
        // library prefs.
        ProgramReminder.toggle(c, library, soon);
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
        assertNull(alarm(alarms, soon));
        assertFalse(library.prefs.contains("reminder-" + soon.key()));

        // After a restart the reminders still to come are set again, with the offset now chosen.
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) manager.cancel(each.operation);
        ServiceApi.Item ended = item("Ended", now - 2 * HOUR);
        // Writes an already-ended reminder straight into the prefs, as one saved earlier would be,
        // to show the boot pass skips it.
        library.prefs.edit().putString("reminder-" + ended.key(), ended.json().toString()).apply();
        new ProgramReminder().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two alarms: Evening News and Late Show; "Ended" is over, "Soon" was removed and "Over"
        // was never saved.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Evening News was first set 2 minutes early; re-armed at boot it uses the 10-minute
        // offset now chosen.
        assertEquals(evening.programStart - 10 * 60_000L, alarm(alarms, evening).triggerAtTime);
        assertEquals(late.programStart - 10 * 60_000L, alarm(alarms, late).triggerAtTime);
    }

    @Test
    public void multiviewReturnInOnNowOpensThePlayerOnTheOnNowChannels() {
        GuideActivity g = signedIn();
        // Back opens the drawer; OK in On Now opens a dialog where "News" is picked, which the
        // player intent later carries as onNowFilter.
        key(g, KeyEvent.KEYCODE_BACK);
        drawerTo(g, "On Now");
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        choose(alert(), "News");
        select(g, WORLD);
        // In On Now, Menu changes the Quick Find; holding OK opens the channel options.
        long down = android.os.SystemClock.uptimeMillis();
        // Down and up share the same down time 500 ms apart, with the clock moved on between them,
        // so the guide sees a long press.
        g.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        later(500);
        g.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        press(g.channelMenu, "Multiview");
        Intent multiview = started(g, MultiViewActivity.class);
        // Answers the guide as MultiViewActivity does on Back, handing over stream 102.
        shadowOf(g).receiveResult(multiview, Activity.RESULT_OK, new Intent().putExtra("multiviewStream", "102"));
        Intent play = started(g, PlayerActivity.class);
        // The player opens on all channels with the On Now filter passed beside it, not on the
        // News group.
        assertEquals("All channels", play.getStringExtra("liveGroup"));
        assertEquals("News", play.getStringExtra("onNowFilter"));
        PlayerActivity player = launch(PlayerActivity.class, play);
        waitFor("the player's channel list", () -> player.live.channel() != null);
        List<String> channels = new ArrayList<>();
        for (Playlist.Channel channel : player.live.channels) channels.add(channel.name);
        // Only the channels the filter keeps reach the player, in this order, and it plays the
        // channel of the returned stream.
        assertEquals(List.of(NEWS, WORLD, DALLAS), channels);
        assertEquals(WORLD, player.live.channel().name);
    }

    // ---- helpers ----

    /** Harness.signIn, then waits for the launch refresh so that nothing of it runs on into the next test. */
    static GuideActivity signedIn() {
        // Clears the shared state before signing in, as start() must come first in each test.
        start();
        GuideActivity g = signIn();
        waitFor("the guide", () -> g.loaded);
        // The refresh is over only when StartupRefresh has stopped, no EpgStore load is in flight
        // and the status reports the saved guide; checking just one of these could let work carry
        // into the next test.
        waitFor("the launch refresh", () -> !StartupRefresh.running.get() && EpgStore.loading.get() == 0
                && status(g).startsWith("Program guide saved"));
        return g;
    }

    /** The stand-in's demo account saved as sign-in saves it (the fields ServiceApi reads). */
    static ServiceApi account(Context c) throws Exception {
        // Writes the vault JSON with the fields ServiceApi reads, then builds the api after it so
        // it picks them up.
        new Vault(c).write(new JSONObject().put("source", "http://service.example:25461")
                .put("accountUser", USER).put("accountPassword", PASSWORD).toString());
        return new ServiceApi(c);
    }

    static List<String> groups(GuideActivity g) {
        // The groups are the menu entries after "All channels" to the end of the menu.
        return g.menu.subList(g.menu.indexOf("All channels") + 1, g.menu.size());
    }

    static List<String> titles(List<GuideData.Program> programs) {
        List<String> out = new ArrayList<>();
        for (GuideData.Program p : programs) out.add(p.title);
        return out;
    }

    /**
     * Wraps the programmes in a <tv> root behind a UTF-8 XML declaration.
     */
    static String tv(String... programmes) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + String.join("\n", programmes) + "\n</tv>\n";
    }

    /** An XMLTV programme with its times written in UTC+2. */
    static String programme(String channel, long start, long stop, String title, String desc) {
        // Times take the form yyyyMMddHHmmss followed by the offset; an instant at 10:00 UTC is
        // written with hour 12 and "+0200".
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        return "<programme start=\"" + f.format(new Date(start)) + "\" stop=\"" + f.format(new Date(stop)) + "\" channel=\""
                + channel + "\"><title lang=\"en\">" + title + "</title><desc lang=\"en\">" + desc + "</desc></programme>";
    }

    /**
     * UTF-8 bytes, matching the encoding the declaration names.
     */
    static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every item is live stream 101 on the NEWS channel and lasts one hour from its start.
     */
    static ServiceApi.Item item(String title, long start) {
        ServiceApi.Item item = new ServiceApi.Item();
        item.type = "live";
        item.id = "101";
        item.name = title;
        item.channelName = NEWS;
        item.programStart = start;
        item.programEnd = start + HOUR;
        return item;
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, ServiceApi.Item item) {
        // Matches the alarm whose PendingIntent's saved intent has a data URI ending in ":" plus
        // the item's key; returns the first match, or null when none is set.
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms())
            if (shadowOf(each.operation).getSavedIntent().getData().toString().endsWith(":" + item.key())) return each;
        return null;
    }
}
