/*
 * Loads the guide off the UI thread and turns it into a list of games. It walks every visible
 * channel with a stream id and keeps programmes that SportsMatcher tags with a league and places
 * on now or upcoming, merging one airing found on several channels into a single Game. The sorted
 * result, the API and the channel rules are stored together on the UI thread before render() runs.
 * render() rebuilds the list whenever the league or the query changes, placing each game in a
 * section computed at that moment. Picking a card calls open(), which plays a game that is on now,
 * or toggles a reminder for one that has not started.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sports Center: the games SportsMatcher finds in the stored guide, grouped into on now, later
 * today and the next 24 hours, with a league filter and a search. One card per game, listing every
 * channel that carries it.
 */
public final class SportsActivity extends Activity {
    /**
     * The order here is the display order. section() returns these same objects, and render()
     * compares them with equals.
     */
    static final String[] SECTIONS = {"On now", "Later today", "Next 24 hours"};

    /** One game; listings of the same game on other channels add their channel here. */
    static final class Game {
        /**
         * The first listing found; the card's title and times come from it even after other
         * channels are added.
         */
        final GuideData.Program program;
        final String league;
        final boolean replay;
        /**
         * Kept in discovery order with no duplicates. The first channel supplies the reminder's
         * stream and logo in open().
         */
        final List<Playlist.Channel> channels = new ArrayList<>();
        Game(GuideData.Program program, String league, Playlist.Channel channel) {
            this.program = program; this.league = league; replay = SportsMatcher.replay(program.title);
            channels.add(channel);
        }
    }

    /**
     * api, rules and games stay null until the background load finishes. render() returns early
     * while games is null, and cards that reach open() exist only after all three are set.
     */
    ServiceApi api;
    ChannelRules rules;
    List<Game> games;
    /**
     * LEAGUES[0] acts as "no filter" in matches() and in render()'s empty message.
     */
    String league = SportsMatcher.LEAGUES[0], query = "";
    LinearLayout list;
    Button leagueButton, searchButton;

