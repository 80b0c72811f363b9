/*
 * Builds ExoPlayer instances configured from the "settings" preferences, and ties each one to a
 * LiveDecoderFallback session kept in a weak, synchronized map. The codec selector installed at
 * build time asks that session which decoders to drop and how to rank the rest. recordVideoFailure
 * feeds decoding errors back into the same session, and createForRecovery hands it to a
 * replacement player so its selector sees what was recorded. An analytics listener only logs
 * decoder lifecycle events, each tagged with the session id and the player's identity hash.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class PlayerFactory {
    /**
     * Weak keys let an entry be collected once nothing else holds its player. The synchronized
     * wrapper guards single calls, so compound operations must lock the map explicitly.
     */
    private static final Map<ExoPlayer, LiveDecoderFallback> sessions = Collections.synchronizedMap(new WeakHashMap<>());

    static LiveDecoderFallback session(ExoPlayer player) {
        // computeIfAbsent reads and then inserts, so it runs under the map's own lock. A player
        // with no entry, such as one not built here, gets a fresh session on first lookup.
        synchronized (sessions) { return sessions.computeIfAbsent(player, key -> new LiveDecoderFallback()); }
    }

    static void observeSource(ExoPlayer player, MediaItem item) {
        // Only items that carry a playback configuration pass their URI string to the session.
        if (item != null && item.localConfiguration != null)
            session(player).source(item.localConfiguration.uri.toString());
    }

    static String safeToken(String value) {
        if (value == null) return "unknown";
        // Any character other than letters, digits, dot, underscore, slash, plus and hyphen
        // becomes an underscore, and the result is cut to 100 characters. For example, "c2.example
        // avc" is logged as "c2.example_avc".
        value = value.replaceAll("[^A-Za-z0-9._/+\\-]", "_");
        return value.substring(0, Math.min(100, value.length()));
    }

    static void diagnostic(ExoPlayer player, String message) {
        // Elapsed-realtime milliseconds, the session id and the hex identity hash let log lines
        // from several players, such as multiview panes, be told apart.
        Log.i("LorlaTraDecoder", "t=" + SystemClock.elapsedRealtime()
            + " session=" + session(player).id + " player="
            + Integer.toHexString(System.identityHashCode(player)) + " " + message);
    }

    static boolean recordVideoFailure(ExoPlayer player, PlaybackException error) {
        // Any error code other than a decoding failure returns false without touching the session.
        if (error == null || error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED) return false;
        // The current item's URI is passed to the session before any codec is reported as failed.
        observeSource(player, player.getCurrentMediaItem());
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // The walk stops at a null cause, after 16 levels, or when a cause repeats by identity, so
        // a cyclic or very deep chain cannot loop.
        for (Throwable cause = error; cause != null && depth < 16 && seen.add(cause); cause = cause.getCause(), depth++) {
            // The first decoder exception with codec info for which the session's failed call
            // returns true ends the walk. If failed returns false, the walk moves on to deeper
            // causes.
            if (cause instanceof MediaCodecDecoderException decoderException
                && decoderException.codecInfo != null
                && session(player).failed(decoderException.codecInfo.mimeType, decoderException.codecInfo.name, true)) {
                diagnostic(player, "runtimeVideoFailure codec=" + safeToken(decoderException.codecInfo.name)
                    + " mime=" + safeToken(decoderException.codecInfo.mimeType)
                    + " hardware=" + decoderException.codecInfo.hardwareAccelerated);
                return true;
            }
        }
        // Reached when no cause in the chain qualifies.
        return false;
    }

    /**
     * Each call gets a new, empty session and no multiview index (-1).
     */
    static ExoPlayer create(Context context) { return create(context, new LiveDecoderFallback()); }
    /**
     * Reuses the failed player's session, so exclusions recorded through recordVideoFailure shape
     * the new player's codec selection.
     */
    static ExoPlayer createForRecovery(Context context, ExoPlayer source) {
        return create(context, session(source));
    }

    private static ExoPlayer create(Context context, LiveDecoderFallback fallback) { return create(context, fallback, -1); }

    static ExoPlayer createForMultiview(Context context, LiveDecoderFallback fallback, int paneIndex) {
        // Only panes 0 to 3 are accepted.
        if (paneIndex < 0 || paneIndex > 3) throw new IllegalArgumentException("Invalid multiview pane");
        return create(context, fallback, paneIndex);
    }

    /**
     * multiviewIndex -1 means a single player. Any value of 0 or more forces the multiview buffer
     * sizes and turns tunneling off.
     */
    private static ExoPlayer create(Context context, LiveDecoderFallback fallback, int multiviewIndex) {
        // The application context is used for both the preferences and the player, so neither
        // keeps the caller's context.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(app) {
            @Override protected AudioSink buildAudioSink(Context sinkContext, boolean floatOutput, boolean playbackParams) {
                DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(sinkContext)
                    .setEnableFloatOutput(floatOutput)
                    .setEnableAudioTrackPlaybackParams(playbackParams);
                // With passthrough off, fixed default audio capabilities replace the ones the
                // device reports.
                if (!prefs.getBoolean("passthrough", true)) builder.setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
                return builder.build();
            }
        };
        // With decoder fallback on, ExoPlayer tries the next decoder in the selector's list when
        // one fails to initialize, so the list order decides what is tried next.
        renderers.setEnableDecoderFallback(true)
            .setMediaCodecSelector((mime, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                // The default list is copied into an ArrayList so it can be filtered and sorted in
                // place.
                List<MediaCodecInfo> decoders = new ArrayList<>(
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mime, requiresSecureDecoder, requiresTunnelingDecoder));
                decoders.removeIf(decoder -> fallback.excluded(mime, decoder.name));
                boolean audio = mime.startsWith("audio/");
                // The preference is chosen by MIME prefix. Any value other than "software",
                // including a missing one, counts as preferring hardware.
                boolean softwarePreferred = prefs.getString(audio ? "audioDecoder" : "videoDecoder", "hardware").equals("software");
                // List.sort is stable, so decoders with equal rank keep their default order, and a
                // lower rank is tried first.
                decoders.sort(Comparator.comparingInt(decoder -> fallback.rank(
                    mime, decoder.hardwareAccelerated, decoder.softwareOnly, softwarePreferred)));
                return decoders;
            });

        DefaultTrackSelector selector = new DefaultTrackSelector(app);
        // Tunneling is only possible for a single player with the preference on. Turning surround
        // off caps audio at 2 channels.
        selector.setParameters(selector.buildUponParameters()
            .setTunnelingEnabled(multiviewIndex < 0 && prefs.getBoolean("tunneling", false))
            .setMaxAudioChannelCount(prefs.getBoolean("surround", true) ? Integer.MAX_VALUE : 2));
        // A blank user agent falls back to the built-in string.
        String userAgent = prefs.getString("userAgent", "").trim();
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent.isEmpty() ? "LorlaTra/0.4" : userAgent)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(app, httpFactory);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(app, renderers)
            .setTrackSelector(selector)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory));
        String buffer = prefs.getString("buffer", "standard");
        // The multiview branch wins over the buffer preference. The arguments are minimum buffer,
        // maximum buffer, buffer before playback and buffer after a rebuffer, in milliseconds, and
        // multiview also caps the buffer at 12 MiB. "standard" or any unknown value keeps the
        // library's default load control.
        if (multiviewIndex >= 0)
            builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6000, 18000, 1200, 2500).setTargetBufferBytes(12 * 1024 * 1024).build());
        else if (buffer.equals("veryLarge"))
            builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(60000, 180000, 5000, 10000).build());
        else if (buffer.equals("large"))
            builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(30000, 90000, 2500, 5000).build());
        else if (buffer.equals("small"))
            builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(5000, 15000, 1000, 2000).build());
        else if (buffer.equals("none"))
            builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(1000, 3000, 250, 500).build());
        ExoPlayer player = builder.build();
        // The session is registered before the listener is attached, so diagnostic and later
        // recovery look up this fallback instead of creating a new one.
        sessions.put(player, fallback);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoDecoderInitialized(
                AnalyticsListener.EventTime eventTime, String decoderName,
                long initializedTimestampMs, long initializationDurationMs) {
                diagnostic(player, "initialized codec=" + safeToken(decoderName)
                    + " durationMs=" + initializationDurationMs);
            }

            @Override public void onVideoInputFormatChanged(
                AnalyticsListener.EventTime eventTime, Format format,
                DecoderReuseEvaluation decoderReuseEvaluation) {
                diagnostic(player, "format mime=" + safeToken(format.sampleMimeType)
                    + " width=" + format.width + " height=" + format.height
                    + " fps=" + format.frameRate);
            }

            // Codec errors are only logged here; exclusions are recorded solely through
            // recordVideoFailure.
            @Override public void onVideoCodecError(
                AnalyticsListener.EventTime eventTime,
                Exception error) {
                diagnostic(player, "codecError class=" + safeToken(error.getClass().getSimpleName()));
            }

            @Override public void onVideoDecoderReleased(
                AnalyticsListener.EventTime eventTime, String decoderName) {
                diagnostic(player, "released codec=" + safeToken(decoderName));
            }
        });
        return player;
    }
}
