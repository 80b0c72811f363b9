/*
 * Measures HTTP response time and download throughput on the calling thread. run() makes three
 * small requests and keeps their median timing. It then downloads the payload up to twice,
 * stopping at 24 MiB or 8 seconds, and reports progress at most every 200 ms. Every connection
 * comes from open() and is attached to one SignInRequest that run() polls with check(). cancel()
 * may be called from another thread; it sets a flag and forwards to that request, and cancellation
 * or failure ends in an exception rather than a Result.
 */
package com.lorlatra.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

class SpeedTestTask {
    interface Progress { void update(String status, double mbps, long bytes); }

    /**
     * Immutable outcome: mbps from rate(), median responseMs, byte count and the download phase's
     * wall time in ns.
     */
    static final class Result {
        final double mbps;
        final long responseMs;
        final long bytes;
        final long durationNs;

        Result(double mbps, long responseMs, long bytes, long durationNs) {
            this.mbps = mbps;
            this.responseMs = responseMs;
            this.bytes = bytes;
            this.durationNs = durationNs;
        }
    }

    static final String ORIGIN = "https://downloads.example";
    static final String PAYLOAD = ORIGIN + "/releases/LorlaTra-0.17.22.apk";
    /**
     * 24 << 20 = 25,165,824 bytes.
     */
    static final long MAX_BYTES = 24L << 20;
    static final long SAMPLE_NS = 8_000_000_000L;
    /**
     * Published while run() uses the request and cleared in finally, so cancel() forwards only to
     * a live request.
     */
    volatile SignInRequest active;
    volatile boolean cancelled;

    void cancel() {
        cancelled = true;
        SignInRequest request = active;
        if (request != null) request.cancel();
    }

    Result run(Progress progress) throws Exception {
        try (SignInRequest request = new SignInRequest(25000L)) {
            active = request;
            // Catches a cancel that arrived before active was assigned and so was not forwarded.
            if (cancelled) throw new InterruptedIOException();
            long[] latencies = new long[3];
            for (int i = 0; i < latencies.length; i++) {
                progress.update("Checking server response…", 0, 0);
                HttpURLConnection latency = open(ORIGIN + "/releases/latest.json", request);
                try {
                    // HttpURLConnection connects lazily, so timing from before getResponseCode
                    // includes connecting and receiving the headers.
                    long start = System.nanoTime();
                    if (latency.getResponseCode() != 200) throw new IOException();
                    latencies[i] = (System.nanoTime() - start) / 1_000_000L;
                    try (InputStream input = latency.getInputStream()) {
                        byte[] small = new byte[1024]; int count = 0, read;
                        while ((read = input.read(small)) != -1) {
                            request.check(); count += read;
                            // A body over 16 KiB fails the whole run.
                            if (count > 16 * 1024) throw new IOException();
                        }
                    }
                } finally {
                    request.detach(latency);
                    latency.disconnect();
                }
            }
            // The sorted middle element is the median: timings 40, 55 and 300 ms give 55.
            Arrays.sort(latencies);

            long start = System.nanoTime(), lastUpdate = start, bytes = 0;
            int transfers = 0;
            progress.update("Measuring download speed…", 0, 0);
            while (transfers < 2 && bytes < MAX_BYTES && System.nanoTime() - start < SAMPLE_NS) {
                request.check();
                if (cancelled) throw new InterruptedIOException();
                HttpURLConnection download = open(PAYLOAD, request);
                try {
                    if (download.getResponseCode() != 200) throw new IOException();
                    String type = download.getContentType();
                    if (type == null || !type.startsWith("application/vnd.android.package-archive")) {
                        throw new IOException();
                    }
                    try (InputStream input = download.getInputStream()) {
                        byte[] buffer = new byte[32 * 1024]; int read;
                        // The read length is capped to the remaining budget, so bytes never
                        // exceeds MAX_BYTES; with 10240 bytes left, at most 10240 are read.
                        while (bytes < MAX_BYTES && (read = input.read(buffer, 0,
                                (int) Math.min(buffer.length, MAX_BYTES - bytes))) != -1) {
                            request.check();
                            if (cancelled) throw new InterruptedIOException();
                            bytes += read;
                            long now = System.nanoTime();
                            if (now - lastUpdate >= 200_000_000L) {
                                lastUpdate = now;
                                progress.update("Measuring download speed…", rate(bytes, now - start), bytes);
                            }
                            // The time limit is checked per chunk, so a slow payload stops at 8 s;
                            // the cut transfer still counts toward the two.
                            if (now - start >= SAMPLE_NS) break;
                        }
                    }
                    ++transfers;
                } finally {
                    request.detach(download);
                    download.disconnect();
                }
            }
            request.check();
            // A run with no data fails instead of reporting 0 Mbps.
            if (cancelled || bytes == 0) throw new IOException();
            long duration = System.nanoTime() - start;
            return new Result(rate(bytes, duration), latencies[latencies.length / 2], bytes, duration);
        } finally {
            active = null;
        }
    }

    HttpURLConnection open(String url, SignInRequest request) throws Exception {
        request.check();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url + "?speedtest=" + System.nanoTime()).openConnection();
        // Timeouts are 5 s, or less if the request's remaining() is smaller.
        connection.setConnectTimeout(Math.min(5000, request.remaining()));
        connection.setReadTimeout(Math.min(5000, request.remaining()));
        // Redirects are not followed; a redirect status is not 200, so the caller throws.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding makes the counted bytes the transferred payload bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        request.attach(connection);
        return connection;
    }

    /**
     * Bytes × 8 bits ÷ (ns / 1e9 s) ÷ 1e6 simplifies to bytes × 8000 / ns Mbps: 12,500,000 bytes
     * in 1e9 ns gives 100.0; zero or negative input gives 0.
     */
    static double rate(long bytes, long durationNs) {
        return bytes <= 0 || durationNs <= 0 ? 0 : (bytes * 8000.0) / durationNs;
    }
}
