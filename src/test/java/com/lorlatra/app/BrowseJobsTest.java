/*
 * Drives the app under Robolectric on a landscape TV screen the way a remote does, from sign-in
 * through Home, Browse, search, My list, category locks, household profiles and the programme
 * search. Most tests call start(), empty the static `below` list, sign in, and then move between
 * screens with section, railTo, next and back. Those helpers replay the pause, stop, restart and
 * resume calls the system would make, and they keep screens that are stopped but alive in `below`
 * so restart can destroy them later. until advances the main looper's clock in steps while
 * background threads work, and started drains the shadow's queue of started intents to find one
 * for a given class. Assertions read activity fields directly, and for views drawn in code they
 * read the texts captured by drawn.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import androidx.test.platform.app.InstrumentationRegistry;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Home, Browse (movies, series, My list), search and household profiles, each run from MainActivity signed in
 * against the stand-in's catalog and reached through the side rail as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BrowseJobsTest {
    /**
     * The app-lock PIN. Tests store it hashed through ServiceApi.hash under the "pin" setting and
     * type it with pin(). restart also types it whenever a PIN is stored.
     */
    static final String PIN = "1234";
    /**
     * Prefix of every stream URL the player intents are expected to carry. Movies and episodes add
     * a path that ends in the stream id and ".mp4".
     */
    static final String SERVICE = "http://service.example:25461";

    /** Home: lanes with the stand-in's titles and what was watched; a card opens its title; the rail reaches every section. */
    @Test
    public void homeLanesShowTheCatalogAndHistoryAndOpenTitles() throws Exception {
        start();
        // `below` is static, so it is emptied before this test navigates; otherwise restart and
        // back could act on screens left over from another test.
        below.clear();
        GuideActivity guide = signIn();
        // Watch a movie from Browse; the player keeps 0:18 of it, as it does when paused.
        BrowseActivity movies = section(guide, guide.rail, 2, BrowseActivity.class);
        // The grid fills in asynchronously, so the test waits for both the loaded flag and at
        // least one visible title before sending keys.
        until("the movies", () -> movies.loaded && !movies.visible.isEmpty());
        // Right moves from the category column into the grid, and OK on the first poster opens its
        // page, as current() then confirms.
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("The Long Road", movies.current().name);
        // play sends OK again and returns the PlayerActivity intent; the URL is SERVICE plus the
        // movie path and stream id 1001.
        Intent player = play(movies);
        assertEquals(SERVICE + "/movie/demo/demo123/1001.mp4", player.getStringExtra("url"));
        // Saves 18 000 ms watched of 30 000 ms. Home's continue lane then labels it "Resume ·
        // 0:18", which is 18 000 ms shown as minutes:seconds.
        Library.saveProgress(movies.library.prefs, "movie:1001", "movie:1001", 18_000, 30_000, false);

        // AppNavigation.HOME is a section number, not a rail position; railTo maps it to a row
        // through row().
        HomeActivity home = section(movies, movies.rail, AppNavigation.HOME, HomeActivity.class);
        // Home builds its lanes off the main thread, so the test waits until both lanes it reads
        // exist.
        until("Home's lanes", () -> lane(home, "movies") != null && lane(home, "continue") != null);
        assertEquals(List.of("The Long Road"), labels(lane(home, "continue")));
        assertEquals("Resume · 0:18", lane(home, "continue").cards.get(0).subtitle);
        // With no sort setting, this lane keeps the order given here; the Browse test gets
        // alphabetical order only after setting sort.movie to "name".
        assertEquals(List.of("Night Shift", "Deep Currents", "Weekend at the Lake", "Iron Harbor", "The Long Road"), labels(lane(home, "movies")));
        assertEquals(List.of("Paper Rockets", "Harbor Lights"), labels(lane(home, "shows")));

        // OK on the second card of "Recently added shows" opens that show's page in Browse.
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT); // the rail opened with Home closes
        while (!home.lanes.get(home.row).id.equals("shows")) key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        // On the shows lane, Right moves to the second card and OK opens it in Browse.
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // next pauses Home, launches the BrowseActivity that Home started, then stops Home and
        // keeps it in `below`.
        BrowseActivity show = next(home, BrowseActivity.class, started(home, BrowseActivity.class));
        // The page can be marked as detail before its info has arrived, so both detail and
        // detailData are checked.
        until("the show's page", () -> show.detail && show.detailData != null);
        // Keys take the form type:id, so this is the series with id 2001.
        assertEquals("series:2001", show.current().key());
        // The page paints its text on a canvas instead of using TextViews, so drawn() collects the
        // strings it paints.
        assertTrue(String.join(" ", drawn(show.screen)).contains("Harbor Lights"));
        // The page finishes itself first, because back() asserts isFinishing before it resumes
        // Home and destroys the page.
        show.finish();
        back(show, home);

        // Every row of Home's rail opens its screen (Home hands over to each; the intent it sends is checked).
        Object[][] rows = {{0, BrowseActivity.class, "search"}, {1, GuideActivity.class, null}, {2, BrowseActivity.class, "movie"},
                {3, BrowseActivity.class, "series"}, {4, RecordingsActivity.class, null}, {5, BrowseActivity.class, "list"}, {6, SettingsActivity.class, null}};
        // Each row lists a rail section, the screen it must start and the "mode" extra expected on
        // the intent; the mode is null for screens other than Browse.
        for (Object[] row : rows) {
            // The table holds Objects, so the class needs an unchecked cast.
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) row[1];
            // railTo only reads the started intent and never launches it, so Home stays in front
            // and each pass starts from Home again, reopening the rail with Back.
            Intent sent = railTo(home, home.rail, (Integer) row[0], type);
            assertEquals(row[2], sent.getStringExtra("mode"));
        }
        // Home's own row keeps Home.
        key(home, KeyEvent.KEYCODE_BACK);
        // Back from Home's content opens its side rail instead of leaving the screen.
        assertTrue(home.rail.expanded);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        // started() drained every pending intent earlier, so a null here means this OK started
        // nothing new.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Browse movies and shows: categories, sorting, details from get_vod_info/get_series_info, seasons and episodes, play and resume. */
    @Test
    public void browseMoviesAndShowsOpensDetailsEpisodesAndThePlayer() throws Exception {
        start();
        below.clear();
        GuideActivity guide = signIn();
        // Sorting movies by name makes the All movies grid alphabetical, as the next assertion
        // expects.
        guide.getSharedPreferences("settings", 0).edit().putString("sort.movie", "name").apply();
        BrowseActivity movies = section(guide, guide.rail, 2, BrowseActivity.class);
        until("the movies", () -> movies.loaded && !movies.visible.isEmpty());
        // My list and History come before All movies, followed by the categories of the catalog.
        assertEquals(List.of("My list", "History", "All movies", "Action", "Comedy", "Documentary"), movies.groups);
        assertEquals(List.of("Deep Currents", "Iron Harbor", "Night Shift", "The Long Road", "Weekend at the Lake"), names(movies.visible));
        // Down moves from All movies to Action, which narrows the grid to that category's two
        // titles.
        key(movies, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of("Iron Harbor", "The Long Road"), names(movies.visible));
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        until("the movie's details", () -> movies.detail && movies.detailData != null);
        assertEquals("Dock workers uncover a smuggling ring.", movies.detailData.getJSONObject("info").getString("plot"));
        String page = String.join(" ", drawn(movies.screen));
        // The drawn page text is passed as the failure message so a mismatch shows what was
        // actually painted.
        assertTrue(page, page.contains("Iron Harbor") && page.contains("Cast: Lena Ortiz, Sam Oyelaran") && page.contains("Dock workers uncover a smuggling ring."));
        Intent player = play(movies);
        assertEquals(SERVICE + "/movie/demo/demo123/1002.mp4", player.getStringExtra("url"));
        assertEquals("movie:1002", player.getStringExtra("mediaKey"));
        // A Range request for the first 16 bytes must answer 206 Partial Content, so the URL
        // handed to the player serves byte ranges.
        assertEquals(206, served(player.getStringExtra("url")));
        // With 0:18 kept by the player, Play asks to resume and the player starts there.
        Library.saveProgress(movies.library.prefs, "movie:1002", "movie:1002", 18_000, 30_000, false);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        until("the resume question", () -> showing("Continue watching?"));
        press("Resume");
        Intent resumed = started(movies, PlayerActivity.class);
        // Resume passes the saved position, 18 000 ms, inside the viewingBookmark bundle and
        // leaves resetProgress false.
        assertEquals(18_000, resumed.getBundleExtra("viewingBookmark").getLong("position"));
        assertFalse(resumed.getBooleanExtra("resetProgress", false));

        // Rail section 3 opens Browse in series mode, as the mode table in the Home test shows.
        BrowseActivity shows = section(movies, movies.rail, 3, BrowseActivity.class);
        until("the shows", () -> shows.loaded && !shows.visible.isEmpty());
        assertEquals(List.of("Paper Rockets", "Harbor Lights"), names(shows.visible));
        // Down moves from the first group to Drama.
        key(shows, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Drama", shows.groups.get(shows.group));
        key(shows, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        until("the show's details", () -> shows.detail && shows.detailData != null);
        page = String.join(" ", drawn(shows.screen));
        assertTrue(page, page.contains("Cast: Tom Hale, Rosa Diaz") && page.contains("A coastal town and its lighthouse keepers."));
        // OK on the show's page opens the episode screen with the seasons that get_series_info
        // returned.
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shows.episodeScreen);
        assertEquals(List.of("1", "2"), shows.seasonKeys);
        assertEquals(3, shows.episodeRows.size());
        // Before this key the screen has three episode rows; after Down the first row is an S02
        // episode, so Down changes the season shown.
        key(shows, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Harbor Lights S02E01 - Return", shows.episodeRows.get(0).getString("title"));
        // Right moves from the season list into its episodes, and the first one is played.
        key(shows, KeyEvent.KEYCODE_DPAD_RIGHT);
        Intent episode = play(shows);
        assertEquals(SERVICE + "/series/demo/demo123/5011.mp4", episode.getStringExtra("url"));
        assertEquals("Harbor Lights S02E01 - Return", episode.getStringExtra("name"));
        // The queue holds the episodes after the chosen one, here only the next episode, 5012,
        // which the player gets as a JSON array.
        JSONArray queue = new JSONArray(episode.getStringExtra("queue"));
        assertEquals(1, queue.length());
        assertEquals(SERVICE + "/series/demo/demo123/5012.mp4", queue.getJSONObject(0).getString("url"));
    }

    /** Search: a title query finds movies, shows, channels and guide programmes; no query shows the prompt; Back from a title returns to the results. */
    @Test
    public void searchFindsTitlesChannelsAndProgrammes() {
        start();
        below.clear();
        GuideActivity guide = signIn();
        // Rail section 0 opens Browse in search mode.
        BrowseActivity search = section(guide, guide.rail, 0, BrowseActivity.class);
        until("the search catalog", () -> search.loaded);
        // Programme results come from the stored guide, so the test waits until the startup
        // refresh has ended, no guide load is pending and a successful guide time is recorded.
        until("the stored guide", () -> !StartupRefresh.running.get() && EpgStore.loading.get() == 0
                && search.getSharedPreferences("settings", 0).getLong("epgLastSuccess", 0) > 0);
        // With no query, the input has focus, there are no results, and the grid paints the prompt
        // instead.
        assertTrue(search.searchPage.input.hasFocus());
        assertTrue(search.visible.isEmpty());
        assertTrue(drawn(search.searchPage.grid).contains("Enter a title or channel name to search."));

        search.searchPage.input.setText("harbor");
        // Results arrive asynchronously; shownQuery changes only once the results for that query
        // are on screen.
        until("results for harbor", () -> "harbor".equals(search.searchPage.shownQuery));
        assertEquals(List.of("Harbor Lights", "Iron Harbor"), names(search.visible));
        // The show is listed before the movie.
        assertEquals(List.of("series", "movie"), types(search.visible));

        search.searchPage.input.setText("report");
        until("results for report", () -> "report".equals(search.searchPage.shownQuery));
        ServiceApi.Item channel = search.visible.get(0);
        assertEquals("World Report", channel.name);
        assertEquals("live", channel.type);
        // programStart is 0 for a channel result, while programme results carry their real start
        // time.
        assertEquals(0, channel.programStart);
        // The channel's plot gets a "Now: " line describing what is currently on it.
        assertTrue(channel.plot, channel.plot.startsWith("Now: "));
        assertTrue("a programme of the stored guide is found", search.visible.size() > 1);
        // Every result after the channel is a programme of that channel, with a start time and an
        // end still ahead.
        for (ServiceApi.Item programme : search.visible.subList(1, search.visible.size())) {
            assertEquals("World Report", programme.name);
            assertEquals("World Report", programme.channelName);
            assertTrue(programme.programStart > 0 && programme.programEnd > System.currentTimeMillis());
        }

        // Open Iron Harbor from the results, then Back returns to them with the title still chosen.
        search.searchPage.input.setText("harbor");
        until("results for harbor", () -> "harbor".equals(search.searchPage.shownQuery));
        // Down moves focus from the query field into the result grid.
        key(search, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(search.searchPage.grid.hasFocus());
        key(search, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(search, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(search.detail);
        until("the title's details", () -> search.detailData != null);
        // The title page replaces the search page as the first child of the content view; Back
        // puts the search page back, keeping its query, focus and chosen title.
        assertSame(search.screen, ((ViewGroup) search.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0));
        key(search, KeyEvent.KEYCODE_BACK);
        assertFalse(search.detail);
        assertSame(search.searchPage, ((ViewGroup) search.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("harbor", search.searchPage.input.getText().toString());
        assertTrue(search.searchPage.grid.hasFocus());
        assertEquals("Iron Harbor", search.current().name);

        // Clearing the query shows the prompt again, not results.
        search.searchPage.input.setText("");
        // Clearing the field counts as a query of its own; the wait ends once the empty query is
        // the one shown.
        until("the cleared search", () -> "".equals(search.searchPage.shownQuery));
        assertTrue(search.visible.isEmpty());
        List<String> page = drawn(search.searchPage.grid);
        assertTrue(page.toString(), page.contains("Enter a title or channel name to search."));
    }

    /** My list: add and remove a title; History lists what was watched; reminders are listed. */
    @Test
    public void myListHistoryAndReminders() {
        start();
        below.clear();
        GuideActivity guide = signIn();
        BrowseActivity movies = section(guide, guide.rail, 2, BrowseActivity.class);
        until("the movies", () -> movies.loaded && !movies.visible.isEmpty());
        // The first Right enters the grid and the second selects its second poster.
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Iron Harbor", movies.current().name);
        key(movies, KeyEvent.KEYCODE_MENU); // Menu on a poster adds it to My list
        // Back closes the menu that the Menu key opened, leaving the poster selected.
        key(movies, KeyEvent.KEYCODE_BACK);
        // From All movies, two Ups pass History and reach My list, which now holds the added
        // title.
        key(movies, KeyEvent.KEYCODE_DPAD_UP);
        key(movies, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("My list", movies.groups.get(movies.group));
        assertEquals(List.of("Iron Harbor"), names(movies.visible));
        // History is empty because nothing has been played yet in this test.
        key(movies, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("History", movies.groups.get(movies.group));
        assertTrue(movies.visible.isEmpty());
        // Watch Deep Currents from All movies; History then lists it.
        key(movies, KeyEvent.KEYCODE_DPAD_DOWN);
        // One Right enters the grid and three more reach the fourth poster.
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 3; i++) key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Deep Currents", movies.current().name);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        // The first OK opened the page; play sends the second OK, which starts the player.
        play(movies);
        // Two Backs leave the page and then the grid, returning to the category column on All
        // movies.
        key(movies, KeyEvent.KEYCODE_BACK);
        key(movies, KeyEvent.KEYCODE_BACK);
        // One Up from All movies lands on History, which now lists the title just played.
        key(movies, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("History", movies.groups.get(movies.group));
        assertEquals(List.of("Deep Currents"), names(movies.visible));

        // A reminder for a coming programme, set from search.
        BrowseActivity search = section(movies, movies.rail, 0, BrowseActivity.class);
        until("the search catalog", () -> search.loaded);
        // A query matching a programme that starts later.
        search.searchPage.input.setText("SportsCenter");
        // The wait also needs a non-empty result list before the first result is read.
        until("results for SportsCenter", () -> "SportsCenter".equals(search.searchPage.shownQuery) && !search.visible.isEmpty());
        ServiceApi.Item programme = search.visible.get(0);
        // The programme has not started yet, so it can take a reminder.
        assertTrue(programme.programStart > System.currentTimeMillis());
        key(search, KeyEvent.KEYCODE_DPAD_DOWN);
        // After Down into the grid, OK on the programme opens a dialog offering "Set reminder".
        key(search, KeyEvent.KEYCODE_DPAD_CENTER);
        press("Set reminder");
        key(search, KeyEvent.KEYCODE_BACK);
        key(search, KeyEvent.KEYCODE_BACK);
        // back() expects the search screen to have finished itself and returns to the guide, while
        // the movies screen stays stopped in `below`.
        back(search, guide);

        // Rail section 5 opens Browse in list mode, with the groups shown next.
        BrowseActivity list = section(guide, guide.rail, 5, BrowseActivity.class);
        until("My list", () -> list.loaded);
        assertEquals(List.of("My TV programs", "My reminders", "My movies", "My shows"), list.groups);
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of("SportsCenter"), names(list.visible));
        // The reminder keeps the programme's start time.
        assertEquals(programme.programStart, list.visible.get(0).programStart);
        // Down to My movies, which still holds the title added earlier.
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of("Iron Harbor"), names(list.visible));
        key(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(list, KeyEvent.KEYCODE_MENU);
        choose("Remove from My list");
        assertTrue(list.visible.isEmpty());
        // Removing the title deletes its "saved-" entry from the library preferences, which use
        // the movie's stream id 1002.
        assertFalse(list.library.prefs.contains("saved-movie:1002"));
    }

    /** A locked category asks for the PIN before a title in it opens. */
    @Test
    public void lockedCategoryAsksForThePin() {
        start();
        below.clear();
        GuideActivity guide = signIn();
        // A hashed PIN is stored so that locking a category, and opening a title in it, can ask
        // for it.
        guide.getSharedPreferences("settings", 0).edit().putString("pin", ServiceApi.hash(PIN)).apply();
        BrowseActivity movies = section(guide, guide.rail, 2, BrowseActivity.class);
        until("the movies", () -> movies.loaded && !movies.visible.isEmpty());
        // Down moves from All movies to Action, the category being locked.
        key(movies, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Action", movies.groups.get(movies.group));
        // Menu on the category column opens a list dialog whose items include locking the
        // category.
        key(movies, KeyEvent.KEYCODE_MENU);
        choose("Lock / unlock category");
        pin(PIN);
        // The lock is stored in the channel-rule preferences under the category's key,
        // vodGroup:movie:10.
        until("the lock", () -> movies.channelRules.prefs.getBoolean("vodGroup:movie:10", false));

        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        // OK on a title of the locked category shows the PIN pad instead of opening the page.
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(movies.detail);
        pin("0000");
        // A wrong PIN leaves the pad up with "Incorrect PIN" and the page still closed.
        assertTrue(showing("Incorrect PIN"));
        assertFalse(movies.detail);
        // The main looper's clock moves on 1600 ms; pin() then waits for a pad showing either
        // prompt before typing the right PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        pin(PIN);
        until("the title to open", () -> movies.detail);
        assertEquals("The Long Road", movies.current().name);

        // Titles of other categories open without it.
        key(movies, KeyEvent.KEYCODE_BACK);
        // Two Backs leave the page and then the grid, so Down picks the next category, which is
        // not locked.
        key(movies, KeyEvent.KEYCODE_BACK);
        key(movies, KeyEvent.KEYCODE_DPAD_DOWN);
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(movies.detail);
    }

    /** Profiles: add a member and a Kids profile, switch between them; each keeps its own favourites and history; Kids sees only kids' channels. */
    @Test
    public void profilesKeepTheirOwnFavouritesAndHistory() throws Exception {
        start();
        below.clear();
        GuideActivity guide = signIn();
        // With a PIN stored, leaving the Kids profile asks for it later in this test.
        guide.getSharedPreferences("settings", 0).edit().putString("pin", ServiceApi.hash(PIN)).apply();
        until("the guide", () -> guide.loaded);
        String ours = guide.visible.get(guide.selection).name;
        // Marks the selected channel as a favourite of the default profile; Home's favourites lane
        // then lists only it.
        guide.favorite();
        HomeActivity home = section(guide, guide.rail, AppNavigation.HOME, HomeActivity.class);
        until("the favourites lane", () -> lane(home, "favorites") != null);
        assertEquals(List.of(ours), labels(lane(home, "favorites")));

        // Add "Sam" from Home's Menu and switch to it.
        key(home, KeyEvent.KEYCODE_MENU);
        // Menu on Home offers adding a household member; the name is typed into the dialog's edit
        // field and Create is pressed.
        choose("Add household member");
        edit(dialog().getWindow().getDecorView()).setText("Sam");
        press("Create");
        // A row build still on the worker when the switch lands is dropped; Home, shown again, builds Sam's rows.
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // A task waiting on the latch occupies the worker, so the row build requested next is
        // still pending when the profile switch lands.
        home.worker.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        home.requestRows();
        // 16 ms of looper time lets Home begin the build, which is flagged by `building`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertTrue(home.building);
        press("Switch");
        // The latch is released only after the switch, so the blocked build finishes under the old
        // profile.
        busy.countDown();
        // get() on an empty task blocks until that task has run on the worker.
        home.worker.submit(() -> { }).get();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // A pause and resume of the same Home must rebuild its rows for the new profile, as shown
        // by rowsScope ending in ":" plus the active profile id.
        system.callActivityOnPause(home);
        system.callActivityOnResume(home);
        until("Sam's rows on the same Home", () -> home.rowsScope.endsWith(":" + Profiles.active) && lane(home, "movies") != null);
        // The switch restarts the app from MainActivity; restart returns the new guide after the
        // old screens are destroyed.
        GuideActivity samGuide = restart(home);
        assertEquals("Sam", Profiles.name(samGuide));
        String sam = Profiles.active;
        // Down selects a different channel, so this profile's favourite differs from the default
        // one.
        key(samGuide, KeyEvent.KEYCODE_DPAD_DOWN);
        String samFavourite = samGuide.visible.get(samGuide.selection).name;
        assertNotEquals(ours, samFavourite);
        samGuide.favorite();
        BrowseActivity movies = section(samGuide, samGuide.rail, 2, BrowseActivity.class);
        until("the movies", () -> movies.loaded && !movies.visible.isEmpty());
        key(movies, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        // Playing the first movie as this profile writes its history entry, which is checked under
        // this profile's store at the end.
        play(movies);
        HomeActivity samHome = section(movies, movies.rail, AppNavigation.HOME, HomeActivity.class);
        until("Sam's lanes", () -> lane(samHome, "favorites") != null && lane(samHome, "movies") != null);
        assertEquals(List.of(samFavourite), labels(lane(samHome, "favorites")));

        // Add the Kids profile: only Kids channels, no titles, and Movies stays closed.
        key(samHome, KeyEvent.KEYCODE_MENU);
        choose("Add Kids profile");
        // Browse keeps entries for reuse, and the switch must drop them because they were filtered
        // for the old profile.
        assertFalse(BrowseReuse.entries.isEmpty());
        press("Switch");
        assertTrue("a switch drops the filtered views", BrowseReuse.entries.isEmpty());
        GuideActivity kidsGuide = restart(samHome);
        assertTrue(Profiles.kids());
        // The Kids profile lists only the one kids' channel.
        assertEquals(List.of("Cartoon Time"), channels(kidsGuide.visible));
        HomeActivity kidsHome = section(kidsGuide, kidsGuide.rail, AppNavigation.HOME, HomeActivity.class);
        until("Kids' Home", () -> kidsHome.ready);
        // Kids' Home has no lanes of titles but paints a Kids TV link.
        assertTrue(kidsHome.lanes.isEmpty());
        assertTrue(drawn(kidsHome.screen).contains("Kids TV  ›"));
        while (kidsHome.rail.selected != 2) key(kidsHome, KeyEvent.KEYCODE_DPAD_DOWN);
        // OK on the Movies row is refused with a toast and starts nothing.
        key(kidsHome, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Switch profiles to open this section", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(kidsHome).getNextStartedActivity());

        // Back to Default (Kids asks for the PIN): its own favourite, and none of Sam's history.
        key(kidsHome, KeyEvent.KEYCODE_MENU);
        // Choosing Default from Kids asks for the PIN first, and then asks to confirm the switch.
        choose("Default");
        pin(PIN);
        until("the switch question", () -> showing("Switch profile?"));
        press("Switch");
        GuideActivity again = restart(kidsHome);
        // The default profile's id is "default".
        assertEquals("default", Profiles.active);
        HomeActivity ourHome = section(again, again.rail, AppNavigation.HOME, HomeActivity.class);
        until("the favourites lane", () -> lane(ourHome, "favorites") != null);
        assertEquals(List.of(ours), labels(lane(ourHome, "favorites")));
        BrowseActivity ourMovies = section(ourHome, ourHome.rail, 2, BrowseActivity.class);
        until("the movies", () -> ourMovies.loaded && !ourMovies.visible.isEmpty());
        // Up from All movies reaches History, which is empty for this profile.
        key(ourMovies, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("History", ourMovies.groups.get(ourMovies.group));
        assertTrue(ourMovies.visible.isEmpty());
        // The other profile's history stays in its own preference store, named through
        // Profiles.store from the library name and that profile's id.
        assertTrue(again.getSharedPreferences(Profiles.store("library-" + LiveSession.peek().api.scope, sam), 0).contains("history-movie:1001"));
    }

    /**
     * SearchPrograms: programmes of the stored guide whose titles hold the needle, current or coming, of shown
     * channels only, earliest first, built as the guide's menu builds them; none for an empty needle; and what is on
     * now put on the channel results without reordering them or changing their keys.
     */
    @Test
    public void searchProgramsMatchTheStoredGuide() {
        start();
        GuideActivity guide = signIn();
        // The same api is used for every query, so the results come from the guide stored for its
        // scope.
        ServiceApi api = LiveSession.peek().api;
        List<ServiceApi.Item> catalog = new ArrayList<>();
        // The catalog is built from the session's channels the same way the search screen builds
        // them, through channel().
        for (Playlist.Channel channel : LiveSession.peek().channels) catalog.add(channel(channel));
        ServiceApi.Item movie = new ServiceApi.Item();
        movie.type = "movie"; movie.id = "1002"; movie.name = "Lakers Forever";
        // A movie is placed first whose name also matches a query; it never appears among
        // programme results.
        catalog.add(0, movie);
        // The guide is stored asynchronously, so the test waits until any query returns
        // programmes.
        until("the stored guide", () -> !SearchPrograms.find(guide, api, "fishing", catalog).isEmpty());

        // Empty and blank needles both give no programmes.
        assertTrue(SearchPrograms.find(guide, api, "", catalog).isEmpty());
        assertTrue(SearchPrograms.find(guide, api, "   ", catalog).isEmpty());
        // The padded, upper-case needle still finds two programmes, so the needle is trimmed and
        // matched without regard to case; the earlier one comes first.
        List<ServiceApi.Item> game = SearchPrograms.find(guide, api, "  LAKERS ", catalog);
        assertEquals(List.of("NBA: Los Angeles Lakers vs Boston Celtics", "Los Angeles Lakers at Boston Celtics"), names(game));
        ServiceApi.Item first = game.get(0);
        assertEquals("live", first.type);
        // A programme takes its type, id, channel name, category and extension from its channel in
        // the catalog, and its plot from the guide.
        assertEquals("201", first.id);
        assertEquals("Sports One HD", first.channelName);
        assertEquals("Sports", first.category);
        assertEquals("ts", first.extension);
        assertEquals("Regular season basketball from Boston.", first.plot);
        assertTrue(first.programStart > 0 && first.programEnd > System.currentTimeMillis());
        // A programme's key adds its start time to the channel key, so it differs from the
        // channel's own key, "live:202" for example.
        assertEquals("live:201:" + first.programStart, first.key());
        List<ServiceApi.Item> talk = SearchPrograms.find(guide, api, "sportscenter", catalog);
        assertEquals(1, talk.size());
        // A single later match starts after the first game.
        assertTrue(talk.get(0).programStart > first.programStart);
        List<ServiceApi.Item> fishing = SearchPrograms.find(guide, api, "fishing", catalog);
        // Results come out in order of start time, earliest first.
        for (int i = 1; i < fishing.size(); i++) assertTrue(fishing.get(i - 1).programStart <= fishing.get(i).programStart);
        // Ended programmes are left out; one that is on now stays.
        assertTrue(SearchPrograms.find(guide, api, "city council", catalog).isEmpty());
        List<ServiceApi.Item> replay = SearchPrograms.find(guide, api, "nfl classic", catalog);
        assertEquals(1, replay.size());
        assertTrue(replay.get(0).programStart < System.currentTimeMillis());
        // A hidden channel, or its whole group, gives nothing; a renamed one gives its new name.
        ChannelRules rules = new ChannelRules(guide, api.scope);
        // Hiding channel 201 drops its programme, and renaming 202 changes the channel name on its
        // result.
        rules.toggle("hidden:201");
        rules.prefs.edit().putString("name:202", "Sports Two").apply();
        game = SearchPrograms.find(guide, api, "lakers", catalog);
        assertEquals(1, game.size());
        assertEquals("Sports Two", game.get(0).channelName);
        // Hiding the Sports group drops channel 202's programme too.
        rules.toggle("hideGroup:Sports");
        assertTrue(SearchPrograms.find(guide, api, "lakers", catalog).isEmpty());

        // What is on now goes on the channel results only, in place.
        ServiceApi.Item sportsTwo = null, news = null;
        // Picks the catalog entries of channels 202 and 101 by stream id.
        for (ServiceApi.Item item : catalog) { if (item.id.equals("202")) sportsTwo = item; if (item.id.equals("101")) news = item; }
        List<ServiceApi.Item> results = new ArrayList<>(List.of(sportsTwo, movie, news));
        // current() works on the list in place; the order, and the movie between the channels,
        // stay as they were.
        SearchPrograms.current(guide, api, results);
        assertEquals(List.of(sportsTwo, movie, news), results);
        // The plot reads "Now: ", the programme title, " — " and its description; channel 202 gets
        // it even though its group is now hidden.
        assertEquals("Now: Los Angeles Lakers at Boston Celtics — Alternate broadcast of tonight's game.", sportsTwo.plot);
        assertTrue(news.plot, news.plot.startsWith("Now: "));
        // A channel result keeps programStart 0 and its plain key after current().
        assertEquals(0, sportsTwo.programStart);
        assertEquals("live:202", sportsTwo.key());
        // The movie is not a channel, so it gets no Now line.
        assertEquals("", movie.plot);
    }

    // ---- helpers ----

    /** Runs the main looper with its clock moving while the app's threads work, until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is 30 s of real time, while each pass moves the looper clock by only 25 ms.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper runs before each check, so even a condition that is already true costs
            // one 25 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            // A short real sleep lets the app's background threads make progress between looper
            // steps.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Section numbers do not follow rail order (Home is 8, search 0), so a section is mapped to
     * its row position through SideRail to choose Up or Down.
     */
    static int row(int section) {
        for (int i = 0; i < SideRail.rowCount(); i++) if (SideRail.sectionAt(i) == section) return i;
        throw new AssertionError("no rail row for " + section);
    }

    /** Opens the screen's side rail with Back, moves to the section and presses OK; returns the intent it sent. */
    static Intent railTo(Activity from, SideRail rail, int section, Class<? extends Activity> type) {
        // Up to four Backs leave pages, grids and menus until the rail opens; if it never does,
        // the next assertion fails.
        for (int i = 0; i < 4 && !rail.expanded; i++) key(from, KeyEvent.KEYCODE_BACK);
        assertTrue("the side rail opens", rail.expanded);
        while (rail.selected != section) key(from, row(rail.selected) < row(section) ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        // OK on the selected row starts that section's screen; started() then waits for its
        // intent.
        key(from, KeyEvent.KEYCODE_DPAD_CENTER);
        return started(from, type);
    }

    /**
     * section() does railTo and then next(), so the returned screen is live and in front.
     */
    static <T extends Activity> T section(Activity from, SideRail rail, int section, Class<T> type) {
        return next(from, type, railTo(from, rail, section, type));
    }

    /**
     * Opens the screen the activity started, with what the system does around it: the activity below is paused first,
     * then stopped (and destroyed if it finished itself), so its player and timers rest as they would on a TV.
     */
    static <T extends Activity> T next(Activity from, Class<T> type, Intent intent) {
        // The order matters: the old screen is paused before the new one is created, then stopped,
        // as the system does.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(from);
        T screen = launch(type, intent);
        system.callActivityOnStop(from);
        // A screen that finished itself is destroyed; any other stays stopped in `below` for
        // restart to destroy later.
        if (from.isFinishing()) system.callActivityOnDestroy(from); else below.add(from);
        return screen;
    }

    /** The screen finished itself: it goes away and the one below comes back. */
    static void back(Activity finished, Activity below) {
        // Only a screen that has finished itself can be taken away here.
        assertTrue(finished.isFinishing());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(finished);
        // The screen underneath is restarted, started and resumed before the finished one is
        // stopped and destroyed.
        system.callActivityOnRestart(below);
        system.callActivityOnStart(below);
        system.callActivityOnResume(below);
        // The parameter named below hides the static field, so the list must be reached through
        // the class name.
        BrowseJobsTest.below.remove(below);
        system.callActivityOnStop(finished);
        system.callActivityOnDestroy(finished);
        // The final idle lets work posted by these lifecycle calls run before the test goes on.
        idle();
    }

    /** Screens stopped below the one in front. */
    static final List<Activity> below = new ArrayList<>();

    /** Presses OK (Play) and waits, through the saved-progress check, for the player's intent. */
    static Intent play(Activity screen) {
        // When saved progress exists, OK brings up the resume question instead and no player
        // intent arrives; tests that save progress press Resume themselves.
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        return started(screen, PlayerActivity.class);
    }

    static Intent started(Activity from, Class<? extends Activity> type) {
        // A one-slot array holds the result because the lambda can only capture effectively final
        // locals.
        Intent[] found = new Intent[1];
        until(type.getSimpleName() + " to start", () -> {
            // Every pending started intent is drained and the last one for the class is kept;
            // intents for other classes are discarded.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns null when Home has no lane with that id, which the until conditions rely on while
     * lanes are still being built.
     */
    static HomeRows.Lane lane(HomeActivity home, String id) {
        for (HomeRows.Lane lane : home.lanes) if (lane.id.equals(id)) return lane;
        return null;
    }

    static List<String> labels(HomeRows.Lane lane) {
        List<String> out = new ArrayList<>();
        for (HomeRows.Card card : lane.cards) out.add(card.label);
        return out;
    }

    static List<String> types(List<ServiceApi.Item> items) {
        List<String> out = new ArrayList<>();
        for (ServiceApi.Item item : items) out.add(item.type);
        return out;
    }

    /** After a profile switch the app starts again from MainActivity (with the PIN when one is set); returns its guide. */
    static GuideActivity restart(Activity from) {
        // The switch starts MainActivity on a cleared task: every screen of the old one goes away.
        MainActivity main = next(from, MainActivity.class, started(from, MainActivity.class));
        // The switch starts MainActivity on a cleared task, so every screen still alive in `below`
        // is destroyed and the list emptied.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        for (Activity old : below) if (!old.isDestroyed()) system.callActivityOnDestroy(old);
        below.clear();
        // When a PIN is stored, MainActivity asks for it before starting the guide.
        if (!main.getSharedPreferences("settings", 0).getString("pin", "").isEmpty()) pin(PIN);
        GuideActivity guide = next(main, GuideActivity.class, started(main, GuideActivity.class));
        // The guide loads asynchronously; the wait needs it loaded with channels visible.
        until("the guide", () -> guide.loaded && !guide.visible.isEmpty());
        return guide;
    }

    static List<String> channels(List<Playlist.Channel> list) {
        List<String> out = new ArrayList<>();
        for (Playlist.Channel channel : list) out.add(channel.name);
        return out;
    }

    /** A channel as the search screen lists it. */
    static ServiceApi.Item channel(Playlist.Channel channel) {
        ServiceApi.Item item = new ServiceApi.Item();
        // The extension "ts" is what programme results copy from their channel.
        item.type = "live"; item.id = channel.streamId; item.name = channel.name;
        item.image = channel.logo; item.category = channel.group; item.extension = "ts";
        return item;
    }

    static List<String> names(List<ServiceApi.Item> items) {
        List<String> out = new ArrayList<>();
        for (ServiceApi.Item item : items) out.add(item.name);
        return out;
    }

    /** The texts a drawn-in-code view paints. */
    static List<String> drawn(View view) {
        List<String> out = new ArrayList<>();
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, which
        // a view not yet laid out can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // The Canvas subclass records every string passed to drawText(String, float, float, Paint)
        // and still draws it.
        view.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.add(text); super.drawText(text, x, y, paint); }
        });
        return out;
    }

    static boolean showing(String words) {
        Dialog d = dialog();
        // False when no dialog is showing or none of its views holds the words.
        return d != null && d.isShowing() && findOrNull(d.getWindow().getDecorView(), words) != null;
    }

    /** Clicks the button of the dialog in front. */
    static void press(String label) {
        Dialog d = dialog();
        // The failure message lists the dialog's texts so a wrong label is easy to spot.
        assertTrue("a dialog is showing", d != null && d.isShowing());
        Button b = button(d.getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " in " + texts(d.getWindow().getDecorView()), b);
        b.performClick();
        // Idling runs any work the click posted, such as the next dialog or screen.
        idle();
    }

    /** Chooses an item of the list dialog in front. */
    static void choose(String label) {
        AlertDialog d = (AlertDialog) dialog();
        assertTrue("a dialog is showing", d != null && d.isShowing());
        // Items are matched when their string form contains the label, so a partial label picks
        // the first item that holds it.
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(label)) { list.performItemClick(null, i, i); idle(); return; }
        fail("no item " + label);
    }

    /** Enters the PIN on the remote pad in front and presses Continue. */
    static void pin(String digits) {
        // The pad may show either prompt; after a wrong PIN it shows "Incorrect PIN".
        until("the PIN pad", () -> showing("Enter your app lock PIN") || showing("Incorrect PIN"));
        View pad = dialog().getWindow().getDecorView();
        // Each digit is typed with the pad's own buttons, as a remote does, and Continue submits
        // them.
        for (char digit : digits.toCharArray()) button(pad, String.valueOf(digit)).performClick();
        button(pad, "Continue").performClick();
        idle();
    }

    /** Status of a ranged request for the stream. */
    static int served(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Asks for bytes 0 to 15 only, and the response code is returned without reading the body.
        c.setRequestProperty("Range", "bytes=0-15");
        // The connection is closed in finally, even when reading the code throws.
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }
}
