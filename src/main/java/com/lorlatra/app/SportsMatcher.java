/*
 * Classifies program titles into the sports categories in LEAGUES and helps group and time-filter
 * game listings. league rejects talk and placeholder titles, then tries team matchups through
 * teamLeague, then league keywords in the title, and last the channel group title. gameKey and
 * sameGame decide whether two listings show the same game. today, now and upcoming test start and
 * stop milliseconds against a current time. Titles pass through LocalTvMatcher.normal first, and
 * the lowercase team names and keywords here are matched against that text.
 */
package com.lorlatra.app;

import java.util.Calendar;
import java.util.regex.Pattern;

final class SportsMatcher {
/**
 * Index 0 and the last entry are catch-all labels, so league tries only the entries between them
 * against a group title.
 */
static final String[] LEAGUES={"All sports","NFL","NBA","MLB","NHL","College sports","Soccer","Other sports"};
    /**
     * Words that mark a title as talk, news or instruction rather than a live event; any
     * whole-word hit makes league return null.
     */
    static final Pattern TALK = Pattern.compile("\\b(myths?|lessons?|academy|instruction|tips|films|highlights?|news|preview|pregame|postgame|pre game|post game|sportscenter|sports centre|documentary|countdown|talk|analysis|recap)\\b");
    /**
     * A whole-word vs, versus or at marks a matchup; teamLeague, gameKey and league's group
     * fallback all require it.
     */
    static final Pattern MATCH = Pattern.compile("\\b(vs|versus|at)\\b");
    /**
     * The first entry of each row is the league label and the rest are full team names, matched as
     * whole phrases by teamLeague.
     */
    static final String[][] TEAMS={
        {"NHL","buffalo sabres","san jose sharks","edmonton oilers","new york rangers","columbus blue jackets","philadelphia flyers","florida panthers","winnipeg jets","toronto maple leafs","montreal canadiens","boston bruins","chicago blackhawks","detroit red wings","pittsburgh penguins","vancouver canucks","vegas golden knights","seattle kraken","colorado avalanche","dallas stars","tampa bay lightning","new jersey devils","new york islanders","ottawa senators","carolina hurricanes","washington capitals","minnesota wild","nashville predators","st louis blues","calgary flames","anaheim ducks","los angeles kings"},
        {"NBA","los angeles lakers","portland trail blazers","boston celtics","golden state warriors","chicago bulls","new york knicks","brooklyn nets","miami heat","dallas mavericks","denver nuggets","san antonio spurs","phoenix suns","houston rockets","milwaukee bucks","philadelphia 76ers","cleveland cavaliers","oklahoma city thunder","memphis grizzlies","minnesota timberwolves","detroit pistons","indiana pacers","toronto raptors","atlanta hawks","orlando magic","sacramento kings","los angeles clippers","new orleans pelicans","utah jazz","charlotte hornets","washington wizards"},
        {"NFL","dallas cowboys","philadelphia eagles","kansas city chiefs","buffalo bills","green bay packers","chicago bears","detroit lions","san francisco 49ers","new england patriots","new york jets","new york giants","miami dolphins","baltimore ravens","pittsburgh steelers","cincinnati bengals","cleveland browns","houston texans","indianapolis colts","jacksonville jaguars","tennessee titans","denver broncos","las vegas raiders","los angeles chargers","los angeles rams","seattle seahawks","arizona cardinals","minnesota vikings","washington commanders","tampa bay buccaneers","new orleans saints","atlanta falcons","carolina panthers"},
        {"MLB","new york yankees","new york mets","los angeles dodgers","boston red sox","chicago cubs","chicago white sox","san francisco giants","san diego padres","philadelphia phillies","toronto blue jays","houston astros","atlanta braves","baltimore orioles","cleveland guardians","detroit tigers","kansas city royals","minnesota twins","texas rangers","seattle mariners","los angeles angels","milwaukee brewers","pittsburgh pirates","cincinnati reds","st louis cardinals","washington nationals","miami marlins","tampa bay rays","colorado rockies","arizona diamondbacks"}
    };

    /**
     * Pads both strings with spaces so w matches only a whole space-delimited word or phrase:
     * "nba" is found in "nba finals" but not in "wnba finals" or "nba: finals".
     */
    static boolean word(String s, String w) {
        return (" " + s + " ").contains(" " + w + " ");
    }

    /**
     * True when every space-separated part of the normalized query occurs, in any order, in the
     * normalized values joined by spaces; a null or blank query matches everything and null values
     * are skipped. For example, the query "bos nhl" matches the text "boston bruins nhl " because
     * both parts are substrings.
     */
    static boolean matchesSearch(String query, String... values) {
        String needle = LocalTvMatcher.normal(query == null ? "" : query);
        if (needle.isEmpty()) return true;
        StringBuilder text = new StringBuilder();
        for (String value : values) if (value != null) text.append(LocalTvMatcher.normal(value)).append(' ');
        String haystack = text.toString();
        for (String part : needle.split(" +")) if (!haystack.contains(part)) return false;
        return true;
    }

