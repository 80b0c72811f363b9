/*
 * Robolectric tests on a 960×540 TV configuration that drive Sports Center as a remote would.
 * openSportsCenter signs in, waits for stored guide listings, steps the guide drawer's selection
 * to "Sports Center" and opens it. rows turns the list back into text that is compared with
 * constants of the form "first line | channels". card, press, choose and search act on that list
 * and on the dialogs it opens. A last test checks SportsMatcher's league, same-game and replay
 * rules directly.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Issue 9's jobs: Sports Center opened from the guide's drawer, on the stand-in's guide (stubs/data/guide.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SportsJobsTest {
    /**
     * Each constant is a card's first line, then " | ", then the channels shown on its second
     * line, as rows builds them. NBA lists two channels because one game on both is merged into
     * one card, and NFL's "Replay ·" prefix marks a replay.
     */
    static final String NFL = "Replay · NFL · NFL Classic: Dallas Cowboys at Green Bay Packers | Sports Classics",
            NBA = "NBA · NBA: Los Angeles Lakers vs Boston Celtics | Sports One HD, Sports Two HD",
            SOCCER = "Soccer · Premier League: Arsenal vs Chelsea | Sports Classics",
            NHL = "NHL · NHL: Toronto Maple Leafs vs Montreal Canadiens | Sports One HD";

    @Test
    public void theDrawerOpensSportsCenterWithOneCardPerGameInItsSections() {
        SportsActivity sports = openSportsCenter();
        // NFL and NBA are on now. SOCCER and NHL fall under "Later today" or "Next 24 hours"
        // depending on the wall clock when the test runs. Headers are added only when the section
        // changes: if SOCCER is before midnight and NHL after, the rows are On now, NFL, NBA,
        // Later today, SOCCER, Next 24 hours, NHL.
        List<String> expected = new ArrayList<>(List.of("On now", NFL, NBA));
        String previous = "On now";
        for (String game : new String[] {SOCCER, NHL}) {
            String section = laterToday(sports, game) ? "Later today" : "Next 24 hours";
            if (!section.equals(previous)) expected.add(section);
            expected.add(game);
            previous = section;
        }
        assertEquals(expected, rows(sports));
    }

    @Test
    public void theLeagueFilterAndTheSearchNarrowTheGames() {
        SportsActivity sports = openSportsCenter();
        // The Menu key opens the league list dialog that choose picks from.
        key(sports, KeyEvent.KEYCODE_MENU);
        choose("NHL");
        assertEquals("League: NHL", sports.leagueButton.getText().toString());
        // withoutSection turns a leading "Next 24 hours" into "Later today", so this holds
        // whichever side of midnight NHL starts.
        assertEquals(List.of("Later today", NHL), withoutSection(rows(sports)));

        key(sports, KeyEvent.KEYCODE_MENU);
        // The league goes back to all sports first, so the search below is not narrowed to NHL.
        choose("All sports");
        key(sports, KeyEvent.KEYCODE_SEARCH);
        // The lowercase query still finds the NBA card, so matching ignores case.
        search("celtics");
        assertEquals(List.of("On now", NBA), rows(sports));

        key(sports, KeyEvent.KEYCODE_SEARCH);
        search("cricket");
        // With nothing matching, the list holds only the single-line empty-state message.
        assertEquals(List.of("No games match. Choose another league or search."), rows(sports));
    }

    @Test
    public void okPlaysAGameOnNowAndSetsAReminderForALaterOne() {
        SportsActivity sports = openSportsCenter();
        // OK on a card that is on now plays it: the player opens on that game's channel and plays
        // when ready.
        press(sports, card(sports, NFL));
        PlayerActivity player = follow(sports, PlayerActivity.class);
        assertFalse(player.isFinishing());
        assertEquals("Sports Classics", player.name);
        assertEquals(channel("Sports Classics").url, player.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.player.getPlayWhenReady());
        player.finish();

        // OK on a later game opens a choice dialog instead, whose "Remind me" entry sets a
        // reminder.
        press(sports, card(sports, NHL));
        choose("Remind me");
        SportsActivity.Game game = game(sports, NHL);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Reminder set for "));
        // The reminder is stored in the account-scoped Library preferences under a key made of
        // "reminder-live:201:" and the program start in milliseconds.
        assertTrue(new Library(sports, sports.api.scope).prefs.contains("reminder-live:201:" + game.program.start));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) sports.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm is set two minutes before the start: start − 120000 ms.
        assertEquals(game.program.start - 2 * 60_000L, alarm.getTriggerAtMs());
    }

    @Test
    public void sportsMatcherRules() {
        // League: team pairs first, then league words in the title, then the league a sports group names.
        assertEquals("NBA", SportsMatcher.league("Los Angeles Lakers at Boston Celtics", "Entertainment"));
        assertEquals("Soccer", SportsMatcher.league("Premier League: Arsenal vs Chelsea", "Entertainment"));
        // The title alone names no league here, so the group "Canada | NHL" supplies it.
        assertEquals("NHL", SportsMatcher.league("Leafs vs Habs", "Canada | NHL"));
        // A sports group that names no league gives "Other sports".
        assertEquals("Other sports", SportsMatcher.league("Leafs vs Habs", "Sports"));
        // A non-sports group with no league clue gives null, meaning the program is not a game.
        assertNull(SportsMatcher.league("Leafs vs Habs", "Movies"));
        // Talk, filler and placeholder titles are no games.
        for (String title : new String[] {"SportsCenter", "NBA Draft Preview", "NFL Live", "TBA", "Next game: Leafs vs Habs", ""})
            assertNull(title, SportsMatcher.league(title, "Sports"));
        // One game on two channels, listed under two titles, merges; the same matchup an hour later does not.
        long hour = 3_600_000L;
        // Different titles for the same matchup in the same time window count as one game.
        assertTrue(SportsMatcher.sameGame("NBA: Los Angeles Lakers vs Boston Celtics", 0, 2 * hour,
                "Los Angeles Lakers at Boston Celtics", 0, 2 * hour));
        // The same title an hour later is a separate game.
        assertFalse(SportsMatcher.sameGame("Lakers vs Celtics", 0, 2 * hour, "Lakers vs Celtics", hour, 3 * hour));
        assertTrue(SportsMatcher.replay("NFL Classic: Dallas Cowboys at Green Bay Packers"));
        assertFalse(SportsMatcher.replay("NBA: Los Angeles Lakers vs Boston Celtics"));
    }

    /** Signs in, waits for the stored guide, and opens Sports Center from the guide's drawer entry. */
    private static SportsActivity openSportsCenter() {
        start();
        GuideActivity guide = signIn();
        // Ready means the guide has loaded, no startup refresh is running, and epgLastSuccess in
        // the "settings" preferences is set above 0.
        waitFor("the guide and its listings", () -> guide.loaded && !StartupRefresh.running.get()
                && guide.getSharedPreferences("settings", 0).getLong("epgLastSuccess", 0) > 0);
        // Left from the guide opens its drawer.
        key(guide, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(guide.drawer);
        // The loop is bounded by the menu size, so a missing entry cannot loop forever. Each key
        // moves one step up or down toward the index of "Sports Center".
        for (int i = 0; i < guide.menu.size() && !guide.menu.get(guide.menuSelection).equals("Sports Center"); i++)
            key(guide, guide.menuSelection > guide.menu.indexOf("Sports Center") ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        SportsActivity sports = follow(guide, SportsActivity.class);
        // games stays null until Sports Center has built its list.
        waitFor("the games", () -> sports.games != null);
        return sports;
    }

    /** Each section header, each card as "first line | channels", or the empty state. */
    private static List<String> rows(SportsActivity sports) {
        List<String> out = new ArrayList<>();
        for (String text : texts(sports.list)) {
            String[] lines = text.split("\n");
            // A card's second line is cut after its last "  ·  " separator (5 characters), leaving
            // only the channels. Headers and the empty state are single lines and are kept whole.
            out.add(lines.length < 2 ? text : lines[0] + " | " + lines[1].substring(lines[1].lastIndexOf("  ·  ") + 5));
        }
        return out;
    }

    private static List<String> withoutSection(List<String> rows) {
        List<String> out = new ArrayList<>(rows);
        // Only a header in the first row is rewritten.
        if (!out.isEmpty() && out.get(0).equals("Next 24 hours")) out.set(0, "Later today");
        return out;
    }

    private static SportsActivity.Game game(SportsActivity sports, String row) {
        // A game matches when its program title appears anywhere in the row text, and the first
        // match wins.
        for (SportsActivity.Game game : sports.games) if (row.contains(game.program.title)) return game;
        throw new AssertionError("no game for " + row);
    }

    private static boolean laterToday(SportsActivity sports, String row) {
        // Builds tomorrow's midnight in the default time zone. A game starting before it counts as
        // later today.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);
        return game(sports, row).program.start < midnight.getTimeInMillis();
    }

    private static Button card(SportsActivity sports, String row) {
        // A card is found by its first line, the row up to " | ", matched as a text prefix among
        // the list's direct Button children.
        String title = row.substring(0, row.indexOf(" | "));
        for (int i = 0; i < sports.list.getChildCount(); i++) {
            View child = sports.list.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(title)) return (Button) child;
        }
        throw new AssertionError("no card " + title + " in " + rows(sports));
    }

    private static Playlist.Channel channel(String name) {
        // Channels come from the session the guide loaded, matched by exact name.
        for (Playlist.Channel channel : LiveSession.peek().channels) if (channel.name.equals(name)) return channel;
        throw new AssertionError(name);
    }

    /** Focuses the view and presses OK on it, as the remote does. */
    private static void press(SportsActivity sports, View view) {
        // The focus request must succeed, or the OK key would go to whatever view already held
        // focus.
        assertTrue(view.requestFocus());
        key(sports, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Chooses the row with this label in the list dialog in front. */
    private static void choose(String label) {
        AlertDialog dialog = (AlertDialog) dialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // The click gets a newly built item view, its position and its id, as the list
                // passes them to its listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        throw new AssertionError("no choice " + label);
    }

    /** Types the query into the search dialog in front and presses its Search button. */
    private static void search(String query) {
        AlertDialog dialog = (AlertDialog) dialog();
        // edit finds the dialog's text field.
        edit(dialog.getWindow().getDecorView()).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
