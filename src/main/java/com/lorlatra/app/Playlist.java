/*
 * Parses M3U text into a list of Channel objects. Each #EXTINF line sets pending metadata, and the
 * next non-comment line is resolved against the base URL, validated and turned into a channel,
 * after which the metadata resets. Lines with bad URLs are skipped and duplicate URLs are dropped.
 * A missing header, an empty result or more than 30,000 channels raises IllegalArgumentException.
 */
package com.lorlatra.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Minimal M3U parser. Supports quoted EXTINF attributes and relative stream URLs. */
public final class Playlist {
    /**
     * Every field is final except added, which parse sets after construction.
     */
    public static final class Channel {
        public final String name, group, url, streamId, logo; public long added; public final int archiveDays;
        Channel(String n, String g, String u, String s, String l) { this(n, g, u, s, l, 0); }
        Channel(String n, String g, String u, String s, String l, int archiveDays) { this.archiveDays = archiveDays; name=n; group=g; url=u; streamId=s; logo=l; }
        Channel(String n, String g, String u) { this(n, g, u, "", ""); }
    }
    private static String attribute(String line, String key) {
        // The key is quoted so it matches literally, and only double-quoted values are found; a
        // missing attribute gives "".
        Matcher m = Pattern.compile(Pattern.quote(key) + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
        return m.find() ? m.group(1) : "";
    }
    public static String validateUrl(String raw) {
        URI uri = URI.create(raw.trim());
        // Only http or https addresses with a host and no user info pass. URI.create throws
        // IllegalArgumentException for malformed input, so every rejection surfaces as that type.
        if (!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null)
            throw new IllegalArgumentException("Enter a valid HTTP or HTTPS address.");
        return uri.toASCIIString();
    }
    public static List<Channel> parse(String text, String base) {
        // The BOM is stripped only for the header check; the loop below splits the original text
        // again and strips each line itself.
        String clean = text.replace("\uFEFF", "").trim();
        if (!clean.startsWith("#EXTM3U")) throw new IllegalArgumentException("The service did not return an M3U playlist.");
        List<Channel> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        String name = "", group = "Other", streamId = "", logo=""; long added=0L; int archiveDays=0;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.replace("\uFEFF", "").trim();
            if (line.startsWith("#EXTINF:")) {
                int index = -1; boolean quoted = false;
                // The first comma outside double quotes separates attributes from the display
                // name. For example, #EXTINF:-1 group-title="A, B",News gives the name "News".
                for (int i = 0; i < line.length(); i++) { char ch = line.charAt(i); if (ch=='"') quoted = !quoted; else if (ch==',' && !quoted) { index=i; break; } }
                name = index >= 0 ? line.substring(index + 1).trim() : "Channel";
                Matcher gm = Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
                // A missing or blank group-title becomes "Other".
                group = gm.find() ? gm.group(1).trim() : "Other"; if (group.isEmpty()) group = "Other";
                try { added = Long.parseLong(attribute(line, "date-added")); } catch (Exception ignored) { added = 0; }
                streamId = attribute(line, "stream-id"); logo = attribute(line, "tvg-logo");
                // archive-days is clamped to 0 to 30, so "45" becomes 30 and "-2" becomes 0; a
                // missing or non-numeric value gives 0.
                try { archiveDays = Math.max(0, Math.min(30, Integer.parseInt(attribute(line, "archive-days")))); } catch (Exception ignored) { archiveDays = 0; }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    String url = validateUrl(URI.create(base).resolve(line).toString());
                    // A repeated URL is skipped, so the first entry's metadata wins.
                    if (seen.add(url)) {
                        // A URL line with no preceding name is numbered from the channels kept so
                        // far.
                        if (name.isEmpty()) name = "Channel " + (out.size()+1);
                        try {
                            Channel channel = new Channel(name, group, url, streamId, logo, archiveDays);
                            channel.added = added;
                            out.add(channel);
                        } catch (IllegalArgumentException ignored) {
                            // A malformed catalog item is skipped instead of failing the entire source.
                        }
                    }
                } catch (IllegalArgumentException ignored) { }
                // Checked after every URL line, so the 30,001st channel aborts the whole parse.
                if (out.size() > 30_000) throw new IllegalArgumentException("This playlist exceeds the preview's 30,000-item limit.");
                // This reset stops the next URL line from inheriting the previous entry's name,
                // group, id, logo, archive days or date added.
                name=""; group="Other"; streamId=""; logo=""; archiveDays=0; added=0;
            }
        }
        // Raised when no line produced a valid, unique stream.
        if (out.isEmpty()) throw new IllegalArgumentException("No supported streams were found in this playlist.");
        return out;
    }
}
