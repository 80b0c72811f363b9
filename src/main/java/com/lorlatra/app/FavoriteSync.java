/*
 * Keeps each profile's favorite channels in per-account preferences and merges them with a remote
 * service through a journal of pending changes. Edits go through change, which updates the local
 * set, the legacy per-profile favorites and the journal, then calls refresh. refresh queues at
 * most one synchronize pass on a single worker thread, and a main-thread pulse requests a pass
 * every 20 seconds while observers are registered. Each pass uploads the local profile list,
 * stores the returned roster, sends one batch of journal operations and projects the returned
 * favorites onto the current channel catalog through Index. Shared static state is guarded by the
 * class lock and re-checked through Target.active() after every network call, so a pass whose
 * generation, session snapshot or active profile changed drops its result.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime favorite synchronization. While observers are registered, a periodic pulse
 * requests a merge with the service.
 */
final class FavoriteSync {
    /**
     * Observers, status notifications and the pulse all run on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every synchronize pass in turn, so passes never overlap, and
     * cachedIndex and indexed, touched only inside synchronize, need no lock.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final int PERIOD_MS = 20_000;
    private static final int BATCH = 250;
    /**
     * Application context kept by observe and refresh so the pulse and queued passes have a
     * context; the latest caller's context wins.
     */
    private static Context app;
    /**
     * Bumped by setEnabled; every Target records it, and a pass whose recorded value no longer
     * matches stops at its next active() check.
     */
    private static long generation;

    /**
     * Per-account store holding enabled and roster, plus the per-profile keys local., remote.,
     * seq., pending. and seeded.
     */
    private static SharedPreferences state(Context context, ServiceApi api) {
        return ProfileSyncStorage.account(context, "favorite", api.scope);
    }

