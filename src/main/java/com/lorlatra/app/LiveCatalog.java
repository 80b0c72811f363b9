package com.lorlatra.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the stored M3U playlist from the service's live categories and streams. */
final class LiveCatalog {
    /**
     * One entry per live stream, in the service's order, with the attributes Playlist reads and a
     * base/live/U/P/ID.ts URL (ServiceApi.live switches the extension for HLS).
     */
    static String playlist(String base, String user, String pass, String categoriesJson, String streamsJson) throws Exception {
        Map<String, String> names = new HashMap<>();
        JSONArray categories = new JSONArray(categoriesJson);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            names.put(ServiceApi.Item.clean(category, "category_id"), ServiceApi.Item.clean(category, "category_name"));
        }
        String prefix = base + "/live/" + ServiceApi.encode(user) + "/" + ServiceApi.encode(pass) + "/";
        JSONArray streams = new JSONArray(streamsJson);
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String id = ServiceApi.Item.clean(stream, "stream_id");
            // The id becomes the file name and the stream-id, so only digits are usable.
            if (!id.matches("[0-9]+")) continue;
            String group = names.get(ServiceApi.Item.clean(stream, "category_id"));
            int archiveDays = stream.optInt("tv_archive") == 1 ? stream.optInt("tv_archive_duration") : 0;
            out.append("#EXTINF:-1 tvg-logo=\"").append(attribute(ServiceApi.Item.clean(stream, "stream_icon")))
                    .append("\" group-title=\"").append(attribute(group == null ? "" : group))
                    .append("\" stream-id=\"").append(id)
                    .append("\" date-added=\"").append(attribute(ServiceApi.Item.clean(stream, "added")))
                    .append("\" archive-days=\"").append(archiveDays)
                    .append("\",").append(ServiceApi.Item.clean(stream, "name").replaceAll("[\\r\\n]+", " ").trim())
                    .append('\n').append(prefix).append(id).append(".ts\n");
        }
        return out.toString();
    }

    // A quoted attribute ends at the next quote and the entry at a line break.
    static String attribute(String value) {
        return value.replace('"', '\'').replaceAll("[\\r\\n]+", " ");
    }
}
