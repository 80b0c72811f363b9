package com.lorlatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Asks for a search query, typed in a dialog or spoken when the "voiceSearch" setting prefers
 * voice. With "searchHistory" on, recent queries are offered in the dialog and new ones are kept.
 * The callback gets the trimmed query; "" clears the search, and Cancel calls nothing.
 */
final class SearchInput {
    /** Request code of the speech recognizer; screens pass their results to result(). */
    private static final int VOICE = 7301;
    /** Recent queries, newest first, as a JSON array in the "settings" preferences. */
    private static final String HISTORY = "searchRecent";
    private static final int HISTORY_SIZE = 8;

    /** The callback and prefill waiting for the speech recognizer's answer. */
    private static Consumer<String> pending;
    private static String pendingInitial = "";

    static void show(Activity activity, String initial, Consumer<String> done) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean("voiceSearch", false)) {
            Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a title or channel name");
            try {
                pending = done;
                pendingInitial = initial == null ? "" : initial;
                activity.startActivityForResult(voice, VOICE);
                return;
            } catch (ActivityNotFoundException | SecurityException noRecognizer) {
                // No speech service: the keyboard is always available.
                pending = null;
            }
        }
        type(activity, initial, done);
    }

    /** The typed entry, with the recent queries listed under it when history is on. */
    private static void type(Activity activity, String initial, Consumer<String> done) {
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Title or channel name");
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(initial == null ? "" : initial);
        input.setSelection(input.getText().length());
        List<String> recent = prefs.getBoolean("searchHistory", true) ? history(prefs) : new ArrayList<>();
        TvDialog builder = new TvDialog(activity);
        builder.setTitle("Search").setView(input)
                .setPositiveButton("Search", (dialog, which) -> submit(activity, input.getText().toString(), done))
                .setNegativeButton("Cancel", null);
        if (!recent.isEmpty()) builder.setItems(recent.toArray(new String[0]),
                (dialog, which) -> submit(activity, recent.get(which), done));
        AlertDialog dialog = builder.create();
        // The keyboard's search key submits as the Search button does.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null
                    || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) return false;
            dialog.dismiss();
            submit(activity, input.getText().toString(), done);
            return true;
        });
        dialog.show();
    }

    private static void submit(Activity activity, String text, Consumer<String> done) {
        String query = text.replace("\r", "").replace("\n", " ").trim();
        remember(activity, query);
        done.accept(query);
    }

    /** Puts the query first in the history when history is on; "" is not kept. */
    private static void remember(Context context, String query) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (query.isEmpty() || !prefs.getBoolean("searchHistory", true)) return;
        List<String> recent = history(prefs);
        recent.removeIf(old -> old.equalsIgnoreCase(query));
        recent.add(0, query);
        JSONArray stored = new JSONArray();
        for (int index = 0; index < Math.min(HISTORY_SIZE, recent.size()); index++) stored.put(recent.get(index));
        prefs.edit().putString(HISTORY, stored.toString()).apply();
    }

    private static List<String> history(SharedPreferences prefs) {
        List<String> recent = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString(HISTORY, "[]"));
            for (int index = 0; index < stored.length(); index++) recent.add(stored.getString(index));
        } catch (Exception ignored) {}
        return recent;
    }

    /**
     * Takes the speech recognizer's answer; false for any other request. With no words heard the
     * typed entry opens instead.
     */
    static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != VOICE) return false;
        Consumer<String> done = pending;
        pending = null;
        if (done == null) return true;
        ArrayList<String> words = resultCode == Activity.RESULT_OK && data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        if (words == null || words.isEmpty() || words.get(0) == null || words.get(0).trim().isEmpty())
            type(activity, pendingInitial, done);
        else submit(activity, words.get(0), done);
        return true;
    }

    static void clear(SettingsActivity settings) {
        settings.prefs.edit().remove(HISTORY).apply();
    }
}
