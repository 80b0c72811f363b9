/*
 * Stores recording records as one JSON array string under "items" in the "recordings" prefs. Each
 * record is keyed by "id" and carries "state", "start" and an optional "document" URI. The
 * synchronized methods serialize read-modify-write of the whole array; get returns a freshly
 * parsed object, so a change is kept only once it is passed to put. A recording's media is either
 * the stored document or recordings/<id>.ts under the app's files directory.
 */
package com.lorlatra.app;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordStore {
    static synchronized JSONArray list(Context c) {
        // Unparsable storage reads as an empty list, so callers see no recordings rather than an
        // error.
        try { return new JSONArray(c.getSharedPreferences("recordings", Context.MODE_PRIVATE)
                .getString("items", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    static synchronized JSONObject get(Context c, String id) {
        JSONArray records = list(c);
        for (int i = 0; i < records.length(); i++) {
            JSONObject o = records.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }
    static synchronized void put(Context c, JSONObject item) {
        JSONArray old = list(c), replaced = new JSONArray();
        boolean found = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i); if (o == null) continue;
            // A record with the same id is replaced in place, keeping its position, and a new id
            // is appended; non-object entries are dropped on rewrite.
            if (o.optString("id").equals(item.optString("id"))) { replaced.put(item); found = true; }
            else replaced.put(o);
        }
        if (!found) replaced.put(item);
        // Written synchronously so the record is stored before this returns.
        c.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("items", replaced.toString()).commit();
    }
    static synchronized void status(Context c, String id, String status) {
        JSONObject o = get(c, id); if (o == null) return;
        // An unknown id is ignored; the new status goes under "state".
        try { o.put("state", status); put(c, o); } catch (Exception ignored) {}
    }
    static String uri(Context c, String id) {
        JSONObject o = get(c, id);
        String saved = o == null ? "" : o.optString("document");
        // The stored document URI if there is one, otherwise a file: URI for the local .ts file.
        return saved.isEmpty() ? Uri.fromFile(file(c, id)).toString() : saved;
    }
    static boolean available(Context c, String id) {
        try {
            String saved = uri(c, id);
            // File URIs are checked by existence and document URIs by opening them read-only; any
            // exception counts as unavailable.
            if (saved.startsWith("file:")) return file(c, id).exists();
            ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(Uri.parse(saved), "r");
            boolean ok = pfd != null; if (pfd != null) pfd.close(); return ok;
        } catch (Exception e) { return false; }
    }
    static synchronized void delete(Context c, String id) {
        JSONObject o = get(c, id);
        if (o != null && !o.optString("document").isEmpty()) {
            try {
                // A false result from deleteDocument counts as a failure too.
                if (!DocumentsContract.deleteDocument(c.getContentResolver(),
                        Uri.parse(o.optString("document")))) throw new java.io.IOException();
            } catch (Exception e) {
                // Fail closed: keep the record if the document could not be deleted.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        android.widget.Toast.makeText(c, "The recording folder is unavailable. " +
                                "The recording was kept.", android.widget.Toast.LENGTH_LONG).show());
                return;
            }
        }
        JSONArray old = list(c), next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject record = old.optJSONObject(i);
            if (record == null || id.equals(record.optString("id"))) continue;
            next.put(record);
        }
        c.getSharedPreferences("recordings", Context.MODE_PRIVATE).edit().putString("items", next.toString()).commit();
        // The local file is removed as well; a missing file just returns false.
        file(c, id).delete();
    }
    static File file(Context c, String id) {
        // Only letters, digits and hyphens are accepted (a UUID passes), so the id cannot add path
        // separators or dots; anything else throws IllegalArgumentException.
        if (!id.matches("[a-zA-Z0-9-]+")) throw new IllegalArgumentException();
        File root = new File(c.getFilesDir(), "recordings");
        root.mkdirs();
        return new File(root, id + ".ts");
    }
}
