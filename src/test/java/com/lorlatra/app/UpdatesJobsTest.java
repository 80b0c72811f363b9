package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** App updates and the speed test, from the signed-in guide through Settings, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class UpdatesJobsTest {
    /**
     * The automatic check's toast text, matched whole by ShadowToast.
     */
    static final String HINT = "Hit Fire TV update available. Open Settings → About → Check for app updates.";

    /** Settings as the side rail opens it (section 6). */
    static SettingsActivity settings(GuideActivity guide) {
        AppNavigation.go(guide, 6);
        return follow(guide, SettingsActivity.class);
    }

    /** Selects the settings row (or button) showing these words, as OK on the remote does. */
    static void press(Activity screen, String words) {
        // The words usually sit on a label inside the row, so the loop climbs to the first
        // clickable ancestor; with none, it ends in an exception once a parent isn't a View.
        View row = find(screen.getWindow().getDecorView(), words);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        idle();
    }

    static UpdateActivity checkForUpdates(SettingsActivity settings) {
        press(settings, "Check for app updates");
        return follow(settings, UpdateActivity.class);
    }

    /**
     * Returns the same Settings screen, now on the About section, where the update rows are
     * pressed.
     */
    static SettingsActivity about(GuideActivity guide) {
        SettingsActivity settings = settings(guide);
        press(settings, "About");
        return settings;
    }

    static String status(UpdateActivity update) {
        return update.status.getText().toString();
    }

    /**
     * The host's package manager can't read the stand-in's release file (it has no manifest; its release.txt
     * states package, versionCode and versionName) and installs this app without a signer; a real device has
     * both. Each is given the same signer, so AppUpdates.verify compares what a signed release would carry.
     */
    static void releaseIdentity(Activity activity, int code, String name) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Arbitrary bytes; what matters is that the installed app and the release share one
        // signer.
        Signature signer = new Signature("3082010a0282010100c0ffee");
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {signer};
        PackageInfo release = new PackageInfo();
        release.packageName = activity.getPackageName();
        release.versionCode = code;
        release.versionName = name;
        release.signatures = new Signature[] {signer};
        // Keyed by path, so it answers only for cache/updates/download.part, where the download
        // writes.
        pm.setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/download.part").getPath(), release);
    }

    static void download(UpdateActivity update) {
        update.action.performClick();
        // The download asks for confirmation first; only the positive button starts it.
        AlertDialog confirm = (AlertDialog) dialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns once the download has ended, whether it kept a file or not.
        waitFor("the download to end", () -> !update.downloading);
    }

    @Test
    public void newerReleaseIsShownThenDownloadedCheckedVerifiedAndHandedToTheInstaller() {
        start();
        standin.StandIn.reset();
        SettingsActivity about = about(signIn());
        UpdateActivity update = checkForUpdates(about);
        waitFor("the newer release", () -> update.release != null);
        assertTrue(status(update), status(update).startsWith("New version: 0.17.80\n\nFaster guide loading."));
        assertEquals("Download update", update.action.getText().toString());

        // The same code and name as the release shown, so verify finds a matching identity.
        releaseIdentity(update, 1000005600, "0.17.80");
        download(update);
        assertEquals("Update verified and ready.\nSelect Install update to continue.", status(update));
        File ready = new File(update.getCacheDir(), "updates/LorlaTra-update.apk");
        assertEquals(ready, update.ready);
        // The ready file holds exactly the 20549 bytes the release advertises.
        assertEquals(20549, ready.length());

        // Without the install-unknown-apps permission the install step asks for it first.
        update.action.performClick();
        assertTrue(find(dialog().getWindow().getDecorView(), "Allow Hit Fire TV updates").isShown());
        dialog().dismiss();
        shadowOf(update.getPackageManager()).setCanRequestPackageInstalls(true);
        update.action.performClick();
        // The installer gets a content URI from the app's own authority, not a file path, typed as
        // a package archive.
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.lorlatra.app.updates/updates/LorlaTra-update.apk", install.getData().toString());

        // A release whose bytes don't match its advertised SHA-256 is refused, with the same identity given.
        standin.StandIn.release(1000005601);
        // Deleted, so its absence after the refused download shows nothing was kept.
        assertTrue(ready.delete());
        UpdateActivity mismatch = checkForUpdates(about);
        waitFor("the mismatched release", () -> mismatch.release != null);
        assertTrue(status(mismatch).startsWith("New version: 0.17.81"));
        releaseIdentity(mismatch, 1000005601, "0.17.81");
        download(mismatch);
        assertTrue(status(mismatch), status(mismatch).startsWith("The update could not be downloaded or verified."));
        assertEquals(null, mismatch.ready);
        assertFalse(ready.exists());
        // The partial file is removed as well.
        assertFalse(new File(mismatch.getCacheDir(), "updates/download.part").exists());
    }

    @Test
    public void theInstalledVersionIsUpToDate() {
        start();
        standin.StandIn.reset();
        // A release that isn't newer than this build, so the check keeps no release.
        standin.StandIn.release(1000005505);
        UpdateActivity update = checkForUpdates(about(signIn()));
        waitFor("the check", () -> status(update).startsWith("You’re up to date."));
        assertEquals(null, update.release);
        assertEquals("Check again", update.action.getText().toString());
    }

    @Test
    public void automaticCheckHintsOnceWhileInFrontAndNotWhenTurnedOff() {
        // Clears the static last-check time, so signing in checks at once.
        AppUpdates.lastCheck = 0;
        start();
        standin.StandIn.reset();
        GuideActivity guide = signIn();
        waitFor("the update hint", () -> ShadowToast.showedToast(HINT));
        // Cleared, so later assertions see only new toasts.
        ShadowToast.reset();
        // Screens shown in the next six hours check no more.
        SettingsActivity about = about(guide);
        // Within six hours of that check, opening About shows no hint.
        run(1500);
        assertFalse(ShadowToast.showedToast(HINT));

        press(about, "Check for app updates automatically");
        assertFalse(about.prefs.getBoolean("appUpdates", true));
        // Seven hours passes the six-hour window, so only the switch, now off, keeps the hint
        // away.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        about = about(guide);
        run(3000);
        assertFalse(ShadowToast.showedToast(HINT));

        press(about, "Check for app updates automatically");
        assertTrue(about.prefs.getBoolean("appUpdates", false));
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        // Switched back on and past the window again, opening Settings checks and hints.
        settings(guide);
        waitFor("the update hint again", () -> ShadowToast.showedToast(HINT));
    }

    @Test
    public void speedTestMeasuresTheStandInThenReportsItsFailureWhenItIsDown() {
        start();
        standin.StandIn.reset();
        GuideActivity guide = signIn();
        SettingsActivity settings = settings(guide);
        press(settings, "Internet speed test");
        SpeedTestActivity test = follow(settings, SpeedTestActivity.class);
        test.action.performClick();
        // active is null once the run has finished, whether it measured or failed.
        waitFor("the speed test to end", () -> test.active == null);
        String details = test.details.getText().toString();
        assertTrue(details, details.matches("(?s)Server response: \\d+ ms  ·  Data used: \\d+\\.\\d MB\n.*"));
        assertTrue(test.gauge.measured);
        assertTrue(test.gauge.speed > 0);
        // The status is the recommendation for the measured speed; the spoken description gives it
        // with one decimal in US format.
        assertEquals(SpeedTestActivity.recommendation(test.gauge.speed), test.status.getText().toString());
        assertEquals(String.format(java.util.Locale.US, "Download speed %.1f megabits per second", test.gauge.speed),
                test.gauge.getContentDescription().toString());

        // With the server stopped the run fails, the gauge is unmeasured and the button offers a
        // retry.
        standin.StandIn.stop();
        test.action.performClick();
        waitFor("the failed test", () -> test.active == null);
        assertEquals("Could not complete the speed test", test.status.getText().toString());
        assertFalse(test.gauge.measured);
        assertEquals("Try again", test.action.getText().toString());
    }
}
