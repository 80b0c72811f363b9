package com.lorlatra.app;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decoder state of one player, shared with the player that replaces it on a hard recovery.
 * Decoders that failed while playing the current source are left out, and after a runtime
 * failure software decoders go first for that mime type. A new source starts clean. The codec
 * selector calls in on the playback thread, everything else on the main thread.
 */
final class LiveDecoderFallback {
    private static final AtomicInteger sessions = new AtomicInteger();

    final int id = sessions.incrementAndGet();
    private String source;
    /** Entries are "mime decoderName". */
    private final Set<String> excluded = new HashSet<>();
    private final Set<String> softwareFirst = new HashSet<>();
    private boolean video;

    synchronized void source(String uri) {
        if (uri == null || uri.equals(source)) return;
        source = uri;
        excluded.clear();
        softwareFirst.clear();
        video = false;
    }

    /** True only when this call newly excludes the decoder, so a repeated report changes nothing. */
    synchronized boolean failed(String mime, String codecName, boolean runtime) {
        if (!excluded.add(mime + " " + codecName)) return false;
        if (runtime) softwareFirst.add(mime);
        return true;
    }

    synchronized boolean excluded(String mime, String decoderName) {
        return excluded.contains(mime + " " + decoderName);
    }

    /**
     * Ascending sort key: hardware first unless software was requested or a decoder of this mime
     * type failed at runtime. Decoders that are neither sit in between.
     */
    synchronized int rank(String mime, boolean hardware, boolean softwareOnly, boolean softwarePreferred) {
        int rank = hardware ? 0 : softwareOnly ? 2 : 1;
        return softwarePreferred || softwareFirst.contains(mime) ? 2 - rank : rank;
    }

    /** Sticky for the current source once a video track has been selected. */
    synchronized boolean videoExpected(boolean videoSelected) {
        if (videoSelected) video = true;
        return video;
    }
}