    /**
     * Per-profile store whose favorites set holds channel URL hashes and is kept in step with the
     * local set.
     */
    private static SharedPreferences legacy(Context context, String profile) {
        return context.getSharedPreferences(
                "default".equals(profile) ? "MainActivity" : "MainActivity-profile-" + profile,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy because a set returned by SharedPreferences must not be modified; callers
     * change the copy freely.
     */
    private static Set<String> strings(SharedPreferences preferences, String key) {
        return new HashSet<>(preferences.getStringSet(key, Collections.emptySet()));
    }

    /**
     * True only when api belongs to the live session, compared by cacheScope; a null api or no
     * session gives false.
     */
    private static boolean current(ServiceApi api) {
        LiveSession.Snapshot snapshot = LiveSession.peek();
        return api != null && snapshot != null && api.cacheScope.equals(snapshot.api.cacheScope);
    }

    private static boolean validProfile(String profile) {
        if ("default".equals(profile) || "kids".equals(profile)) return true;
        // The round trip accepts only the canonical form: UUID.toString is lowercase, so an
        // uppercase id parses but fails the equals check.
        if (profile == null || profile.length() != 36) return false;
        try { return UUID.fromString(profile).toString().equals(profile); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * The kids profile counts as configured only when a non-empty pin is saved in the settings
     * store.
     */
    private static boolean kidsConfigured(Context context) {
        return !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("pin", "").isEmpty();
    }

    /**
     * A profile is usable when its id is valid, kids is excluded until a pin exists, and while
     * Profiles.kids() is true only kids passes.
     */
    private static boolean selectable(Context context, String profile) {
        return validProfile(profile)
                && (!"kids".equals(profile) || kidsConfigured(context))
                && (!Profiles.kids() || "kids".equals(profile));
    }

    static synchronized Set<String> read(Context context, ServiceApi api, String profile) {
        // Returns a fresh set. An account with a local set reads it; a disabled account with no
        // local set falls back to the legacy favorites; an enabled account not yet seeded shows
        // nothing until its first pass seeds it.
        if (!current(api) || !selectable(context, profile)) return new HashSet<>();
        SharedPreferences state = state(context, api);
        if (state.contains("local." + profile)) return strings(state, "local." + profile);
        if (!state.getBoolean("enabled", true)) return strings(legacy(context, profile), "favorites");
        return new HashSet<>();
    }

    /**
     * Passing null makes change flip the current membership; set forces it instead.
     */
    static synchronized boolean toggle(Context context, ServiceApi api, Playlist.Channel channel) {
        return change(context, api, channel, null);
    }

    static synchronized boolean set(Context context, ServiceApi api, Playlist.Channel channel, boolean member) {
        return change(context, api, channel, member);
    }

    /**
     * Works on whichever profile is active, not one passed in; the kids profile may only change
     * channels in a kid group.
     */
    private static boolean change(Context context, ServiceApi api, Playlist.Channel channel, Boolean desired) {
        String profile = Profiles.active;
        if (!current(api) || channel == null || !selectable(context, profile)
                || "kids".equals(profile) && !Profiles.kidGroup(channel.group)) return false;
        SharedPreferences state = state(context, api);
        SharedPreferences compatibility = legacy(context, profile);
        String id = ServiceApi.hash(channel.url);
        Set<String> seed = strings(compatibility, "favorites");
        // migrated is true once a local set exists or sync is on; only then does the edit reach
        // local. and the journal, otherwise only the legacy set changes.
        boolean migrated = state.contains("local." + profile) || state.getBoolean("enabled", true);
        // An enabled account without a local set starts from empty; the change still lands in the
        // legacy set, which prepareLocal seeds from on the first pass.
        Set<String> local = state.contains("local." + profile) ? strings(state, "local." + profile)
                : (migrated ? new HashSet<>() : new HashSet<>(seed));
        // Example: id absent and desired null gives next true, so the channel is added.
        boolean next = desired != null ? desired : !local.contains(id);
        // Already in the wanted state, so it returns the membership without writing, notifying or
        // refreshing.
        if (local.contains(id) == next) return next;
        setMember(local, id, next);
        setMember(seed, id, next);
        SharedPreferences.Editor edit = state.edit();
        if (migrated) edit.putStringSet("local." + profile, local);
        // Only channels with a valid stream id are journaled; others change locally but never
        // reach the service.
        if (migrated && FavoriteJournal.validId(channel.streamId)) {
            FavoriteJournal journal = journal(state, profile);
            journal.set(channel.streamId, next);
            writeJournal(edit, profile, journal);
        }
        // Local set and journal go through one editor so they are stored together.
        edit.apply();
        compatibility.edit().putStringSet("favorites", seed).apply();
        // Status and observers are updated before the pass is queued, so the UI shows syncing at
        // once.
        if (enabled(context, api)) setStatus(api, "Syncing favorites…");
        notifyObservers();
        refresh(context, api);
        return next;
    }

    private static void setMember(Set<String> values, String id, boolean member) {
        if (member) values.add(id);
        else values.remove(id);
    }

    static synchronized boolean enabled(Context context, ServiceApi api) {
        return current(api) && state(context, api).getBoolean("enabled", true);
    }

    static synchronized void setEnabled(Context context, ServiceApi api, boolean value) {
        if (!current(api) || Profiles.kids()) return;
        SharedPreferences state = state(context, api);
        if (value == state.getBoolean("enabled", true)) return;
        // Makes in-flight passes abandon their results; clearing delayedScope and failures lets
        // the next pass run without waiting out an old backoff.
        generation++;
        state.edit().putBoolean("enabled", value).apply();
        delayedScope = null;
        failures = 0;
        setStatus(api, value ? "Syncing favorites…" : "Sync is off on this TV.");
        // Turning sync off clears the transport's state on the worker thread, after any pass
        // already queued there.
        if (value) refresh(context, api);
        else worker.execute(transport::forget);
    }

    static synchronized String status(Context context, ServiceApi api) {
        if (!current(api)) return "Sign in to sync favorites.";
        if (!enabled(context, api)) return "Sync is off on this TV.";
        // The cached text is shown only if it was set for this account scope; otherwise the
        // default syncing wording.
        return api.scope.equals(statusScope) && lastStatus != null ? lastStatus : "Syncing favorites…";
    }

    /**
     * Returns the stored household roster while either favorite or viewing sync is on; profiles
     * not selectable here are left out, and a corrupt roster gives an empty map.
     */
    static synchronized Map<String, String> roster(Context context, ServiceApi api) {
        if (!current(api)) return Collections.emptyMap();
        if (!enabled(context, api) && !ProfileSyncStorage.account(context, "viewing", api.scope)
                .getBoolean("enabled", true)) return Collections.emptyMap();
        try {
            JSONObject source = new JSONObject(state(context, api).getString("roster", "{}"));
            Map<String, String> result = new LinkedHashMap<>();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String profile = keys.next();
                if (selectable(context, profile)) result.put(profile, source.getString(profile));
            }
            return Collections.unmodifiableMap(result);
        } catch (JSONException e) { return Collections.emptyMap(); }
    }

    /**
     * statusScope and lastStatus are set together by setStatus so status can tell whether the text
     * belongs to the queried account.
     */
    private static String statusScope;
    private static String lastStatus;
    /**
     * Callbacks registered through observe; the pulse keeps running only while this set is
     * non-empty.
     */
    private static final Set<Runnable> observers = new HashSet<>();
    private static final FavoriteSyncApi transport = new FavoriteSyncApi();

    /**
     * Stops by not rescheduling once observers is empty; otherwise it queues a refresh for the
     * live session and posts itself again PERIOD_MS later.
     */
    private static final Runnable pulse = new Runnable() {
        @Override public void run() {
            synchronized (FavoriteSync.class) {
                if (observers.isEmpty()) return;
                LiveSession.Snapshot snapshot = LiveSession.peek();
                if (snapshot != null) refresh(app, snapshot.api);
                main.postDelayed(this, PERIOD_MS);
            }
        }
    };

    /**
     * Removing before posting keeps a single pulse chain however many observers register, and each
     * registration triggers an immediate pulse. The returned runnable unregisters and stops the
     * pulse when the last observer leaves.
     */
    static synchronized Runnable observe(Context context, Runnable changed) {
        app = context.getApplicationContext();
        observers.add(changed);
        main.removeCallbacks(pulse);
        main.post(pulse);
        return () -> {
            synchronized (FavoriteSync.class) {
                observers.remove(changed);
                if (observers.isEmpty()) main.removeCallbacks(pulse);
            }
        };
    }

    /**
     * Observers run on the main thread from a copy taken under the lock, so one can unregister
     * itself while the loop runs.
     */
    private static void notifyObservers() {
        main.post(() -> {
            List<Runnable> snapshot;
            synchronized (FavoriteSync.class) { snapshot = new ArrayList<>(observers); }
            for (Runnable observer : snapshot) observer.run();
        });
    }

    /**
     * Notifies only when the scope or the text changes, so repeated passes with the same outcome
     * stay quiet.
     */
    private static void setStatus(ServiceApi api, String status) {
        if (!api.scope.equals(statusScope) || !status.equals(lastStatus)) {
            statusScope = api.scope;
            lastStatus = status;
            notifyObservers();
        }
    }

    /**
     * queued means a pass waits on the worker; failures counts consecutive failures for
     * delayedScope, capped at 5; retryAt is the elapsedRealtime before which passes for
     * delayedScope are skipped.
     */
    private static boolean queued;
    private static int failures;
    private static long retryAt;
    private static String delayedScope;
    /**
     * Catalog index for the last snapshot seen; the snapshot is held weakly so an old one can be
     * collected.
     */
    private static Index cachedIndex;
    private static WeakReference<LiveSession.Snapshot> indexed = new WeakReference<>(null);

    /**
     * Calls while a pass is still queued collapse into it; queued is cleared as the task starts,
     * so a refresh during a running pass queues one follow-up.
     */
    static synchronized void refresh(Context context, ServiceApi api) {
        if (!enabled(context, api) || queued) return;
        app = context.getApplicationContext();
        queued = true;
        worker.execute(() -> {
            Context current;
            synchronized (FavoriteSync.class) { queued = false; current = app; }
            synchronize(current);
        });
    }

    /**
     * Runs on the worker. The lock is held only around local reads and writes, never across
     * transport.request, and target.active() is re-checked after each step that could wait.
     */
    private static void synchronize(Context context) {
        final Target target;
        synchronized (FavoriteSync.class) {
            LiveSession.Snapshot snapshot = LiveSession.peek();
            // No session means signed out, so the transport's remembered state is dropped.
            if (snapshot == null) { transport.forget(); return; }
            target = new Target(context, snapshot);
            if (!target.active()) return;
            // Backoff applies only to the scope that failed; another account is not delayed.
            if (target.api.cacheScope.equals(delayedScope) && retryAt > SystemClock.elapsedRealtime()) return;
            // The session must point at the configured service, compared after stripping trailing
            // slashes, and carry credentials; otherwise the pass stops with a sign-in message and
            // no backoff.
            if (!target.api.root.equals(AppConfig.serviceUrl(context).replaceAll("/+$", ""))
                    || target.api.user.isEmpty() || target.api.password.isEmpty()) {
                setStatus(target.api, "Sign in to Hit Fire TV to sync favorites."); return;
            }
        }
        try {
            // Compared by identity: a new snapshot object rebuilds the index, which also empties
            // projectedProfiles so prepareLocal projects again.
            if (indexed.get() != target.snapshot) {
                cachedIndex = Index.from(target.snapshot);
                indexed = new WeakReference<>(target.snapshot);
            }
            final Index index = cachedIndex;
            final JSONObject profilesRequest;
            synchronized (FavoriteSync.class) {
                if (!target.active()) return;
                prepareLocal(target, index);
                profilesRequest = localProfiles(target);
            }
            JSONObject roster = transport.request(target.api, "profiles", profilesRequest);
            final JSONObject syncRequest;
            synchronized (FavoriteSync.class) {
                if (!target.active()) return;
                // A malformed roster throws here and takes the backoff path before any operation
                // is sent.
                storeRoster(target, roster.getJSONArray("profiles"));
                syncRequest = request(target);
            }
            // Make sure pending journal state is on disk before sending operations.
            if (syncRequest.getJSONArray("ops").length() != 0
                    && !state(context, target.api).edit().commit()) {
                // A failed commit is handled like a network failure and starts the backoff.
                throw new IllegalStateException("Device storage unavailable");
            }
            synchronized (FavoriteSync.class) { if (!target.active()) return; }
            // Sent without the lock; the reply is discarded below if the target went stale
            // meanwhile.
            JSONObject result = transport.request(target.api, "sync", syncRequest);
            boolean pending;
            synchronized (FavoriteSync.class) {
                if (!target.active()) return;
                pending = applyResult(target, index, result);
                // Success clears the backoff.
                delayedScope = null;
                failures = 0;
                setStatus(target.api, pending ? "Syncing favorites…" : "Favorites are up to date.");
                // pending means the journal still holds unsent changes, for example more than one
                // batch of 250, so another pass is queued at once.
                if (pending) refresh(context, target.api);
            }
        } catch (Exception e) {
            synchronized (FavoriteSync.class) {
                if (!target.active()) return;
                // Counting restarts when a different scope fails.
                if (!target.api.cacheScope.equals(delayedScope)) failures = 0;
                delayedScope = target.api.cacheScope;
                failures = Math.min(5, failures + 1);
                // Example: failures 1 gives 10 s, 2 gives 20, 3 gives 40, 4 gives 80, 5 gives 160
                // capped to 120.
                int seconds = Math.min(120, 5 << failures);
                String status = "Sync unavailable. This TV will retry.";
                if (e instanceof FavoriteSyncApi.Failure) {
                    FavoriteSyncApi.Failure failure = (FavoriteSyncApi.Failure) e;
                    // A server-supplied retrySeconds can only lengthen the wait.
                    seconds = Math.max(seconds, failure.retrySeconds);
                    if (failure.status == 401 || failure.status == 403) {
                        status = "Service sign-in could not be verified. This TV will retry.";
                    } else if (failure.status == 409 || failure.status == 413) {
                        status = "The favorites or household profile limit was reached.";
                    }
                }
                // elapsedRealtime keeps the deadline unaffected by wall-clock changes.
                retryAt = SystemClock.elapsedRealtime() + seconds * 1000L;
                setStatus(target.api, status);
            }
        }
    }

    /**
     * Built from seq.<profile>, default 0, and pending.<profile>; changes to it persist only
     * through writeJournal.
     */
    private static FavoriteJournal journal(SharedPreferences state, String profile) {
        return new FavoriteJournal(state.getLong("seq." + profile, 0),
                strings(state, "pending." + profile));
    }

    /**
     * Writes into the given editor without applying; the caller applies or commits.
     */
    private static SharedPreferences.Editor writeJournal(SharedPreferences.Editor edit,
                                                         String profile, FavoriteJournal journal) {
        return edit.putLong("seq." + profile, journal.sequence)
                .putStringSet("pending." + profile, journal.saved());
    }

    /**
     * Brings local.<profile> in line with the current catalog before the request is built: a
     * seeded profile is projected once per Index from the last remote set with pending changes
     * laid over it, and an unseeded profile is seeded from legacy favorites.
     */
    private static void prepareLocal(Target target, Index index) {
        SharedPreferences state = state(target.context, target.api);
        if (state.getBoolean("seeded." + target.profile, false)) {
            // add returns false when this index already projected the profile, so repeated passes
            // on the same snapshot skip the work.
            if (!index.projectedProfiles.add(target.profile)) return;
            // Project the stored remote state with pending journal changes once per index.
            Set<String> remote = strings(state, "remote." + target.profile);
            Set<String> confirmed = journal(state, target.profile).visible(remote);
            SharedPreferences.Editor edit = state.edit();
            boolean changed = project(target, index, confirmed, edit);
            edit.apply();
            if (changed) notifyObservers();
            return;
        }
        index.projectedProfiles.add(target.profile);
        Set<String> seed = strings(legacy(target.context, target.profile), "favorites");
        // Drops ids not in the catalog, and for kids any channel outside a kid group.
        seed.removeIf(id -> !index.eligible(target.profile, id));
        FavoriteJournal journal = journal(state, target.profile);
        // Each id maps to its stream id in the index, or to an empty string when the channel has
        // none.
        for (String id : seed) journal.seed(index.ids.get(id));
        // The seeded flag goes into the same editor as journal and local set, so seeding runs once
        // per profile and account.
        writeJournal(state.edit(), target.profile, journal)
                .putBoolean("seeded." + target.profile, true)
                .putStringSet("local." + target.profile, seed)
                .apply();
        notifyObservers();
    }

    private static JSONObject localProfiles(Target target) throws JSONException {
        return profileRequest(target.context, target.api);
    }

    /**
     * default is always considered and named Default when no name is stored; only names of 1 to 30
     * characters after removing control and format characters and trimming are sent.
     */
    static synchronized JSONObject profileRequest(Context context, ServiceApi api) throws JSONException {
        SharedPreferences profiles = Profiles.local(context, api);
        Set<String> ids = strings(profiles, "ids");
        ids.add("default");
        JSONArray result = new JSONArray();
        for (String id : ids) {
            if (!selectable(context, id)) continue;
            String name = profiles.getString("name." + id,
                    "kids".equals(id) ? "Kids" : "default".equals(id) ? "Default" : "");
            if (name == null) continue;
            name = name.replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
            if (!name.isEmpty() && name.length() <= 30)
                result.put(new JSONObject().put("id", id).put("name", name));
        }
        return new JSONObject().put("profiles", result);
    }

    private static void storeRoster(Target target, JSONArray profiles) throws JSONException {
        acceptRoster(target.context, target.api, profiles);
    }

    /**
     * Validates the household profile roster received from the service and stores it when it changed.
     */
    static synchronized void acceptRoster(Context context, ServiceApi api, JSONArray profiles)
            throws JSONException {
        if (!current(api)) return;
        // More than 32 profiles, or any bad id or name, rejects the whole roster and keeps the
        // stored one; a repeated id keeps its last name.
        if (profiles.length() > 32) throw new JSONException("Invalid profile roster");
        JSONObject next = new JSONObject();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String id = profile.getString("id");
            String name = profile.getString("name");
            if (!validProfile(id) || name.isEmpty() || name.length() > 30)
                throw new JSONException("Invalid profile");
            next.put(id, name);
        }
        SharedPreferences state = state(context, api);
        String persisted = next.toString();
        // Comparing serialized text means storage and observers are touched only on change.
        if (!persisted.equals(state.getString("roster", "{}"))) {
            state.edit().putString("roster", persisted).apply();
            notifyObservers();
        }
    }

    private static JSONObject request(Target target) throws JSONException {
        SharedPreferences state = state(target.context, target.api);
        // The device id lives in installation storage, shared by all accounts, and is created once
        // and committed synchronously so every request carries the same id.
        SharedPreferences device = ProfileSyncStorage.installation(target.context, "favorite");
        String deviceId = device.getString("device", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            if (!device.edit().putString("device", deviceId).commit())
                throw new IllegalStateException("Device storage unavailable");
        }
        FavoriteJournal journal = journal(state, target.profile);
        JSONArray operations = new JSONArray();
        // At most BATCH operations go out per pass; applyResult reports when more remain.
        for (FavoriteJournal.Change change : journal.batch(BATCH)) {
            JSONObject operation = new JSONObject()
                    .put("seq", change.seq).put("id", change.id).put("on", change.on);
            if (change.seed) operation.put("seed", true);
            operations.put(operation);
        }
        return new JSONObject().put("profile", target.profile).put("device", deviceId)
                .put("ops", operations);
    }

    /**
     * Validates before writing: at most 4096 favorites, each a valid stream id, and an ack from 0
     * to 2^53−1, the largest integer JavaScript numbers hold exactly. Any violation throws into
     * the backoff path.
     */
    private static boolean applyResult(Target target, Index index, JSONObject result)
            throws JSONException {
        Set<String> complete = new HashSet<>();
        JSONArray ids = result.getJSONArray("favorites");
        if (ids.length() > 4096) throw new JSONException("Invalid favorite count");
        for (int i = 0; i < ids.length(); i++) {
            String streamId = ids.getString(i);
            if (!FavoriteJournal.validId(streamId)) throw new JSONException("Invalid channel ID");
            complete.add(streamId);
        }
        long ack = result.getLong("ack");
        if (ack < 0 || ack > 9_007_199_254_740_991L) throw new JSONException("Invalid acknowledgment");
        SharedPreferences state = state(target.context, target.api);
        FavoriteJournal journal = journal(state, target.profile);
        // reconcile settles the journal against the ack and the complete remote list and returns
        // the favorites to show.
        Set<String> confirmed = journal.reconcile(complete, ack);
        // Journal and remote set share one editor with the projection, so prepareLocal can later
        // replay them.
        SharedPreferences.Editor edit = writeJournal(state.edit(), target.profile, journal)
                .putStringSet("remote." + target.profile, complete);
        boolean changed = project(target, index, confirmed, edit);
        edit.apply();
        if (changed) notifyObservers();
        // True while journal entries remain, which makes synchronize queue another pass.
        return !journal.saved().isEmpty();
    }

    /**
     * Replaces local.<profile> with the projection and mirrors the change into the legacy
     * favorites; returns false and writes nothing when the projection equals the current set.
     */
    private static boolean project(Target target, Index index, Set<String> confirmed,
                                   SharedPreferences.Editor edit) {
        Set<String> previous = strings(state(target.context, target.api), "local." + target.profile);
        Set<String> projected = index.localFavorites(target.profile, previous, confirmed);
        if (previous.equals(projected)) return false;
        edit.putStringSet("local." + target.profile, projected);

        // Keep legacy favorites outside the current catalog; update only matched channels.
        SharedPreferences legacyState = legacy(target.context, target.profile);
        Set<String> legacyFavorites = strings(legacyState, "favorites");
        // Example: previous {A,X}, projected {B}, X outside the catalog, legacy {A,X,Y} becomes
        // {X,Y,B}; only catalog ids dropped by this projection leave.
        for (String id : previous) {
            if (index.ids.containsKey(id) && !projected.contains(id))
                legacyFavorites.remove(id);
        }
        legacyFavorites.addAll(projected);
        legacyState.edit().putStringSet("favorites", legacyFavorites).apply();
        return true;
    }

    /** Maps channel URL hashes to their valid stream IDs, or an empty string when there is none. */
    static final class Index {
        /**
         * Every channel of the snapshot has an entry, mapped to its stream id or to an empty
         * string.
         */
        final Map<String, String> ids = new HashMap<>();
        /**
         * URL hashes of channels in a kid group.
         */
        final Set<String> kids = new HashSet<>();
        /**
         * Profiles this index has already projected; see prepareLocal.
         */
        final Set<String> projectedProfiles = new HashSet<>();

        static Index from(LiveSession.Snapshot snapshot) {
            Index result = new Index();
            for (Playlist.Channel channel : snapshot.channels)
                result.add(ServiceApi.hash(channel.url), channel);
            return result;
        }

        void add(String urlHash, Playlist.Channel channel) {
            // Channels with the same URL collapse into one entry, the last one added winning.
            ids.put(urlHash, FavoriteJournal.validId(channel.streamId) ? channel.streamId : "");
            if (Profiles.kidGroup(channel.group)) kids.add(urlHash);
        }

        boolean eligible(String profile, String urlHash) {
            return ids.containsKey(urlHash) && (!"kids".equals(profile) || kids.contains(urlHash));
        }

        /**
         * Starts from previous limited to channels the profile may hold, then adds each channel
         * whose stream id is confirmed and eligible and removes the rest; channels without a
         * stream id keep their old membership. Example: previous {A,B,Z}, Z outside the catalog, A
         * and C map to 1, B to 2, confirmed {1}: result {A,C}.
         */
        Set<String> localFavorites(String profile, Set<String> previous, Set<String> confirmed) {
            Set<String> result = new HashSet<>(previous);
            result.retainAll("kids".equals(profile) ? kids : ids.keySet());
            for (Map.Entry<String, String> channel : ids.entrySet()) {
                if (channel.getValue().isEmpty()) continue;
                if (confirmed.contains(channel.getValue()) && eligible(profile, channel.getKey()))
                    result.add(channel.getKey());
                else result.remove(channel.getKey());
            }
            return result;
        }
    }

    /**
     * Freezes the session snapshot, active profile and generation at the start of a pass; active()
     * tells whether results still belong to the current state and is called under the class lock.
     */
    private static final class Target {
        final Context context;
        final LiveSession.Snapshot snapshot;
        final ServiceApi api;
        final String profile;
        final long generation;

        Target(Context context, LiveSession.Snapshot snapshot) {
            this.context = context;
            this.snapshot = snapshot;
            this.api = snapshot.api;
            this.profile = Profiles.active;
            this.generation = FavoriteSync.generation;
        }

        boolean active() {
            return generation == FavoriteSync.generation && snapshot == LiveSession.peek()
                    && profile.equals(Profiles.active) && enabled(context, api)
                    && selectable(context, profile);
        }
    }
}
