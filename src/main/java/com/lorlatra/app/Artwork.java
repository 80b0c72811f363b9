package com.lorlatra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads posters, backdrops and channel logos from http(s) or content: addresses in the background.
 * One instance per screen; decoded bitmaps go into a process-wide cache, so an image warmed by one
 * screen is drawn at once by the next.
 */
final class Artwork {
    /**
     * Counted in KiB, an eighth of the heap. Keys are "size|address", so the same image decoded at
     * two sizes takes two entries. Cleared when the logo folder changes.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override protected int sizeOf(String key, Bitmap value) { return Math.max(1, value.getByteCount() / 1024); }
    };
    /**
     * The size get(uri) decodes to: about a poster on a 1080p screen.
     */
    static final int SIZE = 360;
    /**
     * Larger images are refused rather than held in memory.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    final Context context;
    final Runnable onLoaded;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Keys in flight, and keys that failed for this screen, which are not tried again while it is
     * open.
     */
    final Set<String> pending = ConcurrentHashMap.newKeySet(), failed = ConcurrentHashMap.newKeySet();
    volatile boolean closed;
    /**
     * The "logoCacheReset" value failed was kept under. Settings sets a new one when the logo
     * folder or its cache is reset, and StorageFolders then offers folder logos again.
     */
    long logoCacheReset;

    Artwork(Context context, Runnable onLoaded) {
        this.context = context;
        this.onLoaded = onLoaded;
        logoCacheReset = logoCacheReset();
    }

    long logoCacheReset() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("logoCacheReset", 0L);
    }

    Bitmap get(String uri) { return get(uri, SIZE); }

    /**
     * Returns the cached image, or null while it loads. onLoaded runs on the main thread once it
     * has loaded, or once it has failed (a failed content: logo then falls back to the playlist
     * logo in StorageFolders.logo).
     */
    Bitmap get(String uri, int size) {
        if (uri == null || uri.isEmpty()) return null;
        String key = size + "|" + uri;
        Bitmap image = cache.get(key);
        if (image == null) load(uri, size, key, true);
        return image;
    }

    /** Loads into the cache without a redraw. */
    void prefetch(String uri) {
        if (uri == null || uri.isEmpty()) return;
        String key = SIZE + "|" + uri;
        if (cache.get(key) == null) load(uri, SIZE, key, false);
    }

    void load(String uri, int size, String key, boolean notify) {
        if (closed) return;
        if (failed.contains(key)) {
            // Failures are kept until the logos are reset.
            long reset = logoCacheReset();
            if (reset == logoCacheReset) return;
            logoCacheReset = reset;
            failed.clear();
        }
        if (!pending.add(key)) return;
        try {
            worker.execute(() -> {
                Bitmap image = null;
                try { image = fetch(uri, size); } catch (Exception ignored) {}
                if (image != null) cache.put(key, image);
                else {
                    failed.add(key);
                    // StorageFolders remembers only content: addresses.
                    StorageFolders.failedLogo(uri);
                }
                pending.remove(key);
                if (notify) main.post(() -> { if (!closed) onLoaded.run(); });
            });
        } catch (RuntimeException rejected) { pending.remove(key); }
    }

    Bitmap fetch(String uri, int size) throws Exception {
        if (uri.startsWith("content:")) {
            try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                if (input == null) throw new IOException();
                return read(input, size);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Playlist.validateUrl(uri)).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream()) { return read(input, size); }
        } finally { connection.disconnect(); }
    }

    /**
     * Decodes an image with its longer side reduced toward max. The decoder rounds the sample size
     * down to a power of two, so a 1000 px image at max 128 is decoded at 1/4 (250 px). Returns null
     * when the data is not an image; over MAX_BYTES throws.
     */
    static Bitmap read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (bytes.size() + count > MAX_BYTES) throw new IOException("Image too large");
            bytes.write(buffer, 0, count);
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, max));
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Stops callbacks and drops queued loads. Cached bitmaps stay, since other screens draw them.
     */
    void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