    int dp(int value) { return AppNavigation.dp(this, value); }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size * Appearance.textScale(this)); view.setTextColor(color); return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(32), dp(20), dp(32), dp(14)); page.setBackgroundColor(0xff111518);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Sports Center", 28, 0xfff3f6f5); title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1f));
        leagueButton = AppNavigation.button(this, ""); leagueButton.setOnClickListener(v -> chooseLeague());
        header.addView(leagueButton, new LinearLayout.LayoutParams(dp(220), dp(42)));
        searchButton = AppNavigation.button(this, ""); searchButton.setOnClickListener(v -> search());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(220), dp(42)); lp.leftMargin = dp(10);
        header.addView(searchButton, lp);
        page.addView(header);
        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(false);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, dp(12), 0, dp(12));
        scroll.addView(list); page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView hint = text("OK  Watch or remind     ·     Menu  League     ·     Search  Find a team", 12, 0xffa7a9ac);
        hint.setPadding(0, dp(12), 0, 0); page.addView(hint);
        setContentView(page);
        list.addView(text("Loading games…", 16, 0xffbfc2c5));
        leagueButton.setText("League: " + league); searchButton.setText("Search");
        leagueButton.requestFocus();
        // Runs off the UI thread because the session and every channel's guide are loaded here.
        // Any exception, including one from prepare(), ends in the toast and finish() below.
        new Thread(() -> {
            try {
                LiveSession.Snapshot snapshot = LiveSession.prepare(this);
                ChannelRules channelRules = new ChannelRules(this, snapshot.api.scope);
                long now = System.currentTimeMillis();
                List<Game> found = new ArrayList<>();
                // Games with the same key are compared with sameGame, so one airing on several
                // channels becomes one card. Titles without a matchup have no key and stay apart.
                Map<String, List<Game>> byKey = new HashMap<>();
                for (Playlist.Channel channel : snapshot.channels) {
                    if (channelRules.hidden(channel) || channel.streamId.isEmpty()) continue;
                    for (GuideData.Program p : EpgStore.load(this, snapshot.api, channel.streamId)) {
                        // Drops programmes that have ended or that SportsMatcher does not count as
                        // on now or upcoming.
                        if (!SportsMatcher.now(p.start, p.end, now) && !SportsMatcher.upcoming(p.start, p.end, now)) continue;
                        String kind = SportsMatcher.league(p.title, channel.group);
                        // A null league means the programme is not treated as a game.
                        if (kind == null) continue;
                        String key = SportsMatcher.gameKey(p.title);
                        Game same = null;
                        // Only games with the same key are checked with sameGame, so a key that
                        // differs keeps two airings as separate cards.
                        if (key != null) for (Game g : byKey.getOrDefault(key, new ArrayList<>()))
                            if (SportsMatcher.sameGame(g.program.title, g.program.start, g.program.end, p.title, p.start, p.end)) { same = g; break; }
                        // Adds only channels not already listed, so a duplicate listing on the
                        // same channel adds nothing.
                        if (same != null) { if (!same.channels.contains(channel)) same.channels.add(channel); continue; }
                        Game game = new Game(p, kind, channel);
                        found.add(game);
                        if (key != null) byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(game);
                    }
                }
                // List.sort is stable, so games with equal start times keep the order in which
                // their channels were walked.
                found.sort((a, b) -> Long.compare(a.program.start, b.program.start));
                runOnUiThread(() -> {
                    // The activity may have been closed while loading; the results are then
                    // dropped.
                    if (isDestroyed()) return;
                    api = snapshot.api; rules = channelRules; games = found; render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) { Toast.makeText(this, "Sign in to load Sports Center.", Toast.LENGTH_LONG).show(); finish(); }
                });
            }
        }, "HitFire sports").start();
    }

    /** The section of a game at the given time, or null once it has ended or is over 24 hours away. */
    static String section(Game g, long now) {
        // The section is computed again on every render using the current time. A game that was
        // upcoming at load can move to On now, and one that has ended returns null and is left
        // out.
        if (SportsMatcher.now(g.program.start, g.program.end, now)) return SECTIONS[0];
        if (!SportsMatcher.upcoming(g.program.start, g.program.end, now)) return null;
        return SportsMatcher.today(g.program.start, g.program.end, now) ? SECTIONS[1] : SECTIONS[2];
    }

    boolean matches(Game g) {
        if (!league.equals(SportsMatcher.LEAGUES[0]) && !league.equals(g.league)) return false;
        // The search covers the title, the league and each channel's display name. A game on two
        // channels gives an array of four values.
        String[] values = new String[g.channels.size() + 2];
        values[0] = g.program.title; values[1] = g.league;
        for (int i = 0; i < g.channels.size(); i++) values[i + 2] = rules.name(g.channels.get(i));
        return SportsMatcher.matchesSearch(query, values);
    }

    void render() {
        leagueButton.setText("League: " + league);
        searchButton.setText(query.isEmpty() ? "Search" : "Search: " + query);
        // Before the load finishes, only the button labels are updated.
        if (games == null) return;
        list.removeAllViews();
        long now = System.currentTimeMillis();
        Button first = null;
        // Sections are the outer loop and section() returns at most one name per game, so each
        // game appears once, earliest first within its section.
        for (String name : SECTIONS) {
            boolean headed = false;
            for (Game g : games) {
                if (!name.equals(section(g, now)) || !matches(g)) continue;
                // A header is added only once its section has a matching game, so empty sections
                // show nothing.
                if (!headed) {
                    TextView header = text(name, 14, Appearance.color(this, 0xffffc34d)); header.setTypeface(null, Typeface.BOLD);
                    header.setPadding(0, dp(14), 0, dp(8)); list.addView(header); headed = true;
                }
                Button card = card(g);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(8);
                list.addView(card, lp);
                // Used only to detect that no card was added.
                if (first == null) first = card;
            }
        }
        if (first == null) {
            // With no filter active, the guide has no games; otherwise the filter hides them, and
            // the message says so.
            TextView empty = text(league.equals(SportsMatcher.LEAGUES[0]) && query.isEmpty()
                    ? "No games in the program guide right now."
                    : "No games match. Choose another league or search.", 18, 0xfff3f6f5);
            empty.setGravity(Gravity.CENTER); empty.setPadding(dp(24), dp(40), dp(24), dp(40));
            list.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    String time(long value) {
        // The clock24 setting is read on every call, so a change to it shows at the next render.
        return new SimpleDateFormat(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("clock24", false) ? "EEE HH:mm" : "EEE h:mm a", Locale.getDefault()).format(value);
    }

    Button card(Game g) {
        StringBuilder channels = new StringBuilder();
        for (Playlist.Channel channel : g.channels) channels.append(channels.length() == 0 ? "" : ", ").append(rules.name(channel));
        Button card = AppNavigation.button(this, (g.replay ? "Replay · " : "") + g.league + " · " + g.program.title
                + "\n" + time(g.program.start) + " – " + time(g.program.end) + "  ·  " + channels);
        card.setPadding(dp(16), dp(10), dp(16), dp(10));
        card.setOnClickListener(v -> open(g));
        return card;
    }

    /** A game on now plays (choosing the channel when several carry it); a later one offers its reminder. */
    void open(Game g) {
        // Decided with the time of the press, not the time of the last render.
        if (SportsMatcher.now(g.program.start, g.program.end, System.currentTimeMillis())) {
            if (g.channels.size() == 1) { play(g.channels.get(0)); return; }
            String[] names = new String[g.channels.size()];
            for (int i = 0; i < names.length; i++) names[i] = rules.name(g.channels.get(i));
            new TvDialog(this).setTitle(g.program.title).setItems(names, (d, w) -> play(g.channels.get(w)))
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        // A reminder is set on the first channel that carries the game.
        Playlist.Channel channel = g.channels.get(0);
        Library library = new Library(this, api.scope);
        ServiceApi.Item item = new ServiceApi.Item();
        // Built with the same fields SearchPrograms gives a programme, so item.key() and the
        // "reminder-" preference below name the same reminder.
        item.type = "live"; item.id = channel.streamId; item.name = g.program.title; item.channelName = rules.name(channel);
        item.image = channel.logo; item.category = channel.group; item.extension = "ts"; item.plot = g.program.description;
        item.programStart = g.program.start; item.programEnd = g.program.end;
        new TvDialog(this).setTitle(g.program.title)
                .setItems(new String[]{library.prefs.contains("reminder-" + item.key()) ? "Remove reminder" : "Remind me"}, (d, w) -> {
                    try { ProgramReminder.toggle(this, library, item); }
                    catch (Exception e) { Toast.makeText(this, "The reminder could not be scheduled.", Toast.LENGTH_LONG).show(); }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Locked channels ask for the PIN first, as in the guide. */
    void play(Playlist.Channel channel) {
        Runnable play = () -> startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("url", channel.url).putExtra("name", rules.name(channel))
                .putExtra("liveGroup", "All channels").putExtra("quietEntry", true));
        // Locked channels start playing only through PinLock.content; the unlocked path calls
        // resetOnUnblocked before playing at once.
        if (rules.locked(channel)) PinLock.content(this, true, play);
        else { PinLock.resetOnUnblocked(this); play.run(); }
    }

    void chooseLeague() {
        new TvDialog(this).setTitle("League").setSingleChoiceItems(SportsMatcher.LEAGUES,
                Arrays.asList(SportsMatcher.LEAGUES).indexOf(league), (d, w) -> {
                    // Closes the dialog itself, then redraws with the new filter.
                    league = SportsMatcher.LEAGUES[w]; d.dismiss(); render();
                }).setNegativeButton("Cancel", null).show();
    }

    void search() {
        // The callback stores the new query and rebuilds the list.
        SearchInput.show(this, query, value -> { query = value; render(); });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to SearchInput.result, the counterpart of SearchInput.show used
        // in search().
        SearchInput.result(this, requestCode, resultCode, data);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Menu opens the league choice and Search opens the search, as the hint line tells the
        // user.
        if (code == KeyEvent.KEYCODE_MENU) { chooseLeague(); return true; }
        if (code == KeyEvent.KEYCODE_SEARCH) { search(); return true; }
        return super.onKeyDown(code, event);
    }
}
