/*
 * Drives the TV guide end to end under Robolectric. Each test signs in through MainActivity,
 * builds GuideActivity from the intent it starts and waits for channels and the launch EPG import.
 * It then presses remote keys and dialog rows and checks the grid's fields, stored settings,
 * started intents, toasts, alarms and notifications. The helpers share one pattern: act on a view,
 * then idle the main looper so posted work runs before anything is asserted. guideScreen keeps the
 * guide's controller so tests that leave for the player or settings can bring the guide back
 * through its lifecycle.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The TV guide's jobs, each from MainActivity's sign-in through the guide it opens, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = VideoSurfaces.class)
public class GuideJobsTest {
    /**
     * Channel names as the grid shows them; names(g) compares the rows against these in playlist
     * and category order.
     */
    static final String NEWS = "Metro News 24", WORLD = "World Report", DALLAS = "KDFW FOX 4 Dallas",
            SPORTS_ONE = "Sports One HD", SPORTS_TWO = "Sports Two HD", CLASSICS = "Sports Classics",
            CINEMA = "Cinema Plus";
    /**
     * Thirty minutes in milliseconds. now / HALF_HOUR * HALF_HOUR floors a time to its slot, e.g.
     * 10:47 becomes 10:30, which is where the current listings start.
     */
    static final long HALF_HOUR = 1_800_000L;

    /**
     * Set by guide(). Tests that open another activity pause and stop the guide, then restart and
     * resume it through this controller, because the other screen runs under its own controller.
     */
    ActivityController<GuideActivity> guideScreen;

    /**
     * The menu entries after "All channels" are the categories in playlist order, and the ten rows
     * follow that order. Right twice moves the focus time two slots on and stops following the
     * clock; the programme found there began after the first focus and still runs at the new time.
     * Left twice returns to the start, and reaching it turns following back on.
     */
    @Test
    public void guideOpensWithTheChannelsInCategoryOrderAndTheirXmltvProgrammesAndMovesInTime() {
        GuideActivity g = guide();
        assertEquals(List.of("News", "Sports", "Entertainment", "Kids"), g.menu.subList(g.menu.indexOf("All channels") + 1, g.menu.size()));
        assertEquals(List.of(NEWS, WORLD, DALLAS, SPORTS_ONE, SPORTS_TWO, CLASSICS, CINEMA, "Comedy Line HLS", "Unstable Channel", "Cartoon Time"), names(g));
        assertTrue(status(g), status(g).matches("Program guide saved: \\d+ listings"));
        // The stand-in's XMLTV lists the game on Sports One HD from the current half hour.
        GuideData.Program game = g.focused(g.visible.get(3));
        assertEquals("NBA: Los Angeles Lakers vs Boston Celtics", game.title);
        assertEquals(System.currentTimeMillis() / HALF_HOUR * HALF_HOUR, game.start);
        assertEquals("Regular season basketball from Boston.", game.description);

        long now = g.focusTime;
        key(g, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(g, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(g.followNow);
        assertEquals(now + 2 * HALF_HOUR, g.focusTime);
        GuideData.Program later = g.focused(g.visible.get(0));
        // A start after now proves this is a later programme, not the one focused at first.
        assertTrue(later.start > now && later.start <= g.focusTime && later.end > g.focusTime);
        key(g, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(now + HALF_HOUR, g.focusTime);
        key(g, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(g.followNow);
        assertFalse(g.drawer);
    }

    /**
     * Back on the grid opens the drawer on "All channels", and moving its cursor filters at once;
     * Center only closes it. Favorites shows just what remoteAction("favorite") marked. On Now
     * asks for a group, keeps "On Now" as the category and narrows to that group. My Local TV
     * stays empty until a city is entered; confirming the count dialog stores the city under
     * localTvCity and shows only that city's channel.
     */
    @Test
    public void drawerFiltersByGroupFavoritesOnNowAndMyLocalTv() {
        GuideActivity g = guide();
        select(g, CINEMA);
        g.remoteAction("favorite");
        key(g, KeyEvent.KEYCODE_BACK);
        assertTrue(g.drawer);
        assertEquals("All channels", g.menu.get(g.menuSelection));
        key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of(NEWS, WORLD, DALLAS), names(g));
        key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(g.drawer);
        assertEquals(List.of(SPORTS_ONE, SPORTS_TWO, CLASSICS), names(g));

        key(g, KeyEvent.KEYCODE_BACK);
        drawerTo(g, "Favorites");
        assertEquals(List.of(CINEMA), names(g));
        drawerTo(g, "All channels");
        assertEquals(10, g.visible.size());

        drawerTo(g, "On Now");
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        choose(alert(), "News");
        assertEquals("On Now", g.category);
        assertEquals(List.of(NEWS, WORLD, DALLAS), names(g));

        key(g, KeyEvent.KEYCODE_BACK);
        drawerTo(g, "My Local TV");
        assertTrue(g.visible.isEmpty());
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog city = alert();
        view(city, EditText.class).setText("Dallas");
        city.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The message argument prints the dialog's text when the check fails.
        assertTrue(text(alert()), text(alert()).contains("1 channels found for Dallas"));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dallas", settings(g).getString("localTvCity", ""));
        assertEquals("My Local TV", g.category);
        assertEquals(List.of(DALLAS), names(g));
    }

    /**
     * A query closes the drawer and leaves only the matching rows. After Back the drawer's cursor
     * still rests on "Search channels", so Center reopens the prompt, and an empty query brings
     * back all ten rows.
     */
    @Test
    public void searchNarrowsTheRowsAndAnEmptyQueryRestoresThem() {
        GuideActivity g = guide();
        key(g, KeyEvent.KEYCODE_BACK);
        drawerTo(g, "Search channels");
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        search(alert(), "sports");
        assertFalse(g.drawer);
        assertEquals(List.of(SPORTS_ONE, SPORTS_TWO, CLASSICS), names(g));

        key(g, KeyEvent.KEYCODE_BACK);
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        search(alert(), "");
        assertEquals(10, g.visible.size());
    }

    /**
     * The first Center starts a preview inside the guide; the second hands that same ExoPlayer to
     * PlayerActivity, flagged by previewHandoff. Back in the player finishes it, starts the guide
     * and parks the player in GuidePlayback.pending. The test then delivers the result to the
     * guide, sends the new intent, restarts and resumes the guide, and destroys the player screen
     * only afterwards. The guide ends up holding the same player, playing the same url, on the
     * same row.
     */
    @Test
    public void previewGoesFullScreenWithTheRunningPlayerAndBackReturnsToThatRow() {
        Decoders.install();
        GuideActivity g = guide();
        select(g, WORLD);
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        Decoders.waitFor("the preview playing", () -> g.player != null && g.player.isPlaying());
        ExoPlayer preview = g.player;
        String url = g.visible.get(1).url;
        assertEquals(url, preview.getCurrentMediaItem().localConfiguration.uri.toString());

        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent full = started(g, PlayerActivity.class);
        assertEquals(url, full.getStringExtra("url"));
        assertEquals(WORLD, full.getStringExtra("name"));
        assertTrue(full.getBooleanExtra("previewHandoff", false));
        // The guide is stopped before the player screen is built, as it would be behind a
        // full-screen activity.
        guideScreen.pause().stop();
        ActivityController<PlayerActivity> playerScreen = Robolectric.buildActivity(PlayerActivity.class, full).setup();
        PlayerActivity player = playerScreen.get();
        assertSame(preview, player.player);
        assertTrue(player.player.isPlaying());
        waitFor("the player's channel list", () -> player.live.channel() != null);
        assertEquals(WORLD, player.live.channel().name);

        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        Intent back = started(player, GuideActivity.class);
        assertSame(preview, GuidePlayback.pending);
        shadowOf(g).receiveResult(full, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        guideScreen.newIntent(back).restart().resume();
        playerScreen.pause().stop().destroy();
        assertSame(preview, g.player);
        assertEquals(url, g.playing);
        assertEquals(WORLD, g.visible.get(g.selection).name);
    }

    /**
     * Favorites keep the order in which they were added. In reorder mode, Center and then Down
     * move the first row below the second, and Back ends the mode with the new order kept.
     * Removing a favorite from the Favorites view drops its row at once.
     */
    @Test
    public void favoritesAreAddedReorderedAndRemoved() {
        GuideActivity g = guide();
        select(g, WORLD);
        press(options(g), "Add to Favorites");
        select(g, SPORTS_ONE);
        press(options(g), "Add to Favorites");
        key(g, KeyEvent.KEYCODE_BACK);
        drawerTo(g, "Favorites");
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of(WORLD, SPORTS_ONE), names(g));

        press(options(g), "Reorder channels");
        assertTrue(g.reorderingFavorites);
        key(g, KeyEvent.KEYCODE_DPAD_CENTER);
        key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        key(g, KeyEvent.KEYCODE_BACK);
        assertFalse(g.reorderingFavorites);
        assertEquals(List.of(SPORTS_ONE, WORLD), names(g));

        select(g, SPORTS_ONE);
        press(options(g), "Remove from Favorites");
        assertEquals(List.of(WORLD), names(g));
    }

    @Test
    public void channelOptionsReachTheirResults() {
        GuideActivity g = guide();
        // The PIN is stored as ServiceApi.hash of its digits, the same digits pin() types later.
        settings(g).edit().putString("pin", ServiceApi.hash("2468")).apply();
        Playlist.Channel news = g.visible.get(0);
        GuideData.Program now = g.focused(news);

        press(options(g), "Open in external player");
        Intent external = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(news.url, external.getDataString());
        assertEquals("video/*", external.getType());

        // A Library over the session's scope reads the saved list that the options write to.
        Library library = new Library(g, LiveSession.peek().api.scope);
        press(options(g), "Add to My list");
        // The saved entry is named after the programme running now, not after the channel.
        assertEquals(now.title, library.items("saved").get(0).name);
        press(options(g), "Remove from My list");
        assertTrue(library.items("saved").isEmpty());

        press(options(g), "Program description");
        assertTrue(text(alert()).contains(now.title));
        assertEquals(now.description, ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(now.description.endsWith("on Metro News 24."));
        alert().dismiss();

        press(options(g), "Block channel");
        pin("2468");
        assertTrue(g.rules.locked(news));
        press(options(g), "Unblock channel");
        pin("2468");
        assertFalse(g.rules.locked(news));
        // A channel locked through its group is not unblocked here, nor locked a second time.
        g.rules.toggle("lockGroup:News");
        press(options(g), "Unblock channel");
        assertEquals("This group is locked. Unlock it from group options first.", ShadowToast.getTextOfLatestToast());
        // The channel's own lock key stays unset, so the group lock alone still covers it.
        assertFalse(g.rules.prefs.getBoolean("locked:101", false));
        // Toggling the group a second time unlocks it, so the later options act on an unlocked
        // channel.
        g.rules.toggle("lockGroup:News");

        press(options(g), "Hide channel");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(names(g).contains(NEWS));

        press(options(g), "Channel settings");
        // With the hidden channel gone, the first row is now World Report, so the rename applies
        // to it.
        assertEquals(WORLD, g.visible.get(0).name);
        choose(alert(), "Rename channel");
        view(alert(), EditText.class).setText("World Headlines");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("World Headlines", g.rules.name(g.visible.get(0)));

        // The refresh must move epgLastSuccess past this value, which shows that a new import
        // finished rather than the one from launch.
        long imported = settings(g).getLong("epgLastSuccess", 0);
        press(options(g), "Refresh guide now");
        assertEquals("Refreshing guide in the background…", ShadowToast.getTextOfLatestToast());
        waitFor("the refreshed guide", () -> settings(g).getLong("epgLastSuccess", 0) > imported);
        assertTrue(status(g).startsWith("Program guide saved"));
    }

    /**
     * Catch-up on the first row lists its ended programmes, and row 0 began one slot before the
     * current one, e.g. slot 20:00 gives a start of 19:30. Its timeshift URL carries that start as
     * year-month-day:hour-minute in the service's time zone. It plays as VOD with an archive media
     * key built from the id and the start in millis.
     */
    @Test
    public void catchUpPlaysAnEndedProgrammeFromTheTimeshiftUrl() throws Exception {
        GuideActivity g = guide();
        press(options(g), "Catch-up");
        waitFor("the catch-up list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(text(alert()).contains(NEWS + " · Catch-up"));
        long slot = System.currentTimeMillis() / HALF_HOUR * HALF_HOUR;
        choose(alert(), 0);
        Intent play = started(g, PlayerActivity.class);
        SimpleDateFormat service = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        service.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        String url = "http://service.example:25461/timeshift/demo/demo123/30/" + service.format(new Date(slot - HALF_HOUR)) + "/101.ts";
        assertEquals(url, play.getStringExtra("url"));
        assertTrue(play.getBooleanExtra("vod", false));
        assertEquals("archive:101:" + (slot - HALF_HOUR), play.getStringExtra("mediaKey"));

        // The archive URL is fetched with a Range header; a 206 partial response of type
        // video/mp2t with the expected first byte shows the server streams it.
        HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
        served.setRequestProperty("Range", "bytes=0-187");
        assertEquals(206, served.getResponseCode());
        assertEquals("video/mp2t", served.getContentType());
        assertEquals(0x47, served.getInputStream().read());
        served.disconnect();
    }

    /**
     * Right focuses the first row's next programme. Remind me schedules an alarm two minutes
     * before its start, or now if that moment has passed; e.g. a start 20 minutes ahead gives an
     * alarm 18 minutes ahead, checked within 1.5 s. Firing it posts one notification on
     * program-reminders, titled "<title> starts soon" with the channel name as text. It also shows
     * a popup whose OK opens that channel in PlayerActivity.
     */
    @Test
    public void reminderAlarmPostsANotificationAndThePopupWatchesTheChannel() {
        GuideActivity g = guide();
        key(g, KeyEvent.KEYCODE_DPAD_RIGHT);
        GuideData.Program next = g.focused(g.visible.get(0));
        press(options(g), "Remind me");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reminder set for "));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) g.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(Math.max(next.start - 120_000L, System.currentTimeMillis()), alarm.triggerAtTime, 1500);

        alarms.fireAlarm(alarm);
        idle();
        List<Notification> posted = shadowOf((NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("program-reminders", posted.get(0).getChannelId());
        assertEquals(next.title + " starts soon", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(NEWS, shadowOf(posted.get(0)).getContentText().toString());
        AlertDialog popup = alert();
        assertTrue(text(popup).contains(next.title + " starts soon"));
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent watch = started(g, PlayerActivity.class);
        assertEquals(g.visible.get(0).url, watch.getStringExtra("url"));
        assertEquals(NEWS, watch.getStringExtra("name"));
    }

    /**
     * After choosing 15 minutes the guide is still open at 14 minutes and finishing by 15.5. A
     * fresh launch through MainActivity then stays open for 16 more minutes, so the spent timer
     * does not carry over to the next guide.
     */
    @Test
    public void sleepTimerClosesTheAppOnceItsTimePasses() {
        GuideActivity g = guide();
        press(options(g), "Sleep timer");
        choose(alert(), "15 minutes");
        assertEquals("Hit Fire TV closes in 15 minutes", ShadowToast.getTextOfLatestToast());
        later(14 * 60_000L);
        assertFalse(g.isFinishing());
        later(90_000L);
        assertTrue(g.isFinishing());

        GuideActivity again = follow(launch(MainActivity.class), GuideActivity.class);
        later(16 * 60_000L);
        assertFalse(again.isFinishing());
    }

    /**
     * The EPG page shows the saved status. Clear EPG, once confirmed, empties the stored
     * programmes, and after the guide resumes and its checked map gains 201, the sports row has
     * none. Update EPG imports again. A one-hour time offset stores 60 in epgShift and moves the
     * game two slots later, e.g. 20:00 becomes 21:00.
     */
    @Test
    public void epgSettingsClearUpdateAndShiftTheStoredGuide() {
        GuideActivity g = guide();
        Playlist.Channel sports = g.visible.get(3);
        long slot = System.currentTimeMillis() / HALF_HOUR * HALF_HOUR;
        // press() compares the whole label, so the gear and its spaces must match exactly.
        press(options(g), "⚙   Settings");
        guideScreen.pause().stop();
        SettingsActivity s = follow(g, SettingsActivity.class);
        row(s, "EPG");
        assertNotNull(findOrNull(s.content, "Program guide saved: "));

        row(s, "Clear EPG");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Saved EPG cleared", status(g));
        back(g, s);
        waitFor("the guide's rows after clearing", () -> g.checked.containsKey("201"));
        assertTrue(g.programs(sports).isEmpty());

        press(options(g), "⚙   Settings");
        guideScreen.pause().stop();
        SettingsActivity again = follow(g, SettingsActivity.class);
        row(again, "EPG");
        row(again, "Update EPG");
        assertEquals("Updating EPG…", ShadowToast.getTextOfLatestToast());
        waitFor("the EPG update", () -> status(g).startsWith("Program guide saved"));
        row(again, "EPG sources");
        row(again, "✓  Hit Fire TV");
        row(again, "Time offset");
        row(again, "+1 hour");
        assertEquals("60", settings(g).getString("epgShift", ""));
        back(g, again);
        waitFor("the guide's rows after the update", () -> !g.programs(sports).isEmpty());
        GuideData.Program game = null;
        for (GuideData.Program p : g.programs(sports)) if (p.title.startsWith("NBA:")) game = p;
        assertEquals(slot + 2 * HALF_HOUR, game.start);
    }

    // ---- the guide as MainActivity opens it ----

    /** Harness.signIn, keeping the guide's controller, then waits for the launch EPG import and the rows' programmes. */
    GuideActivity guide() {
        start();
        MainActivity main = signInForm();
        main.username.setText(USER);
        main.password.setText(PASSWORD);
        main.signIn.performClick();
        // The guide is built from the intent MainActivity started, so it gets the extras that
        // sign-in passes.
        guideScreen = Robolectric.buildActivity(GuideActivity.class, started(main, GuideActivity.class)).setup();
        GuideActivity g = guideScreen.get();
        waitFor("the guide's channels", () -> g.loaded && !g.visible.isEmpty());
        waitFor("the EPG import on launch", () -> !StartupRefresh.running.get() && EpgStore.loading.get() == 0
                && status(g).startsWith("Program guide saved"));
        // The guide's 30 s tick drops rows read before the import finished.
        later(30_000L);
        // Rows 0 and 3 are the news and sports rows whose programmes the tests read.
        waitFor("the rows' programmes", () -> !g.programs(g.visible.get(0)).isEmpty() && !g.programs(g.visible.get(3)).isEmpty());
        return g;
    }

    /** Runs the main looper's clock forward, as time passing on the device. */
    static void later(long millis) {
        // idleFor runs every task due within the span in time order, such as the guide's 30 s tick
        // or the sleep timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The app's settings live in the private "settings" preferences file; tests read and write it
     * directly to prepare or check state.
     */
    static android.content.SharedPreferences settings(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * epgStatus holds the last guide import message, or "" when none has been stored.
     */
    static String status(Context c) {
        return settings(c).getString("epgStatus", "");
    }

    static List<String> names(GuideActivity g) {
        List<String> out = new ArrayList<>();
        for (Playlist.Channel c : g.visible) out.add(c.name);
        return out;
    }

    /** Moves the grid's selection to the channel with Down/Up. */
    static void select(GuideActivity g, String name) {
        // Fails at once if the channel is not shown, since a target of -1 would leave the Up loop
        // pressing forever.
        int target = names(g).indexOf(name);
        assertTrue(name + " in " + names(g), target >= 0);
        while (g.selection < target) key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        while (g.selection > target) key(g, KeyEvent.KEYCODE_DPAD_UP);
    }

    /** Moves the open drawer's selection to the entry with Down/Up (browsing filters at once). */
    static void drawerTo(GuideActivity g, String entry) {
        assertTrue(g.drawer);
        int target = g.menu.indexOf(entry);
        while (g.menuSelection < target) key(g, KeyEvent.KEYCODE_DPAD_DOWN);
        while (g.menuSelection > target) key(g, KeyEvent.KEYCODE_DPAD_UP);
    }

    /** Menu on the grid: the channel options. */
    static Dialog options(GuideActivity g) {
        // Menu opens the selected row's channel options; the dialog held in channelMenu is
        // returned so press() can find its labels.
        key(g, KeyEvent.KEYCODE_MENU);
        assertTrue(g.channelMenu.isShowing());
        return g.channelMenu;
    }

    static AlertDialog alert() {
        // Takes the most recently shown dialog and fails if none has been shown. Idling afterwards
        // lets its list and views finish filling before callers read them.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        idle();
        return d;
    }

    static String text(Dialog d) {
        // Joins the strings texts() collects from the dialog's window, one per line, for contains
        // checks and failure messages.
        return String.join("\n", texts(d.getWindow().getDecorView()));
    }

    /** Clicks the dialog's view showing exactly this text, as OK on it does. */
    static void press(Dialog d, String label) {
        // Idles before searching so a dialog that was just shown has its rows, and again after the
        // click so its posted work finishes.
        idle();
        View hit = exact(d.getWindow().getDecorView(), label);
        assertNotNull("no \"" + label + "\" in " + texts(d.getWindow().getDecorView()), hit);
        hit.performClick();
        idle();
    }

    static <T extends View> T view(Dialog d, Class<T> type) {
        List<View> all = new ArrayList<>();
        all.add(d.getWindow().getDecorView());
        // Breadth-first walk in which the list doubles as the queue: children are appended as each
        // group is visited, so the shallowest match in child order is returned, such as a dialog's
        // single EditText.
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (type.isInstance(v)) return type.cast(v);
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) all.add(((ViewGroup) v).getChildAt(j));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + text(d));
    }

    /** Chooses a list row of the dialog by its label. */
    static void choose(AlertDialog d, String label) {
        // Compares String.valueOf of each adapter item, so rows backed by plain strings match
        // their label; the first equal row wins.
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).equals(label)) { choose(d, i); return; }
        throw new AssertionError("no row \"" + label + "\"");
    }

    static void choose(AlertDialog d, int row) {
        ListView list = d.getListView();
        // A fresh row view from the adapter is passed to performItemClick, which fires the list's
        // item click listener as a chosen row would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        idle();
    }

    static void search(AlertDialog d, String query) {
        // Sets the query and confirms; an empty string takes the path that restores all rows.
        view(d, EditText.class).setText(query);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the PIN on the remote's pad and continues. */
    static void pin(String digits) {
        AlertDialog pad = alert();
        // Each digit is a button on the PIN pad dialog, pressed by its label; OK then submits the
        // code.
        for (char digit : digits.toCharArray()) press(pad, String.valueOf(digit));
        pad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the settings row with this caption. */
    static void row(SettingsActivity s, String caption) {
        View hit = exact(s.content, caption);
        assertNotNull("no row \"" + caption + "\" in " + texts(s.content), hit);
        while (!(hit instanceof SettingsActivity.Row)) hit = (View) hit.getParent();
        hit.performClick();
        idle();
    }

    /** Back out of every settings page, then the guide comes to the front again. */
    void back(GuideActivity g, SettingsActivity s) {
        while (!s.isFinishing()) key(s, KeyEvent.KEYCODE_BACK);
        // Each Back leaves one settings page until the activity finishes. The guide was stopped
        // when settings opened, so its controller restarts and resumes it.
        guideScreen.restart().resume();
    }
}
