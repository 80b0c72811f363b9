// Stands in for the IPTV service's media: endless live MPEG-TS (/live/U/P/ID.ts), live HLS (/live/U/P/ID.m3u8 and
// its /hls/ segments), catch-up (/timeshift/..., finite TS with ranges) and VOD (/movie/, /series/: MP4 with ranges).
// Live and catch-up loop stubs/data/media/live.ts, rewriting PCR, PTS, DTS and continuity counters so time keeps rising.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves all media from one clip that clip() reads once and caches. Clip indexes every 188-byte
 * packet, and iteration(k) returns a copy whose PCR, PTS and DTS move on by k loop periods and
 * whose continuity counters carry on, so loops joined end to end play as one stream. Live TS sends
 * loops paced by the clock. It stops when the server stops, when drop bumps the channel's
 * generation, or when dropAfterBytes is reached, and it counts open connections per user. HLS
 * names loop numbers as segments, and catch-up and VOD go through ranged. The static maps and sets
 * are shared by all request threads.
 */
final class Media {
    private static final Map<String, Integer> open = new ConcurrentHashMap<>();
    private static final Map<String, Integer> drops = new ConcurrentHashMap<>();
    private static final Set<String> missing = ConcurrentHashMap.newKeySet();
    private static final Set<String> gone = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> durations = new ConcurrentHashMap<>();
    private static final long epoch = System.currentTimeMillis();
    private static Clip clip;

    private Media() {}

    static void reset() { missing.clear(); gone.clear(); }

    static void drop(String id) { drops.merge(id, 1, Integer::sum); }

    static void tsMissing(String id, boolean on) { if (on) missing.add(id); else missing.remove(id); }

    static void streamMissing(String id) { gone.add(id); }

    /** Open live .ts connections of this account (user_info.active_cons). */
    static int connections(String user) { return open.getOrDefault(user, 0); }

    static synchronized Clip clip() throws IOException {
        if (clip == null) clip = new Clip(StandIn.file("media/live.ts"));
        return clip;
    }

    /** Whole seconds of an MP4 in data/media, read from its mvhd box. */
    static long seconds(String file) throws IOException {
        Long known = durations.get(file);
        if (known != null) return known;
        byte[] b = StandIn.file("media/" + file);
        int[] moov = box(b, 0, b.length, "moov"), mvhd = box(b, moov[0] + 8, moov[0] + moov[1], "mvhd");
        int p = mvhd[0] + 8;
        boolean v1 = b[p] == 1;
        long scale = u32(b, p + (v1 ? 20 : 12));
        long duration = v1 ? (u32(b, p + 24) << 32) | u32(b, p + 28) : u32(b, p + 16);
        long seconds = Math.round((double) duration / scale);
        durations.put(file, seconds);
        return seconds;
    }

