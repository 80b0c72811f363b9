/*
 * Tracks one sign-in's deadline and cancellation so long work can be stopped: callers poll check
 * or remaining, and connections registered with attach are disconnected when cancel runs. A shared
 * timer calls cancel once the timeout elapses, while close cancels that alarm and then cancels at
 * once, so the request cannot be used after close.
 */
package com.lorlatra.app;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class SignInRequest implements AutoCloseable {
    interface Commit {
        void run() throws Exception;
    }

    /**
     * Shared by all requests; daemon threads keep pending alarms from holding the process open,
     * and they also run the disconnects.
     */
    private static final ScheduledExecutorService timer =
            Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "signin-deadline");
        thread.setDaemon(true);
        return thread;
    });

    private final long deadline;
    private final ScheduledFuture<?> alarm;
    private final Set<HttpURLConnection> connections = new HashSet<>();
    /**
     * Volatile so check sees a cancel without taking the lock.
     */
    private volatile boolean cancelled;

    SignInRequest(long timeoutMillis) {
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        alarm = timer.schedule(this::cancel, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    void check() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()
                || System.nanoTime() >= deadline) {
            throw new InterruptedIOException("Sign-in timed out or was cancelled.");
        }
    }

    boolean expired() {
        return System.nanoTime() >= deadline;
    }

    /**
     * Synchronized with cancel, so an action never starts after cancel, and a cancel arriving once
     * check has passed waits until the action finishes.
     */
    synchronized void commit(Commit action) throws Exception {
        // Nothing runs once the sign-in has been cancelled or has timed out.
        check();
        action.run();
    }

    int remaining() throws InterruptedIOException {
        check();
        long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        // Never below 1 ms, so timed waits always get a positive limit.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, millis));
    }

    /**
     * Checking under the lock means a connection attached after cancel is refused rather than left
     * open.
     */
    synchronized void attach(HttpURLConnection connection) throws InterruptedIOException {
        check();
        connections.add(connection);
    }

    synchronized void detach(HttpURLConnection connection) {
        connections.remove(connection);
    }

    void cancel() {
        HttpURLConnection[] open;
        synchronized (this) {
            cancelled = true;
            open = connections.toArray(new HttpURLConnection[0]);
            connections.clear();
        }
        // Disconnect on the timer threads, not on the calling thread.
        for (HttpURLConnection connection : open) {
            timer.execute(connection::disconnect);
        }
    }

    @Override
    public void close() {
        // Passing false means an alarm already firing is not interrupted; cancel is then called
        // directly anyway.
        alarm.cancel(false);
        cancel();
    }
}
