/*
 * Decides when a failed stream may be retried from a sibling URL and builds that URL.
 * canTryAlternate accepts HTTP 404 or 415, or, with no HTTP status, container and manifest parse
 * errors. alternate rewrites only plain http or https URLs with a host and no user info, query or
 * fragment.
 */
package com.lorlatra.app;

import androidx.media3.common.PlaybackException;

import java.net.URI;

final class MultiviewSource {
    private MultiviewSource() {}

    static boolean canTryAlternate(int status, int code) {
        // A nonzero HTTP status decides alone, so a 403 or 500 never leads to an alternate.
        if (status != 0) return status == 404 || status == 415;
        return code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
    }

    static String alternate(String watchUrl, String streamId) {
        if (watchUrl == null || streamId == null || !streamId.matches("[0-9]+")) return null;
        try {
            URI uri = URI.create(watchUrl);
            String raw = uri.getRawPath(), scheme = uri.getScheme();
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || (!"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme))) return null;
            // The numeric stream id must be the last path segment after two segments under live,
            // e.g. /live/a/b/123.ts becomes /live/a/b/123.m3u8.
            if (!raw.matches(".*/live/[^/]+/[^/]+/" + streamId + "\\.(ts|m3u8)")) return null;
            // Swap the extension between .ts and .m3u8, keeping the rest of the URL as given.
            return watchUrl.substring(0, watchUrl.lastIndexOf('.')) + (raw.endsWith(".ts") ? ".m3u8" : ".ts");
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