    private static long u32(byte[] b, int p) {
        return ((b[p] & 255L) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
    }

    private static int[] box(byte[] b, int from, int to, String type) throws IOException {
        for (int p = from; p + 8 <= to; ) {
            int size = (int) u32(b, p);
            if (new String(b, p + 4, 4, StandardCharsets.US_ASCII).equals(type)) return new int[]{p, size};
            if (size < 8) break;
            p += size;
        }
        throw new IOException("no " + type + " box");
    }

    // ---- live ----

    static void live(HttpExchange ex, String user, Map<String, Object> channel, String ext) throws Exception {
        String id = channel == null ? "" : String.valueOf(channel.get("id"));
        if (channel == null || gone.contains(id) || !(ext.equals("ts") || ext.equals("m3u8"))
                || ext.equals("ts") && (Json.bool(channel, "tsMissing") || missing.contains(id))) {
            StandIn.text(ex, 404, "No such stream");
            return;
        }
        Clip c = clip();
        if (ext.equals("m3u8")) { playlist(ex, c, id); return; }
        int generation = drops.getOrDefault(id, 0);
        long limit = Json.num(channel, "dropAfterBytes", 0);
        limit -= limit % 188;
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        open.merge(user, 1, Integer::sum);
        try {
            long start = System.currentTimeMillis(), sent = 0;
            for (long k = 0; ; k++) {
                // Two loops go out at once, then one per loop period, as a live source would send them.
                long due = start + (k - 1) * c.periodMs;
                for (long now; (now = System.currentTimeMillis()) < due; ) {
                    if (!StandIn.running || drops.getOrDefault(id, 0) != generation) return;
                    Thread.sleep(Math.min(100, due - now));
                }
                if (!StandIn.running || drops.getOrDefault(id, 0) != generation) return;
                byte[] b = c.iteration(k);
                if (limit > 0 && sent + b.length >= limit) {
                    out.write(b, 0, (int) (limit - sent));
                    out.flush();
                    return;
                }
                out.write(b);
                out.flush();
                sent += b.length;
            }
        } finally {
            open.merge(user, -1, Integer::sum);
        }
    }

    private static long sequence(Clip c) { return (System.currentTimeMillis() - epoch) / c.periodMs; }

    private static int window() throws IOException { return (int) Json.num(StandIn.settings(), "hlsWindow", 4); }

    private static void playlist(HttpExchange ex, Clip c, String id) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().split("/");
        int window = window();
        // The sequence counts loops since start, shifted so a full window exists at once.
        long last = sequence(c) + window, first = Math.max(0, last - window + 1);
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((c.periodMs + 999) / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n <= last; n++)
            m.append(String.format(Locale.US, "#EXTINF:%.3f,\n/hls/%s/%s/%s/%d.ts\n", c.periodMs / 1000.0, p[2], p[3], id, n));
        StandIn.send(ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void segment(HttpExchange ex, Map<String, Object> channel, String number) throws IOException {
        Clip c = clip();
        long n = number.matches("\\d{1,12}") ? Long.parseLong(number) : -1, last = sequence(c) + window();
        if (channel == null || n < 0 || n > last || n < last - 4L * window()) { StandIn.text(ex, 404, "No such segment"); return; }
        StandIn.send(ex, 200, "video/mp2t", c.iteration(n));
    }

    // ---- catch-up ----

    static void timeshift(HttpExchange ex, Map<String, Object> channel, String minutes, String start) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone(Iptv.zone()));
        long begin, now = System.currentTimeMillis();
        try { begin = f.parse(start).getTime(); } catch (Exception e) { StandIn.text(ex, 400, "Bad start"); return; }
        if (!minutes.matches("\\d{1,4}") || Integer.parseInt(minutes) < 1 || Integer.parseInt(minutes) > 1440) {
            StandIn.text(ex, 400, "Bad duration");
            return;
        }
        long days = channel == null ? 0 : Json.num(channel, "archiveDays", 0);
        if (days <= 0 || begin >= now || begin < now - days * 86_400_000L) { StandIn.text(ex, 404, "Not in the archive"); return; }
        Clip c = clip();
        long loops = (Integer.parseInt(minutes) * 60_000L + c.periodMs - 1) / c.periodMs, size = c.ts.length;
        ranged(ex, "video/mp2t", loops * size, (out, from, to) -> {
            for (long pos = from; pos <= to; ) {
                int off = (int) (pos % size), count = (int) Math.min(size - off, to - pos + 1);
                out.write(c.iteration(pos / size), off, count);
                pos += count;
            }
        });
    }

    // ---- VOD ----

    static void vod(HttpExchange ex, String file) throws IOException {
        if (file == null) { StandIn.text(ex, 404, "No such title"); return; }
        byte[] b = StandIn.file("media/" + file);
        ranged(ex, "video/mp4", b.length, (out, from, to) -> out.write(b, (int) from, (int) (to - from + 1)));
    }

    interface Body { void write(OutputStream out, long from, long to) throws IOException; }

    /** Sends length bytes, or the one range asked for with 206 and Content-Range (416 when outside). */
    static void ranged(HttpExchange ex, String type, long length, Body body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        // Only a single bytes range is understood, and an end past the length is clamped. Anything
        // else, including a list of several ranges, is ignored, and the whole body goes out with
        // 200 rather than a multipart 206, which HTTP allows.
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, length - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        if (!ex.getRequestMethod().equals("HEAD")) body.write(ex.getResponseBody(), from, to);
    }

    /** A short MPEG-TS clip that can be repeated with continuous timestamps and continuity counters. */
    static final class Clip {
        final byte[] ts;
        final long period, periodMs;
        private final int[] pid, index, count = new int[8192];
        private final boolean[] payload;

