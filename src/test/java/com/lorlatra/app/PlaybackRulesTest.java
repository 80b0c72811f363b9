package com.lorlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.lorlatra.app.LiveRecoveryPolicy.Action;
import com.lorlatra.app.LiveRecoveryPolicy.Reason;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The rules the playback jobs rest on: LiveRecoveryPolicy's choices, LiveDecoderFallback, resume positions. */
public class PlaybackRulesTest {
    /** A live player's state as LiveRecovery reads it each second. */
    static final class Tick {
        long position = 0, frames = -1;
        boolean video, active = true, error, decoderError, buffering, ready = true, playing = true;

        Action check(LiveRecoveryPolicy policy, long now) {
            return policy.checkAction(now, position, video, frames, active, error, decoderError, buffering, ready && !error, playing);
        }
    }

    /** Ticks once a second from {@code from} and lists "time ACTION REASON" for every action up to {@code to}. */
    static List<String> run(LiveRecoveryPolicy policy, Tick tick, long from, long to, boolean progress) {
        List<String> actions = new ArrayList<>();
        for (long now = from; now <= to; now += 1000) {
            if (progress) { tick.position += 1000; tick.frames += 25; }
            Action action = tick.check(policy, now);
            if (action != Action.NONE) actions.add(now + " " + action + " " + policy.lastActionReason);
        }
        return actions;
    }

    @Test
    public void errorsRetrySoftWithBackoffThenHardWithinTheCooldown() {
        Tick tick = new Tick();
        tick.error = true;
        LiveRecoveryPolicy policy = new LiveRecoveryPolicy();
        // 2 s, then 5 s after the first attempt; from the third attempt on HARD, 10 s, then 30 s held to 60 s
        // after the last HARD.
        assertEquals(List.of("2000 SOFT PLAYER_ERROR", "8000 SOFT PLAYER_ERROR", "19000 HARD PLAYER_ERROR",
            "79000 HARD PLAYER_ERROR"), run(policy, tick, 0, 100_000, false));

        // A decoder error goes HARD at once (after the first 2 s).
        tick.decoderError = true;
        assertEquals(List.of("2000 HARD DECODER_ERROR"), run(new LiveRecoveryPolicy(), tick, 0, 5_000, false));

        // Paused (inactive) nothing happens; the attempts survive, so the next error goes on escalating.
        tick.decoderError = false;
        LiveRecoveryPolicy paused = new LiveRecoveryPolicy();
        run(paused, tick, 0, 9_000, false);
        tick.active = false;
        assertEquals(List.of(), run(paused, tick, 10_000, 60_000, false));
        tick.active = true;
        assertEquals(List.of("71000 HARD PLAYER_ERROR"), run(paused, tick, 61_000, 75_000, false));
        // reset() (a new source) starts over.
        paused.reset();
        assertEquals(List.of("78000 SOFT PLAYER_ERROR"), run(paused, tick, 76_000, 78_000, false));
    }

    @Test
    public void stallsAndBufferingWaitThenRecover() {
        // The position stands still for 20 s: SOFT 2 s later; with video, the rendered frames are the clock.
        Tick tick = new Tick();
        assertEquals(List.of("22000 SOFT POSITION_STALL"), run(new LiveRecoveryPolicy(), tick, 0, 23_000, false));
        tick.video = true;
        tick.frames = 100;
        tick.position = 0;
        assertEquals(List.of("22000 SOFT VIDEO_STALL"), run(new LiveRecoveryPolicy(), tick, 0, 23_000, false));
        // Moving frames are progress even when the position does not move.
        LiveRecoveryPolicy moving = new LiveRecoveryPolicy();
        for (long now = 0; now <= 60_000; now += 1000) { tick.frames += 25; assertEquals(Action.NONE, tick.check(moving, now)); }

        // Buffering before playback was established: SOFT after 20 s, then HARD 12 s later if it goes on.
        Tick buffering = new Tick();
        buffering.buffering = true;
        buffering.ready = buffering.playing = false;
        assertEquals(List.of("20000 SOFT BUFFERING", "32000 HARD BUFFERING"),
            run(new LiveRecoveryPolicy(), buffering, 0, 40_000, false));
        // After healthy playback, buffering waits only 12 s.
        LiveRecoveryPolicy established = new LiveRecoveryPolicy();
        assertEquals(List.of(), run(established, new Tick(), 0, 5_000, true));
        buffering.position = 6_000;
        assertEquals(List.of("18000 SOFT BUFFERING"), run(established, buffering, 6_000, 20_000, false));
    }

    @Test
    public void tenSecondsOfHealthyPlaybackForgetEarlierAttempts() {
        LiveRecoveryPolicy early = twoSoftAttempts(), stable = twoSoftAttempts();
        Tick failing = new Tick();
        failing.error = true;
        // 9 s of healthy progress is not yet stable: the next error goes on to HARD.
        assertEquals(List.of(), run(early, new Tick(), 10_000, 19_000, true));
        assertEquals("30000 HARD PLAYER_ERROR", run(early, failing, 20_000, 30_000, false).get(0));
        // 10 s of it resets the attempts: the next error is a SOFT 2 s later again.
        assertEquals(List.of(), run(stable, new Tick(), 10_000, 20_000, true));
        assertEquals(0, stable.attempts);
        assertEquals(List.of("23000 SOFT PLAYER_ERROR"), run(stable, failing, 21_000, 23_000, false));
    }

