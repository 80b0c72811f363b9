package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static com.lorlatra.app.SyncJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules favourite and viewing sync rest on: journal rows and acks, the conflict rule, the backoff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SyncRulesTest {
    /**
     * Session values in UUID form; a stored row whose session isn't in this form, like
     * "not-a-session" below, is skipped.
     */
    static final String S1 = "11111111-1111-4111-8111-111111111111", S2 = "22222222-2222-4222-8222-222222222222";

    @org.junit.Before
    public void setUp() {
        start();
        standin.StandIn.reset();
        newProcess();
    }

    /**
     * Keeps list order, so a batch's order and contents are checked in one assertEquals.
     */
    static List<Long> seqs(List<FavoriteJournal.Change> changes) {
        List<Long> out = new ArrayList<>();
        for (FavoriteJournal.Change c : changes) out.add(c.seq);
        return out;
    }

    @Test
    public void favoriteJournalRowsAndAckTrimming() {
        // Rows are "seq id s|+|-"; malformed ones are skipped, the highest seq per id wins.
        FavoriteJournal journal = new FavoriteJournal(3, Arrays.asList("5 101 +", "7 101 -", "6 202 s", "4 303 -",
                "junk", "0 404 +", "8 0505 +", "9 606 x", "x 707 +", "10 808 + more", "11 909 +"));
        // The counter is 11, the highest kept seq, so the next change gets 12. Skipped rows:
        // "junk", seq 0, id "0505", op "x", seq "x" and a row with a fourth field. For 101 the "-"
        // at 7 beats the "+" at 5.
        assertEquals(11, journal.sequence);
        assertEquals(Set.of("7 101 -", "6 202 s", "4 303 -", "11 909 +"), journal.saved());
        // Lowest seqs first, ascending: 4 (303 off) and 6 (202 seed); the rows stay, as the later
        // batch still holds 6.
        assertEquals(Arrays.asList(4L, 6L), seqs(journal.batch(2)));
        journal.set("303", true);
        // 303 took seq 12 in place of its row 4; seeding 202, which already has a row, changes
        // nothing and uses no seq, so 555's seed takes 13.
        journal.seed("202");
        journal.seed("555");
        assertEquals(Set.of("7 101 -", "6 202 s", "12 303 +", "13 555 s", "11 909 +"), journal.saved());
        List<FavoriteJournal.Change> batch = journal.batch(250);
        assertEquals(Arrays.asList(6L, 7L, 11L, 12L, 13L), seqs(batch));
        // A seed counts as on (seq 6, for 202); 101's "-" at seq 7 is off.
        assertTrue(batch.get(0).seed && batch.get(0).on && !batch.get(1).on);
        // Pending changes lie over the server's set.
        assertEquals(Set.of("202", "303", "555", "909", "42"), journal.visible(Set.of("101", "42")));

        // An ack drops every change at or below it; later ones stay over the new server set.
        assertEquals(Set.of("101", "303", "555", "909"), journal.reconcile(Set.of("101", "909"), 11));
        // Ack 11 removed rows 6, 7 and 11; the result is the server set {101, 909} plus 303 and
        // 555, still pending at 12 and 13.
        assertEquals(Set.of("12 303 +", "13 555 s"), journal.saved());
        // An ack beyond the counter raises it, so new changes number above the server's.
        journal.reconcile(Set.of(), 40);
        // Ack 40 removes 12 and 13 and lifts the counter to 40, so the next set is numbered 41
        // rather than 14.
        assertTrue(journal.saved().isEmpty());
        journal.set("101", true);
        assertEquals(Set.of("41 101 +"), journal.saved());
    }

    @Test
    public void viewingJournalRowsAndAckTrimming() {
        ViewingJournal journal = new ViewingJournal(0, List.of());
        ViewingJournal.Entry movie = new ViewingJournal.Entry("movie:1001", "movie:1001", 5000, 30000, 1700000000000L, 0, false);
        ViewingJournal.Entry episode = new ViewingJournal.Entry("episode:2101", "series:2001", 60000, 1500000, 1700000001000L, 0, false);
        journal.set(0, movie, 3, S1, false);
        journal.set(0, episode, 0, S2, true);
        // Seqs run 1 movie, 2 episode, 3 this clear, 4 live. The "vod" clear removes sets 1 and 2,
        // made before it; the live set after it stays.
        journal.clear(0, "vod");
        journal.set(1, new ViewingJournal.Entry("live:101", "live:101", 0, 0, 1700000002000L, 0, false), 0, S1, false);
        // The clear dropped the pending sets in its scope; twelve pipe fields per row.
        Set<String> rows = journal.saved();
        // Fields: seq, set or clear's first argument, kind, key, item, position, duration,
        // watchedAt, set's third argument, session, set's last flag, clear's scope. A clear leaves
        // key, item and session empty and its numbers 0.
        assertEquals(Set.of("3|0|clear|||0|0|0|0||false|vod", "4|1|set|live:101|live:101|0|0|1700000002000|0|" + S1 + "|false|"), rows);
        assertEquals(1, journal.visibleEpoch(0));

        // Rows read back as written; malformed or invalid ones are skipped, the highest seq per key wins.
        List<String> stored = new ArrayList<>(rows);
        // movie:1001 appears at 2, 6 and 7, so 7 with 9000 wins. Row 8 has eleven fields, 9 a bad
        // session, 10 a live key with position 5, 11 an episode key with a movie item, 12 a clear
        // flagged true, and one row has seq 0.
        stored.addAll(List.of(
                "2|0|set|movie:1001|movie:1001|5000|30000|1700000000000|3|" + S1 + "|false|",
                "7|1|set|movie:1001|movie:1001|9000|30000|1700000000000|3|" + S1 + "|false|",
                "6|1|set|movie:1001|movie:1001|8000|30000|1700000000000|3|" + S1 + "|false|",
                "8|1|set|movie:1002|movie:1002|5000|30000|1|0|" + S1 + "|false",
                "9|1|set|movie:1003|movie:1003|5000|30000|1|0|not-a-session|false|",
                "10|1|set|live:102|live:102|5|0|1|0|" + S1 + "|false|",
                "11|1|set|episode:2102|movie:2001|5|9|1|0|" + S1 + "|false|",
                "12|1|clear|||0|0|0|0||true|vod",
                "0|1|set|movie:1004|movie:1004|5|9|1|0|" + S1 + "|false|",
                "junk"));
        ViewingJournal read = new ViewingJournal(2, stored);
        // 7 rather than 12: skipped rows don't raise the counter, and the first argument, 2, is
        // below the kept rows.
        assertEquals(7, read.sequence);
        assertEquals(9000, read.forKey("movie:1001").entry.position);
        for (String key : new String[] {"movie:1002", "movie:1003", "live:102", "episode:2102", "movie:1004"}) assertNull(key, read.forKey(key));
        // A batch holds one epoch and ends at a clear.
        List<ViewingJournal.Change> batch = read.batch(100);
        assertEquals(1, batch.size());
        // Kept: the clear at 3 in epoch field 0 and sets at 4 and 7 in field 1; the batch stops
        // after the clear, so it holds only seq 3.
        assertEquals("clear", batch.get(0).kind);

        // An ack drops every change at or below it and raises the counter.
        read.acknowledge(4);
        // Ack 4 removes the clear at 3 and the live set at 4; the movie at 7 is still pending.
        assertEquals(Set.of("7|1|set|movie:1001|movie:1001|9000|30000|1700000000000|3|" + S1 + "|false|"), read.saved());
        read.acknowledge(20);
        assertTrue(read.saved().isEmpty());
        read.set(1, movie, 0, S2, false);
        // Ack 20 emptied the journal and lifted the counter to 20, so this set is numbered 21.
        assertEquals(21, read.forKey("movie:1001").seq);
    }

    // ---- another TV of the account, through the app's own sync transport ----

    static final String OTHER_TV = UUID.randomUUID().toString();
    /**
     * Static, so it keeps rising across every otherTv call in a run, and each op from the second
     * device has a new seq.
     */
    static long otherSeq;

    /**
     * Two requests: one with no ops and epoch 0 to learn the server's epoch, then one carrying op
     * under that epoch; the second response, with its conflicts and records, is returned.
     */
    static JSONObject otherTv(ServiceApi api, JSONObject op) throws Exception {
        JSONObject read = new FavoriteSyncApi().request(api, "activity", new JSONObject().put("profile", "default")
                .put("device", OTHER_TV).put("epoch", 0).put("ops", new JSONArray()));
        op.put("seq", ++otherSeq);
        return new FavoriteSyncApi().request(api, "activity", new JSONObject().put("profile", "default")
                .put("device", OTHER_TV).put("epoch", read.getLong("epoch")).put("ops", new JSONArray().put(op)));
    }

    /**
     * Returns 0 when no record has the key.
     */
    static long version(JSONObject response, String key) throws Exception {
        JSONArray records = response.getJSONArray("records");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getString("key").equals(key)) return records.getJSONObject(i).getLong("version");
        return 0;
    }

    @Test
    public void aPlaybackThatAnotherTvOvertookStopsSyncingUntilReopened() throws Exception {
        signIn();
        ServiceApi api = Profiles.currentApi();
        String movie = "movie:1002";
        SharedPreferences library = new Library(app(), api.scope).prefs;
        ViewingSync.Binding tv = ViewingSync.capture(app(), api.scope);
        ViewingSync.Handle playback = ViewingSync.begin(tv, movie, movie);
        viewingSynced();
        // Later saves of the same playback are accepted: they carry its session.
        ViewingSync.progress(playback, 5000, 30000, false);
        viewingSynced();
        ViewingSync.progress(playback, 6000, 30000, false);
        viewingSynced();
        assertEquals(6000, library.getLong("position-" + movie, 0));

        // Another TV saves the title from the version it read; this playback's next save is refused.
        JSONObject now = otherTv(api, new JSONObject().put("kind", "set").put("key", movie).put("item", movie)
                .put("position", 15000).put("duration", 30000).put("watchedAt", System.currentTimeMillis())
                .put("base", 0).put("session", UUID.randomUUID().toString()));
        // Base 0 is older than the version this TV's saves left on the server, so the write is
        // refused with one conflict; its records give the current version.
        assertTrue(now.getJSONArray("conflicts").length() == 1);
        JSONObject overtaken = otherTv(api, new JSONObject().put("kind", "set").put("key", movie).put("item", movie)
                .put("position", 15000).put("duration", 30000).put("watchedAt", System.currentTimeMillis())
                .put("base", version(now, movie)).put("session", UUID.randomUUID().toString()));
        assertEquals(0, overtaken.getJSONArray("conflicts").length());
        ViewingSync.progress(playback, 7000, 30000, false);
        waitFor("the conflict", () -> "Another TV updated this title. Reopen it to sync your progress.".equals(viewingStatus()));
        settle();
        // The refused save marks the handle invalid, and the library takes the other TV's 15000
        // instead of 7000.
        assertTrue(playback.invalid);
        assertEquals(15000, library.getLong("position-" + movie, 0));
        ViewingSync.progress(playback, 8000, 30000, false);
        settle();
        // Once invalid, a save queues no pending row for the title and leaves the library position
        // alone.
        for (String row : ProfileSyncStorage.account(app(), "viewing", api.scope).getStringSet("pending.default", Set.of()))
            assertFalse(row, row.contains("|" + movie + "|"));
        assertEquals(15000, library.getLong("position-" + movie, 0));

        // Reopened, it starts from the other TV's version and syncs again.
        ViewingSync.Bookmark bookmark = ViewingSync.bookmark(tv, movie, movie);
        assertEquals(15000, bookmark.position);
        // A handle begun from the bookmark starts at the other TV's version, so its saves are
        // accepted again.
        ViewingSync.Handle reopened = ViewingSync.begin(tv, bookmark);
        ViewingSync.progress(reopened, 16000, 30000, false);
        viewingSynced();
        assertEquals(16000, library.getLong("position-" + movie, 0));

        // A save made before this TV learned of a clear on another TV doesn't bring the title back.
        otherTv(api, new JSONObject().put("kind", "clear").put("scope", "vod"));
        // Saved before this TV learned of the other's clear; after the round the title is gone,
        // not restored at 17000.
        ViewingSync.progress(reopened, 17000, 30000, false);
        viewingSynced();
        assertFalse(library.contains("position-" + movie));
    }

    @Test
    public void failedRoundsWaitTenTwentyFortyEightySecondsThenTwoMinutes() {
        // Read as whole seconds: 30 stays 30, 86400 is capped at 3600; a date, null or a negative
        // number gives 0.
        assertEquals(30, new FavoriteSyncApi.Failure(503, "30").retrySeconds);
        assertEquals(3600, new FavoriteSyncApi.Failure(503, "86400").retrySeconds);
        assertEquals(0, new FavoriteSyncApi.Failure(503, "Wed, 21 Oct 2015 07:28:00 GMT").retrySeconds);
        assertEquals(0, new FavoriteSyncApi.Failure(503, null).retrySeconds);
        assertEquals(0, new FavoriteSyncApi.Failure(503, "-5").retrySeconds);

        GuideActivity guide = signIn();
        ServiceApi api = Profiles.currentApi();
        favorite(guide, "101", true);
        favoritesSynced();
        // Failures alternate between an unreachable host and a refused token, so each attempt shows in the status.
        standin.StandIn.stop();
        FavoriteSync.refresh(app(), api);
        waitFor("the first failure", () -> UNAVAILABLE.equals(favoriteStatus()));
        boolean down = true;
        // Waits double from 10 s and stop at 120 s. The failure kind flips each round, so the
        // status changes only when an attempt runs: down becomes REFUSED, then UNAVAILABLE.
        for (int wait : new int[] {10, 20, 40, 80, 120, 120}) {
            if (down) { standin.StandIn.start(); standin.StandIn.refuseSyncTokens(true); }
            else { standin.StandIn.refuseSyncTokens(false); standin.StandIn.stop(); }
            down = !down;
            String before = favoriteStatus(), next = down ? UNAVAILABLE : REFUSED;
            // One second short, e.g. 9 s into the first 10 s wait, a refresh must leave the status
            // unchanged; the last second then lets the attempt run.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(wait - 1));
            FavoriteSync.refresh(app(), api);
            settle();
            assertEquals("no attempt before " + wait + " s", before, favoriteStatus());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            FavoriteSync.refresh(app(), api);
            waitFor("an attempt after " + wait + " s", () -> next.equals(favoriteStatus()));
        }
    }
}