        Clip(byte[] data) throws IOException {
            ts = Arrays.copyOf(data, data.length / 188 * 188);
            pid = new int[ts.length / 188];
            index = new int[pid.length];
            payload = new boolean[pid.length];
            List<Long> video = new ArrayList<>();
            for (int i = 0; i < pid.length; i++) {
                int o = i * 188;
                if (ts[o] != 0x47) throw new IOException("not MPEG-TS");
                pid[i] = pid(ts, o);
                payload[i] = (ts[o + 3] & 0x10) != 0;
                index[i] = count[pid[i]];
                if (payload[i]) count[pid[i]]++;
                int p = pes(ts, o);
                if (p > 0 && (ts[p + 3] & 0xF0) == 0xE0 && (ts[p + 7] & 0x80) != 0) video.add(time(ts, p + 9));
            }
            // The loop lasts as long as its video frames; the clip's audio is made to fit it exactly.
            Collections.sort(video);
            if (video.size() < 2) throw new IOException("clip needs video frames");
            long span = video.get(video.size() - 1) - video.get(0);
            // The loop period is the video span plus one average frame gap, in 90 kHz ticks. For
            // example, frames at 0, 3000 and 6000 give a span of 6000 and a period of 9000, which
            // is 100 ms.
            period = span + span / (video.size() - 1);
            periodMs = period / 90;
        }

        private static int pid(byte[] b, int o) { return ((b[o + 1] & 0x1F) << 8) | (b[o + 2] & 255); }

        /** Loop k: timestamps moved on by k periods, continuity counters carried on. */
        byte[] iteration(long k) {
            byte[] b = ts.clone();
            long shift = k * period;
            for (int i = 0; i < pid.length; i++) {
                int o = i * 188;
                if (pid[i] == 0x1FFF) continue;
                long cc = k * count[pid[i]] + index[i] - (payload[i] ? 0 : 1);
                b[o + 3] = (byte) ((b[o + 3] & 0xF0) | (cc & 15));
                if ((b[o + 3] & 0x20) != 0 && (b[o + 4] & 255) > 0 && (b[o + 5] & 0x10) != 0) {
                    int p = o + 6;
                    long base = ((b[p] & 255L) << 25) | ((b[p + 1] & 255L) << 17) | ((b[p + 2] & 255L) << 9)
                            | ((b[p + 3] & 255L) << 1) | ((b[p + 4] & 255) >> 7);
                    base = (base + shift) & 0x1FFFFFFFFL;
                    b[p] = (byte) (base >> 25); b[p + 1] = (byte) (base >> 17); b[p + 2] = (byte) (base >> 9);
                    b[p + 3] = (byte) (base >> 1); b[p + 4] = (byte) ((b[p + 4] & 0x7F) | ((base & 1) << 7));
                }
                int p = pes(b, o);
                if (p < 0) continue;
                int flags = (b[p + 7] & 255) >> 6;
                if ((flags & 2) != 0) put(b, p + 9, time(b, p + 9) + shift);
                if (flags == 3) put(b, p + 14, time(b, p + 14) + shift);
            }
            return b;
        }

        /** Offset of a PES header with optional fields starting in this packet, or -1. */
        private static int pes(byte[] b, int o) {
            int afc = (b[o + 3] >> 4) & 3;
            if ((b[o + 1] & 0x40) == 0 || (afc & 1) == 0) return -1;
            int p = o + 4 + ((afc & 2) != 0 ? 1 + (b[o + 4] & 255) : 0);
            if (p + 19 > o + 188 || b[p] != 0 || b[p + 1] != 0 || b[p + 2] != 1) return -1;
            int id = b[p + 3] & 255;
            return id >= 0xC0 && id <= 0xEF ? p : -1;
        }

        private static long time(byte[] b, int p) {
            return (((b[p] >> 1) & 7L) << 30) | ((b[p + 1] & 255L) << 22) | (((b[p + 2] & 255) >> 1) << 15)
                    | ((b[p + 3] & 255) << 7) | ((b[p + 4] & 255) >> 1);
        }

        private static void put(byte[] b, int p, long v) {
            v &= 0x1FFFFFFFFL;
            b[p] = (byte) ((b[p] & 0xF0) | ((v >> 29) & 0x0E) | 1);
            b[p + 1] = (byte) (v >> 22);
            b[p + 2] = (byte) (((v >> 14) & 0xFE) | 1);
            b[p + 3] = (byte) (v >> 7);
            b[p + 4] = (byte) (((v << 1) & 0xFE) | 1);
        }
    }
}
