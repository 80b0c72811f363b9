/*
 * Turns logo file names into lookup keys by removing a common image extension, trimming and
 * lowercasing; loose also drops every non-letter, non-digit, so "Fox News.PNG" gives "fox news"
 * and "foxnews".
 */
package com.lorlatra.app;

import java.util.Locale;

/** Normalizes logo file names into lookup keys. */
final class LogoNames {
    static String key(String name) {
        return name.replaceFirst("(?i)\\.(png|jpg|jpeg|webp|gif)$", "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    static String loose(String name) {
        return key(name).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
