/*
 * Robolectric tests that drive the settings pages the way a remote would, by tapping rows by their
 * text and pressing keys. Each test then checks the effect where it lands: in the guide's menu and
 * channel list, in the shared "settings" preferences, in the saved account read through Vault, or
 * in intents and toasts recorded by the shadows. Each test starts the harness and signs in first.
 * Several then pause and resume the guide by hand through resume() before reading it, so that the
 * guide picks up changed settings. LogoFolder serves a local folder under the external storage
 * documents authority, so the logos-folder test can pick a folder and read its files.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: the settings pages, Playlists, refresh, channel manager, app lock, logos, backup, log out and boot start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SettingsJobsTest {

    /** Job 1: with pinSettings on, Settings asks for the PIN first; each root page opens; rows change what the guide reads. */
    @Test
    public void settingsOpensBehindItsPinAndEachPageChangesWhatTheGuideReads() {
        start();
        GuideActivity guide = signIn();
        // The PIN is stored as its hash. With pinSettings on, Settings keeps its content hidden
        // until pin() enters the right digits.
        prefs(guide).edit().putString("pin", ServiceApi.hash("2468")).putBoolean("pinSettings", true).apply();
        SettingsActivity settings = settings(guide);
        assertFalse(settings.content.isShown());
        pin("2468");
        assertTrue(settings.content.isShown());
        for (String page : new String[]{"General", "Playlists", "EPG", "Appearance", "Playback", "Remote control",
                "Parental controls", "Other", "About"}) {
            tap(settings.content, page);
            assertEquals(page, settings.title.getText().toString());
            // More than one child shows that the page actually built rows beyond a heading.
            assertTrue(page, settings.content.getChildCount() > 1);
            // Back from a root page returns to the root, titled "Settings", ready for the next
            // page.
            key(settings, KeyEvent.KEYCODE_BACK);
            assertEquals("Settings", settings.title.getText().toString());
        }
        tap(settings.content, "Internet speed test");
        started(settings, SpeedTestActivity.class);

        // The time the guide prints for epoch 0, captured before the clock setting changes.
        String before = guide.canvas.time(0);
        tap(settings.content, "Appearance");
        tap(settings.content, "TV guide");
        tap(settings.content, "24-hour clock");
        key(settings, KeyEvent.KEYCODE_BACK);
        tap(settings.content, "Groups");
        tap(settings.content, "Show All channels category");
        // Settings is finished without a lifecycle pass on the guide, so resume() below makes the
        // guide run its pause and resume.
        settings.finish();
        resume(guide, false);
        assertNotEquals(before, guide.canvas.time(0));
        // After the 24-hour clock is turned on, the text equals the HH:mm form of epoch 0 in the
        // default locale. Comparing against the same formatter keeps this true in any time zone.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(0)), guide.canvas.time(0));
        // Tapping the row toggles it, so All channels, shown before, is gone after the tap.
        assertFalse(guide.menu.contains("All channels"));
        assertTrue(guide.menu.contains("Favorites"));
    }

    /** Job 2: Playlists: HLS and no VOD applied → re-checked with the stand-in, re-stored, the app restarts on it; account information. */
    @Test
    public void playlistsApplyRestartsOnTheNewListAndAccountInformationShowsTheService() throws Exception {
        start();
        // Clears the account-check gate first, so the account information request below is not
        // refused.
        freshAccountChecks();
        GuideActivity guide = signIn();
        SettingsActivity settings = settings(guide);
        tap(settings.content, "Playlists");
        tap(settings.content, "Account information");
        assertEquals("Playlist account information", settings.title.getText().toString());
        // Account information arrives asynchronously. The status line is the sign that it is
        // filled in.
        waitFor("the account's status", () -> findOrNull(settings.content, "Status: Active") != null);
        SimpleDateFormat day = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        // A year from now, in milliseconds, is the expected expiry.
        long inAYear = System.currentTimeMillis() + 365 * 86_400_000L;
        String expires = find(settings.content, "Expires: ").getText().toString();
        // The day before is also accepted, because the expiry the account reports can fall one
        // calendar day earlier than now plus 365 days.
        assertTrue(expires, expires.equals("Expires: " + day.format(new Date(inAYear)))
                || expires.equals("Expires: " + day.format(new Date(inAYear - 86_400_000L))));
        // Only the limit of 2 connections is fixed. The count in use is not checked.
        assertTrue(find(settings.content, "Connections: ").getText().toString().endsWith(" / 2"));
        key(settings, KeyEvent.KEYCODE_BACK);

        assertEquals("MPEG-TS", rowValue(settings, "Output format"));
        tap(settings.content, "Output format");
        // Item 1 of the output format list is HLS, as the next assertion confirms.
        items(dialog()).clickOnItem(1);
        idle();
        assertEquals("HLS", rowValue(settings, "Output format"));
        // Include VOD starts on, so this tap turns it off; the saved account shows false below.
        tap(settings.content, "Include VOD");
        tap(settings.content, "Apply changes");
        Intent restart = started(settings, MainActivity.class);
        // The restart clears the task, so the old guide and settings screens are gone.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The saved account is JSON that holds the chosen format ("m3u8"), the VOD flag and the
        // playlist text.
        JSONObject saved = new JSONObject(new Vault(settings).read());
        assertEquals("m3u8", saved.getString("outputFormat"));
        assertFalse(saved.getBoolean("includeVod"));
        assertTrue(saved.getString("playlist").contains("/live/demo/demo123/101.ts"));

        // Launches MainActivity with the restart intent and follows it into a new guide.
        GuideActivity again = follow(launch(MainActivity.class, restart), GuideActivity.class);
        waitFor("the guide on the new list", () -> again.loaded && !again.all.isEmpty());
        // Channel URLs now end in .m3u8, and the movie catalog is empty because VOD was left out.
        assertTrue(again.all.get(0).url, again.all.get(0).url.endsWith(".m3u8"));
        assertTrue(LiveSession.peek().api.catalog("movie").isEmpty());
    }

    /** Job 3: "Refresh channels and program guide" brings a channel the service added into the guide. */
    @Test
    public void refreshBringsTheServicesNewChannelIntoTheGuide() throws Exception {
        start();
        GuideActivity guide = signIn();
        waitFor("the guide to load", () -> guide.loaded);
        assertFalse(names(guide.visible).contains("Late Night Extra"));
        // Builds a data folder that matches stubs/data. Each file is symlinked except live.json,
        // which is copied with one channel added.
        File root = Files.createTempDirectory("standin-root").toFile();
        File data = new File(root, "stubs/data");
        data.mkdirs();
        File real = new File("stubs/data").getAbsoluteFile();
        for (File file : real.listFiles())
            if (!file.getName().equals("live.json")) Files.createSymbolicLink(new File(data, file.getName()).toPath(), file.toPath());
        String live = new String(Files.readAllBytes(new File(real, "live.json").toPath()), StandardCharsets.UTF_8);
        JSONObject list = new JSONObject(live);
        list.getJSONArray("channels").put(new JSONObject("{\"id\":501,\"name\":\"Late Night Extra\",\"category\":\"3\","
                + "\"epg\":\"latenight.example\",\"logo\":\"logo-metronews.png\",\"added\":1704200000,\"cycle\":[[\"Late Show\",60]]}"));
        Files.write(new File(data, "live.json").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        // The standin.root property points the service at this folder for the refresh. The finally
        // block clears it, so later tests read the usual data.
        System.setProperty("standin.root", root.getPath());
        try {
            SettingsActivity settings = settings(guide);
            tap(settings.content, "General");
            tap(settings.content, "Refresh channels and program guide");
            waitFor("the refresh result", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("channels updated"));
            // The exact channel count at the start of the toast is part of the expectation.
            assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("11 channels updated"));
            settings.finish();
            // Settings only covered the guide's content here, so the guide is paused and resumed
            // without a stop.
            resume(guide, false);
            assertTrue(names(guide.visible).contains("Late Night Extra"));
        } finally {
            System.clearProperty("standin.root");
        }
    }

    /** Job 4: the channel manager renames, hides, locks and moves channels and hides or locks groups; the guide shows it. */
    @Test
    public void channelManagerChangesShowInTheGuide() {
        start();
        GuideActivity guide = signIn();
        // Only the PIN is set; pinSettings is left off. Locking a channel or group below asks for
        // this PIN.
        prefs(guide).edit().putString("pin", ServiceApi.hash("2468")).apply();
        SettingsActivity settings = settings(guide);
        tap(settings.content, "Parental controls");
        tap(settings.content, "Lock channels or groups");
        ChannelManagerActivity manager = follow(settings, ChannelManagerActivity.class);
        // The manager loads its rules asynchronously and then opens the group chooser dialog.
        waitFor("the groups", () -> manager.rules != null && dialog() != null && dialog().isShowing());

        // Option 0 opens the News group's channels in the list that rows() reads.
        group(manager, "News", 0);
        assertEquals(List.of("Metro News 24", "World Report", "KDFW FOX 4 Dallas"), rows(manager));
        // Row 0, option 0 renames the channel. The text field in the next dialog takes the new
        // name, and the positive button saves it.
        click(manager, 0);
        items(dialog()).clickOnItem(0);
        idle();
        ((EditText) Harness.views(dialog().getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get()).setText("Metro 24");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Row 1, option 1 hides "World Report", as the row suffixes asserted below show.
        click(manager, 1);
        items(dialog()).clickOnItem(1);
        idle();
        // Row 2, option 2 locks the third channel, and pin() below confirms the lock.
        click(manager, 2);
        items(dialog()).clickOnItem(2);
        idle();
        pin("2468");
        // The long-click listener is called directly, with no view, for position 2 and id 2.
        // Option 0 moves that channel ahead of "World Report", giving the order asserted next.
        manager.list.getOnItemLongClickListener().onItemLongClick(manager.list, null, 2, 2);
        items(dialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("Metro 24", "KDFW FOX 4 Dallas · Locked", "World Report · Hidden"), rows(manager));

        // Choose group reopens the chooser. Kids is hidden with option 1, and Sports is locked
        // with option 2, which asks for the PIN.
        tap(manager.root, "Choose group");
        group(manager, "Kids", 1);
        tap(manager.root, "Choose group");
        group(manager, "Sports", 2);
        pin("2468");
        manager.finish();
        settings.finish();
        // The manager and settings screens covered the guide, so it goes through stop, restart and
        // start before resuming.
        resume(guide, true);
        key(guide, KeyEvent.KEYCODE_DPAD_RIGHT); // closes the groups drawer the rail left open

        List<String> shown = new ArrayList<>();
        // Names come from guide.rules, so the renamed channel shows under its new name.
        for (Playlist.Channel channel : guide.visible) shown.add(guide.rules.name(channel));
        // The renamed channel must be present and come before the locked channel that was moved.
        assertTrue(shown.toString(), shown.indexOf("Metro 24") >= 0 && shown.indexOf("Metro 24") < shown.indexOf("KDFW FOX 4 Dallas"));
        assertFalse(shown.contains("Metro News 24"));
        assertFalse(shown.contains("World Report"));
        // "Cartoon Time" belongs to the hidden Kids group, so it must not show.
        assertFalse(shown.contains("Cartoon Time"));
        assertFalse(guide.menu.contains("Kids"));
        // Each locked channel, one renamed by row and one from a locked group, is selected and
        // opened with OK. Each must ask for the PIN instead of opening, and the dialog is
        // cancelled before the next one.
        for (String locked : new String[]{"KDFW FOX 4 Dallas", "Sports One HD"}) {
            RemoteButtonsJobsTest.select(guide, c -> guide.rules.name(c).equals(locked));
            assertTrue(guide.rules.locked(guide.visible.get(guide.selection)));
            key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(locked + " opened without the PIN", dialog().isShowing() && findOrNull(dialog().getWindow().getDecorView(), "Enter your app lock PIN") != null);
            dialog().cancel();
            idle();
        }
    }

    /** Job 5: set, change and remove the app-lock PIN; while set, the app's start asks for it and refuses a wrong one. */
    @Test
    public void appLockPinIsSetChangedAskedAtStartAndRemoved() {
        start();
        GuideActivity guide = signIn();
        SharedPreferences prefs = prefs(guide);
        SettingsActivity settings = settings(guide);
        tap(settings.content, "General");
        tap(settings.content, "App lock PIN");
        // With no PIN yet, a single entry sets it; it is stored as its hash.
        pin("1234");
        assertEquals(ServiceApi.hash("1234"), prefs.getString("pin", ""));
        tap(settings.content, "App lock PIN");
        // Changing the PIN asks for the current one, then the new one.
        pin("1234");
        pin("5678");
        assertEquals(ServiceApi.hash("5678"), prefs.getString("pin", ""));
        settings.finish();

        // Dropping the live session makes MainActivity start as a new launch that reads the saved
        // account.
        LiveSession.clear();
        MainActivity main = launch(MainActivity.class);
        waitFor("the saved account", () -> main.ready);
        // A wrong PIN keeps the dialog open with "Incorrect PIN" and starts no screen.
        pin("1234");
        assertTrue(dialog().isShowing());
        assertNotNull(find(dialog().getWindow().getDecorView(), "Incorrect PIN"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Two seconds of the main looper's clock pass before the right PIN is entered.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        pin("5678");
        follow(main, GuideActivity.class);

        settings = settings(guide);
        tap(settings.content, "General");
        tap(settings.content, "App lock PIN");
        pin("5678");
        // An empty entry removes the PIN. The "?" default proves the key still exists and holds an
        // empty string.
        pin("");
        assertEquals("", prefs.getString("pin", "?"));
    }

    /** Job 6: a chosen logos folder gives the guide the folder's image for the matching channel; the logo cache is cleared. */
    @Test
    public void logosFolderImagesReplaceMatchingChannelLogosInTheGuide() throws Exception {
        start();
        GuideActivity guide = signIn();
        File folder = new File(guide.getFilesDir(), "picked-logos");
        folder.mkdirs();
        // A PNG is named exactly after a channel. The text file is a non-image file that sits in
        // the same folder.
        Files.copy(new File("stubs/data/images/logo-sportsone.png").toPath(), new File(folder, "Metro News 24.png").toPath());
        Files.write(new File(folder, "notes.txt").toPath(), "not a logo".getBytes(StandardCharsets.UTF_8));
        // The provider serves this folder. It is created under the external storage documents
        // authority, so the tree URI below resolves to it.
        LogoFolder.root = folder;
        Robolectric.buildContentProvider(LogoFolder.class).create(LogoFolder.AUTHORITY);
        // A cached bitmap is seeded so the test can see that picking a folder clears the logo
        // cache.
        Artwork.cache.put("old", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        SettingsActivity settings = settings(guide);
        tap(settings.content, "Appearance");
        tap(settings.content, "Logos");
        tap(settings.content, "Logos folder");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(LogoFolder.AUTHORITY, "picked-logos");
        // Returns the tree URI with read and persistable grants, as a folder picker returns it.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The folder is indexed asynchronously. Both the index and the folder name must be stored.
        waitFor("the logo folder", () -> !prefs(settings).getString("logoIndex", "").isEmpty() && "picked-logos".equals(prefs(settings).getString("logoFolderName", "")));
        assertEquals("picked-logos", rowValue(settings, "Logos folder"));
        assertNull(Artwork.cache.get("old"));
        settings.finish();
        resume(guide, false);

        Playlist.Channel metro = null, world = null;
        for (Playlist.Channel channel : guide.all) {
            if (channel.name.equals("Metro News 24")) metro = channel;
            if (channel.name.equals("World Report")) world = channel;
        }
        String logo = StorageFolders.logo(guide, metro);
        // The matching channel's logo becomes a document URI under the tree. Its id is the parent
        // id plus "/" plus the file name, as LogoFolder.query lists children.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "picked-logos/Metro News 24.png").toString(), logo);
        // A channel with no file of its name keeps its playlist logo.
        assertEquals(world.logo, StorageFolders.logo(guide, world));
        // The guide loads the icon under that URI as its key.
        waitFor("the folder logo in the guide", () -> guide.icons.get(logo) != null);
    }

    /** Job 7: back up, change a setting, restore: the setting is back and the app restarts. */
    @Test
    public void backupThenRestoreBringsASettingBack() {
        start();
        GuideActivity guide = signIn();
        SharedPreferences prefs = prefs(guide);
        SettingsActivity settings = settings(guide);
        tap(settings.content, "Appearance");
        tap(settings.content, "TV guide");
        tap(settings.content, "24-hour clock");
        // The toggle turns the 24-hour clock on; that is the value the backup should hold.
        assertTrue(prefs.getBoolean("clock24", false));
        key(settings, KeyEvent.KEYCODE_BACK);
        key(settings, KeyEvent.KEYCODE_BACK);
        tap(settings.content, "General");
        tap(settings.content, "Back up / restore data");
        BackupActivity backup = follow(settings, BackupActivity.class);
        // Backup and restore both use this one file in the app's files folder.
        Uri document = Uri.fromFile(new File(backup.getFilesDir(), "hitfire-backup.json"));

        tap(backup.getWindow().getDecorView(), "Back up to a file");
        Intent create = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // Answering the create-document request with the file URI lets the backup write there.
        shadowOf(backup).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitFor("the backup (" + ShadowToast.getTextOfLatestToast() + ")", () -> "Backup saved".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Back returns settings from General to its root before the clock is toggled off again.
        key(settings, KeyEvent.KEYCODE_BACK);
        tap(settings.content, "Appearance");
        tap(settings.content, "TV guide");
        tap(settings.content, "24-hour clock");
        // The clock is now off, so a restore that brings it back is visible.
        assertFalse(prefs.getBoolean("clock24", true));

        tap(backup.getWindow().getDecorView(), "Restore from a file");
        Intent open = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(backup).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        // Restoring restarts the app with a cleared task. The preference is back on before the new
        // launch.
        Intent restart = started(backup, MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(prefs.getBoolean("clock24", false));
        follow(launch(MainActivity.class, restart), GuideActivity.class);
    }

    /** Job 8: log out removes the saved account and shows the sign-in form. */
    @Test
    public void logOutRemovesTheAccountAndShowsTheSignInForm() throws Exception {
        start();
        GuideActivity guide = signIn();
        SettingsActivity settings = settings(guide);
        tap(settings.content, "General");
        tap(settings.content, "Log out");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent restart = started(settings, MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Vault has nothing left to read.
        assertNull(new Vault(settings).read());
        MainActivity main = launch(MainActivity.class, restart);
        // The new launch shows the sign-in form and starts no other screen, since no account
        // remains.
        waitFor("the sign-in form", () -> main.username != null && main.username.isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 9: with auto start on, a boot broadcast starts MainActivity; with open on wake on, its service runs after boot and a screen-on starts the app. */
    @Test
    public void bootStartsTheAppAndResumesOpenOnWake() {
        start();
        GuideActivity guide = signIn();
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = settings(guide);
        tap(settings.content, "General");
        tap(settings.content, "Auto start app on boot");
        tap(settings.content, "Auto start app on wake up");
        assertTrue(prefs(guide).getBoolean("startBoot", false));
        assertTrue(prefs(guide).getBoolean("startWake", false));
        Context app = RuntimeEnvironment.getApplication();
        // Both loops drain the services and activities recorded so far, so only starts caused by
        // the broadcasts below are seen.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("boot started nothing", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // With wake-up start on, the boot broadcast also starts StartupService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("open on wake did not resume", service);
        assertEquals(StartupService.class.getName(), service.getComponent().getClassName());

        // The service the boot asked for is created and started before the screen-on broadcast is
        // sent.
        Robolectric.buildService(StartupService.class, service).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("screen-on started nothing", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    // ---- helpers of this class ----

    /**
     * A new process has made no account check yet. In this JVM the gate keeps earlier tests' checks, timed on
     * Robolectric's clock that starts again with each test, so it would refuse this test's first check.
     */
    static void freshAccountChecks() throws Exception {
        // The gate's private attempts map is reached by reflection and emptied for the shared
        // AccountSummary.refreshGate.
        java.lang.reflect.Field attempts = AccountRefreshGate.class.getDeclaredField("attempts");
        attempts.setAccessible(true);
        ((java.util.Map<?, ?>) attempts.get(AccountSummary.refreshGate)).clear();
    }

    /**
     * All settings used by these tests sit in the one "settings" file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static String rowValue(SettingsActivity settings, String name) {
        return RemoteButtonsJobsTest.rowValue(settings, name);
    }

    /**
     * The shadow gives clickOnItem for list dialogs.
     */
    static ShadowAlertDialog items(android.app.Dialog dialog) {
        return Shadow.extract(dialog);
    }

    static List<String> names(List<Playlist.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Playlist.Channel channel : channels) out.add(channel.name);
        return out;
    }

    /** Comes back to a screen after another one closed, as the system does: paused (and stopped when covered), then resumed. */
    static void resume(Activity activity, boolean covered) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The pause always runs. The stop, restart and start run only when another screen covered
        // this one, then the resume runs, and idle() lets posted work finish.
        system.callActivityOnPause(activity);
        if (covered) system.callActivityOnStop(activity);
        if (covered) system.callActivityOnRestart(activity);
        if (covered) system.callActivityOnStart(activity);
        system.callActivityOnResume(activity);
        idle();
    }

    /** In the channel manager's group chooser, picks the group, then the group option (0 manage, 1 hide, 2 lock). */
    static void group(ChannelManagerActivity manager, String name, int option) {
        AlertDialog chooser = (AlertDialog) dialog();
        ListView list = chooser.getListView();
        int index = -1;
        // If names repeat, the last match is picked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) index = i;
        assertTrue("no group " + name, index >= 0);
        items(chooser).clickOnItem(index);
        idle();
        items(dialog()).clickOnItem(option);
        idle();
    }

    /**
     * Each row's text, including suffixes such as " · Hidden" and " · Locked".
     */
    static List<String> rows(ChannelManagerActivity manager) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < manager.list.getAdapter().getCount(); i++) out.add(String.valueOf(manager.list.getAdapter().getItem(i)));
        return out;
    }

    static void click(ChannelManagerActivity manager, int position) {
        // Clicks a row with no view. The position doubles as the id.
        manager.list.performItemClick(null, position, position);
        idle();
    }

    /** The system's document provider for the folder a user picks (a flat folder of files), answering the document URIs it hands out. */
    public static final class LogoFolder extends ContentProvider {
        /**
         * The authority of the system's external storage documents provider, so the picked URIs
         * look like a real pick.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Set by the test before the provider is created; every document resolves under it.
         */
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A children URI lists every file directly in root, whatever the parent id. Each child
            // gets the id parent + "/" + name, for example "picked-logos/notes.txt". Any other URI
            // gives one row for the document itself.
            if (uri.getLastPathSegment().equals("children")) {
                for (File file : root.listFiles()) add(cursor, id + "/" + file.getName(), file);
            } else add(cursor, id, file(id));
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The requested mode is not used; files always open read-only.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Worked: "picked-logos" is root itself, and "picked-logos/a.png" is root/a.png. Only the
         * part after the first slash is kept.
         */
        static File file(String id) { return id.contains("/") ? new File(root, id.substring(id.indexOf('/') + 1)) : root; }

        static void add(MatrixCursor cursor, String id, File file) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            String name = file.getName();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, name);
            // Folders get the directory type, .png names get image/png, and every other file is
            // reported as text/plain.
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : name.endsWith(".png") ? "image/png" : "text/plain");
        }

        /**
         * The provider serves no other operation: the type, insert, delete and update calls return
         * null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
