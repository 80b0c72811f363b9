package com.lorlatra.app;

import static org.junit.Assert.fail;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's decoders, which the JVM host lacks, made with Robolectric's own shadows: an H.264 video and an AAC
 * audio decoder, enough for the stand-in's media (stubs/data/media: 320x180 H.264 Main, 32 kHz AAC LC). The video
 * decoder hands each access unit on as its "frame"; the audio decoder turns each AAC frame into 1024 silent 16-bit
 * PCM samples per channel, which Robolectric's AudioTrack shadow plays, so the player's audio clock advances. Call
 * install() in a Robolectric test before the app builds a player, then let it play with run()/waitFor(), which move
 * Android's clock along with real time (the player's thread stands still otherwise). With Robolectric's AudioTrack
 * shadow alone playback runs faster than real time (every written frame counts as played at once): add
 * {@code @Config(shadows = {VideoSurfaces.class, AudioTrackClock.class})} for real-time playback with rendered frames.
 */
final class Decoders {
    static final String VIDEO = "c2.standin.avc.decoder", AUDIO = "c2.standin.aac.decoder";
    private static final int BUFFER = 256 * 1024;

    private Decoders() {}

    /** Installs the two decoders above (a software H.264 decoder and an AAC decoder). */
    static void install() {
        video(VIDEO, false, false);
        audio(AUDIO);
    }

    /**
     * Adds an H.264 decoder after those already installed. A hardware one is ranked first by the app; one that fails
     * throws a MediaCodec.CodecException on each input, as a broken device decoder does while playing.
     */
    static void video(String name, boolean hardware, boolean fails) {
        video(name, hardware, () -> fails);
    }

    /** As above, failing on each input while {@code fails} says so (a decoder that breaks during playback). */
    static void video(String name, boolean hardware, BooleanSupplier fails) {
        add(name, MediaFormat.MIMETYPE_VIDEO_AVC, hardware,
            new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)},
            new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible},
            new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, (in, out) -> {
                if (fails.getAsBoolean()) throw failure(name);
                out.put(in);
            }));
    }

    /** Adds an AAC decoder whose output is silence of the right length. */
    static void audio(String name) {
        int[] channels = {2};
        add(name, MediaFormat.MIMETYPE_AUDIO_AAC, false,
            new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)}, new int[0],
            new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, new ShadowMediaCodec.CodecConfig.Codec() {
                @Override public void process(ByteBuffer in, ByteBuffer out) {
                    if (!in.hasRemaining()) return;
                    in.position(in.limit());
                    out.put(new byte[1024 * channels[0] * 2]);
                }

                @Override public void onConfigured(MediaFormat format, android.view.Surface surface,
                        android.media.MediaCrypto crypto, int flags) {
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels[0] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }));
    }

    /**
     * Lets the app run for the given real time with Android's clock moving along. Under Robolectric's paused looper
     * the clock stands still unless a test moves it, and the player's own thread runs only as that clock moves.
     */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) tick();
    }

    /** As {@link Harness#waitFor}, with Android's clock moving along in real time (20 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            tick();
        }
    }

    /** About 10 ms of real time, then the clock moves by the time that passed and the main looper runs. */
    private static void tick() {
        long start = System.nanoTime();
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - start));
        Harness.idle();
    }

    private static void add(String name, String mime, boolean hardware, CodecProfileLevel[] levels, int[] colors,
            ShadowMediaCodec.CodecConfig codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsHardwareAccelerated(hardware)
            .setIsSoftwareOnly(!hardware)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setProfileLevels(levels).setColorFormats(colors).build())
            .build());
        ShadowMediaCodec.addDecoder(name, codec);
        // media3 caches what the codec list offered; the next query must see this decoder.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel out = new CodecProfileLevel();
        out.profile = profile;
        out.level = level;
        return out;
    }

    private static MediaCodec.CodecException failure(String name) {
        return ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
            ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
            ClassParameter.from(String.class, name + " failed"));
    }
}
