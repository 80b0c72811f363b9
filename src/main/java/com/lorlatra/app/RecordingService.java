/*
 * Records a live stream to a file inside a foreground service, one recording at a time.
 * onStartCommand checks the start intent, claims the shared static active id, posts an ongoing
 * notification with a Stop action and starts a worker thread that runs record. record opens the
 * stream through openStream and copies bytes to the file until the scheduled end, reconnecting
 * after dropped connections, then writes a final status through RecordStore. Stop requests and
 * onDestroy set cancelled, disconnect the current connection and interrupt the worker; the copy
 * loops check cancelled between reads.
 */
package com.lorlatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public final class RecordingService extends Service {
    /**
     * Id of the recording in progress, or empty when none; static and volatile so the worker
     * thread and later start commands see the same value, and cleared in record's finally block.
     */
    static volatile String active = "";
    Thread worker;
    /**
     * Latest connection opened by openStream, kept so a stop request on the main thread can
     * disconnect it and unblock a read in progress.
     */
    volatile HttpURLConnection connection;
    volatile boolean cancelled;

    /**
     * Failure whose message becomes the user-visible final status; record rethrows it past the
     * reconnect handler so it ends the recording instead of causing a retry.
     */
    static final class RecordingFailure extends IOException {
        RecordingFailure(String message) { super(message); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The notification's Stop action arrives here and only signals cancellation; record's
        // finally block then writes the status and stops the service.
        if ("stop".equals(intent.getAction())) {
            cancelled = true;
            if (connection != null) connection.disconnect();
            if (worker != null) worker.interrupt();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("id");
        if (id == null) return START_NOT_STICKY;
        // A repeated start for the running recording is ignored, while a start for a different id
        // during a recording is refused and noted in that id's record.
        if (id.equals(active)) return START_NOT_STICKY;
        if (!active.isEmpty()) {
            RecordStore.status(this, id, "Not recorded: another recording is active");
            return START_NOT_STICKY;
        }
        JSONObject record = RecordStore.get(this, id);
        if (record == null) { stopSelf(); return START_NOT_STICKY; }
        // Claimed before the worker starts, so a start command arriving meanwhile sees the service
        // as busy.
        active = id;
        cancelled = false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android 8.0, so older versions use the builder
        // without a channel id below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(
                "recording", "Recordings", NotificationManager.IMPORTANCE_LOW));
        // Request code 1 with FLAG_UPDATE_CURRENT gives one Stop intent reused across recordings.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, RecordingService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, "recording") : new Notification.Builder(this);
        Notification notification = builder.setContentTitle("Recording · Hit Fire TV")
                .setContentText(record.optString("name"))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .build();
        // Running in the foreground lets recording continue while the app is in the background.
        startForeground(41, notification);
        worker = new Thread(() -> record(record, id), "HitFire recording");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Follows up to six redirects by hand, since automatic following is off, validating each hop
     * through Playlist.validateUrl and resolving the target against the current address. Any
     * status other than 200, or a seventh redirect, raises a RecordingFailure; a cancel between
     * hops raises InterruptedIOException.
     */
    HttpURLConnection openStream(String address) throws Exception {
        for (int redirects = 0; redirects < 6; redirects++) {
            if (cancelled) throw new InterruptedIOException();
            HttpURLConnection result = (HttpURLConnection) new URL(
                    Playlist.validateUrl(address)).openConnection();
            connection = result;
            result.setConnectTimeout(12_000);
            result.setReadTimeout(15_000);
            result.setInstanceFollowRedirects(false);
            // An empty userAgent setting falls back to the built-in value.
            result.setRequestProperty("User-Agent",
                    getSharedPreferences("settings", MODE_PRIVATE).getString("userAgent", "").isEmpty()
                            ? "LorlaTra/0.5"
                            : getSharedPreferences("settings", MODE_PRIVATE).getString("userAgent", ""));
            // getResponseCode sends the request, so the connect and read timeouts apply here.
            int code = result.getResponseCode();
            if (code >= 300 && code < 400) {
                address = HttpTransport.redirect(address, result.getHeaderField("Location"));
                result.disconnect();
                continue;
            }
            if (code != 200) {
                result.disconnect();
                throw new RecordingFailure("Service refused recording (HTTP " + code + ")");
            }
            return result;
        }
        throw new RecordingFailure("Service redirected too many times");
    }

    void record(JSONObject record, String id) {
        File file = RecordStore.file(this, id);
        long written = 0;
        String status = "Recorded";
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "LorlaTra:Recording");
        try {
            // optLong yields 0 when end is missing, which fails the check below.
            long end = record.optLong("end");
            if (end <= System.currentTimeMillis()) throw new RecordingFailure("Recording time has passed");
            // Holds the CPU awake until 30 seconds past the end, capped at six hours; a recording
            // ending in 2 hours holds it for 2 h 0 min 30 s, so it expires on its own if never
            // released.
            long maxDuration = end - System.currentTimeMillis() + 30_000;
            lock.acquire(Math.min(6 * 60 * 60_000L, maxDuration));
            ServiceApi api = new ServiceApi(this);
            // A record scheduled under a different account scope is refused before any stream is
            // requested.
            if (!api.scope.equals(record.optString("scope")))
                throw new RecordingFailure("The service account changed");
            String streamUrl = api.stream("live", record.getString("stream"), "ts");
            try (FileOutputStream output = new FileOutputStream(file)) {
                // Counts reconnects over the whole recording; a successful connect does not reset
                // it.
                int reconnectAttempts = 0;
                while (!cancelled && System.currentTimeMillis() < end) {
                    try {
                        connection = openStream(streamUrl);
                        RecordStore.status(this, id, "Recording");
                        try (InputStream input = connection.getInputStream()) {
                            byte[] buffer = new byte[32768];
                            while (!cancelled && System.currentTimeMillis() < end) {
                                int count = input.read(buffer);
                                if (count == -1) break;
                                // Free space is checked before every write, stopping once under
                                // 250 MiB remain.
                                if (file.getParentFile().getUsableSpace() < 250L * 1024 * 1024)
                                    throw new RecordingFailure("Stopped: device storage is low");
                                written += count;
                                // written spans all reconnects, and the 4096 MiB limit is checked
                                // before the chunk that crosses it is written.
                                if (written > 4_096L * 1024 * 1024)
                                    throw new RecordingFailure("Stopped: recording reached 4 GB");
                                output.write(buffer, 0, count);
                            }
                        }
                        // A stream that ends well before the scheduled end counts as a dropped connection
                        if (cancelled || System.currentTimeMillis() >= end - 2000)
                            break;
                        // Throwing EOFException sends the early end into the reconnect handler
                        // below like any other IOException.
                        throw new EOFException();
                    } catch (RecordingFailure failure) {
                        // RecordingFailure is an IOException, so it must be caught first and
                        // rethrown to skip the retry.
                        throw failure;
                    } catch (IOException streamError) {
                        // Reconnect up to twice before giving up
                        if (cancelled) break;
                        // The third failure rethrows, so at most two reconnects happen, each after
                        // a 500 ms pause.
                        if (++reconnectAttempts > 2) throw streamError;
                        RecordStore.status(this, id, "Reconnecting");
                        SystemClock.sleep(500);
                    } finally {
                        // Disconnects before each retry or exit; openStream replaces the field on
                        // the next attempt.
                        if (connection != null) connection.disconnect();
                    }
                }
            }
            // A zero byte count below overrides both Recorded and Stopped.
            if (cancelled) status = "Stopped";
            if (written == 0) status = "No video received";
        } catch (RecordingFailure e) {
            // A cancel surfaces as a disconnect or interrupt exception, so cancelled is checked
            // first to report Stopped rather than an error.
            status = cancelled ? "Stopped" : e.getMessage();
        } catch (SocketTimeoutException e) {
            status = cancelled ? "Stopped" : "Interrupted: service connection timed out";
        } catch (Exception e) {
            status = cancelled ? "Stopped" :
                    "Interrupted: connection or storage unavailable";
        } finally {
            if (connection != null) connection.disconnect();
            if (lock.isHeld()) lock.release();
            // An empty file is deleted; otherwise a record with a folder is exported, and if that
            // fails the file stays in app storage and the status says so.
            if (written == 0) {
                file.delete();
            } else if (!record.optString("folder").isEmpty()) {
                RecordStore.status(this, id, "Moving to recording folder");
                try {
                    StorageFolders.export(this, id, record.optString("folder"));
                } catch (Exception moveError) {
                    status += " · Kept in app storage: folder unavailable";
                }
            }
            RecordStore.status(this, id, status);
            // Cleared before posting so the main-thread check can tell whether a new recording has
            // claimed the service since.
            active = "";
            // Stopped on the main thread, where starts arrive, and only while no recording has
            // started since.
            new Handler(Looper.getMainLooper()).post(() -> { if (active.isEmpty()) { stopForeground(true); stopSelf(); } });
        }
    }

    @Override
    public void onDestroy() {
        // Same signals as the Stop action, so a worker still running at destruction leaves its
        // loops.
        cancelled = true;
        if (connection != null) connection.disconnect();
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
