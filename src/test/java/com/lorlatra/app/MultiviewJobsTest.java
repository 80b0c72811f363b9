/*
 * Robolectric tests that drive MultiViewActivity from a signed-in guide and watch its panes play
 * streams on the Decoders test decoders. They cover adding screens by category and by search,
 * sound following the active screen, changing, enlarging, full screen and removing, the active
 * stream handed back to the guide, refusal once the connection allowance is used, the .ts to .m3u8
 * fallback and its retries, and the screens restored after a stop or a recreation from saved
 * state. The helpers treat a pane as playing only when its player is READY on the expected URL and
 * its position moves on, and they click drawer rows by their shown label.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static com.lorlatra.app.RecordingsJobsTest.click;
import static com.lorlatra.app.RecordingsJobsTest.options;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiview's jobs from MainActivity (signed in), the panes playing the stand-in's live streams on the test decoders
 * (Decoders) and surfaces (VideoSurfaces).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = VideoSurfaces.class)
public class MultiviewJobsTest {
    /**
     * Runs before each test: clears shared state through start() and installs the test decoders
     * the panes play on.
     */
    @Before
    public void setUp() {
        start();
        standin.StandIn.reset();
        Decoders.install();
    }

    @Test
    public void openFromAChannelAddByCategoryAndBySearchAndTheSoundFollowsTheActiveScreen() {
        // The "family" account is used because it lists the Kids group and the Comedy and Cinema
        // channels these tests pick.
        GuideActivity guide = signInAs("family", "family123");
        MultiViewActivity mv = open(guide).get();
        playing(mv, 0, "101");

        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Add screen");
        // The drawer opens on a channel list; this row goes back to the category list so Kids can
        // be chosen.
        click(mv.board.drawer, "‹  All categories");
        row(mv, "Kids");
        row(mv, "Cartoon Time");
        playing(mv, 1, "401");

        search(mv, "sports two");
        // The search narrows the drawer to a single matching channel.
        assertEquals(1, mv.board.drawer.matches.size());
        row(mv, "Sports Two HD");
        playing(mv, 2, "202");
        // The hint counts screens in order against the limit of four.
        assertEquals("3 / 4 screens", mv.board.hint.getText().toString());

        // The screen just added becomes active and is the only one heard.
        assertEquals(2, mv.board.active);
        sound(mv, 2);
        // Moving focus with Up and Right changes which screen is heard.
        key(mv, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, mv.board.active);
        sound(mv, 0);
        key(mv, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, mv.board.active);
        sound(mv, 1);
    }

    @Test
    public void changeEnlargeFullScreenRemoveThenBackOpensTheActiveChannel() {
        GuideActivity guide = signIn();
        // The request intent is kept so the guide can later be handed Multiview's result for it.
        Intent request = startedBy(guide, MultiViewActivity.class, () -> click(options(guide), "Multiview"));
        MultiViewActivity mv = Robolectric.buildActivity(MultiViewActivity.class, request).setup().get();
        playing(mv, 0, "101");
        add(mv, "World Report");
        playing(mv, 1, "102");

        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        // Change channel swaps the stream in the active slot instead of adding a screen, so order
        // stays at two.
        click(mv.board.drawer, "Change channel");
        row(mv, "Sports One HD");
        playing(mv, 1, "201");
        assertEquals(2, mv.board.order.size());

        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Enlarge screen");
        assertEquals(1, mv.board.large);
        // Decoders.run lets the new layout settle before the boxes are measured: the enlarged one
        // must be over 1.5 times the other's width.
        Decoders.run(100);
        assertTrue(mv.board.grid.boxes[1].width() > 1.5 * mv.board.grid.boxes[0].width());

        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Full screen");
        assertEquals(1, mv.board.full);
        Decoders.run(100);
        assertEquals(View.GONE, mv.board.header.getVisibility());
        // Full screen hides the header and leaves the other screen's box empty.
        assertTrue(mv.board.grid.boxes[0].isEmpty());
        key(mv, KeyEvent.KEYCODE_BACK);
        // Back first leaves full screen (-1) rather than closing Multiview.
        assertEquals(-1, mv.board.full);
        assertFalse(mv.isFinishing());

        // The enlarged screen 2 sits on the left, screen 1 to its right.
        key(mv, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, mv.board.active);
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Remove screen");
        // Removing slot 0 leaves only slot 1 in order, releases its player and moves the focus to
        // the remaining screen.
        assertEquals(List.of(1), mv.board.order);
        assertNull(player(mv, 0));
        assertEquals(1, mv.board.active);

        key(mv, KeyEvent.KEYCODE_BACK);
        // With one screen left, Back closes Multiview and returns RESULT_OK with the active
        // screen's stream.
        assertTrue(mv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mv).getResultCode());
        assertEquals("201", shadowOf(mv).getResultIntent().getStringExtra("multiviewStream"));
        shadowOf(guide).receiveResult(request, shadowOf(mv).getResultCode(), shadowOf(mv).getResultIntent());
        Intent play = started(guide, PlayerActivity.class);
        // The guide starts the player on stream 201 for the demo account and moves its selection
        // to that channel.
        assertEquals(live("demo", "201"), play.getStringExtra("url"));
        assertEquals("201", guide.visible.get(guide.selection).streamId);
    }

    @Test
    public void withTheAccountsConnectionsInUseAnotherScreenIsRefused() {
        GuideActivity guide = signIn();
        // The account summary's third field ends in "/ 2", so two connections are allowed and two
        // screens use them up.
        accountChecked(guide);
        assertTrue(AccountSummary.read(guide)[2].endsWith("/ 2"));
        MultiViewActivity mv = open(guide).get();
        playing(mv, 0, "101");
        add(mv, "World Report");
        playing(mv, 1, "102");

        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Add screen");
        row(mv, "Sports One HD");
        // The third screen is refused with a toast; no pane is added and slot 2 has no player.
        assertEquals("Your connection allowance is in use. Remove a screen or stop a recording to add another.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, mv.board.order.size());
        assertNull(player(mv, 2));
    }

    @Test
    public void aScreenWhoseTsIsRefusedTriesTheM3u8AndKeepsRetryingWhenThatIsRefusedToo() {
        GuideActivity guide = signInAs("family", "family123");
        MultiViewActivity mv = open(guide).get();
        playing(mv, 0, "101");
        search(mv, "comedy");
        List<String> seen = new ArrayList<>();
        row(mv, "Comedy Line HLS");
        // Records each distinct status shown on pane 1 while waiting, adding one only when it
        // differs from the last.
        Decoders.waitFor("the .m3u8 to play", () -> {
            String status = mv.board.panes[1].status.getText().toString();
            if (mv.board.panes[1].status.isShown() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status))) seen.add(status);
            Player p = player(mv, 1);
            // Done once the pane is READY and playing from the same stream's .m3u8 URL instead of
            // its .ts.
            return p != null && p.getPlaybackState() == Player.STATE_READY && p.isPlaying()
                    && url(p).equals(live("family", "302").replace(".ts", ".m3u8"));
        });
        assertTrue(seen.toString(), seen.contains("Reconnecting…"));
        // The fallback recovered the pane, so it is not marked failed.
        assertFalse(mv.engine.failed(1));
        Decoders.waitFor("the status to clear", () -> !mv.board.panes[1].status.isShown());

        // Cinema Plus is refused on both extensions: after the one swap to the .m3u8, the 404 is retried.
        standin.StandIn.streamMissing("301");
        search(mv, "cinema");
        List<String> refused = new ArrayList<>();
        List<Player> heard = new ArrayList<>();
        row(mv, "Cinema Plus");
        // A listener is attached once to each player object the pane shows, listed in heard, and
        // logs the URL of every error; the wait ends at the second .m3u8 refusal.
        Decoders.waitFor("the .m3u8 to be refused twice", () -> {
            Player p = player(mv, 2);
            if (p != null && !heard.contains(p)) {
                heard.add(p);
                p.addListener(new Player.Listener() {
                    @Override public void onPlayerError(PlaybackException error) { refused.add(url(p)); }
                });
            }
            return refused.stream().filter(u -> u.endsWith(".m3u8")).count() == 2;
        });
        assertEquals(live("family", "301").replace(".ts", ".m3u8"), refused.get(refused.size() - 1));
        assertFalse(mv.engine.failed(2));
        // After repeated refusals pane 2 is still retrying, not failed, while pane 1 plays on
        // unaffected.
        assertEquals("Reconnecting…", mv.board.panes[2].status.getText().toString());
        assertTrue(mv.engine.running(1));
        assertEquals(Player.STATE_READY, player(mv, 1).getPlaybackState());
    }

    @Test
    public void theScreensAndLayoutComeBackWhenMultiviewIsReopened() {
        GuideActivity guide = signIn();
        Intent request = startedBy(guide, MultiViewActivity.class, () -> click(options(guide), "Multiview"));
        ActivityController<MultiViewActivity> first = Robolectric.buildActivity(MultiViewActivity.class, request).setup();
        MultiViewActivity mv = first.get();
        playing(mv, 0, "101");
        add(mv, "Sports Classics");
        playing(mv, 1, "203");
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Enlarge screen");
        Decoders.run(100);
        // With slot 1 enlarged on the left, Right moves focus to slot 0.
        key(mv, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, mv.board.active);

        // Home, then back to the app: the players stop while Multiview is hidden and the same screens play on return.
        first.pause().stop();
        assertNull(player(mv, 0));
        // Restarting brings back both streams and the enlarged slot without any new choice.
        first.restart().start().resume();
        playing(mv, 0, "101");
        playing(mv, 1, "203");
        assertEquals(1, mv.board.large);

        // The system stops Multiview, keeps its saved state and later recreates it, as after its process was ended.
        Bundle saved = new Bundle();
        // Saving state before destroy lets the recreated activity restore order, the large slot,
        // the active slot and which screen is heard.
        first.pause().stop().saveInstanceState(saved).destroy();
        assertNull(player(mv, 0));
        MultiViewActivity again = Robolectric.buildActivity(MultiViewActivity.class, request).setup(saved).get();
        playing(again, 0, "101");
        playing(again, 1, "203");
        assertEquals(List.of(0, 1), again.board.order);
        assertEquals(1, again.board.large);
        assertEquals(0, again.board.active);
        sound(again, 0);
    }

    // ---- helpers (also used by MultiviewRulesTest) ----

    static String live(String user, String stream) {
        return "http://service.example:25461/live/" + user + "/" + user + "123/" + stream + ".ts";
    }

    /** The guide's channel options → Multiview on the selected channel, created as the system would. */
    static ActivityController<MultiViewActivity> open(GuideActivity guide) {
        Intent request = startedBy(guide, MultiViewActivity.class, () -> click(options(guide), "Multiview"));
        // Multiview is started for a result under this request code, which the guide answers
        // through receiveResult.
        assertEquals(4059, shadowOf(guide).getNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(MultiViewActivity.class, request).setup();
    }

    static Intent startedBy(Activity from, Class<? extends Activity> type, Runnable action) {
        // The action runs first so the start it causes is recorded before started() polls for it.
        action.run();
        return Harness.started(from, type);
    }

    /** Opens the side rail (Back, Back) so the account's connections are read, then closes it and the drawer. */
    static void accountChecked(GuideActivity guide) {
        key(guide, KeyEvent.KEYCODE_BACK);
        key(guide, KeyEvent.KEYCODE_BACK);
        // Opening the side rail loads the account's connections; the wait ends once that field
        // shows a "used / allowed" pair.
        waitFor("the account's connections", () -> AccountSummary.read(guide)[2].contains("/"));
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two Rights close the side rail and then the drawer.
        assertFalse(guide.drawer);
    }

    /** OK → Add screen → the named channel of the list the drawer opens on. */
    static void add(MultiViewActivity mv, String channel) {
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Add screen");
        row(mv, channel);
    }

    /** OK → Search and add → this text typed into the drawer's search field. */
    static void search(MultiViewActivity mv, String text) {
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Search and add");
        mv.board.drawer.search.setText(text);
        idle();
    }

    /** Clicks the drawer's list row (a category or a channel) with this name. */
    static void row(MultiViewActivity mv, String name) {
        MultiviewDrawer drawer = mv.board.drawer;
        ListView list = drawer.list;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Channel rows are Entry items and category rows are group strings, shown through
            // groupName, so both are matched by their visible label.
            String label = item instanceof MultiViewActivity.Entry ? ((MultiViewActivity.Entry) item).name : drawer.groupName((String) item);
            if (label.equals(name)) {
                // Builds the row's view from the adapter because performItemClick needs a view for
                // the position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails the test when no row carries the name.
        fail("no row " + name + " in the drawer");
    }

    static Player player(MultiViewActivity mv, int slot) {
        // The PlayerView is the pane's first child; its player is null while the pane is released
        // or empty.
        return ((PlayerView) mv.board.panes[slot].getChildAt(0)).getPlayer();
    }

    static String url(Player p) {
        // "" when nothing is loaded, so URL comparisons never meet a null item.
        return p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Waits until the pane plays the stand-in's stream of this channel (READY, position moving). */
    static void playing(MultiViewActivity mv, int slot, String stream) {
        // URLs are built for the current profile's user, and for "demo" when none is set.
        String user = Profiles.currentApi() == null ? "demo" : Profiles.currentApi().user;
        // Stores the first position seen once READY on the right URL; only a later, larger
        // position counts as playing, so a stalled stream fails the wait.
        long[] from = {-1};
        Decoders.waitFor("screen " + slot + " to play " + stream, () -> {
            Player p = player(mv, slot);
            if (p == null || p.getPlaybackState() != Player.STATE_READY || !url(p).equals(live(user, stream))) return false;
            if (from[0] < 0) from[0] = p.getCurrentPosition();
            return p.getCurrentPosition() > from[0];
        });
        assertTrue(mv.board.order.contains(slot));
        // The pane's title must end with the name of the entry it plays.
        assertTrue(mv.board.panes[slot].title.getText().toString().endsWith(mv.board.panes[slot].entry.name));
    }

    /** Only this screen is heard and marked SOUND. */
    static void sound(MultiViewActivity mv, int slot) {
        for (int other : mv.board.order) {
            // Exactly 1 for the active screen and 0 for every other, with no tolerance.
            assertEquals(other == slot ? 1f : 0f, player(mv, other).getVolume(), 0f);
            assertEquals(other == slot ? "SOUND" : "", mv.board.panes[other].badge.getText().toString());
        }
    }
}
