package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import androidx.media3.common.Player;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 8's jobs, each from MainActivity (signed in) with the stand-in serving the streams: the app's own players
 * play them on the test decoders (Decoders) and surfaces (VideoSurfaces).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = VideoSurfaces.class)
public class PlaybackJobsTest {
    static final String LIVE = "http://service.example:25461/live/demo/demo123/";

    @Before
    public void setUp() {
        start();
        standin.StandIn.reset();
        Decoders.install();
    }

    /** Job 1: a guide channel plays full screen; zapping, the channel list, favourites and Back to the guide. */
    @Test
    public void liveChannelFromTheGuide() {
        GuideActivity guide = signIn();
        PlayerActivity player = fullScreen(guide);
        assertEquals(LIVE + "101.ts", playing(player));
        Decoders.waitFor("the channel list", () -> player.live.api != null);
        List<String> handed = new ArrayList<>();
        for (Playlist.Channel channel : guide.visible) handed.add(channel.url);
        List<String> zapped = new ArrayList<>();
        for (Playlist.Channel channel : player.live.channels) zapped.add(channel.url);
        assertEquals(handed, zapped);

        // Channel down steps to the next channel of that list, channel up back and then round to the last.
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(handed.get(1), playing(player));
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(handed.get(handed.size() - 1), playing(player));

        // The tools row's channel list (FullGuidePanel) picks the channel above the playing one.
        tool(player, "Channels list");
        Dialog list = player.controls.dialog;
        FullGuidePanel panel = (FullGuidePanel) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        Decoders.waitFor("the channel list's rows", () -> !panel.loading);
        press(list, KeyEvent.KEYCODE_DPAD_UP);
        String picked = panel.channel().url;
        assertTrue(!picked.equals(player.url));
        press(list, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(list.isShowing());
        assertEquals(picked, playing(player));

        // Favourite on, then off, from the tools row.
        tool(player, "Add to Favorites");
        Decoders.waitFor("the favourite", () -> player.controls.isFavorite());
        tool(player, "Remove favorite");
        Decoders.waitFor("the favourite's removal", () -> !player.controls.isFavorite());

        // Back hides the controls, then returns to the guide handing the running player over.
        var running = player.player;
        while (player.controls.mode != 0) key(player, KeyEvent.KEYCODE_BACK);
        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        assertSame(running, GuidePlayback.pending);
        assertEquals(picked, GuidePlayback.url);
        started(player, GuideActivity.class);
    }

    /** Job 2: with the account's output format set to HLS in Settings, the channel plays its .m3u8 URL. */
    @Test
    public void liveChannelAsHls() {
        GuideActivity guide = signIn();
        SettingsActivity settings = launch(SettingsActivity.class);
        settings.openPage("Playlists");
        click(find(settings.getWindow().getDecorView(), "Output format"));
        choose((AlertDialog) dialog(), "HLS");
        click(find(settings.getWindow().getDecorView(), "Apply changes"));
        MainActivity main = launch(MainActivity.class, started(settings, MainActivity.class));
        GuideActivity again = follow(main, GuideActivity.class);
        waitFor("the guide's channels", () -> again.loaded);
        PlayerActivity player = fullScreen(again);
        assertEquals(LIVE + "101.m3u8", playing(player));
    }

    // ---- helpers ----

    /** OK on the guide's first row previews it, OK again opens it full screen. */
    static PlayerActivity fullScreen(GuideActivity guide) {
        waitFor("the guide", () -> guide.loaded);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        Decoders.waitFor("the preview", () -> guide.player != null && guide.player.getPlaybackState() == Player.STATE_READY);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        return follow(guide, PlayerActivity.class);
    }

    /** Waits until the player plays (READY, position moving) and returns the URL it plays. */
    static String playing(PlayerActivity activity) {
        long[] from = {-1};
        Decoders.waitFor("playback of " + activity.url, () -> {
            var player = activity.player;
            if (player == null || player.getPlaybackState() != Player.STATE_READY
                || player.getCurrentMediaItem() == null
                || !player.getCurrentMediaItem().localConfiguration.uri.toString().equals(activity.url)) return false;
            if (from[0] < 0) from[0] = player.getCurrentPosition();
            return player.getCurrentPosition() > from[0];
        });
        return activity.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Menu opens the tools row; Right moves to the named tool and OK activates it. */
    static void tool(PlayerActivity player, String name) {
        key(player, KeyEvent.KEYCODE_MENU);
        List<String> tools = List.of(player.controls.tools());
        assertTrue(name + " in " + tools, tools.contains(name));
        for (int i = 0; i < tools.indexOf(name); i++) key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static void press(Dialog dialog, int code) {
        long now = SystemClock.uptimeMillis();
        dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    /** Clicks the view, or the nearest enclosing one that takes clicks (a settings row). */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Clicks the list item of an AlertDialog that shows the given text. */
    static void choose(AlertDialog dialog, String item) {
        var list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).equals(item)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }
}
