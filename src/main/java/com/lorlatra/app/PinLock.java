package com.lorlatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

/**
 * App lock prompts. The grace session is kept in memory only, so it ends
 * with the process.
 */
final class PinLock {
    /**
     * Shared by all activities for the life of the process.
     */
    static final PinSession session = new PinSession();

    static void resetOnUnblocked(Activity activity) {
        // Ends a "channel" grace.
        session.unblocked();
    }

    /** Runs the action at once within the grace window, otherwise after the PIN. */
    static void content(Activity activity, boolean media, Runnable action) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Holds the hash of the PIN, compared with ServiceApi.hash of the entry; empty means no
        // PIN is set.
        String pin = prefs.getString("pin", "");
        String grace = prefs.getString("pinGrace", "always");
        boolean exempt = prefs.getBoolean("pinGraceChannelsOnly", true);
        long now = SystemClock.elapsedRealtime();
        // Inside a valid grace window the action runs without a prompt.
        if (session.allows(pin, grace, media, exempt, now)) { action.run(); return; }
        verify(activity, () -> {
            // Start the grace window from the moment the PIN was accepted.
            session.grant(pin, grace, media, exempt, SystemClock.elapsedRealtime());
            action.run();
        });
    }

    /** Always prompt (when a PIN is set). */
    static void verify(Activity activity, Runnable onPass) {
        verify(activity, onPass, false);
    }

    /** Prompts at startup unless "lockStartup" is off; cancelling finishes the activity. */
    static void startup(Activity activity, Runnable onPass) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        if (!prefs.getBoolean("lockStartup", true)) { onPass.run(); return; }
        verify(activity, onPass, true);
    }

    static void verify(Activity activity, Runnable onPass, boolean finishActivityOnCancel) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        String pin = prefs.getString("pin", "");
        // With no PIN set every check passes at once.
        if (pin.isEmpty()) { onPass.run(); return; }
        // Any value other than "remote" selects the text field.
        if (!prefs.getString("pinInput", "remote").equals("remote")) {
            // Text field entry when the remote pad is not selected.
            EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setSingleLine();
            input.setHint("App lock PIN");
            // Not cancelable on Back, so only the buttons close it.
            AlertDialog dialog = new TvDialog(activity)
                    .setTitle("Unlock Hit Fire TV")
                    .setView(input)
                    .setPositiveButton("Unlock", null)
                    .setNegativeButton("Cancel", (d, w) -> {
                        if (finishActivityOnCancel) activity.finish();
                    })
                    .setCancelable(false)
                    .create();
            // Replacing the click listener after show keeps the dialog open on a wrong PIN; only a
            // match dismisses it.
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (ServiceApi.hash(input.getText().toString()).equals(pin)) {
                    dialog.dismiss();
                    onPass.run();
                } else {
                    input.setText("");
                    input.setError("Incorrect PIN");
                    // Disable Unlock briefly after a wrong PIN.
                    Button unlock = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    unlock.setEnabled(false);
                    // Re-enables Unlock after 1.5 s, provided the dialog is still open.
                    input.postDelayed(() -> {
                        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }, 1500);
                }
            }));
            dialog.show();
            return;
        }

        PinPad.show(activity, "Unlock Hit Fire TV", "Enter your app lock PIN", false, entered -> {
            // Returning a message keeps the pad open and shows it; null accepts.
            if (!ServiceApi.hash(entered).equals(pin)) return "Incorrect PIN";
            // Posted so onPass runs after the pad has dismissed itself.
            new Handler(Looper.getMainLooper()).post(onPass);
            return null;
        }, () -> {
            if (finishActivityOnCancel) activity.finish();
        });
    }
}