    /** A policy after errors from 0 to 9 s: two SOFT attempts made. */
    private static LiveRecoveryPolicy twoSoftAttempts() {
        LiveRecoveryPolicy policy = new LiveRecoveryPolicy();
        Tick tick = new Tick();
        tick.error = true;
        assertEquals(2, run(policy, tick, 0, 9_000, false).size());
        return policy;
    }

    @Test
    public void decoderFallbackExcludesOnceAndRanksSoftwareFirstAfterARuntimeFailure() {
        LiveDecoderFallback fallback = new LiveDecoderFallback();
        assertNotEquals(fallback.id, new LiveDecoderFallback().id);
        fallback.source("http://tv/live/u/p/1.ts");
        // Hardware, then decoders that are neither, then software only; equal ranks keep the platform's order.
        assertTrue(fallback.rank("video/avc", true, false, false) < fallback.rank("video/avc", false, false, false));
        assertTrue(fallback.rank("video/avc", false, false, false) < fallback.rank("video/avc", false, true, false));
        // The software setting turns the order round.
        assertTrue(fallback.rank("video/avc", false, true, true) < fallback.rank("video/avc", true, false, true));

        // A failure excludes that decoder for that type only, and only the first report counts.
        assertTrue(fallback.failed("video/avc", "hw.avc", true));
        assertFalse(fallback.failed("video/avc", "hw.avc", true));
        assertTrue(fallback.excluded("video/avc", "hw.avc"));
        assertFalse(fallback.excluded("video/avc", "sw.avc"));
        assertFalse(fallback.excluded("video/hevc", "hw.avc"));
        // After a runtime failure software goes first for that type; other types keep hardware first.
        assertTrue(fallback.rank("video/avc", false, true, false) < fallback.rank("video/avc", true, false, false));
        assertTrue(fallback.rank("audio/mp4a-latm", true, false, false) < fallback.rank("audio/mp4a-latm", false, true, false));
        // A failure that was not at runtime excludes without turning the order.
        assertTrue(fallback.failed("video/hevc", "hw.hevc", false));
        assertTrue(fallback.rank("video/hevc", true, false, false) < fallback.rank("video/hevc", false, true, false));

        // Video, once selected, stays expected for the source.
        assertFalse(fallback.videoExpected(false));
        assertTrue(fallback.videoExpected(true));
        assertTrue(fallback.videoExpected(false));
        // The same source keeps all this; another one starts clean.
        fallback.source("http://tv/live/u/p/1.ts");
        assertTrue(fallback.excluded("video/avc", "hw.avc"));
        fallback.source("http://tv/live/u/p/2.ts");
        assertFalse(fallback.excluded("video/avc", "hw.avc"));
        assertFalse(fallback.videoExpected(false));
        assertTrue(fallback.rank("video/avc", true, false, false) < fallback.rank("video/avc", false, true, false));
    }

    @Test
    public void resumePositions() {
        // Live and negative positions start at 0; an unknown duration keeps the position; the last 10 s start over.
        assertEquals(0, PlaybackProgress.resumePosition(30_000, 60_000, true));
        assertEquals(0, PlaybackProgress.resumePosition(-1, 60_000, false));
        assertEquals(45_000, PlaybackProgress.resumePosition(45_000, 0, false));
        assertEquals(49_999, PlaybackProgress.resumePosition(49_999, 60_000, false));
        assertEquals(0, PlaybackProgress.resumePosition(50_000, 60_000, false));

        // Stored through Library as the player saves it, read back as the next open starts.
        SharedPreferences prefs = preferences();
        Library.saveProgress(prefs, "movie:1001", "movie:1001", 20_000, 60_000, false);
        assertEquals(20_000, Library.savedPosition(prefs, "movie:1001"));
        assertTrue(prefs.getLong("time-movie:1001", 0) > 0);
        // A later save with no known duration keeps the stored one; near the end or finished starts over.
        Library.saveProgress(prefs, "movie:1001", "movie:1001", 55_000, 0, false);
        assertEquals(60_000, prefs.getLong("duration-movie:1001", 0));
        assertEquals(0, Library.savedPosition(prefs, "movie:1001"));
        Library.saveProgress(prefs, "movie:1001", "movie:1001", 20_000, 60_000, true);
        assertEquals(0, Library.savedPosition(prefs, "movie:1001"));
        // An episode remembers itself as its series' one to resume; nothing is stored without a key.
        Library.saveProgress(prefs, "series:2001", "episode:5102", 12_000, 60_000, false);
        assertEquals("episode:5102", prefs.getString("resume-key-series:2001", ""));
        assertEquals(12_000, Library.savedPosition(prefs, "episode:5102"));
        Library.saveProgress(prefs, "movie:1002", null, 12_000, 60_000, false);
        assertFalse(prefs.getAll().keySet().stream().anyMatch(key -> key.endsWith("1002")));
    }

    /** In-memory SharedPreferences with the calls Library makes. */
    static SharedPreferences preferences() {
        Map<String, Object> values = new HashMap<>();
        Object[] editor = new Object[1];
        editor[0] = Proxy.newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
            new Class<?>[] {SharedPreferences.Editor.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "putLong", "putString" -> values.put((String) args[0], args[1]);
                    case "remove" -> values.remove((String) args[0]);
                    case "apply" -> { return null; }
                    case "commit" -> { return true; }
                    default -> throw new UnsupportedOperationException(method.getName());
                }
                return proxy;
            });
        return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
            new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getLong" -> values.getOrDefault((String) args[0], args[1]);
                case "getString" -> values.getOrDefault((String) args[0], args[1]);
                case "contains" -> values.containsKey((String) args[0]);
                case "getAll" -> values;
                case "edit" -> editor[0];
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }
}
