package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static com.lorlatra.app.MultiviewJobsTest.*;
import static com.lorlatra.app.RecordingsJobsTest.click;
import static com.lorlatra.app.RecordingsJobsTest.options;
import static com.lorlatra.app.RecordingsJobsTest.pick;
import static com.lorlatra.app.RecordingsJobsTest.startedService;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import androidx.media3.common.PlaybackException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The rules Multiview rests on: which URLs get the other extension, and what counts against the allowance. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = VideoSurfaces.class)
public class MultiviewRulesTest {
    static final String TS = "http://service.example:25461/live/demo/demo123/302.ts";

    @Test
    public void theOtherExtensionOnlyForRefusedOrUnreadableLiveStreams() {
        assertEquals("http://service.example:25461/live/demo/demo123/302.m3u8", MultiviewSource.alternate(TS, "302"));
        assertEquals(TS, MultiviewSource.alternate(TS.replace(".ts", ".m3u8"), "302"));
        assertNull(MultiviewSource.alternate(TS, "301"));
        assertNull(MultiviewSource.alternate(TS + "?token=1", "302"));
        assertNull(MultiviewSource.alternate("http://demo:demo123@service.example:25461/live/demo/demo123/302.ts", "302"));
        assertNull(MultiviewSource.alternate("ftp://service.example/live/demo/demo123/302.ts", "302"));
        assertNull(MultiviewSource.alternate("http://service.example:25461/movie/demo/demo123/302.ts", "302"));
        assertNull(MultiviewSource.alternate(TS, "30.2"));

        assertTrue(MultiviewSource.canTryAlternate(404, 0));
        assertTrue(MultiviewSource.canTryAlternate(415, 0));
        assertFalse(MultiviewSource.canTryAlternate(403, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED));
        assertFalse(MultiviewSource.canTryAlternate(500, 0));
        assertTrue(MultiviewSource.canTryAlternate(0, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED));
        assertTrue(MultiviewSource.canTryAlternate(0, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED));
        assertFalse(MultiviewSource.canTryAlternate(0, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
    }

    @Test
    public void aRecordingCountsAgainstTheAllowanceAndTheScreenBeingChangedDoesNot() {
        start();
        standin.StandIn.reset();
        Decoders.install();
        GuideActivity guide = signIn();
        accountChecked(guide);
        click(options(guide), "Record");
        pick("15 minutes");
        ServiceController<RecordingService> recording = startedService();
        assertFalse(RecordingService.active.isEmpty());

        MultiViewActivity mv = open(guide).get();
        playing(mv, 0, "101");
        add(mv, "World Report");
        assertEquals("Your connection allowance is in use. Remove a screen or stop a recording to add another.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, mv.board.order.size());
        mv.board.drawer.close(true);

        // Changing the channel of the one screen needs no spare connection.
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER);
        click(mv.board.drawer, "Change channel");
        row(mv, "World Report");
        playing(mv, 0, "102");

        recording.destroy();
        Decoders.waitFor("the recording to stop", () -> RecordingService.active.isEmpty());
        add(mv, "Sports One HD");
        playing(mv, 1, "201");
    }
}
