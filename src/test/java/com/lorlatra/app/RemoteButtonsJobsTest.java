package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: remote buttons mapped in Settings act in the guide, the live player and the VOD player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class RemoteButtonsJobsTest {

    /** Job 1: the red key mapped to "Search channels" for the guide opens search there; Menu, left at default, keeps its own menu. */
    @Test
    public void aGuideKeyMappedInSettingsDoesItsActionInTheGuide() {
        start();
        GuideActivity guide = signIn();
        SettingsActivity settings = settings(guide);
        tap(settings.content, "Remote control");
        tap(settings.content, "TV guide");
        assertEquals("TV guide", settings.title.getText().toString());
        tap(settings.content, "Red button");
        tap(settings.content, "Search channels");
        assertEquals("TV guide", settings.title.getText().toString());
        assertEquals("Search channels", rowValue(settings, "Red button"));
        key(settings, KeyEvent.KEYCODE_BACK);
        key(settings, KeyEvent.KEYCODE_BACK);
        key(settings, KeyEvent.KEYCODE_BACK);
        assertTrue(settings.isFinishing());

        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT); // closes the groups drawer the rail left open
        key(guide, KeyEvent.KEYCODE_PROG_RED);
        Dialog search = dialog();
        assertNotNull(search);
        assertTrue(search.isShowing());
        assertTrue(views(search.getWindow().getDecorView()).stream().anyMatch(v -> v instanceof android.widget.EditText
                && "Title or channel name".equals(String.valueOf(((android.widget.EditText) v).getHint()))));
        search.dismiss();

        key(guide, KeyEvent.KEYCODE_MENU);
        assertTrue(guide.channelMenu != null && guide.channelMenu.isShowing());
        assertNotNull(find(guide.channelMenu.getWindow().getDecorView(), "Catch-up"));
    }

    /**
     * Job 2: red mapped to Settings for live TV and green to Stop for VOD; each acts only in its own player,
     * and "Restore default buttons" clears the live buttons only.
     */
    @Test
    public void liveAndVodMappingsActInTheirOwnScopeAndRestoreClearsAScope() {
        start();
        GuideActivity guide = signIn();
        SettingsActivity settings = settings(guide);
        tap(settings.content, "Remote control");
        tap(settings.content, "TV guide");
        tap(settings.content, "Open channels directly in full screen");
        key(settings, KeyEvent.KEYCODE_BACK);
        tap(settings.content, "Player");
        tap(settings.content, "Live TV buttons");
        tap(settings.content, "Red button");
        tap(settings.content, "Settings");
        key(settings, KeyEvent.KEYCODE_BACK);
        tap(settings.content, "VOD buttons");
        tap(settings.content, "Green button");
        tap(settings.content, "Stop playback");
        settings.finish();

        // Live TV: OK on a channel opens it in full screen.
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerActivity live = follow(guide, PlayerActivity.class);
        assertFalse(live.vod);
        key(live, KeyEvent.KEYCODE_PROG_GREEN);
        assertFalse("the VOD mapping acted in live TV", live.isFinishing());
        key(live, KeyEvent.KEYCODE_PROG_RED);
        started(live, SettingsActivity.class);
        live.finish();

        // VOD: a catch-up programme from the channel's menu.
        select(guide, c -> c.archiveDays > 0);
        key(guide, KeyEvent.KEYCODE_MENU);
        tap(guide.channelMenu.getWindow().getDecorView(), "Catch-up");
        waitFor("the catch-up list", () -> dialog() instanceof AlertDialog && dialog().isShowing() && dialog() != guide.channelMenu);
        ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog())).clickOnItem(0);
        idle();
        PlayerActivity vod = follow(guide, PlayerActivity.class);
        assertTrue(vod.vod);
        key(vod, KeyEvent.KEYCODE_PROG_RED);
        assertNull("the live mapping acted in VOD", shadowOf(vod).getNextStartedActivity());
        assertFalse(vod.isFinishing());
        key(vod, KeyEvent.KEYCODE_PROG_GREEN);
        assertTrue(vod.isFinishing());

        // "Restore default buttons" on the live page clears live TV's buttons and keeps VOD's.
        SharedPreferences prefs = guide.getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings = settings(guide);
        tap(settings.content, "Remote control");
        tap(settings.content, "Player");
        tap(settings.content, "Live TV buttons");
        assertEquals("Settings", rowValue(settings, "Red button"));
        tap(settings.content, "Restore default buttons");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Default", rowValue(settings, "Red button"));
        assertFalse(prefs.contains("remote.live.PROG_RED"));
        assertEquals("stop", prefs.getString("remote.vod.PROG_GREEN", ""));
    }

    /**
     * Input's rules: a key at "default" or unmapped stays with the screen; nothing acts while disabled; arrows, OK
     * and Back are never mapped; a mapped press acts once, its repeats and key-up consumed, and only its own key-up.
     */
    @Test
    public void inputLeavesDefaultDisabledAndNavigationKeysAndActsOncePerPress() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.edit().putString("remote.guide.PROG_RED", "search").putString("remote.guide.PROG_GREEN", "default")
                .putString("remote.guide.DPAD_UP", "search").putString("remote.guide.DPAD_CENTER", "search")
                .putString("remote.guide.BACK", "search").putString("remote.live.PROG_BLUE", "stop").commit();
        List<String> actions = new ArrayList<>();
        RemoteSettings.Input input = new RemoteSettings.Input(screen, "guide", actions::add);

        for (int code : new int[]{KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK}) {
            assertFalse("key " + code + " down", input.key(event(KeyEvent.ACTION_DOWN, code, 0), true));
            assertFalse("key " + code + " up", input.key(event(KeyEvent.ACTION_UP, code, 0), true));
        }
        assertFalse(input.key(event(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0), false));
        assertFalse("a key-up after an unconsumed press", input.key(event(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 0), true));
        idle();
        assertTrue(actions.isEmpty());

        assertTrue(input.key(event(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0), true));
        assertTrue(input.key(event(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 1), true));
        assertTrue(input.key(event(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 2), true));
        assertFalse("another key's up", input.key(event(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN, 0), true));
        assertTrue(input.key(event(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 0), true));
        idle();
        assertEquals(List.of("search"), actions);
        assertFalse("a second key-up", input.key(event(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, 0), true));

        // close() drops an action not yet run.
        assertTrue(input.key(event(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0), true));
        input.close();
        idle();
        assertEquals(1, actions.size());
    }

    static KeyEvent event(int action, int code, int repeat) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, code, repeat);
    }

    /** The value shown on a settings row. */
    static String rowValue(SettingsActivity settings, String name) {
        android.view.View view = find(settings.content, name);
        while (!(view instanceof SettingsActivity.Row)) view = (android.view.View) view.getParent();
        SettingsActivity.Row row = (SettingsActivity.Row) view;
        return row.detail.getText().toString();
    }

    /** Moves the guide's selection with Up/Down keys to the first channel that matches. */
    static void select(GuideActivity guide, java.util.function.Predicate<Playlist.Channel> which) {
        int target = -1;
        for (int i = 0; i < guide.visible.size(); i++) if (which.test(guide.visible.get(i))) { target = i; break; }
        assertTrue("no such channel in the guide", target >= 0);
        for (int tries = 0; guide.selection != target; tries++) {
            assertTrue("the selection does not move", tries < 50);
            int before = guide.selection;
            key(guide, guide.selection < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
            if (guide.selection == before) SystemClock.sleep(120); // the guide throttles held Up/Down
        }
    }
}
