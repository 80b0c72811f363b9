/*
 * Robolectric tests of favourite and viewing-history sync between two TVs of one account, run one
 * after the other in a single process. become swaps the device from one TV to the next. It closes
 * every screen tracked by the lifecycle callbacks, drains the sync workers and pending preference
 * writes, then snapshots and clears every preference file and the saved account file. It then
 * restores the next TV's snapshot and resets in-memory statics with newProcess. nextRound moves
 * the shadow clock so the periodic sync pulses fire, and settle waits on each sync worker. The
 * sync host keeps its data across become, is reset in setUp, and can refuse tokens or stop in the
 * last test.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Favourites and viewing history kept in step between two TVs of one account through the stand-in's sync host.
 * Both TVs run in this one process, one after the other: leaving a TV closes its screens and takes away its
 * local state (every preference file, the installation's device id among them, and the saved account), and
 * the in-process stand-in keeps what it stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SyncJobsTest {
    /**
     * The tests treat these status texts as the finished state of each sync.
     */
    static final String FAVORITES_DONE = "Favorites are up to date.", VIEWING_DONE = "Viewing history is up to date.";

    /** One TV's own state: its preference files and its saved account. */
    static final class Tv {
        /**
         * prefs is keyed by preference file name, each value holding a copy of that file's getAll
         * map. vault holds the bytes of service.enc, or null when the TV had no saved account.
         */
        final Map<String, Map<String, ?>> prefs = new HashMap<>();
        byte[] vault;
    }

    /** Screens created and not yet destroyed, with the lifecycle step each has reached. */
    static final Map<Activity, String> screens = new LinkedHashMap<>();

    @Before
    public void setUp() {
        screens.clear();
        // Pause maps back to "started" and stop back to "created", so each entry is the furthest
        // step the screen is still in. Destroyed screens are removed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { screens.put(a, "created"); }
            @Override public void onActivityStarted(Activity a) { screens.put(a, "started"); }
            @Override public void onActivityResumed(Activity a) { screens.put(a, "resumed"); }
            @Override public void onActivityPaused(Activity a) { screens.put(a, "started"); }
            @Override public void onActivityStopped(Activity a) { screens.put(a, "created"); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) { screens.remove(a); }
        });
        // Order matters: the harness starts, the sync host's stored data is wiped, then in-memory
        // state is reset as for a fresh process.
        start();
        standin.StandIn.reset();
        newProcess();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Closes a screen as the system does when it leaves: pause, stop, destroy. */
    static void close(Activity screen) {
        Instrumentation system = new Instrumentation();
        // The callbacks update screens after each call, so the next check sees the new step. A
        // resumed screen gets pause, stop and destroy in turn, while a screen that was only
        // created gets destroy alone.
        if ("resumed".equals(screens.get(screen))) system.callActivityOnPause(screen);
        if ("started".equals(screens.get(screen))) system.callActivityOnStop(screen);
        if (screens.containsKey(screen)) system.callActivityOnDestroy(screen);
        idle();
    }

    /** Waits until the sync workers have run everything queued so far. */
    static void settle() {
        // worker is each sync class's private static executor. Waiting on the future of an empty
        // task submitted to it blocks until the worker reaches that task.
        for (Class<?> type : new Class<?>[] {FavoriteSync.class, ViewingSync.class}) {
            try {
                ((ExecutorService) field(type, "worker").get(null)).submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // setAccessible opens private members. set passes null as the instance, so it only works
        // on static fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(Class<?> type, String name, Object value) {
        try { field(type, name).set(null, value); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * This TV is left (its screens closed, its state taken away) and the next one takes the device: a new install
     * when next is null. Returns the TV that was left.
     */
    static Tv become(Tv next) {
        // Iterates over a copy, because closing a screen removes it from screens.
        for (Activity screen : new ArrayList<>(screens.keySet())) close(screen);
        // Sync work finishes first, and waitToFinish flushes pending apply() writes, so the files
        // and getAll below hold the final values.
        settle();
        QueuedWork.waitToFinish();
        Tv left = new Tv();
        // listFiles returns null when the directory does not exist, which is treated as no files.
        File[] files = new File(app().getDataDir(), "shared_prefs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith(".xml")) continue;
            // Strips the 4-character ".xml" suffix to get the name getSharedPreferences takes,
            // e.g. "settings.xml" becomes "settings".
            String name = file.getName().substring(0, file.getName().length() - 4);
            SharedPreferences prefs = app().getSharedPreferences(name, 0);
            // The map is copied before commit clears the file, because clear().commit() writes at
            // once.
            left.prefs.put(name, new HashMap<>(prefs.getAll()));
            prefs.edit().clear().commit();
        }
        File vault = new File(app().getFilesDir(), "service.enc");
        try {
            // A TV without service.enc records null, and nothing is written back for it later.
            left.vault = vault.exists() ? Files.readAllBytes(vault.toPath()) : null;
            vault.delete();
            if (next != null) {
                for (Map.Entry<String, Map<String, ?>> file : next.prefs.entrySet()) {
                    SharedPreferences.Editor edit = app().getSharedPreferences(file.getKey(), 0).edit();
                    // put picks the typed setter for each value's class.
                    for (Map.Entry<String, ?> value : file.getValue().entrySet()) put(edit, value.getKey(), value.getValue());
                    edit.commit();
                }
                if (next.vault != null) Files.write(vault.toPath(), next.vault);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Memory is reset after the disk swap, so nothing cached from the TV just left reaches the
        // next one.
        newProcess();
        return left;
    }

    /** What the process holds in memory, as when the app's process starts anew (also between tests). */
    static void newProcess() {
        LiveSession.clear();
        AccountSummary.clear();
        PinLock.session.clear();
        CatalogStore.invalidate(app());
        BrowseReuse.entries.clear();
        HomeActivity.previews.clear();
        new FavoriteSyncApi().forget();
        // Status, scope, failure count and retry time go back to defaults by reflection, so one
        // TV's backoff or status does not carry over.
        for (String name : new String[] {"statusScope", "lastStatus", "delayedScope"}) set(FavoriteSync.class, name, null);
        set(FavoriteSync.class, "failures", 0);
        set(FavoriteSync.class, "retryAt", 0L);
        for (String name : new String[] {"statusScope", "message", "retryScope"}) set(ViewingSync.class, name, null);
        set(ViewingSync.class, "failures", 0);
        set(ViewingSync.class, "retryAt", 0L);
        try {
            // Each name is tried on both sync classes and skipped where that class lacks the
            // field. The value is cleared in place as either a collection or a map.
            for (String name : new String[] {"observers", "handles", "successfulReads"})
                for (Class<?> type : new Class<?>[] {FavoriteSync.class, ViewingSync.class}) {
                    try {
                        Object held = field(type, name).get(null);
                        if (held instanceof java.util.Collection) ((java.util.Collection<?>) held).clear();
                        else ((Map<?, ?>) held).clear();
                    } catch (NoSuchFieldException absent) { }
                }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // Profiles is initialised last, after every other piece of state has been reset.
        Profiles.init(app());
    }

    @SuppressWarnings("unchecked")
    static void put(SharedPreferences.Editor edit, String key, Object value) {
        // These types are the ones getAll can return; any other value is written as a String.
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else if (value instanceof Long) edit.putLong(key, (Long) value);
        else if (value instanceof Float) edit.putFloat(key, (Float) value);
        else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
        else edit.putString(key, (String) value);
    }

    /** The app started again on a TV with a saved account: straight to its guide. */
    static GuideActivity startAgain() {
        // With a saved account, MainActivity forwards straight to the guide.
        MainActivity main = launch(MainActivity.class);
        GuideActivity guide = follow(main, GuideActivity.class);
        waitFor("the guide's channels", () -> guide.loaded && LiveSession.peek() != null);
        return guide;
    }

    /** Lets the sync pulses come round (favourites every 20 s, viewing every 30 s) and their rounds finish. */
    static void nextRound() {
        settle();
        // One 30-second step covers both pulse periods. settle before it finishes rounds already
        // queued, and settle after it finishes the rounds the pulses started.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle();
        settle();
    }

    static String favoriteStatus() { return FavoriteSync.status(app(), Profiles.currentApi()); }

    static String viewingStatus() { return ViewingSync.status(app(), Profiles.currentApi()); }

    static void favoritesSynced() {
        waitFor("favourites synced", () -> FAVORITES_DONE.equals(favoriteStatus()));
        settle();
    }

    static void viewingSynced() {
        waitFor("viewing history synced", () -> VIEWING_DONE.equals(viewingStatus()));
        settle();
    }

    /** Moves the guide's selection to the channel, as the remote's Up/Down do. */
    static void select(GuideActivity guide, Playlist.Channel channel) {
        int index = -1;
        // The channel is matched by URL among the guide's visible rows.
        for (int i = 0; i < guide.visible.size(); i++) if (guide.visible.get(i).url.equals(channel.url)) index = i;
        assertTrue(channel.name + " listed", index >= 0);
        while (guide.selection != index) guide.remoteAction(guide.selection < index ? "down" : "up");
        idle();
    }

    /** Picks an entry of the selected channel's options menu. */
    static void channelOption(GuideActivity guide, String entry) {
        find(ChannelMenu.show(guide).getWindow().getDecorView(), entry).performClick();
        idle();
    }

    static Playlist.Channel channel(String streamId) {
        for (Playlist.Channel c : LiveSession.peek().channels) if (c.streamId.equals(streamId)) return c;
        throw new AssertionError("no channel " + streamId);
    }

    static void favorite(GuideActivity guide, String streamId, boolean on) {
        select(guide, channel(streamId));
        channelOption(guide, on ? "Add to Favorites" : "Remove from Favorites");
    }

    static boolean shows(GuideActivity guide, String streamId) {
        // The guide's favourites set holds ServiceApi.hash of each channel URL, not stream ids.
        return guide.favorites.contains(ServiceApi.hash(channel(streamId).url));
    }

    /** Movies, as the side rail opens them (section 2), with the catalog loaded. */
    static BrowseActivity movies(GuideActivity guide) {
        AppNavigation.go(guide, 2);
        BrowseActivity browse = follow(guide, BrowseActivity.class);
        waitFor("the movies", () -> browse.loaded && browse.current() != null);
        return browse;
    }

    /** OK on the selected movie opens its page, OK again plays it (after the saved-progress check). */
    static void play(BrowseActivity browse) {
        // When focus is 1, an extra OK comes first, before the OK that opens the page and the one
        // that plays.
        if (browse.focus == 1) key(browse, KeyEvent.KEYCODE_DPAD_CENTER);
        key(browse, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(browse.detail);
        key(browse, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Lets the player's clock run in small steps until the condition holds. */
    static void playUntil(String what, PlayerActivity player, java.util.function.BooleanSupplier condition) {
        // At most 400 steps of 100 ms, i.e. 40 s of clock, with run(30) between steps.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            run(30);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static AlertDialog shown(String title) {
        // Waits until a dialog is in front, showing, and contains the title text.
        waitFor("the dialog \"" + title + "\"", () -> dialog() != null && dialog().isShowing() && findOrNull(dialog().getWindow().getDecorView(), title) != null);
        return (AlertDialog) dialog();
    }

    @Test
    public void movieWatchedPartWayOnOneTvResumesThereOnTheOtherAndClearingHistoryThereClearsItHere() {
        BrowseActivity browse = movies(signIn());
        String movie = browse.current().key();
        play(browse);
        PlayerActivity player = follow(browse, PlayerActivity.class);
        playUntil("the movie ready to seek", player, () -> player.player != null && player.player.isCurrentMediaItemSeekable());
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast-forward, then play on to at least 16 s. The saved position is expected between
        // 16000 and 20000 ms.
        playUntil("16 s watched", player, () -> player.player.getCurrentPosition() >= 16_000);
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        close(player);
        viewingSynced();
        Library watched = new Library(app(), Profiles.currentApi().scope);
        long position = Library.savedPosition(watched.prefs, movie);
        assertTrue(position + " ms", position >= 16_000 && position < 20_000);

        // TV A is put aside, and TV B is a fresh install that signs in to the same account.
        Tv tvA = become(null);
        GuideActivity guideB = signIn();
        BrowseActivity other = movies(guideB);
        assertEquals(movie, other.current().key());
        play(other);
        AlertDialog resume = shown("Continue watching?");
        // The resume prompt must show the position synced from TV A, formatted by
        // TvDialog.position.
        find(resume.getWindow().getDecorView(), "Pick up where you left off at " + TvDialog.position(position) + ".");
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerActivity resumed = follow(other, PlayerActivity.class);
        // The player's bookmark carries the synced position, and playback starts at or after it.
        assertEquals(position, resumed.viewingBookmark.position);
        assertTrue(resumed.player.getCurrentPosition() >= position);
        close(resumed);
        viewingSynced();

        SettingsActivity settings = UpdatesJobsTest.settings(guideB);
        UpdatesJobsTest.press(settings, "General");
        UpdatesJobsTest.press(settings, "Clear viewing history");
        // Confirming clears the local position at once, before any sync round.
        shown("Clear this profile’s movie and show history on synced TVs?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new Library(app(), Profiles.currentApi().scope).prefs.contains("position-" + movie));
        viewingSynced();

        // Back on TV A, the clearing reaches it only through a later sync round.
        become(tvA);
        startAgain();
        Library here = new Library(app(), Profiles.currentApi().scope);
        nextRound();
        waitFor("the history cleared on TV B gone from TV A", () -> !here.prefs.contains("position-" + movie) && here.items("history").isEmpty());
    }

    @Test
    public void favouriteAddedOnOneTvAppearsOnTheOtherAfterItsNextRoundAndRemovingItThereRemovesItHere() {
        GuideActivity a = signIn();
        favorite(a, "202", true);
        assertTrue(shows(a, "202"));
        favoritesSynced();

        Tv tvA = become(null);
        // Each screen's observer starts a pulse at once, so TV B may get the favourite at its start, or else at its next round.
        GuideActivity b = signIn();
        nextRound();
        // TV B gets the favourite either in the pulse each screen starts or in the round that
        // nextRound lets come.
        waitFor("TV A's favourite on TV B", () -> shows(b, "202"));
        favorite(b, "202", false);
        assertFalse(shows(b, "202"));
        favoritesSynced();

        become(tvA);
        GuideActivity back = startAgain();
        nextRound();
        // The removal made on TV B must also remove the favourite on TV A.
        waitFor("the favourite removed on TV B gone from TV A", () -> !shows(back, "202"));
    }

    /** The entries of a list dialog. */
    static List<String> entries(AlertDialog list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) out.add(String.valueOf(list.getListView().getAdapter().getItem(i)));
        return out;
    }

    /** Picks the entry of a list dialog that shows these words. */
    static void pick(AlertDialog list, String words) {
        List<String> entries = entries(list);
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).contains(words)) {
                // Clicks the item through the shadow list view by position, then idle().
                org.robolectric.Shadows.shadowOf(list.getListView()).performItemClick(i);
                idle();
                return;
            }
        throw new AssertionError("no \"" + words + "\" in " + entries);
    }

    /** Confirms the profile switch; the app starts again in that profile, straight to its guide. */
    static GuideActivity switchProfile(Activity from) {
        // Confirming the switch restarts the app through MainActivity, which forwards to the guide
        // in the new profile.
        shown("Switch profile?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MainActivity main = follow(from, MainActivity.class);
        GuideActivity guide = follow(main, GuideActivity.class);
        waitFor("the guide's channels", () -> guide.loaded && LiveSession.peek() != null);
        return guide;
    }

    @Test
    public void memberAddedOnOneTvIsOfferedOnTheOtherAndEachProfileKeepsItsOwnFavourites() {
        GuideActivity a = signIn();
        favorite(a, "101", true);
        favoritesSynced();
        Profiles.show(a);
        pick(shown("Profiles"), "Add household member");
        AlertDialog name = shown("New profile");
        edit(name.getWindow().getDecorView()).setText("Ann");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        GuideActivity ann = switchProfile(a);
        assertEquals("Ann", Profiles.name(ann));
        // A new profile starts without the default profile's favourite 101.
        assertFalse(shows(ann, "101"));
        favorite(ann, "102", true);
        favoritesSynced();

        become(null);
        GuideActivity b = signIn();
        nextRound();
        // On TV B, the default profile receives 101 but not Ann's 102.
        waitFor("the default profile's favourites", () -> shows(b, "101"));
        assertFalse(shows(b, "102"));
        Profiles.show(b);
        AlertDialog profiles = shown("Profiles");
        pick(profiles, "Ann");
        GuideActivity annOnB = switchProfile(b);
        nextRound();
        waitFor("Ann's favourites on TV B", () -> shows(annOnB, "102"));
        // After switching to Ann on TV B, only Ann's favourite 102 arrives.
        assertFalse(shows(annOnB, "101"));
    }

    static final String REFUSED = "Service sign-in could not be verified. This TV will retry.",
            UNAVAILABLE = "Sync unavailable. This TV will retry.";

    /** Lets sync rounds come (past any backoff, two minutes at most) until the condition holds. */
    static void roundsUntil(String what, java.util.function.BooleanSupplier condition) {
        // Up to six 30-second rounds, 3 minutes of clock, which passes a backoff of up to two
        // minutes. Then waitFor checks the condition.
        for (int i = 0; i < 6 && !condition.getAsBoolean(); i++) nextRound();
        waitFor(what, condition);
    }

    static List<String> playlistsPage(GuideActivity guide) {
        SettingsActivity settings = UpdatesJobsTest.settings(guide);
        UpdatesJobsTest.press(settings, "Playlists");
        // The page's texts are read, and the page is closed so it leaves no open screen behind for
        // become.
        List<String> shown = texts(settings.getWindow().getDecorView());
        close(settings);
        return shown;
    }

    @Test
    public void refusedSignInIsReportedAndWithTheHostDownTheTvKeepsWorkingOnItsOwnState() {
        GuideActivity guide = signIn();
        // With tokens refused, both syncs report REFUSED, and the Playlists page shows it once for
        // each.
        standin.StandIn.refuseSyncTokens(true);
        favorite(guide, "101", true);
        roundsUntil("both syncs refused", () -> REFUSED.equals(favoriteStatus()) && REFUSED.equals(viewingStatus()));
        List<String> page = playlistsPage(guide);
        assertEquals(page.toString(), 2, page.stream().filter(REFUSED::equals).count());

        standin.StandIn.refuseSyncTokens(false);
        // With the host stopped, favourites still change locally, and only the status turns to
        // UNAVAILABLE.
        standin.StandIn.stop();
        favorite(guide, "102", true);
        assertTrue(shows(guide, "101") && shows(guide, "102"));
        roundsUntil("the host unreachable", () -> UNAVAILABLE.equals(favoriteStatus()));
        assertTrue(playlistsPage(guide).contains(UNAVAILABLE));
        assertTrue(shows(guide, "101") && shows(guide, "102"));

        // Once the host is back, the changes made meanwhile reach it.
        standin.StandIn.start();
        roundsUntil("favourites synced again", () -> FAVORITES_DONE.equals(favoriteStatus()));
        // After sync resumes, the stored set under "remote.default" must hold both stream ids
        // added during the refusal and the outage.
        assertEquals(Set.of("101", "102"), ProfileSyncStorage.account(app(), "favorite", Profiles.currentApi().scope)
                .getStringSet("remote.default", Set.of()));
    }
}
