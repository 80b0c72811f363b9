/*
 * Runs the app's self-update screen: a status line, one action button whose job depends on state,
 * and a back button. onCreate starts a check at once; the check and the download run on worker
 * threads and report back through ui, which drops results once the activity is finishing or
 * destroyed. The action button checks while release is null, asks to download once a newer
 * compatible release is stored, and installs once ready points at a verified file. The download
 * streams to a partial file while hashing, compares size and SHA-256 with the release, passes the
 * file to AppUpdates.verify, then renames it into place. install hands that file to the system
 * installer, first sending the user to the unknown-sources settings if needed; onDestroy cancels
 * and disconnects any running download.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/** Self-update screen: checks for, downloads, verifies and installs a newer release. */
public final class UpdateActivity extends Activity {
    TextView status;
    Button action;
    /**
     * Non-null only when a check found a newer release this device's SDK meets; check clears it
     * first.
     */
    AppUpdates.Release release;
    /**
     * Set only after a download passed every check and was renamed into place.
     */
    File ready;
    /**
     * Touched only on the UI thread; blocks a second download and is reset on both success and
     * failure.
     */
    boolean downloading;
    /**
     * Set just before leaving for the settings screen so onResume can tell the user what to do
     * next.
     */
    boolean permissionPending;
    /**
     * Written on the UI thread by onDestroy and read by the download thread, hence volatile.
     */
    volatile boolean cancelled;
    /**
     * Published by the download thread so onDestroy can disconnect it and unblock a pending read.
     */
    volatile HttpURLConnection connection;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int padding = AppNavigation.dp(this, 48);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Appearance.background(this, 0xFF141C1B));

        TextView title = new TextView(this);
        title.setText("Hit Fire TV updates");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        root.addView(title);

        status = new TextView(this);
        status.setTextColor(0xFFC4CDCA);
        status.setTextSize(18);
        status.setPadding(0, 24, 0, 24);
        root.addView(status);

        action = new Button(this);
        action.setId(View.generateViewId());
        action.setText("Check again");
        // Dispatch order matters: a ready file wins over a known release, which wins over checking
        // again.
        action.setOnClickListener(view -> {
            if (ready != null) install();
            else if (release != null) confirmDownload();
            else check();
        });
        action.setOnFocusChangeListener((view, focused) -> {
            action.setTextColor(focused ? 0xFF111518 : Color.WHITE);
            action.setBackgroundTintList(ColorStateList.valueOf(focused
                    ? Appearance.color(this, 0xFFFFC247) : 0xFF293333));
        });
        root.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button back = new Button(this);
        back.setId(View.generateViewId());
        // Explicit links let the D-pad move between the two buttons.
        action.setNextFocusDownId(back.getId());
        back.setNextFocusUpId(action.getId());
        back.setOnFocusChangeListener((view, focused) -> {
            back.setTextColor(focused ? 0xFF111518 : Color.WHITE);
            back.setBackgroundTintList(ColorStateList.valueOf(focused
                    ? Appearance.color(this, 0xFFFFC247) : 0xFF293333));
        });
        back.setText("Back");
        back.setOnClickListener(view -> finish());
        root.addView(back);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
        check();
    }

    void ui(final Runnable task) {
        runOnUiThread(() -> {
            // Worker threads post here, so finished activities' views are never touched by late
            // results.
            if (!isFinishing() && !isDestroyed()) task.run();
        });
    }

    void check() {
        release = null;
        // Disabled while checking so a click can't act on a stale or half-finished state.
        action.setEnabled(false);
        status.setText("Installed: 0.17.70-video-recovery\nChecking for updates…");
        new Thread(() -> {
            try {
                // Any exception from this network call, including in parsing, falls to the failure
                // branch below.
                final AppUpdates.Release latest = AppUpdates.latest();
                ui(() -> {
                    action.setEnabled(true);
                    // A release code at or below this build's is reported as up to date.
                    if (latest.code <= BuildConfig.VERSION_CODE) {
                        status.setText("You’re up to date.\nInstalled: 0.17.70-video-recovery");
                        action.setText("Check again");
                    } else if (latest.minSdk > android.os.Build.VERSION.SDK_INT) {
                        status.setText("This update requires a newer Fire OS version. Your current app can still be used.");
                        action.setText("Check again");
                    } else {
                        release = latest;
                        status.setText("New version: " + latest.name + "\n\n" + latest.notes
                                + "\n\nYour account and settings will be kept.");
                        action.setText("Download update");
                    }
                    action.requestFocus();
                });
            } catch (Exception failure) {
                ui(() -> {
                    status.setText("Could not check for updates. Check your internet connection and try again.\nInstalled: 0.17.70-video-recovery");
                    action.setEnabled(true);
                    action.setText("Try again");
                    action.requestFocus();
                });
            }
        }, "update-check").start();
    }

    void confirmDownload() {
        new TvDialog(this).setTitle("Download " + release.name + "?")
                .setMessage("Fire TV will ask you to confirm installation. Playback and any active recording will stop when the update installs.")
                .setPositiveButton("Download", (dialog, which) -> download())
                .setNegativeButton("Cancel", null)
                .show();
    }

    void download() {
        if (downloading) return;
        downloading = true;
        action.setEnabled(false);
        status.setText("Downloading update…");
        // Captured so the thread keeps working on this release even if check later clears the
        // field.
        final AppUpdates.Release selected = release;
        new Thread(() -> {
            File part = null;
            try {
                File directory = new File(getCacheDir(), "updates");
                // Failing to create the cache folder throws into the failure path like any other
                // download error.
                if ((!directory.isDirectory() && !directory.mkdirs())) throw new IOException();
                part = new File(directory, "download.part");
                File target = new File(directory, "LorlaTra-update.apk");
                HttpURLConnection request = AppUpdates.connect(selected.url);
                // onDestroy reads this to disconnect a download in progress.
                connection = request;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                int byteCount;
                byte[] buffer = new byte[65536];
                int lastPercent = -1;
                try (InputStream input = request.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    while ((byteCount = input.read(buffer)) != -1) {
                        // Cancellation is checked after each chunk of up to 64 KiB.
                        if (cancelled) throw new IOException();
                        copied += byteCount;
                        // Stops as soon as the stream exceeds the advertised size; this also means
                        // a size of 0 throws on the first chunk before the percent division.
                        if (copied > selected.bytes) throw new IOException();
                        output.write(buffer, 0, byteCount);
                        digest.update(buffer, 0, byteCount);
                        // E.g. 5,000,000 of 20,000,000 bytes gives 25; posting only on change
                        // limits UI updates to about 101.
                        int percent = (int) (copied * 100 / selected.bytes);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            ui(() -> status.setText("Downloading update… " + percent + "%"));
                        }
                    }
                    // Forces the written bytes to storage before they are verified and renamed.
                    output.getFD().sync();
                } finally {
                    // Runs on success and failure, and clears the field so onDestroy won't
                    // disconnect a closed request.
                    request.disconnect();
                    connection = null;
                }
                // Both exact length and the hex SHA-256 string must equal the release's values;
                // any mismatch rejects the file.
                if (copied != selected.bytes || !AppUpdates.hex(digest.digest()).equals(selected.hash)) {
                    throw new IOException();
                }
                // Any exception thrown here rejects the file through the same failure path.
                AppUpdates.verify(this, part, selected);
                if (cancelled) throw new IOException();
                // The old target is removed first, since renameTo may not replace an existing
                // file.
                if (target.exists() && !target.delete()) throw new IOException();
                // The rename is the last step, so the target name only ever holds a file that
                // passed every check.
                if (!part.renameTo(target)) throw new IOException();
                ui(() -> {
                    ready = target;
                    downloading = false;
                    status.setText("Update verified and ready.\nSelect Install update to continue.");
                    action.setText("Install update");
                    action.setEnabled(true);
                    action.requestFocus();
                });
            } catch (Exception failure) {
                // The partial file is removed on any failure so the next attempt starts fresh.
                if (part != null) part.delete();
                ui(() -> {
                    downloading = false;
                    status.setText("The update could not be downloaded or verified. Your current app is unchanged. Please try again.");
                    action.setEnabled(true);
                    action.setText("Retry download");
                });
            }
        }, "update-download").start();
    }

    void install() {
        if (ready == null) return;
        // From Android O each app needs the user's permission to request installs, so without it
        // the user is sent to settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new TvDialog(this).setTitle("Allow Hit Fire TV updates")
                    .setMessage("Enable installation for Hit Fire TV in the next Fire TV settings screen, then return and select Install update. Some devices show this under My Fire TV → Developer options → Install unknown apps.")
                    .setPositiveButton("Open settings", (dialog, which) -> {
                        try {
                            permissionPending = true;
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored) {
                            permissionPending = false;
                            status.setText("Open Fire TV Settings → My Fire TV → Developer options → Install unknown apps, enable Hit Fire TV, then return here.");
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        try {
            // The authority must match a FileProvider declared for the app; a mismatch throws and
            // lands in the catch below.
            Uri apk = FileProvider.getUriForFile(this, getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apk,
                    "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also carried as clip data so the read grant reaches the installer through
            // it.
            intent.setClipData(ClipData.newRawUri("Hit Fire TV update", apk));
            startActivity(intent);
        } catch (Exception failure) {
            status.setText("Fire TV could not open its installer. You can download the APK from the Hit Fire TV admin panel.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionPending) {
            permissionPending = false;
            // The user returns from settings here; install is not retried automatically.
            if (ready != null) status.setText("Select Install update when you are ready.");
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnecting breaks a blocked read; the download thread then fails, and its UI posts
        // are dropped because the activity is destroyed.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        super.onDestroy();
    }
}
