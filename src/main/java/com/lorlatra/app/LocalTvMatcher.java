/*
 * Decides whether a channel belongs in My Local TV for a typed city. A channel qualifies only if
 * its group mentions "local" or its name contains a US-style call sign. The city and channel name
 * are then reduced to lowercase words, and the city must appear as whole words in the name.
 * Dallas/Fort Worth and Chicago inputs accept metro variants.
 */
package com.lorlatra.app;

import java.util.Locale;
import java.util.regex.Pattern;

/** Matches channel names against a chosen city. */
final class LocalTvMatcher {
    /**
     * Matches W or K followed by two or three letters, with an optional TV or DT suffix, in any
     * case, such as "KDFW-TV".
     */
    static final java.util.regex.Pattern CALLSIGN = java.util.regex.Pattern.compile(
            "\\b[WK][A-Z]{2,3}(?:[- ]?(?:TV|DT))?\\b", java.util.regex.Pattern.CASE_INSENSITIVE);
    static final String GROUP = "My Local TV";

    /**
     * Lowercases the text and turns each run of other characters into one space between words,
     * dropping any at the ends. Example: "Fort-Worth, TX" becomes "fort worth tx".
     */
    static String normal(String value) {
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (char ch : value.toLowerCase(Locale.US).toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                if (space && out.length() > 0) out.append(' ');
                out.append(ch);
                space = false;
            } else {
                space = true;
            }
        }
        return out.toString();
    }

    /**
     * Pads both strings with spaces so only whole words match: "dallas" is found in "fox dallas"
     * but not in "dallastown".
     */
    static boolean word(String text, String term) {
        return (" " + text + " ").contains(" " + term + " ");
    }

    static boolean matches(String cityText, String channelName, String group) {
        if (cityText.isEmpty()) return false;
        boolean localSlot = group.toLowerCase(Locale.US).contains("local");
        if (!localSlot && !CALLSIGN.matcher(channelName).find()) return false;

        String city = normal(cityText);
        String channel = normal(channelName);
        // Input made only of punctuation normalizes to empty and matches nothing.
        if (city.isEmpty()) return false;

        // Dallas/Fort Worth and Chicago accept their metro name variants.
        if (city.equals("dallas") || city.equals("dallas texas") || city.equals("dallas tx")
                || city.equals("fort worth") || city.equals("dallas fort worth")
                || city.equals("dallas fort worth texas") || city.equals("dallas fort worth tx")) {
            return word(channel, "dallas") || word(channel, "fort worth")
                    || word(channel, "ft worth");
        }
        if (city.equals("chicago") || city.equals("chicago illinois")
                || city.equals("chicago il")) {
            return word(channel, "chicago");
        }
        return word(channel, city);
    }

    /**
     * Returns true if any space-separated term in calls appears as a whole word in the text.
     */
    static boolean calls(String channelText, String calls) {
        for (String call : calls.split(" ")) if (word(channelText, call)) return true;
        return false;
    }
}
