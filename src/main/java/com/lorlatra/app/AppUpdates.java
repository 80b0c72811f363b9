/*
 * Looks for a newer app build on a single fixed release host. latest goes through connect, which
 * checks the address and requires HTTP 200, and then reads a size-limited JSON manifest into a
 * range-checked Release. verify compares a downloaded APK's package, version and signer set
 * against the installed app. autoCheck runs latest on a background thread at most once every six
 * hours and posts a toast to the main thread.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

final class AppUpdates {
    static final String ORIGIN = "https://releases.example";
    // Largest accepted update size.
    static final long MAX = 64L * 1024 * 1024;
    /**
     * Holds the elapsedRealtime of the last automatic check; 0 means none has run yet.
     */
    static volatile long lastCheck;

    // Only plain https addresses on the release host are accepted.
    static void validateUrl(String value) throws Exception {
        // A malformed string makes the URI constructor throw; the scheme comparison is
        // case-sensitive.
        URI u = new URI(value);
        if (!"https".equals(u.getScheme()) || !"releases.example".equals(u.getHost())
                || u.getUserInfo() != null || u.getPort() != -1 || u.getFragment() != null)
            throw new IOException("Invalid update address");
    }

    // Redirects are not followed, so every request stays on the validated host.
    static HttpURLConnection connect(String value) throws Exception {
        validateUrl(value);
        HttpURLConnection c = (HttpURLConnection) new URL(value).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Because redirects are not followed, a 3xx reply fails the 200 check below and throws.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // The connection is released here because the caller never receives it.
            c.disconnect();
            throw new IOException("Update server unavailable");
        }
        return c;
    }

    static final class Release {
        final int code, minSdk;
        final long bytes;
        final String name, url, hash, notes;

        /**
         * A missing required key makes getInt, getLong or getString throw; only notes is optional.
         */
        Release(JSONObject o) throws Exception {
            code = o.getInt("versionCode");
            minSdk = o.getInt("minSdk");
            bytes = o.getLong("size");
            name = o.getString("versionName");
            url = o.getString("url");
            hash = o.getString("sha256");
            notes = o.optString("notes", "");
            // Rejects a minSdk below 23, a size of zero or more than 64 MiB, and any hash that is
            // not exactly 64 lowercase hex digits.
            if (code <= 0 || minSdk < 23 || bytes <= 0 || bytes > MAX || !hash.matches("[a-f0-9]{64}") || name.length() > 80 || notes.length() > 4000)
                throw new IOException("Invalid release");
            // The download address must meet the same host rule as the manifest address.
            validateUrl(url);
        }
    }

    // Fetches and parses the release manifest, which may be at most 16 KiB.
    static Release latest() throws Exception {
        HttpURLConnection c = connect(ORIGIN + "/releases/latest.json");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int n; (n = in.read(data)) != -1;) {
                // The limit is checked before writing: 16000 bytes read plus a 4096-byte chunk
                // gives 20096, which is over 16384, so the manifest is rejected.
                if (b.size() + n > 16384) throw new IOException("Invalid release");
                b.write(data, 0, n);
            }
            return new Release(new JSONObject(b.toString("UTF-8")));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Produces two lowercase hex digits per byte, the same form Release requires of sha256; for
     * example, byte -1 becomes 255 and then "ff".
     */
    static String hex(byte[] value) {
        final char[] hex = "0123456789abcdef".toCharArray();
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int v = value[i] & 255;
            out[i * 2] = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 15];
        }
        return new String(out);
    }

    // Checks that the downloaded APK is a newer build of this package, matching the release and signed with the same keys.
    static void verify(Context context, File apk, Release release) throws Exception {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo gives null for an archive it cannot parse, which the check below
        // rejects.
        PackageInfo next = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // The signers are compared as sets, so their order does not matter, but both sets must
        // contain exactly the same signers. The APK's versionCode must equal the manifest's and be
        // higher than the installed build's.
        if (next == null || !context.getPackageName().equals(next.packageName)
                || next.versionCode != release.code || next.versionCode <= current.versionCode
                || !release.name.equals(next.versionName) || next.signatures == null
                || current.signatures == null || next.signatures.length == 0
                || !new HashSet<>(Arrays.asList(next.signatures))
                    .equals(new HashSet<>(Arrays.asList(current.signatures))))
            throw new IOException("Update identity could not be verified");
    }

    // Checks for a newer release at most every six hours and shows a hint while the app is in the foreground.
    static void autoCheck(Activity ui) {
        if (!ui.getSharedPreferences("settings", Activity.MODE_PRIVATE).getBoolean("appUpdates", true))
            return;
        // 21,600,000 ms is six hours. With the last check at 1,000,000 and now at 20,000,000, the
        // gap is 19,000,000, so this check is skipped.
        if (SystemClock.elapsedRealtime() - lastCheck < 21_600_000L && lastCheck != 0) return;
        // The time is stored before fetching, so a failed check also waits the full interval.
        lastCheck = SystemClock.elapsedRealtime();
        // The thread holds only the application context, not the activity.
        Context appContext = ui.getApplicationContext();
        new Thread(() -> {
            // Network and parse failures are dropped silently.
            try {
                Release r = latest();
                // A release that is no newer than this build, or that needs a newer SDK, gives no
                // hint.
                if (r.code <= BuildConfig.VERSION_CODE || r.minSdk > Build.VERSION.SDK_INT) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The toast appears only if the application still reports a foreground
                    // activity when the posted task runs.
                    if (HitFireApplication.foreground.get() != null)
                        Toast.makeText(appContext, "Hit Fire TV update available. Open Settings → About → Check for app updates.", Toast.LENGTH_LONG).show();
                });
            } catch (Exception ignored) {}
        }, "app-update-check").start();
    }
}
