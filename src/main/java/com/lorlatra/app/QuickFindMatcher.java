/*
 * Decides whether a channel fits a quick-find option from its group, its name, its favorite flag
 * and the local TV city. Broad options test substrings of the lowercased group. League and soccer
 * options look for whole words in the normalized group, and the local options defer to
 * LocalTvMatcher.
 */
package com.lorlatra.app;

import java.util.Locale;

final class QuickFindMatcher {

    static boolean matches(String value,
                           String name,
                           String group,
                           boolean favorite,
                           String localTvCity) {

        String groupLower = group.toLowerCase(Locale.US);
        // Spaces are padded on both sides so a token matches as a whole word at the start or end
        // too; e.g. if the group normalizes to "nfl network", " nfl network " contains " nfl ".
        String normalized = " " + LocalTvMatcher.normal(group) + " ";

        switch (value) {

            case "All channels":
                return true;

            case "Favorites":
                return favorite;

            case "Sports":
                // Substring tests, so these letters anywhere in the group count, e.g. "Sportsnet"
                // or "NBA TV".
                return groupLower.contains("sport")
                        || groupLower.contains("nfl")
                        || groupLower.contains("nba")
                        || groupLower.contains("mlb")
                        || groupLower.contains("nhl")
                        || groupLower.contains("ncaa")
                        || groupLower.contains("soccer")
                        || groupLower.contains("mls");

            case "NFL":
                return normalized.contains(" nfl ");

            case "NBA":
                return normalized.contains(" nba ");

            case "MLB":
                return normalized.contains(" mlb ");

            case "NHL":
                return normalized.contains(" nhl ");

            case "College sports":
                return normalized.contains(" ncaa ")
                        || normalized.contains(" ncaaf ")
                        || normalized.contains(" ncaab ")
                        || normalized.contains(" college ");

            case "Soccer":
                // Mixes word tokens on the normalized group with a plain substring test for
                // "premier league" on the lowercased group.
                return normalized.contains(" soccer ")
                        || normalized.contains(" mls ")
                        || normalized.contains(" epl ")
                        || groupLower.contains("premier league");

            case "News":
                return groupLower.contains("news");

            case "Local news channels":
                // Needs both a local match for the city and "news" as a word in the normalized
                // channel name or anywhere in the group.
                return LocalTvMatcher.matches(
                        localTvCity,
                        name,
                        group
                ) && (
                        LocalTvMatcher.word(
                                LocalTvMatcher.normal(name),
                                "news"
                        )
                                || groupLower.contains("news")
                );

            case "Entertainment":
                return groupLower.contains("entertainment");

            case "Movies":
                return groupLower.contains("movie")
                        || groupLower.contains("cinema");

            case "Kids":
                return groupLower.contains("kids")
                        || groupLower.contains("children")
                        || groupLower.contains("cartoon");

            case "My Local TV":
                return LocalTvMatcher.matches(
                        localTvCity,
                        name,
                        group
                );

            // Any value not listed, including "Sports Center", matches nothing.
            default:
                return false;
        }
    }
}
