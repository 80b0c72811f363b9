/*
 * Turns a guide JSON response into a list of programs sorted by start time, and can shift them by
 * a user setting. parse reads the "epg_listings" array, converts second timestamps to milliseconds
 * and Base64-decodes the text fields; offset then applies the "epgShift" minutes from settings to
 * build a new list.
 */
package com.lorlatra.app;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuideData {
    static final class Program {
        final long start;
        final long end;
        final String title;
        final String description;

        Program(long start, long end, String title, String description) {
            this.start = start;
            this.end = end;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * A missing listings array gives an empty list; an unparsable body or a row that is not an
     * object throws JSONException.
     */
    static List<Program> parse(String json) throws JSONException {
        JSONArray rows = new JSONObject(json).optJSONArray("epg_listings");
        List<Program> programs = new ArrayList<>();
        if (rows == null) return programs;

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long start = row.optLong("start_timestamp", 0) * 1000L;
            long end = row.optLong("stop_timestamp", 0) * 1000L;
            // Rows with a missing or zero start, or with an end that is not after the start, are
            // skipped; a start of 1,000 s becomes 1,000,000 ms.
            if (start <= 0 || end <= start) continue;

            programs.add(new Program(
                    start,
                    end,
                    decode(row.optString("title")),
                    decode(row.optString("description"))));
        }

        programs.sort(Comparator.comparingLong(item -> item.start));
        return programs;
    }

    /**
     * A setting of "-60" moves every program one hour earlier (−3,600,000 ms); with a zero shift
     * the given list itself is returned rather than a copy.
     */
    static List<Program> offset(Context context, List<Program> programs) {
        long shift = Long.parseLong(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("epgShift", "0")) * 60000L;
        if (shift == 0) return programs;
        List<Program> shifted = new ArrayList<>();
        for (Program p : programs) {
            shifted.add(new Program(p.start + shift, p.end + shift, p.title, p.description));
        }
        return shifted;
    }

    /**
     * Text that cannot be decoded as Base64 is returned unchanged.
     */
    static String decode(String value) {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return value;
        }
    }
}
