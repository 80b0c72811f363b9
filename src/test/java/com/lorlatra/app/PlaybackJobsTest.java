package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import androidx.media3.common.Player;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 8's jobs, each from MainActivity (signed in) with the stand-in serving the streams: the app's own players
 * play them on the host's stand-ins for device parts: decoders (Decoders), video surfaces (VideoSurfaces) and an
 * AudioTrack that plays in time (AudioTrackClock).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = {VideoSurfaces.class, AudioTrackClock.class})
public class PlaybackJobsTest {
    static final String SERVICE = "http://service.example:25461", LIVE = SERVICE + "/live/demo/demo123/";

    /** Every player screen a test opened, closed after it so no player plays on into the next test. */
    static final List<ActivityController<PlayerActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        start();
        standin.StandIn.reset();
        Decoders.install();
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> player : opened)
            if (!player.get().isDestroyed())
                for (Runnable step : new Runnable[] {player::pause, player::stop, player::destroy})
                    try { step.run(); } catch (RuntimeException alreadyThere) { }
        opened.clear();
        var handedOver = GuidePlayback.take();
        if (handedOver != null) handedOver.release();
    }

    /** Job 1: a guide channel plays full screen; zapping, the channel list, favourites and Back to the guide. */
    @Test
    public void liveChannelFromTheGuide() {
        GuideActivity guide = signIn();
        PlayerActivity player = fullScreen(guide).get();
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
        // The time the first channel played was added to its watch time (WatchTime).
        assertTrue(ChannelSorting.times(player).getLong(ServiceApi.hash(LIVE + "101.ts"), 0) > 0);
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        key(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(handed.get(handed.size() - 1), playing(player));

        // The tools row's channel list (FullGuidePanel) picks the channel above the playing one.
        tool(player, "Channels list");
        Dialog list = player.controls.dialog;
        FullGuidePanel panel = panel(player);
        press(list, KeyEvent.KEYCODE_DPAD_UP);
        String picked = panel.channel().url;
        assertTrue(!picked.equals(player.url));
        press(list, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(list.isShowing());
        assertEquals(picked, playing(player));

        // The controls' History tile opens the same panel on the recent channels: the one played before comes back.
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        FullGuidePanel recent = panel(player);
        assertTrue(recent.recent);
        assertEquals(handed.get(handed.size() - 1), recent.channel().url);
        press(player.controls.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(handed.get(handed.size() - 1), playing(player));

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
        assertEquals(player.url, GuidePlayback.url);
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
        PlayerActivity player = fullScreen(again).get();
        assertEquals(LIVE + "101.m3u8", playing(player));
    }

    /**
     * Job 3: a movie from Browse plays from the stand-in's MP4; leaving part-way stores the position and the next
     * open resumes there. An episode plays, and at its end the next one of the season follows.
     */
    @Test
    public void movieResumesAndSeriesPlaysOn() {
        GuideActivity guide = signIn();
        BrowseActivity movies = browse(guide, "movie");
        String key = movies.current().key();
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<PlayerActivity> first = player(movies);
        assertEquals(SERVICE + "/movie/demo/demo123/" + key.substring(6) + ".mp4", playing(first.get()));
        Decoders.waitFor("3 s of the movie", () -> first.get().player.getCurrentPosition() > 3000);
        leave(first);
        long stored = first.get().library.getLong("position-" + key, 0);
        assertTrue("stored " + stored, stored > 3000 && stored < 15000);

        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<PlayerActivity> again = player(movies);
        playing(again.get());
        assertTrue(again.get().player.getCurrentPosition() >= stored);
        leave(again);

        BrowseActivity shows = browse(guide, "series");
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        Decoders.waitFor("the episodes", () -> shows.detailData != null);
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        key(shows, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<PlayerActivity> episode = player(shows);
        PlayerActivity player = episode.get();
        assertEquals(SERVICE + "/series/demo/demo123/5101.mp4", playing(player));
        assertEquals(1, player.queue.length());
        // Forward (10 s a press) to the end of the 30 s episode; then the next one plays.
        for (int i = 0; i < 3; i++) key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        Decoders.waitFor("the next episode", () -> "episode:5102".equals(player.key));
        assertEquals(SERVICE + "/series/demo/demo123/5102.mp4", playing(player));
        leave(episode);
    }

    /**
     * Job 4: a dropped live stream recovers by re-preparing the same player (soft); a decoder that then fails is
     * excluded, and the hard recovery's new player, sharing the old one's LiveDecoderFallback, plays on another one.
     */
    @Test
    public void liveRecoversFromADropAndADecoderFailure() {
        boolean[] broken = {false};
        Decoders.video("c2.standin.avc.hardware", true, () -> broken[0]);
        GuideActivity guide = signIn();
        PlayerActivity activity = fullScreen(guide).get();
        playing(activity);
        var player = activity.player;
        var policy = activity.recovery.policy;

        standin.StandIn.dropLive("101");
        Decoders.waitFor("the soft recovery", () -> policy.attempts == 1);
        assertEquals(LiveRecoveryPolicy.Reason.PLAYER_ERROR, policy.lastActionReason);
        assertSame(player, activity.player);
        assertEquals(LIVE + "101.ts", playing(activity));

        broken[0] = true;
        Decoders.waitFor("the hard recovery", () -> activity.player != player);
        assertEquals(LiveRecoveryPolicy.Reason.DECODER_ERROR, policy.lastActionReason);
        LiveDecoderFallback fallback = PlayerFactory.session(activity.player);
        assertSame(PlayerFactory.session(player), fallback);
        assertTrue(fallback.excluded("video/avc", "c2.standin.avc.hardware"));
        assertEquals(LIVE + "101.ts", playing(activity));
    }

    /**
     * Job 5: picture-in-picture from the tools row with its close action; Return to full screen from the guide's
     * Menu resumes the same playback; the close action's broadcast (PipAction) closes the player; Exit from the
     * navigation closes the window with the app.
     */
    @Test
    public void pictureInPicture() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        GuideActivity guide = signIn();
        ActivityController<PlayerActivity> controller = fullScreen(guide);
        PlayerActivity activity = controller.get();
        playing(activity);
        var player = activity.player;

        tool(activity, "Picture-in-picture");
        assertEquals("Entered", activity.pipStatus);
        var actions = PipControl.params(activity).getActions();
        assertEquals(1, actions.size());
        assertEquals("Close picture-in-picture", actions.get(0).getTitle().toString());
        // The system shrinks the screen into the window: paused but visible.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        controller.pause();
        assertTrue(PipControl.active());
        assertEquals(View.GONE, activity.controls.getVisibility());
        assertTrue(activity.recovery.active);
        playing(activity);

        // Menu in the guide offers the PiP choices; Return to full screen brings the player back.
        key(guide, KeyEvent.KEYCODE_MENU);
        choose((AlertDialog) dialog(), "Return to full screen");
        assertTrue((started(guide, PlayerActivity.class).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        controller.resume();
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
        assertSame(player, activity.player);
        playing(activity);

        // In the window again, its close action's broadcast closes the player.
        tool(activity, "Picture-in-picture");
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        actions.get(0).getActionIntent().send();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(PipControl.active());

        // A new window, then Exit from the navigation: the window closes with the app, as with Back.
        PlayerActivity again = fullScreen(guide).get();
        playing(again);
        tool(again, "Picture-in-picture");
        again.onPictureInPictureModeChanged(true, again.getResources().getConfiguration());
        assertTrue(PipControl.active());
        AppNavigation.go(guide, 7);
        assertTrue(guide.isFinishing());
        assertTrue(again.isFinishing());
        assertFalse(PipControl.active());
    }

    /**
     * Job 6: the movie player's panels: video and audio tracks, size and speed change what the player uses; the
     * sleep timer closes the app when its time is up; with the external player chosen, the movie goes to it.
     */
    @Test
    public void playerPanels() {
        GuideActivity guide = signIn();
        BrowseActivity movies = browse(guide, "movie");
        // Browse covers the guide, which the system stops (so its own sleep-timer check stops too).
        var system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(guide);
        system.callActivityOnStop(guide);
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        ActivityController<PlayerActivity> controller = player(movies);
        PlayerActivity activity = controller.get();
        playing(activity);
        var player = activity.player;

        tool(activity, "Video tracks");
        assertEquals(List.of("Automatic", "320 × 180  ✓"), pick(activity, 1));
        assertEquals(androidx.media3.common.C.TRACK_TYPE_VIDEO,
            player.getTrackSelectionParameters().overrides.values().iterator().next().getType());
        tool(activity, "Audio tracks");
        List<String> audio = pick(activity, 1);
        assertEquals(2, audio.size());
        assertTrue(audio.get(1), audio.get(1).endsWith("· 1 channels  ✓"));
        assertEquals(2, player.getTrackSelectionParameters().overrides.size());
        tool(activity, "Video size");
        assertEquals(List.of("Normal", "Stretch", "Zoom"), pick(activity, 2));
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.view.getResizeMode());
        tool(activity, "Playback speed");
        pick(activity, 3);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        playing(activity);

        tool(activity, "Sleep timer");
        choose((AlertDialog) dialog(), "15 minutes");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(15));
        Decoders.waitFor("the sleep timer", activity::isFinishing);
        controller.pause().stop().destroy();

        activity.getSharedPreferences("settings", 0).edit().putString("externalPlayer", "vod").apply();
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerActivity handedOn = player(movies).get();
        assertTrue(handedOn.isFinishing());
        Intent view = org.robolectric.Shadows.shadowOf(handedOn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(handedOn.url, view.getDataString());
    }

    /** Job 7: with auto frame rate on, a 25 fps movie switches the display to its 50 Hz mode. */
    @Test
    public void autoFrameRate() {
        org.robolectric.shadows.ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY,
            mode(1, 60), mode(2, 50), mode(3, 59.94f));
        GuideActivity guide = signIn();
        guide.getSharedPreferences("settings", 0).edit().putBoolean("afrVod", true).apply();
        BrowseActivity movies = browse(guide, "movie");
        key(movies, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerActivity activity = player(movies).get();
        playing(activity);
        assertEquals(25f, activity.player.getVideoFormat().frameRate, 0.01f);
        Decoders.waitFor("the display mode", () -> activity.getWindow().getAttributes().preferredDisplayModeId == 2);
    }

    // ---- helpers ----

    /** The FullGuidePanel the player shows, once its rows are loaded. */
    static FullGuidePanel panel(PlayerActivity player) {
        FullGuidePanel panel = (FullGuidePanel) ((android.view.ViewGroup) player.controls.dialog.findViewById(android.R.id.content)).getChildAt(0);
        Decoders.waitFor("the panel's rows", () -> !panel.loading);
        return panel;
    }

    static android.view.Display.Mode mode(int id, float hz) {
        return org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(960).setHeight(540).setRefreshRate(hz).build();
    }

    /** The labels of the player's open side panel; clicks the one at the index. */
    static List<String> pick(PlayerActivity activity, int index) {
        assertTrue(activity.controls.panelOpen);
        android.widget.ListView list = listIn(activity.controls.dialog.getWindow().getDecorView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(String.valueOf(list.getItemAtPosition(i)));
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
        assertFalse(activity.controls.panelOpen);
        return labels;
    }

    static android.widget.ListView listIn(View view) {
        return (android.widget.ListView) first(view, v -> v instanceof android.widget.ListView);
    }

    /** Browse in the given mode as the side rail opens it, with the grid focused on its first title's page. */
    static BrowseActivity browse(GuideActivity guide, String mode) {
        BrowseActivity browse = launch(BrowseActivity.class, new Intent(guide, BrowseActivity.class).putExtra("mode", mode));
        waitFor("the " + mode + " titles", () -> browse.loaded && !browse.visible.isEmpty());
        key(browse, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(browse, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("the title's page", () -> browse.detail);
        return browse;
    }

    /** The player the screen starts, created as the system would, kept with its lifecycle. */
    static ActivityController<PlayerActivity> player(android.app.Activity from) {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started(from, PlayerActivity.class)).setup();
        opened.add(player);
        return player;
    }

    /** Back until the player closes, then the lifecycle the system runs for a closed screen. */
    static void leave(ActivityController<PlayerActivity> player) {
        for (int i = 0; i < 3 && !player.get().isFinishing(); i++) key(player.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    // ---- helpers (shared) ----

    /** OK on the guide's first row previews it, OK again opens it full screen. */
    static ActivityController<PlayerActivity> fullScreen(GuideActivity guide) {
        waitFor("the guide", () -> guide.loaded);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        Decoders.waitFor("the preview", () -> guide.player != null && guide.player.getPlaybackState() == Player.STATE_READY);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        return player(guide);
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
