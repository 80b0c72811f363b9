/*
 * Checks an archive programme and turns it into a timeshift path. The path holds the base without
 * trailing slashes, the URL-encoded credentials, the length rounded up to whole minutes, the start
 * time in the service time zone and the numeric stream id with a .ts suffix.
 */
package com.lorlatra.app;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds an Xtream timeshift path and expresses the programme's start time in the service time zone.
 */
final class CatchupPath {
    static String build(String base, String username, String password, String streamId,
                        long startMilliseconds, long endMilliseconds, String serviceTimeZoneId) {
        // The stream id must be all digits, and the programme must start after zero and last more
        // than 0 ms and at most one day (86,400,000 ms).
        if (!streamId.matches("[0-9]+") || startMilliseconds <= 0
                || endMilliseconds <= startMilliseconds
                || endMilliseconds - startMilliseconds > 86_400_000L) {
            throw new IllegalArgumentException("Invalid archive program");
        }
        // TimeZone.getTimeZone falls back to GMT for unknown IDs, so an ID not in the available
        // list is rejected here instead.
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(serviceTimeZoneId)) {
            throw new IllegalArgumentException("Unknown service time zone");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(serviceTimeZoneId));
        // Rounds up to whole minutes: 90,001 ms gives (90,001 + 59,999) / 60,000 = 2, while
        // exactly 60,000 ms gives 1.
        long minutes = (endMilliseconds - startMilliseconds + 59_999L) / 60_000L;
        return base.replaceAll("/+$", "") + "/timeshift/" + encode(username) + "/" + encode(password)
                + "/" + minutes + "/" + format.format(new Date(startMilliseconds))
                + "/" + streamId + ".ts";
    }

    static String encode(String value) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+". A literal plus is already
            // %2B, so this replace only turns spaces into %20 for path segments.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception unused) {
            throw new IllegalArgumentException();
        }
    }
}
