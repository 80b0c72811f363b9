/*
 * Loads a service API, its live channel list and account summary once, and shares the result until
 * clear is called. prepare is synchronized on the class, so only one load runs at a time. clear
 * takes only the publication lock, so it can run while a load is in progress. The generation check
 * then drops that load and prepare starts over. peek returns whatever is published without
 * loading.
 */
package com.lorlatra.app;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Caches one live channel load and its service API until cleared. */
final class LiveSession {
    static final class Snapshot {
        final ServiceApi api;
        final List<Playlist.Channel> channels;
        Snapshot(ServiceApi api, List<Playlist.Channel> channels) {
            this.api = api;
            // Wraps the list in a read-only view so holders of the snapshot cannot change it.
            this.channels = Collections.unmodifiableList(channels);
        }
    }

    private static final Object publication = new Object();
    /**
     * Volatile so peek and the fast path in prepare see a published snapshot without locking.
     */
    private static volatile Snapshot current;
    static final AtomicLong generation = new AtomicLong();

    static synchronized Snapshot prepare(Context context) throws Exception {
        while (true) {
            Snapshot cached = current;
            if (cached != null) return cached;

            // Captured before the slow loading work so a clear during that work can be detected
            // afterwards.
            long startGeneration = generation.get();
            ServiceApi freshApi = new ServiceApi(context);
            Snapshot fresh = new Snapshot(freshApi, freshApi.live());
            // The account summary is fetched here but only activated on publication, so a
            // discarded load never becomes active.
            AccountSummary.Prepared fetchedAccount = AccountSummary.prepare(context, freshApi);
            synchronized (publication) {
                // Publish only if clear() did not run during the load; otherwise load again.
                if (startGeneration == generation.get()) {
                    Profiles.attachAccount(context, freshApi);
                    AccountSummary.activate(fetchedAccount);
                    current = fresh;
                    return fresh;
                }
            }
        }
    }

    static void clear() {
        synchronized (publication) {
            generation.incrementAndGet();
            current = null;
        }
    }

    static Snapshot peek() { return current; }
}
