/*
 * Checks the rules AppUpdates applies to a release: which manifests Release accepts, which
 * addresses connect allows, when a download is kept and what verify compares. manifest() builds
 * one valid manifest. refused() changes one field and expects the constructor to throw, so each
 * case tests one limit. The download and verify cases register package information by file path on
 * the package manager shadow, because the host can't read a real package.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules app updates rest on: the release manifest, the host lock, the size, hash and identity checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class UpdatesRulesTest {
    /**
     * 64 lowercase hex characters, the accepted form; the served file doesn't match it, so it also
     * works as a wrong hash.
     */
    static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Every field sits inside its limit; each refused case below moves just one of them out.
     */
    static JSONObject manifest() throws Exception {
        return new JSONObject().put("versionCode", 1000005600).put("minSdk", 23).put("size", 20549)
                .put("versionName", "0.17.80").put("url", "https://releases.example/releases/LorlaTra-0.17.80.apk")
                .put("sha256", HASH).put("notes", "Notes");
    }

    /**
     * fail throws AssertionError, an Error, not an Exception, so the catch below doesn't swallow
     * an accepted manifest.
     */
    static void refused(String why, Consumer<JSONObject> change) throws Exception {
        JSONObject m = manifest();
        change.accept(m);
        try {
            new AppUpdates.Release(m);
            fail("accepted a manifest with " + why);
        } catch (Exception expected) { }
    }

    /**
     * A null value removes the key; the checked JSONException is rethrown unchecked so Consumer
     * lambdas can call this.
     */
    static void put(JSONObject o, String key, Object value) {
        try { if (value == null) o.remove(key); else o.put(key, value); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void releaseManifestIsValidatedFieldByField() throws Exception {
        AppUpdates.Release r = new AppUpdates.Release(manifest());
        assertEquals(1000005600, r.code);
        assertEquals(20549, r.bytes);
        JSONObject edges = manifest();
        // These edges still pass: size exactly MAX, an 80-character name and no notes, which read
        // as "".
        put(edges, "size", AppUpdates.MAX);
        put(edges, "versionName", "v".repeat(80));
        put(edges, "notes", null);
        assertEquals("", new AppUpdates.Release(edges).notes);

        refused("versionCode 0", m -> put(m, "versionCode", 0));
        // 22 is refused where the baseline's 23 passes.
        refused("minSdk 22", m -> put(m, "minSdk", 22));
        refused("size 0", m -> put(m, "size", 0));
        // One byte over MAX fails where MAX passed, as 81 characters fail where 80 passed.
        refused("size over 64 MiB", m -> put(m, "size", AppUpdates.MAX + 1));
        refused("an uppercase hash", m -> put(m, "sha256", HASH.toUpperCase()));
        // substring(1) leaves 63 characters.
        refused("a short hash", m -> put(m, "sha256", HASH.substring(1)));
        refused("an 81-character name", m -> put(m, "versionName", "v".repeat(81)));
        refused("4001 characters of notes", m -> put(m, "notes", "n".repeat(4001)));
        refused("no url", m -> put(m, "url", null));
        // The same path on another host is refused.
        refused("a url off the release host", m -> put(m, "url", "https://downloads.example/releases/LorlaTra-0.17.80.apk"));

        // The stand-in's manifest passes and names its newest published release.
        start();
        standin.StandIn.reset();
        AppUpdates.Release latest = AppUpdates.latest();
        assertEquals("0.17.80", latest.name);
        assertEquals("https://releases.example/releases/LorlaTra-0.17.80.apk", latest.url);
    }

    @Test
    public void onlyPlainHttpsAddressesOnTheReleaseHostAreUsed() throws Exception {
        // A query string is allowed; this returns normally.
        AppUpdates.validateUrl("https://releases.example/releases/LorlaTra-0.17.80.apk?channel=stable");
        // Refused, all with one message: plain http, another host, a longer host that only begins
        // with the release host, an explicit port even 443, a user part, and a fragment.
        for (String url : new String[] {
                "http://releases.example/releases/LorlaTra-0.17.80.apk",
                "https://downloads.example/releases/LorlaTra-0.17.80.apk",
                "https://releases.example.evil/releases/LorlaTra-0.17.80.apk",
                "https://releases.example:443/releases/LorlaTra-0.17.80.apk",
                "https://user@releases.example/releases/LorlaTra-0.17.80.apk",
                "https://releases.example/releases/LorlaTra-0.17.80.apk#top"}) {
            try {
                AppUpdates.connect(url);
                fail("connected to " + url);
            } catch (java.io.IOException expected) {
                assertEquals("Invalid update address", expected.getMessage());
            }
        }
        // On the host, anything but 200 fails.
        start();
        try {
            // This address passes the checks, so the failure comes from the 404 response and
            // carries the other message.
            AppUpdates.connect("https://releases.example/releases/missing.apk");
            fail("accepted a 404");
        } catch (java.io.IOException expected) {
            assertEquals("Update server unavailable", expected.getMessage());
        }
    }

    @Test
    public void downloadKeepsOnlyTheExactSizeAndHashThenTheSameSignedNewerPackage() throws Exception {
        start();
        standin.StandIn.reset();
        UpdateActivity update = launch(UpdateActivity.class);
        waitFor("the release", () -> update.release != null);
        // The served manifest rebuilt from the parsed release, without notes; each case below
        // changes one field of a copy.
        JSONObject served = new JSONObject().put("versionCode", update.release.code).put("minSdk", update.release.minSdk)
                .put("size", update.release.bytes).put("versionName", update.release.name).put("url", update.release.url)
                .put("sha256", update.release.hash);
        // Registers the identity for the partial file, so the unchanged manifest's download at the
        // end verifies.
        UpdatesJobsTest.releaseIdentity(update, 1000005600, "0.17.80");

        // One byte fewer declared than served stops the copy; one more, or another hash, refuses the file.
        for (Object[] change : new Object[][] {{"size", update.release.bytes - 1}, {"size", update.release.bytes + 1}, {"sha256", HASH}}) {
            // Parsing served.toString() makes a fresh copy, so served stays unchanged for later
            // cases.
            update.release = new AppUpdates.Release(new JSONObject(served.toString()).put((String) change[0], change[1]));
            update.download();
            waitFor("the download to end", () -> !update.downloading);
            assertNull(change[0] + " " + change[1], update.ready);
            assertTrue(UpdatesJobsTest.status(update).startsWith("The update could not be downloaded or verified."));
        }
        update.release = new AppUpdates.Release(served);
        update.download();
        waitFor("the download to end", () -> !update.downloading);
        assertEquals(new File(update.getCacheDir(), "updates/LorlaTra-update.apk"), update.ready);

        // verify: the same package, exactly the release's newer version code and name, the same signers.
        File apk = new File(update.getCacheDir(), "updates/check.apk");
        // One byte is enough: the package manager shadow answers by path, not by reading the file.
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write(1); }
        AppUpdates.Release release = update.release;
        Signature signer = update.getPackageManager().getPackageInfo(update.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures[0];
        archive(update, apk, update.getPackageName(), 1000005600, "0.17.80", signer);
        // Passes when package, code, name and signer all match the release.
        AppUpdates.verify(update, apk, release);
        String[] why = {"no package information", "another package", "another version code", "no newer version",
                "another version name", "another signer", "no signer"};
        // Matched by index with why, each case changes one thing from the passing archive; index 3
        // is null because it also needs another release.
        Runnable[] cases = {
                () -> shadowOf(update.getPackageManager()).setPackageArchiveInfo(apk.getPath(), null),
                () -> archive(update, apk, "com.example.other", 1000005600, "0.17.80", signer),
                () -> archive(update, apk, update.getPackageName(), 1000005601, "0.17.80", signer),
                null,
                () -> archive(update, apk, update.getPackageName(), 1000005600, "0.17.81", signer),
                () -> archive(update, apk, update.getPackageName(), 1000005600, "0.17.80", new Signature("0badc0de")),
                () -> archive(update, apk, update.getPackageName(), 1000005600, "0.17.80", null)};
        for (int i = 0; i < cases.length; i++) {
            // Starts from the passing release each time; only case 3 replaces it.
            AppUpdates.Release checked = release;
            if (cases[i] != null) cases[i].run();
            else {
                // Archive and release agree on 1000005505, so the only ground left to refuse is
                // that it isn't newer than the installed build.
                archive(update, apk, update.getPackageName(), 1000005505, "0.17.70-video-recovery", signer);
                checked = new AppUpdates.Release(new JSONObject(served.toString()).put("versionCode", 1000005505)
                        .put("versionName", "0.17.70-video-recovery"));
            }
            try {
                AppUpdates.verify(update, apk, checked);
                fail("verified an update with " + why[i]);
            } catch (java.io.IOException expected) {
                // Every identity failure carries the same message.
                assertEquals("Update identity could not be verified", expected.getMessage());
            }
        }
    }

    static void archive(UpdateActivity activity, File apk, String pkg, int code, String name, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = code;
        info.versionName = name;
        // A null signer leaves signatures null, the "no signer" case.
        info.signatures = signer == null ? null : new Signature[] {signer};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }
}
