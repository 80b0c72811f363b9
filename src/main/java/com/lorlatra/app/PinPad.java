/*
 * Shows a numeric PIN dialog built from keypad buttons sized in proportion to screen height.
 * Digits build up in a shared StringBuilder, and the row above the keys shows one dot per digit.
 * Continue checks the format and then passes the entry to check.submit. A null result closes the
 * dialog; any other string is shown as the error, clears the entry and locks Continue for 1.5
 * seconds. onCancel runs from both the Cancel button and the dialog's cancel listener.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PinPad {
    /**
     * Returns null to accept the PIN, or the message to display when it is rejected.
     */
    interface Check { String submit(String pin); }

    static AlertDialog show(Activity activity, String title, String status,
                            boolean allowEmpty, Check check, Runnable onCancel) {
        // Sizes scale from a 540-pixel-tall reference; on a 1080-pixel-tall display scale is 2.0
        // and each key is 80 px high.
        float scale = activity.getResources().getDisplayMetrics().heightPixels / 540f;
        LinearLayout pad = new LinearLayout(activity);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setPadding(16, 8, 16, 8);
        TextView dots = new TextView(activity);
        dots.setTextColor(Color.WHITE);
        dots.setTextSize(22);
        dots.setGravity(Gravity.CENTER);
        pad.addView(dots, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * scale)));
        TextView state = new TextView(activity);
        state.setText(status);
        state.setTextColor(0xFFB9BEC2);
        state.setTextSize(14);
        state.setGravity(Gravity.CENTER);
        pad.addView(state);
        StringBuilder entry = new StringBuilder();
        // Shows placeholder dashes when empty, otherwise one "● " per digit. A string of n NUL
        // characters has each NUL replaced, so three digits show "● ● ● ".
        Runnable refresh = () -> dots.setText(entry.length() == 0 ? "— — — —"
                : new String(new char[entry.length()]).replace("\0", "● "));
        refresh.run();
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) {
                // Rows 0–2 give keys 1–9 through row * 3 + column + 1 (row 2, column 0 gives 7);
                // the last row is Clear, 0 and backspace.
                String key = row == 3 ? new String[]{"Clear", "0", "⌫"}[column] : String.valueOf(row * 3 + column + 1);
                Button button = new Button(activity);
                button.setText(key);
                button.setAllCaps(false);
                button.setTextSize(18);
                StateListDrawable background = new StateListDrawable();
                // One background for the focused state and a fallback for all other states, so the
                // key with remote focus is highlighted.
                for (boolean focused : new boolean[]{true, false}) {
                    GradientDrawable keyBackground = new GradientDrawable();
                    keyBackground.setCornerRadius(6 * scale);
                    keyBackground.setColor(focused ? Appearance.color(activity, 0xFFE0E2E5) : 0xFF303539);
                    background.addState(focused ? new int[]{android.R.attr.state_focused} : new int[]{}, keyBackground);
                }
                button.setBackground(background);
                button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                        new int[]{0xFF111518, Color.WHITE}));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, (int) (40 * scale), 1);
                parameters.setMargins(4, 4, 4, 4);
                line.addView(button, parameters);
                button.setOnClickListener(v -> {
                    if (key.equals("Clear")) entry.setLength(0);
                    else if (key.equals("⌫")) { if (entry.length() > 0) entry.deleteCharAt(entry.length() - 1); }
                    else if (entry.length() < 8) entry.append(key);
                    // Any keypress restores the original status line, clearing an earlier error
                    // message.
                    state.setText(status);
                    refresh.run();
                });
            }
            pad.addView(line);
        }
        AlertDialog dialog = new TvDialog(activity).setTitle(title).setView(pad)
                .setPositiveButton("Continue", null)
                .setNegativeButton("Cancel", (d, w) -> onCancel.run()).create();
        dialog.setOnCancelListener(d -> onCancel.run());
        dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                String candidate = entry.toString();
                // An empty entry passes only when allowEmpty is set; anything else must be 4 to 8
                // digits.
                if (!(allowEmpty && candidate.isEmpty()) && !candidate.matches("[0-9]{4,8}")) {
                    state.setText("Enter 4–8 digits");
                    return;
                }
                String error = check.submit(candidate);
                if (error == null) { dialog.dismiss(); return; }
                entry.setLength(0);
                refresh.run();
                state.setText(error);
                // Briefly block another submission after a rejected entry.
                pad.setEnabled(false);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                pad.postDelayed(() -> { pad.setEnabled(true);
                    // The button is re-enabled only if the dialog is still showing when the delay
                    // ends.
                    if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); },
                        1500);
            });
            // The pad's children are the dots, the status line and then the key rows, so index 2
            // puts focus on the first row of keys.
            pad.getChildAt(2).requestFocus();
        });
        dialog.show();
        return dialog;
    }
}
