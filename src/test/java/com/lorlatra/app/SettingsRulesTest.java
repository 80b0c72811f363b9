/*
 * Robolectric tests on a TV-sized landscape screen that check three sets of settings rules: the
 * PIN lock and its grace, per-account channel rules, and the backup round trip. Each test builds
 * its own Activity, writes the stored values straight into SharedPreferences, calls the code under
 * test and asserts on counters, stored keys or shown dialogs. PIN entry, dialogs, taps and waiting
 * come from the statically imported harness helpers pin, dialog, tap and waitFor. Time is moved on
 * with later, which idles the main looper, so grace periods can pass without real waiting.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: the rules the settings jobs rest on: PIN hashing and grace, channel rules, the backup round trip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SettingsRulesTest {

    /**
     * The PIN is kept as its SHA-256; a wrong one is refused. Grace: "always" asks every time; a timed grace lets
     * media through until it ends, not other actions while "for channels only" is on, and ends when the PIN changes;
     * "channel" lasts until an unblocked channel plays; with no PIN nothing asks.
     */
    @Test
    public void pinIsHashedAndItsGraceFollowsThePolicy() {
        // PinLock.session is static and outlives a single test, so it is cleared first. A grace
        // left over from an earlier test would let the action run with no dialog.
        PinLock.session.clear();
        // This pins the stored form of a PIN: the hex digest that ServiceApi.hash gives for
        // "1234", the same value the test later stores under "pin".
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", ServiceApi.hash("1234"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A one-element array lets the lambda count. Each assertion on ran[0] checks how many
        // times the action was let through.
        int[] ran = {0};
        Runnable action = () -> ran[0]++;

        // No "pin" key is stored yet, so content runs the action at once.
        PinLock.content(screen, true, action);
        assertEquals("no PIN set", 1, ran[0]);

        prefs.edit().putString("pin", ServiceApi.hash("1234")).commit();
        PinLock.content(screen, true, action);
        assertEquals(1, ran[0]);
        // A wrong PIN leaves the dialog open and the count at 1.
        pin("0000");
        assertTrue(dialog().isShowing());
        assertEquals(1, ran[0]);
        // With no "pinGrace" stored, the test expects the default to ask every time. Even two
        // seconds after a right PIN, the next content call opens a new dialog.
        later(2);
        pin("1234");
        assertEquals(2, ran[0]);
        Dialog last = dialog();
        PinLock.content(screen, true, action);
        assertNotSame("\"always\" asks again", last, dialog());
        dialog().cancel();

        // The grace is given in seconds: later(601) below passes the 600-second grace by one
        // second.
        prefs.edit().putString("pinGrace", "600").commit();
        PinLock.content(screen, true, action);
        pin("1234");
        assertEquals(3, ran[0]);
        last = dialog();
        PinLock.content(screen, true, action);
        assertEquals("within the grace", 4, ran[0]);
        assertSame(last, dialog());
        // With false as the second argument, the call still asks inside a running grace, so the
        // count stays at 4 and a new dialog appears.
        PinLock.content(screen, false, action);
        assertEquals("not for other actions with \"for channels only\"", 4, ran[0]);
        assertNotSame(last, dialog());
        dialog().cancel();
        later(601);
        last = dialog();
        PinLock.content(screen, true, action);
        assertEquals("after the grace", 4, ran[0]);
        assertNotSame(last, dialog());
        pin("1234");
        assertEquals(5, ran[0]);
        // Storing a different hash ends the grace at once, though far less than 600 seconds have
        // passed since the last right entry.
        prefs.edit().putString("pin", ServiceApi.hash("4321")).commit();
        last = dialog();
        PinLock.content(screen, true, action);
        assertEquals("a changed PIN ends the grace", 5, ran[0]);
        assertNotSame(last, dialog());
        pin("4321");
        assertEquals(6, ran[0]);

        // Under "channel" time does not end the grace: two hours later (7200 s) the action still
        // runs without a dialog, taking the count from 7 to 8.
        prefs.edit().putString("pinGrace", "channel").commit();
        PinLock.content(screen, true, action);
        pin("4321");
        later(7200);
        last = dialog();
        PinLock.content(screen, true, action);
        assertEquals(8, ran[0]);
        assertSame(last, dialog());
        // resetOnUnblocked is what ends a "channel" grace; after it the same content call asks
        // again.
        PinLock.resetOnUnblocked(screen);
        PinLock.content(screen, true, action);
        assertEquals("an unblocked channel ends a \"channel\" grace", 8, ran[0]);
        assertNotSame(last, dialog());
    }

    /** Channel rules: names, hiding and locking by channel or group, moves and the stored order, kept per service account. */
    @Test
    public void channelRulesRenameHideLockAndOrderPerAccount() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        // Rules are built for account "one"; the rules for "two" at the end must not see anything
        // set here.
        ChannelRules rules = new ChannelRules(context, "one");
        Playlist.Channel news = new Playlist.Channel("News", "Info", "http://s/live/u/p/1.ts", "1", "", 0);
        Playlist.Channel talk = new Playlist.Channel("Talk", "Info", "http://s/live/u/p/2.ts", "2", "", 0);
        Playlist.Channel film = new Playlist.Channel("Film", "Movies", "http://s/live/u/p/3.ts", "3", "", 0);
        Playlist.Channel extra = new Playlist.Channel("Extra", "Movies", "http://other/extra.m3u8", "", "", 0);
        // A channel with a stream id is keyed by that id ("3"). One without an id is keyed by the
        // hash of its URL.
        assertEquals("3", rules.id(film));
        assertEquals(ServiceApi.hash("http://other/extra.m3u8"), rules.id(extra));

        rules.rename(news, "News 24");
        assertEquals("News 24", rules.name(news));
        // Renaming back to the original name removes the "name:1" key instead of storing a copy.
        // An empty name also brings back the original.
        rules.rename(news, "News");
        assertFalse(rules.prefs.contains("name:1"));
        rules.rename(talk, "Chat");
        rules.rename(talk, "");
        assertEquals("Talk", rules.name(talk));

        // toggle flips one key. The "hidden:" and "locked:" prefixes take a channel id, while
        // "hideGroup:" and "lockGroup:" take a group name and cover every channel in it.
        rules.toggle("hidden:" + rules.id(extra));
        rules.toggle("lockGroup:Info");
        assertTrue(rules.hidden(extra));
        assertFalse(rules.hidden(film));
        assertTrue(rules.locked(news) && rules.locked(talk));
        assertFalse(rules.locked(film));
        rules.toggle("hideGroup:Movies");
        assertTrue(rules.hidden(film));
        // Hiding Movies twice restores film's visibility; its own "locked:3" key then locks it on
        // its own.
        rules.toggle("hideGroup:Movies");
        rules.toggle("locked:3");
        assertFalse(rules.hidden(film));
        assertTrue(rules.locked(film));

        List<Playlist.Channel> list = new ArrayList<>(Arrays.asList(news, talk, film, extra));
        // Moving the first channel up by one would leave the list, so nothing moves and no order
        // is stored.
        rules.move(list, 0, -1);
        assertFalse("a move off the list is ignored", rules.prefs.contains("order:1"));
        // The channel manager moves inside one group, here Movies, not the first: the whole list keeps each group's places.
        List<Playlist.Channel> movies = new ArrayList<>(Arrays.asList(film, extra));
        // Moving extra (index 1) up by one inside the Movies sublist swaps it with film and stores
        // the new order.
        rules.move(movies, 1, -1);
        assertEquals(Arrays.asList(extra, film), movies);
        // sort applies the stored order: News and Talk keep places 0 and 1, and the Movies places
        // 2 and 3 now hold extra, then film.
        rules.sort(list);
        assertEquals(Arrays.asList(news, talk, extra, film), list);

        // Account "two" shares the context but none of account one's names, flags or order, so
        // sort leaves extra and talk as given.
        ChannelRules other = new ChannelRules(context, "two");
        assertEquals("another account's rules", "News", other.name(news));
        assertFalse(other.locked(news) || other.hidden(extra));
        List<Playlist.Channel> unsorted = new ArrayList<>(Arrays.asList(extra, talk));
        other.sort(unsorted);
        assertEquals(Arrays.asList(extra, talk), unsorted);
    }

    /**
     * Backup round trip: every value comes back with its type and a restore replaces the whole store; without a
     * saved account only the settings are saved; a file that is no backup changes nothing and restarts nothing.
     */
    @Test
    public void backupRoundTripKeepsTypesReplacesStoresAndRefusesOtherFiles() throws Exception {
        // The activity is fully set up so its restore button can be tapped later.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        SharedPreferences settings = backup.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        // One value of each SharedPreferences type. 1L << 40 does not fit in an int and 1.5f is
        // not whole, so a restore that lost types would fail the getLong and getFloat checks.
        settings.edit().putBoolean("clock24", true).putInt("count", 7).putLong("epgReset", 1L << 40)
                .putFloat("scale", 1.5f).putString("accent", "teal").putStringSet("ids", set).commit();
        // No account is saved, so "settings" is the only store to back up.
        assertEquals(List.of("settings"), backup.stores());
        String saved = BackupActivity.dump(settings).toString();

        // The target starts with a stale key and a conflicting clock24. This shows that load
        // replaces the store rather than merging into it.
        SharedPreferences copy = backup.getSharedPreferences("restored", Context.MODE_PRIVATE);
        copy.edit().putString("stale", "x").putBoolean("clock24", false).commit();
        BackupActivity.load(copy, new JSONObject(saved));
        // Equal maps mean every key came back with its value and type, and nothing else is left.
        assertEquals(settings.getAll(), copy.getAll());
        assertFalse(copy.contains("stale"));
        assertEquals(1L << 40, copy.getLong("epgReset", 0));
        assertEquals(1.5f, copy.getFloat("scale", 0), 0f);
        assertEquals(set, copy.getStringSet("ids", null));

        // The file is valid JSON but not a backup. It is written to the app's files directory so a
        // file URI can be handed back.
        File notBackup = new File(backup.getFilesDir(), "notes.txt");
        Files.write(notBackup.toPath(), "{\"not\":\"a backup\"}".getBytes(StandardCharsets.UTF_8));
        tap(backup.getWindow().getDecorView(), "Restore from a file");
        // The tap starts a picker for a result; the test answers it with the file's URI as the
        // chosen document.
        Intent open = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notBackup)));
        // The refusal is shown as a toast, so waitFor polls until its text appears.
        waitFor("the refusal", () -> "This file could not be restored.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("teal", settings.getString("accent", ""));
        assertTrue(settings.getBoolean("clock24", false));
        // This drains every started activity; none may target MainActivity, and the backup screen
        // must stay open.
        for (Intent started; (started = shadowOf(backup).getNextStartedActivity()) != null; )
            assertFalse("restarted", started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertFalse(backup.isFinishing());
    }

    /** Lets the given seconds pass on the app's clock. */
    static void later(int seconds) {
        // idleFor moves Robolectric's clock forward and runs whatever the main looper had
        // scheduled up to then.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
