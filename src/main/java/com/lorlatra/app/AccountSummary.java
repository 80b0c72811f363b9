/*
 * Holds the account status labels for the one active session and refreshes them on a single
 * background thread. prepare reads labels off the main thread, from the live session if its cache
 * scope matches or else from per-scope shared preferences, and activate installs them as the
 * current session. refresh marks the current session pending and queues drain at most once; drain
 * handles pending sessions one at a time through the refresh gate and refreshNow, which fetches,
 * persists and publishes new labels only while that session is still current. Observers run on the
 * main thread, with bursts of changes coalesced into one post.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Process-wide read phase and one coalescing background refresher. */
final class AccountSummary {
    /**
     * Shown whenever no session is active; read hands out a copy so callers cannot alter it.
     */
    private static final String[] LOADING = {"Status: Loading…", "Expires: —", "Connections: —"};
    /**
     * Shared gate, so at most one refresh per cache scope runs at a time and a new one starts at
     * most once a minute.
     */
    static final AccountRefreshGate refreshGate = new AccountRefreshGate();
    private static final Object LOCK = new Object();
    private static final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single thread means refreshes never overlap; workerQueued records whether drain is queued
     * or looping on it.
     */
    private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
    private static final java.util.concurrent.CopyOnWriteArrayList<Observer> observers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.concurrent.atomic.AtomicBoolean notificationQueued = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Read without the lock by prepare, read, drain and refreshNow, but written only under LOCK.
     */
    private static volatile Session current;
    /**
     * The one session waiting for a refresh; activate and clear drop it so a replaced session is
     * not refreshed.
     */
    private static Session pending;
    /**
     * The session drain is refreshing now, so refresh does not queue it a second time.
     */
    private static Session running;
    private static boolean workerQueued;

    static final class Prepared {
        final Context app;
        final ServiceApi api;
        final String[] labels;

        Prepared(Context app, ServiceApi api, String[] labels) {
            this.app = app;
            this.api = api;
            this.labels = labels.clone();
        }
    }

    static Prepared prepare(Context context, ServiceApi api) {
        // Throws on the main thread, since reading shared preferences can block on disk.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Prepare account summary off the main thread");
        Context app = context.getApplicationContext();
        Session session = current;
        // A matching cache scope reuses the live labels, which may be newer than the persisted
        // ones.
        if (session != null && session.api.cacheScope.equals(api.cacheScope)) {
            return new Prepared(app, api, session.labels);
        }
        SharedPreferences preferences = app.getSharedPreferences("account-summary-" + api.scope, Context.MODE_PRIVATE);
        return new Prepared(app, api, new String[] {
                "Status: " + preferences.getString("status", "Loading…"),
                "Expires: " + preferences.getString("expires", "—"),
                "Connections: " + preferences.getString("connections", "—")
        });
    }

    static void activate(Prepared prepared) {
        synchronized (LOCK) {
            // Same cache scope keeps the existing session and its labels; the prepared copy is
            // dropped and no one is notified.
            if (current != null && current.api.cacheScope.equals(prepared.api.cacheScope)) return;
            current = new Session(prepared);
            // Dropping pending stops a refresh queued for the old session; one already running
            // exits at its current checks.
            pending = null;
        }
        notifyObservers();
    }

    static void clear() {
        synchronized (LOCK) {
            current = null;
            pending = null;
        }
        notifyObservers();
    }

    static String[] read(Context context) {
        Session session = current;
        return (session == null ? LOADING : session.labels).clone();
    }

    static Runnable observe(Context context, Runnable changed) {
        Observer observer = new Observer(changed);
        observers.add(observer);
        // The returned runnable unregisters; clearing active first also stops a notification
        // already posted from calling this observer.
        return () -> {
            observer.active = false;
            observers.remove(observer);
        };
    }

    private static void notifyObservers() {
        // A post already queued will run every observer anyway, so another is skipped.
        if (!notificationQueued.compareAndSet(false, true)) return;
        main.post(() -> {
            // Reset before the callbacks run, so changes made during them queue a fresh post.
            notificationQueued.set(false);
            for (Observer o : observers) {
                if (!o.active) continue;
                o.changed.run();
            }
        });
    }

    /** Never interrupts the single worker; a newer account upgrades the single
     * queued refresh slot and older work exits on its session marker. */
    static void refresh(Context context) {
        synchronized (LOCK) {
            Session session = current;
            // Repeated calls coalesce: nothing happens while this session is already running or
            // waiting.
            if (session == null || running == session || pending == session) return;
            pending = session;
            // A drain already queued or looping will pick up the new pending session.
            if (workerQueued) return;
            workerQueued = true;
            worker.execute(AccountSummary::drain);
        }
    }

    private static void drain() {
        while (true) {
            Session session;
            synchronized (LOCK) {
                session = pending;
                pending = null;
                if (session == null) {
                    running = null;
                    // Cleared in the same lock that found pending empty, so a concurrent refresh
                    // either lands before this check or queues a new drain.
                    workerQueued = false;
                    return;
                }
                running = session;
            }
            try {
                // current is checked again because activate or clear may have replaced the session
                // since it was queued; a false begin skips the network call.
                if (current == session && refreshGate.begin(session.api.cacheScope, SystemClock.elapsedRealtime())) {
                    // finish runs even on failure, otherwise the scope would stay marked running
                    // and every later begin would refuse it.
                    try { refreshNow(session); } finally { refreshGate.finish(session.api.cacheScope); }
                }
            } finally {
                synchronized (LOCK) {
                    if (running == session) running = null;
                }
            }
        }
    }

    private static void refreshNow(Session session) {
        try {
            // Any network or parse failure, including a missing user_info object, lands in the
            // catch and leaves the labels unchanged.
            JSONObject user = new JSONObject(session.api.request("")).getJSONObject("user_info");
            long exp = user.optLong("exp_date", 0);
            String status = user.optString("status", "Unknown");
            // exp_date is treated as seconds: 1700000000 becomes 1700000000000 ms before
            // formatting, while zero or a missing value gives Not specified.
            String expires = exp > 0
                    ? new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(exp * 1000L))
                    : "Not specified";
            String connections = user.optString("active_cons", "0") + " / "
                    + user.optString("max_connections", "—");
            String[] labels = {"Status: " + status, "Expires: " + expires, "Connections: " + connections};
            // A session replaced during the request is neither persisted nor published.
            if (current != session) return;
            // Persist the new values before publishing them.
            session.app.getSharedPreferences("account-summary-" + session.api.scope, Context.MODE_PRIVATE).edit()
                    .putString("status", status)
                    .putString("expires", expires)
                    .putString("connections", connections)
                    .apply();
            boolean published;
            synchronized (LOCK) {
                // Rechecked under LOCK, since activate or clear can run between the persist above
                // and this point.
                if (current != session) return;
                // Observers are notified only when some label actually changed.
                published = !java.util.Arrays.equals(session.labels, labels);
                session.labels = labels;
            }
            if (published) notifyObservers();
        } catch (Exception ignored) {
            // Keep the last known values.
        }
    }

    private static final class Session {
        final Context app;
        final ServiceApi api;
        volatile String[] labels;

        Session(Prepared prepared) {
            app = prepared.app;
            api = prepared.api;
            labels = prepared.labels.clone();
        }
    }

    private static final class Observer {
        final Runnable changed;
        volatile boolean active = true;

        Observer(Runnable changed) {
            this.changed = changed;
        }
    }
}
