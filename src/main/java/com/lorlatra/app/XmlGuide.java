/*
 * Downloads an XMLTV program guide for a playlist account into a per-account SQLite file and reads
 * back one stream's listings from it. update first fetches the live stream list to map stream ids
 * to guide channel ids. It then makes at most six requests to follow redirects to the guide
 * download. It unwraps gzip when the body starts with the gzip magic bytes, caps the size, and
 * passes the stream to importGuide. importGuide replaces the mapping and the listing window in one
 * transaction and stamps meta only when listings matched. read joins programs to mapping by stream
 * id.
 */
package com.lorlatra.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class XmlGuide {
   /**
    * The file name comes from cacheScope, so each account scope keeps a separate guide database.
    */
   static File file(Context c, ServiceApi api) { return new File(c.getFilesDir(), "guide-" + api.cacheScope + ".db"); }
    /**
     * Creates any missing tables on every open, and the caller must close the returned handle;
     * write-ahead logging lets the read-only connection in read query while an import writes.
     */
    static SQLiteDatabase open(Context c, ServiceApi api) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file(c, api), null);
        db.enableWriteAheadLogging();
        // The (channel,start) key makes a later INSERT OR REPLACE for the same channel and start
        // overwrite the earlier listing.
        db.execSQL("CREATE TABLE IF NOT EXISTS programs(channel TEXT,start INTEGER,end INTEGER,title TEXT,description TEXT,PRIMARY KEY(channel,start))");
        db.execSQL("CREATE TABLE IF NOT EXISTS mapping(stream TEXT PRIMARY KEY,channel TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(updated INTEGER)");
        return db;
    }
    static long updated(Context c, ServiceApi api) {
        try (SQLiteDatabase db = open(c, api);
             Cursor cursor = db.rawQuery("SELECT updated FROM meta", null)) {
            // Returns 0 when meta is empty, as before any successful import or after clear.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
    static List<GuideData.Program> read(Context c, ServiceApi api, String stream) {
        List<GuideData.Program> out = new ArrayList<>();
        // Skips a missing file so reading never creates the database.
        if (!file(c, api).exists()) return out;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file(c, api).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT p.start,p.end,p.title,p.description FROM programs p JOIN mapping m ON m.channel=p.channel WHERE m.stream=? AND p.end>? ORDER BY p.start",
                     new String[]{stream, Long.toString(System.currentTimeMillis() - 14 * 86400000L)})) {
            while (cursor.moveToNext()) out.add(new GuideData.Program(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3)));
        }
        return out;
    }
    /**
     * Leaves the mapping table in place; emptying meta makes updated report 0.
     */
    static void clear(Context c, ServiceApi api) { try (SQLiteDatabase db = open(c, api)) {db.execSQL("DELETE FROM programs");db.execSQL("DELETE FROM meta");} }
    static long timestamp(String value) {
        try {
            // A bare 14-digit value gets " +0000" appended so it parses as UTC. Non-lenient
            // parsing rejects out-of-range fields, and any failure, including a null value failing
            // on trim, returns 0.
            value = value.trim(); if (value.length() == 14) value += " +0000";
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            format.setLenient(false); return format.parse(value).getTime();
        } catch (Exception e) { return 0; }
    }
    static synchronized int update(Context c, ServiceApi api) throws Exception {
        JSONArray streams = new JSONArray(api.request("get_live_streams"));
        Map<String,String> mapping = new HashMap<>();
        // Streams whose epg_channel_id is empty or the literal string "null" are left out of the
        // map.
        for (int i = 0; i < streams.length(); i++) {JSONObject stream = streams.getJSONObject(i); String channel = stream.optString("epg_channel_id", ""); if (!channel.isEmpty() && !channel.equals("null")) mapping.put(stream.optString("stream_id"), channel);}
        if (mapping.isEmpty()) throw new IOException("No guide channel mapping");
        String url = api.root + "/xmltv.php?username=" + ServiceApi.encode(api.user) + "&password=" + ServiceApi.encode(api.password);
        // Counted once for the whole download, however many redirects follow.
        HttpTransport.requests.incrementAndGet();
        for (int hop = 0; hop < 6; hop++) {
            // Redirects are followed by hand so every hop's URL goes back through
            // Playlist.validateUrl.
            HttpURLConnection con = (HttpURLConnection) new URL(Playlist.validateUrl(url)).openConnection(); con.setConnectTimeout(15000); con.setReadTimeout(30000); con.setInstanceFollowRedirects(false); con.setRequestProperty("Accept-Encoding","gzip");
            try {
                int status = con.getResponseCode();
                // continue still runs the finally block, so each redirected connection is
                // disconnected.
                if (status >= 300 && status < 400) {url = HttpTransport.redirect(url, con.getHeaderField("Location")); continue;}
                if (status != 200) throw new IOException("Guide download unavailable");
                try (InputStream raw = con.getInputStream();
                     BufferedInputStream peek = new BufferedInputStream(raw)) {
                    InputStream body;
                    // Detect the gzip magic bytes regardless of the Content-Encoding header
                    peek.mark(2); int first=peek.read(), second=peek.read(); peek.reset(); body = first==31&&second==139?new GZIPInputStream(peek):peek;
                    // Caps the decompressed size and aborts when the thread is interrupted
                    try (InputStream limited = new FilterInputStream(body) {
                        // End of stream (-1) adds nothing; more than 268,435,456 decompressed
                        // bytes (256 MiB), or an interrupted thread, aborts the read and so rolls
                        // back the import.
                        long total; void check(int count) throws IOException { if (count > 0) total += count; if (total > 256L*1024L*1024L || Thread.currentThread().isInterrupted()) throw new IOException("Guide import interrupted or too large"); }
                        public int read() throws IOException { int value = super.read(); check(value < 0 ? 0 : 1); return value; }
                        public int read(byte[] data, int off, int len) throws IOException { int count = in.read(data, off, len); check(count); return count; }
                    }) {
                        return importGuide(c, api, mapping, limited);
                    }
                }
            } finally { con.disconnect(); }
        }
        throw new IOException("Guide redirect limit");
    }
    static int importGuide(Context c, ServiceApi api, Map<String,String> mapping, InputStream source) throws Exception {
        Set<String> channels = new HashSet<>(mapping.values());
        // With the default of "7" days, oldest is now minus 604,800,000 ms; a non-numeric
        // preference makes parseLong throw before the database is opened.
        long now = System.currentTimeMillis(), oldest = now - Long.parseLong(EpgStore.prefs(c).getString("epgPastDays", "7")) * 86400000L;
        try (SQLiteDatabase db = open(c, api)) {
            db.beginTransaction();
            try {
                // Listings that end in the future or before oldest are removed. Past listings
                // inside the window survive even if the new feed omits them.
                db.execSQL("DELETE FROM programs WHERE end>? OR end<=?", new Object[]{now, oldest}); db.execSQL("DELETE FROM mapping");
                try (SQLiteStatement map = db.compileStatement("INSERT OR REPLACE INTO mapping VALUES(?,?)")) {
                    for (Map.Entry<String,String> e : mapping.entrySet()) { map.bindString(1,e.getKey()); map.bindString(2,e.getValue()); map.executeInsert(); }
                }
                // Namespace processing is off so tag names compare as written; a null encoding
                // lets the parser detect it from the document.
                XmlPullParser parser = Xml.newPullParser(); parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false); parser.setInput(source,null);
                try (SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO programs VALUES(?,?,?,?,?)")) {
                    int event = parser.getEventType(), imported = 0; String channel="", title="", description=""; long start=0,end=0; boolean ok=false,tv=false; while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            String name = parser.getName(); if (name.equals("tv")) tv=true;
                            // A programme counts only if its channel is mapped, both times parse,
                            // stop is after start, and it ends after oldest; a missing channel
                            // attribute gives null, which the set does not contain.
                            if (name.equals("programme")) { channel=parser.getAttributeValue(null,"channel"); start=timestamp(parser.getAttributeValue(null,"start")); end=timestamp(parser.getAttributeValue(null,"stop")); ok=channels.contains(channel)&&start>0&&end>start&&end>oldest; title=""; description=""; }
                            else if (ok && name.equals("title")) title=parser.nextText(); else if (ok && name.equals("desc")) description=parser.nextText();
                        } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                            // With the epgDescriptions preference off, an empty description is
                            // stored instead.
                            if (ok) {insert.bindString(1,channel);insert.bindLong(2,start);insert.bindLong(3,end);insert.bindString(4,title);insert.bindString(5,EpgStore.prefs(c).getBoolean("epgDescriptions",true)?description:"");insert.executeInsert();imported++;}
                            ok=false;
                        }
                        event=parser.next();
                    }
                    // Throwing here skips setTransactionSuccessful, so the deletions above roll
                    // back and the previous guide stays. meta always holds a single row with the
                    // import time.
                    if (!tv||imported==0) throw new IOException("No matching guide listings"); db.execSQL("DELETE FROM meta"); db.execSQL("INSERT INTO meta VALUES(?)",new Object[]{now}); db.setTransactionSuccessful(); return imported;
                }
            } finally { db.endTransaction(); }
        }
    }
}
