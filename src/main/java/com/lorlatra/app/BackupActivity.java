/*
 * Builds a page with two buttons, each of which opens the system document picker through pick. The
 * chosen document comes back in onActivityResult, which does its work on a background thread. A
 * backup writes every store named by stores() as JSON through dump. A restore reads a file of that
 * shape, replaces each store it names through load, clears LiveSession and relaunches MainActivity
 * as a fresh task.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up the app's settings and the signed-in account's channel rules (with the favourites
 * order), profiles and per-profile My list to a document the user picks, and restores them from
 * one. The saved account and recordings are not included.
 */
public final class BackupActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares them to tell a
     * backup target from a restore source.
     */
    static final int BACKUP = 620, RESTORE = 621;

    int dp(int value) { return AppNavigation.dp(this, value); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(32), dp(20), dp(32), dp(20)); page.setBackgroundColor(0xff111518);
        TextView title = new TextView(this); title.setText("Back up / restore data"); title.setTextSize(28);
        title.setTextColor(0xfff3f6f5); title.setTypeface(null, Typeface.BOLD); page.addView(title);
        TextView note = new TextView(this); note.setTextSize(14); note.setTextColor(0xffa7a9ac); note.setPadding(0, dp(8), 0, dp(18));
        note.setText("Saves your settings, channel changes, favourites order, profiles and My list to a file. Restoring replaces them and restarts Hit Fire TV. Your account and recordings are not included.");
        page.addView(note);
        Button backup = AppNavigation.button(this, "Back up to a file");
        // CREATE_DOCUMENT lets the user choose where the new file goes, with a suggested name and
        // JSON type.
        backup.setOnClickListener(v -> pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "hitfire-backup.json"), BACKUP));
        page.addView(backup, new LinearLayout.LayoutParams(dp(320), dp(46)));
        Button restore = AppNavigation.button(this, "Restore from a file");
        // Any type is accepted; whether the file is a backup is only learned when its JSON is
        // parsed.
        restore.setOnClickListener(v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), RESTORE));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(320), dp(46)); lp.topMargin = dp(10);
        page.addView(restore, lp);
        setContentView(page);
        backup.requestFocus();
    }

    void pick(Intent intent, int request) {
        // Thrown when no installed activity handles the intent; a dialog is shown instead of the
        // picker.
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException e) { new TvDialog(this).setTitle("File picker unavailable").setMessage("This Fire TV does not have a document provider. Install a compatible file manager to back up or restore.").setPositiveButton("Close", null).show(); }
    }

    /** The preference stores included: settings, and the signed-in account's rules, profiles and My list. */
    List<String> stores() {
        // If creating ServiceApi or reading profiles throws, the list keeps only the names added
        // before that point, so "settings" is always present.
        List<String> names = new ArrayList<>();
        names.add("settings");
        try {
            ServiceApi api = new ServiceApi(this);
            names.add("channels-" + api.scope);
            names.add("household-profiles-" + api.scope);
            // The set from getStringSet must not be modified, so it is copied first; "default" is
            // added so its library is included even when not listed, and a duplicate collapses.
            Set<String> profiles = new HashSet<>(Profiles.local(this, api).getStringSet("ids", Collections.emptySet()));
            profiles.add("default");
            for (String profile : profiles) names.add(Profiles.store("library-" + api.scope, profile));
        } catch (Exception signedOut) {}
        return names;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker gives a non-OK result or no document, and nothing happens.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri document = data.getData();
        // Document I/O and JSON work stay off the main thread; each toast and the relaunch are
        // posted back with runOnUiThread.
        new Thread(() -> {
            try {
                if (request == BACKUP) {
                    JSONObject out = new JSONObject();
                    for (String name : stores()) out.put(name, dump(getSharedPreferences(name, MODE_PRIVATE)));
                    try (OutputStream stream = getContentResolver().openOutputStream(document)) {
                        // The file looks like {"stores":{"settings":{"someKey":["int",3]}}}: store
                        // name, then key, then a [type, value] pair.
                        stream.write(new JSONObject().put("stores", out).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    runOnUiThread(() -> Toast.makeText(this, "Backup saved", Toast.LENGTH_SHORT).show());
                } else if (request == RESTORE) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream stream = getContentResolver().openInputStream(document)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    }
                    // A file without a "stores" object throws here and shows the failure toast.
                    JSONObject stores = new JSONObject(bytes.toString("UTF-8")).getJSONObject("stores");
                    // Only the stores named in the file are replaced, whatever stores() currently
                    // returns; stores missing from the file keep their values.
                    for (Iterator<String> names = stores.keys(); names.hasNext(); ) {
                        String name = names.next();
                        load(getSharedPreferences(name, MODE_PRIVATE), stores.getJSONObject(name));
                    }
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Data restored", Toast.LENGTH_SHORT).show();
                        // The next session load reads the restored profiles again.
                        LiveSession.clear();
                        // NEW_TASK with CLEAR_TASK removes the running activities, so the app
                        // starts again from MainActivity and reads the restored preferences.
                        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    });
                }
            } catch (Exception e) {
                // Any exception in either branch ends here, and the message is chosen by the
                // request code.
                runOnUiThread(() -> Toast.makeText(this, request == BACKUP ? "The backup could not be saved." : "This file could not be restored.", Toast.LENGTH_LONG).show());
            }
        }, "HitFire backup").start();
    }

    /** Each value is written as [type, value] so it is restored with its original type. */
    static JSONObject dump(SharedPreferences prefs) throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // Values that are not Boolean, Integer, Long, Float or Set are tagged "string".
            String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Float ? "float" : value instanceof Set ? "set" : "string";
            // A Set becomes a JSON array, and a Float is widened to double; for example 0.5f is
            // written as ["float",0.5] and narrowed back to a float in load.
            out.put(entry.getKey(), new JSONArray().put(type).put(value instanceof Set ? new JSONArray((Set<?>) value)
                    : value instanceof Float ? ((Float) value).doubleValue() : value));
        }
        return out;
    }

    /** Replaces the whole store with the saved values. */
    static void load(SharedPreferences prefs, JSONObject values) throws Exception {
        // clear() on the editor removes, at commit, every key that the backup does not list.
        SharedPreferences.Editor edit = prefs.edit().clear();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray entry = values.getJSONArray(key);
            // An unrecognised tag falls through to default, which reads the value as a string.
            switch (entry.getString(0)) {
                case "boolean": edit.putBoolean(key, entry.getBoolean(1)); break;
                case "int": edit.putInt(key, entry.getInt(1)); break;
                case "long": edit.putLong(key, entry.getLong(1)); break;
                case "float": edit.putFloat(key, (float) entry.getDouble(1)); break;
                case "set": {
                    Set<String> set = new HashSet<>(); JSONArray items = entry.getJSONArray(1);
                    for (int i = 0; i < items.length(); i++) set.add(items.getString(i));
                    edit.putStringSet(key, set); break;
                }
                default: edit.putString(key, entry.getString(1));
            }
        }
        // commit writes synchronously, so the values are saved before the toast and relaunch are
        // posted.
        edit.commit();
    }
}
