/*
 * Fetches a signed remote configuration, caches its brand images and serves the stored service URL
 * and decoded logos. sync downloads a JSON envelope, verifies the payload signature, accepts only
 * schema 1 with a revision above the stored one, checks the new service URL, downloads and
 * hash-checks both logos, and only then commits URL, hashes and revision in one edit. logo and
 * wideLogo look up a two-entry bitmap cache keyed by kind, hash and screen density, and on a miss
 * decode the cached file or fall back to a bundled drawable.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppConfig {
    /**
     * Returned by serviceUrl until a sync has stored a URL.
     */
    static final String DEFAULT_URL = "http://service.example:25461";
    private static final String DIR = "https://config.example/";
    /**
     * Byte cap for the configuration document.
     */
    private static final int MAX = 65536;
    /** Decoded brand bitmaps keyed by hash and screen density. */
    static final LruCache<String, Bitmap> brandCache = new LruCache<>(2);

    static String serviceUrl(Context c) {
        return c.getSharedPreferences("remote-config", Context.MODE_PRIVATE)
                .getString("service_url", DEFAULT_URL);
    }

    static byte[] download(String raw, int limit) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Playlist.validateUrl(raw)).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(4000);
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != 200) throw new IOException();
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                int r;
                while ((r = in.read(b)) != -1) {
                    // Checked before each write so the buffer never passes limit: holding 65000
                    // bytes with limit 65536, a further 8192-byte read fails.
                    if (out.size() + r > limit) throw new IOException();
                    out.write(b, 0, r);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on both success and failure.
            conn.disconnect();
        }
    }

    /** Applies a remote config only after its signature, schema and a newer
     * revision check out. */
    static void sync(Context c) {
        try {
            JSONObject doc = new JSONObject(new String(
                    download(DIR + "app-config.json", MAX), "UTF-8"));
            // The payload is verified as raw bytes before it is parsed.
            byte[] payload = Base64.decode(doc.getString("payload"), Base64.DEFAULT);
            // A bad signature returns quietly and keeps the stored config.
            if (!ConfigSignature.verify(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoVDdkL1zrvjfkbn0wor9KoQk56aW+AW4CFjVVAreA4d3e95QHHPuIgbM5Z7KQ1r+/Ai1Hp5fQcodeSfQznJzZaB72so5Ofia+9V4ebW0epVKsKcZy9sXatOGYQBTZ95YdIZDprY37s5EN1BFM4f+HCLVbT2CJMs9LDPP7JzAw0hoJpc2EO6gmn9VweW+tBBAbvn/foJ7E6HzMUOICKib5oZWurSBctNRtu35glMVSN0SVJJ6YzbCWbFpWG+vhl6XhJOWrU4WHrTayNX0FiWwBxlZ9UjFpizb9IHKvngY2Y0nTVwcX5d/KvH+AZmdNDuZX+obRvmVm3EhVOaXceesnQIDAQAB",
                    Base64.DEFAULT), payload, Base64.decode(doc.getString("signature"),
                    Base64.DEFAULT))) return;
            JSONObject config = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            SharedPreferences p = c.getSharedPreferences("remote-config", Context.MODE_PRIVATE);
            long revision = config.getLong("revision");
            // Revision must strictly rise: with 5 stored, revision 5 or lower is ignored, and no
            // stored revision counts as 0.
            if (config.getInt("schema") != 1 || revision <= p.getLong("revision", 0L)) return;
            String raw = Playlist.validateUrl(config.getString("service_url"));
            // Trailing slashes are stripped, so a URL ending in two slashes ends with none.
            raw = raw.replaceAll("/+$", "");
            URI uri = new URI(raw);
            // User info, a query or a fragment makes the URL unacceptable; the exception reaches
            // the catch and nothing is saved.
            if (uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IOException();
            }
            // A missing logo hash comes back empty, which cacheLogo skips and the decoders treat
            // as no cached file.
            String logoHash = config.optString("logo_sha256");
            String wideHash = config.optString("wide_logo_sha256");
            // Cache both brand assets before changing the URL, so a partial
            // network failure never publishes a new service with stale branding.
            cacheLogo(c, config, "logo", logoHash);
            cacheLogo(c, config, "wide_logo", wideHash);
            // All four values go in one synchronous commit, so readers see either the whole old
            // set or the whole new one.
            p.edit()
                    .putString("service_url", raw)
                    .putString("logo_sha256", logoHash)
                    .putString("wide_logo_sha256", wideHash)
                    .putLong("revision", revision)
                    .commit();
        } catch (Exception ignored) {
            // Keep the current configuration.
        }
    }

    static void cacheLogo(Context c, JSONObject config, String prefix, String hash) throws Exception {
        if (hash.isEmpty()) return;
        // Only a 64-character lowercase hex digest is accepted, which also keeps path characters
        // out of the file name below.
        if (!hash.matches("[a-f0-9]{64}")) throw new IOException();
        File file = new File(c.getFilesDir(), "brand-" + hash + ".png");
        // Files are named by content hash, so an existing file already passed the check and is not
        // fetched again.
        if (file.exists()) return;
        byte[] image = download(config.getString(prefix + "_url"), 4 * 1024 * 1024);
        StringBuilder actual = new StringBuilder();
        // Hex-encodes the digest in lowercase to compare against hash.
        for (byte digestByte : java.security.MessageDigest.getInstance("SHA-256").digest(image)) {
            actual.append(String.format("%02x", digestByte));
        }
        if (!hash.equals(actual.toString())) throw new IOException();
        android.graphics.BitmapFactory.Options decoded = new android.graphics.BitmapFactory.Options();
        // Reads only the header for dimensions; a failed decode leaves width -1 and is rejected by
        // the range check.
        decoded.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length, decoded);
        if (decoded.outWidth < 1 || decoded.outHeight < 1
                || decoded.outWidth > 4096 || decoded.outHeight > 4096) throw new IOException();
        // failWrite discards a partial write, so a readable brand file is always complete.
        android.util.AtomicFile atomic = new android.util.AtomicFile(file);
        java.io.FileOutputStream out = atomic.startWrite();
        try { out.write(image); atomic.finishWrite(out); }
        catch (Exception e) { atomic.failWrite(out); throw e; }
    }

    /** Cached wide logo, else the bundled drawable. */
    static synchronized android.graphics.Bitmap wideLogo(Context c) {
        // The key carries hash and density, so a new logo or density change misses instead of
        // returning an old bitmap.
        String hash = c.getSharedPreferences("remote-config", Context.MODE_PRIVATE).getString("wide_logo_sha256", "");
        String key = "wide:" + hash + ':' + c.getResources().getDisplayMetrics().densityDpi;
        // Both getters synchronize on the class, so concurrent callers decode once and share the
        // cached bitmap.
        android.graphics.Bitmap cached = brandCache.get(key);
        // A recycled bitmap counts as a miss and is decoded again.
        if (cached != null && !cached.isRecycled()) return cached;
        android.graphics.Bitmap bitmap = decodeWideLogo(c);
        if (bitmap != null) brandCache.put(key, bitmap);
        return bitmap;
    }

    static android.graphics.Bitmap decodeWideLogo(Context c) {
        String hash = c.getSharedPreferences("remote-config", Context.MODE_PRIVATE).getString("wide_logo_sha256", "");
        android.graphics.BitmapFactory.Options options =
                new android.graphics.BitmapFactory.Options();
        // inScaled false stops density scaling of the bundled drawable; inSampleSize 4 divides
        // each side by four, so 2048x512 decodes as 512x128.
        options.inScaled = false;
        options.inSampleSize = 4;
        // An empty or malformed hash, or an unreadable file, falls through to the bundled
        // drawable.
        if (hash.matches("[a-f0-9]{64}")) {
            android.graphics.Bitmap cached = android.graphics.BitmapFactory.decodeFile(
                    new File(c.getFilesDir(), "brand-" + hash + ".png").getPath(), options);
            if (cached != null) return cached;
        }
        return android.graphics.BitmapFactory.decodeResource(c.getResources(),
                R.drawable.expanded_logo, options);
    }

    /** Cached square logo, else the bundled drawable. */
    static synchronized android.graphics.Bitmap logo(Context c) {
        String hash = c.getSharedPreferences("remote-config", Context.MODE_PRIVATE).getString("logo_sha256", "");
        String key = "square:" + hash + ':' + c.getResources().getDisplayMetrics().densityDpi;
        android.graphics.Bitmap cached = brandCache.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        android.graphics.Bitmap bitmap = decodeLogo(c);
        if (bitmap != null) brandCache.put(key, bitmap);
        return bitmap;
    }

    static android.graphics.Bitmap decodeLogo(Context c) {
        String hash = c.getSharedPreferences("remote-config", Context.MODE_PRIVATE).getString("logo_sha256", "");
        if (hash.matches("[a-f0-9]{64}")) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // The cached square logo decodes at half width and height, while the bundled fallback
            // below uses default options.
            options.inSampleSize = 2;
            android.graphics.Bitmap cached = android.graphics.BitmapFactory.decodeFile(
                    new File(c.getFilesDir(), "brand-" + hash + ".png").getPath(), options);
            if (cached != null) return cached;
        }
        return android.graphics.BitmapFactory.decodeResource(c.getResources(), R.drawable.in_app_logo);
    }
}