    static String league(String name, String groupTitle) {
        String title=LocalTvMatcher.normal(name);
        // Placeholder, filler and studio-show titles are rejected before any classification, so
        // even "nfl live" yields null.
        if(title.isEmpty()||word(title,"info")||title.equals("nba league pass")||title.equals("nhl center ice")||title.equals("nhl centre ice")||title.startsWith("next game")||title.startsWith("upcoming")||title.contains("sign off")||title.contains("no programming")||title.contains("no event")||title.contains("off air")||title.contains("to be announced")||word(title,"tba")||word(title,"tbd")||title.equals("nfl live")||title.equals("nba today")||title.equals("good morning football")||TALK.matcher(title).find())return null;
        // A recognised team matchup wins over every keyword and over the group.
        String team=teamLeague(title);if(team!=null)return team;
        // Computed here but read only by the group fallback below.
        boolean sportsGroup=QuickFindMatcher.matches("Sports","",groupTitle,false,"");
        // Keywords are tried in this order and the first hit wins, so "nfl football" is NFL rather
        // than Other sports, and a title naming both nfl and nba is NFL.
        String explicit=word(title,"nfl")?"NFL":(word(title,"nba")&&!word(title,"wnba"))?"NBA":((word(title,"mlb")||title.contains("world series"))?"MLB":((word(title,"nhl")||title.contains("stanley cup"))?"NHL":((word(title,"ncaa")||word(title,"ncaaf")||word(title,"ncaab")||title.contains("college football")||title.contains("college basketball"))?"College sports":((word(title,"soccer")||word(title,"mls")||word(title,"uefa")||title.contains("premier league")||title.contains("la liga")||title.contains("bundesliga"))?"Soccer":((word(title,"football")||word(title,"basketball")||word(title,"baseball")||word(title,"hockey")||word(title,"tennis")||word(title,"golf")||word(title,"boxing")||word(title,"ufc")||word(title,"nascar")||title.contains("formula 1"))?"Other sports":null)))));
        if(explicit!=null)return explicit;
        // A matchup in a sports group takes the league named by the group, if any
        if(sportsGroup&&MATCH.matcher(title).find())for(int i=1;i<LEAGUES.length-1;i++)if(QuickFindMatcher.matches(LEAGUES[i],"",groupTitle,false,""))return LEAGUES[i];
        // A matchup in a sports group whose title names no specific league becomes Other sports;
        // any other title with no team or keyword is null, whatever its group.
        return sportsGroup&&MATCH.matcher(title).find()?"Other sports":null;
    }

    static String teamLeague(String title) {
        // A title without vs, versus or at is never a team matchup.
        if(!MATCH.matcher(title).find()) return null;
        String found=null;
        // A league qualifies when at least two of its team names appear, and if two leagues
        // qualify the title is ambiguous and gives null; for "boston bruins at toronto maple
        // leafs" only the NHL row reaches two.
        for(String[] set:TEAMS){int count=0;for(int i=1;i<set.length;i++)if(word(title,set[i]))count++;if(count>=2){if(found!=null)return null;found=set[0];}}
        return found;
    }

    static String gameKey(String name) {
        // Drops one leading league prefix, turns each vs, versus or at into " vs " and collapses
        // spaces, so "live nfl football bears at packers" becomes "bears vs packers"; titles with
        // no matchup word give null.
        String title=LocalTvMatcher.normal(name);if(!MATCH.matcher(title).find())return null;
        title=title.replaceFirst("^(live )?(nfl football|nba basketball|mlb baseball|nhl hockey|nfl|nba|mlb|nhl|soccer|college football|college basketball) ","");
        return MATCH.matcher(title).replaceAll(" vs ").replaceAll(" +"," ").trim();
    }

    static boolean sameGame(String name,long start,long stop,String otherName,long otherStart,long otherStop){
        // Two listings are one game only when their keys are equal, their starts differ by at most
        // 30 minutes and their time ranges overlap; a null key never matches.
        String key=gameKey(name);if(key==null||!key.equals(gameKey(otherName))||Math.abs(start-otherStart)>30*60000L||start>=otherStop||otherStart>=stop)return false;
        // A replay and a live airing of the same matchup are kept apart.
        return replay(name)==replay(otherName);
    }

    static boolean today(long start,long stop,long now) {
        // Finds midnight at the start of the next day in the default time zone.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now); c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0); c.add(Calendar.DATE,1);
        // True for programs still running or starting before that midnight: at 22:00 a show from
        // 23:30 to 01:00 counts, but one starting at 00:30 does not.
        return stop > now && start < c.getTimeInMillis();
    }

    static boolean replay(String name) {
        // Locale.US keeps the lowercasing independent of the device language.
        String lower = name.toLowerCase(java.util.Locale.US);
        return lower.contains("replay") || lower.contains("classic") || lower.contains("encore");
    }

    /**
     * The range is half-open, so a program that ends exactly at now is no longer on.
     */
    static boolean now(long start,long stop,long now){return start<=now&&stop>now;}
    /**
     * The program must start after now and within 24 hours (86400000 ms), and its stop must be
     * after its start.
     */
    static boolean upcoming(long start,long stop,long now){return stop>start&&start>now&&start<=now+86400000L;}
}
