/*
 * Syncs viewing progress and live-channel visits for the active profile with a remote activity
 * service and mirrors the merged result into local preference stores. Callers capture a Binding,
 * open a Handle directly or from a Bookmark carried in an Intent, and report progress; each report
 * becomes a change in a per-profile ViewingJournal, and a refresh is queued. One worker thread
 * runs synchronize: roster, optional seeding pull, a batch of up to 100 changes, then storing the
 * server records and projecting them locally. The class lock guards all static state and is
 * released around network calls; a generation counter makes stale passes give up.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewingSync {

  /**
   * Snapshot of account scope and profile taken at creation, so later work can ask current()
   * whether the user has switched account or profile since; handleKey namespaces media keys so the
   * same key in two profiles gets separate handles.
   */
  static final class Binding {
    final Context context; final ServiceApi api; final String scope, profile;
    Binding(Context c, ServiceApi a, String p) {
      context = c.getApplicationContext(); api = a; scope = a.scope; profile = p;
    }
    String handleKey(String k) { return scope + ":" + profile + ":" + k; }
  }

  /**
   * Immutable resume point computed before playback and passed across an Intent; base and session
   * let the player continue an existing pending change instead of starting a new one.
   */
  static final class Bookmark {
    final String scope, profile, item, key, session;
    final long position, duration, base, epoch;
    Bookmark(String scope, String profile, String item, String key, String session,
        long position, long duration, long base, long epoch) {
      this.scope = scope; this.profile = profile; this.item = item; this.key = key;
      this.session = session; this.position = position; this.duration = duration;
      this.base = base; this.epoch = epoch;
    }
  }

  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread runs every sync pass and projection in submission order, so two passes never
   * overlap.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private static final FavoriteSyncApi transport = new FavoriteSyncApi();
  private static final Set<Runnable> observers = new HashSet<>();
  /**
   * Open playback handles keyed by Binding.handleKey; a newer handle for the same key replaces the
   * old one, and progress on the old one then records nothing.
   */
  private static final Map<String, Handle> handles = new HashMap<>();
  /**
   * Elapsed-realtime of the last successful pass per "scope:profile", used to treat a read from
   * the last five seconds as fresh.
   */
  private static final Map<String, Long> successfulReads = new HashMap<>();

  private static Context app;
  /**
   * Bumped whenever sync is switched on or off; each worker pass carries the value it started with
   * and stops once it differs.
   */
  private static long generation;
  /**
   * statusScope is the scope the message belongs to; retryScope is the cacheScope currently under
   * backoff until retryAt.
   */
  private static String statusScope, retryScope, message;
  private static long retryAt;
  private static int failures;
  /**
   * True while a refresh task is queued but not yet started, so repeated refresh calls collapse
   * into one pass.
   */
  private static boolean queued;

  /**
   * Runs on the main looper: while observers exist, each run refreshes the current service and
   * re-posts itself 30 seconds later; an empty observer set ends the chain.
   */
  private static final Runnable pulse = new Runnable() {
    @Override public void run() {
      synchronized (ViewingSync.class) {
        if (observers.isEmpty()) return;
        ServiceApi api = Profiles.currentApi();
        if (api != null) refresh(app, api);
        main.postDelayed(this, 30_000);
      }
    }
  };

  /**
   * epoch and base are the journal epoch and remote version a change is built against; primed
   * means base is known to match the server, sent that a change with this session went into a
   * batch, and invalid that the server reported a conflict or the epoch moved.
   */
  static final class Handle {
    final Binding binding; final String item, key, session;
    long epoch, base; boolean primed, sent, invalid;
    Handle(Binding b, String item, String key, long epoch, long base, String session) {
      binding = b; this.item = item; this.key = key; this.epoch = epoch;
      this.base = base; this.session = session;
    }
  }

  /**
   * Per-account store holding the enabled flag and, suffixed by profile, the journal, remote
   * records, epoch, seeded flag, managed key sets and revision.
   */
  private static SharedPreferences state(Context c, ServiceApi api) {
    return ProfileSyncStorage.account(c, "viewing", api.scope);
  }
  private static boolean account(ServiceApi api) { return Profiles.current(api); }
  /**
   * Null counts as not current; otherwise the account must still be signed in and the profile
   * still active.
   */
  private static boolean current(Binding b) {
    return b != null && account(b.api) && b.profile.equals(Profiles.active);
  }

  /**
   * Returns null unless owner names the scope of the currently signed-in service, so a Binding is
   * never made for another account.
   */
  synchronized static Binding capture(Context c, String owner) {
    ServiceApi api = Profiles.currentApi();
    if (owner == null || !account(api) || !owner.equals(api.scope)) return null;
    return new Binding(c, api, Profiles.active);
  }

  synchronized static boolean enabled(Context c, ServiceApi api) {
    return account(api) && state(c, api).getBoolean("enabled", true);
  }

  /**
   * When Profiles.kids() is true nothing changes. A real toggle drops all handles, recent-read
   * times and backoff, and bumps generation so a pass in flight discards its result; enabling
   * starts a pass at once.
   */
  synchronized static void setEnabled(Context c, ServiceApi api, boolean value) {
    if (!account(api) || Profiles.kids()) return;
    SharedPreferences p = state(c, api);
    if (value == p.getBoolean("enabled", true)) return;
    generation++;
    p.edit().putBoolean("enabled", value).apply();
    handles.clear(); successfulReads.clear(); retryScope = null; failures = 0;
    setStatus(api, value ? "Syncing viewing history…" : "Viewing sync is off on this TV.");
    if (value) refresh(c, api);
  }

  synchronized static String status(Context c, ServiceApi api) {
    if (!account(api)) return "Sign in to sync viewing history.";
    if (!enabled(c, api)) return "Viewing sync is off on this TV.";
    if (api.scope.equals(statusScope) && message != null) return message;
    return "Syncing viewing history…";
  }

  /**
   * Counter that projectNow increments each time it changes local history; 0 when signed out.
   */
  synchronized static long revision(Context c, ServiceApi api) {
    return account(api) ? state(c, api).getLong("revision." + Profiles.active, 0L) : 0L;
  }

  private static Set<String> strings(SharedPreferences p, String k) {
    return new HashSet<>(p.getStringSet(k, Collections.emptySet()));
  }
  /**
   * Rebuilt from the stored sequence number and pending set on every call; a caller must write it
   * back with saveJournal or its changes are lost.
   */
  private static ViewingJournal journal(Binding b) {
    SharedPreferences p = state(b.context, b.api);
    return new ViewingJournal(p.getLong("seq." + b.profile, 0), strings(p, "pending." + b.profile));
  }
  private static SharedPreferences.Editor saveJournal(Binding b, ViewingJournal j) {
    return state(b.context, b.api).edit().putLong("seq." + b.profile, j.sequence)
        .putStringSet("pending." + b.profile, j.saved());
  }
  private static long epoch(Binding b) {
    return state(b.context, b.api).getLong("epoch." + b.profile, 0);
  }
  /**
   * Last records accepted from the server for this profile, keyed by media key; unreadable stored
   * JSON yields an empty map instead of an error.
   */
  private static Map<String, ViewingJournal.Entry> remote(Binding b) {
    try {
      return decode(new JSONArray(state(b.context, b.api)
          .getString("remote." + b.profile, "[]")));
    } catch (JSONException unavailable) { return new HashMap<>(); }
  }

  /**
   * Keys starting with "live:" are rejected here because channel visits go through live().
   */
  synchronized static Handle begin(Binding b, String item, String key) {
    ViewingJournal.Entry probe = new ViewingJournal.Entry(key, item, 0, 0, 0, 0, false);
    if (!current(b) || !enabled(b.context, b.api) || Profiles.kids()
        || !ViewingJournal.valid(probe) || key.startsWith("live:")) return null;
    return makeHandle(b, item, key);
  }

  /**
   * Starts from the visible epoch and the remote version of the key with a fresh session. If a
   * non-seed pending change exists in that same epoch, the handle takes over its epoch, base and
   * session so further progress replaces that change, and counts as primed. Registering it
   * replaces any earlier handle for the key, and a pass is queued so an unprimed handle gets its
   * base.
   */
  private static Handle makeHandle(Binding b, String item, String key) {
    ViewingJournal journal = journal(b);
    ViewingJournal.Change pending = journal.forKey(key);
    ViewingJournal.Entry remote = remote(b).get(key);
    long epoch = journal.visibleEpoch(epoch(b));
    Handle handle = new Handle(b, item, key, epoch,
        remote != null ? remote.version : 0,
        UUID.randomUUID().toString());
    if (pending != null && pending.epoch == epoch && !pending.seed) {
      handle = new Handle(b, item, key, pending.epoch, pending.base, pending.session);
      handle.primed = true;
    }
    // A read that finished moments ago already gave the current remote base.
    Long readAt = successfulReads.get(b.scope + ":" + b.profile);
    // Without a recorded read, the -10000 fallback keeps the difference at 10000 ms or more, so
    // nothing is primed; a read at 100000 ms checked at 103000 ms gives 3000 < 5000 and primes the
    // handle.
    if (SystemClock.elapsedRealtime() - (readAt != null ? readAt : -10_000L) < 5_000) {
      handle.primed = true;
    }
    handles.put(b.handleKey(key), handle);
    refresh(b.context, b.api);
    return handle;
  }

  /**
   * Reads the last local position and duration for key from the library store, each clamped to
   * 0..MAX_DURATION, and passes position through resumePosition; base and session follow the same
   * pending-change rule as makeHandle, but no handle is registered and no pass is queued.
   */
  synchronized static Bookmark bookmark(Binding b, String item, String key) {
    ViewingJournal.Entry probe = new ViewingJournal.Entry(key, item, 0, 0, 0, 0, false);
    if (!current(b) || !enabled(b.context, b.api) || Profiles.kids()
        || !ViewingJournal.valid(probe) || key.startsWith("live:")) return null;
    SharedPreferences values = library(b);
    long duration = Math.max(0, Math.min(
        ViewingJournal.MAX_DURATION,
        values.getLong("duration-" + key, 0)));
    long position = PlaybackProgress.resumePosition(Math.max(0,
        Math.min(ViewingJournal.MAX_DURATION,
            values.getLong("position-" + key, 0))), duration, false);
    ViewingJournal journal = journal(b);
    long epoch = journal.visibleEpoch(epoch(b));
    ViewingJournal.Entry remote = remote(b).get(key);
    long base = remote != null ? remote.version : 0;
    String session = UUID.randomUUID().toString();
    ViewingJournal.Change pending = journal.forKey(key);
    if (pending != null && pending.epoch == epoch && !pending.seed) {
      base = pending.base;
      session = pending.session;
    }
    return new Bookmark(b.scope, b.profile, item, key, session,
        position, duration, base, epoch);
  }

  static void putBookmark(Intent intent, Bookmark value) {
    // Removing first means a null value clears a stale bookmark from a reused Intent.
    intent.removeExtra("viewingBookmark");
    if (value == null) return;
    Bundle b = new Bundle();
    b.putString("scope", value.scope); b.putString("profile", value.profile);
    b.putString("item", value.item); b.putString("key", value.key);
    b.putString("session", value.session); b.putLong("position", value.position);
    b.putLong("duration", value.duration); b.putLong("base", value.base);
    b.putLong("epoch", value.epoch); intent.putExtra("viewingBookmark", b);
  }

  /**
   * Accepts the bundle only if it names the current scope and profile and its key and item equal
   * the Intent's mediaKey and libraryItemKey extras; missing values fall back to -1 or empty
   * strings before the checks. Any RuntimeException while reading yields null instead of reaching
   * the caller.
   */
  synchronized static Bookmark readBookmark(Context c, Intent intent) {
    try {
      Bundle b = intent.getBundleExtra("viewingBookmark");
      Binding binding = capture(c, intent.getStringExtra("scope"));
      if (b == null || !current(binding) || !enabled(c, binding.api) || Profiles.kids()) return null;
      String item = b.getString("item", ""), key = b.getString("key", ""),
          session = b.getString("session", "");
      long position = b.getLong("position", -1), duration = b.getLong("duration", -1),
          base = b.getLong("base", -1), epoch = b.getLong("epoch", -1);
      ViewingJournal.Entry probe = new ViewingJournal.Entry(key, item, position, duration, 0, base, false);
      if (!binding.scope.equals(b.getString("scope"))
          || !binding.profile.equals(b.getString("profile"))
          || !key.equals(intent.getStringExtra("mediaKey"))
          || !item.equals(intent.getStringExtra("libraryItemKey"))
          || !ViewingJournal.valid(probe)
          || key.startsWith("live:")
          || !ViewingJournal.uuid(session) || !ViewingJournal.number(epoch)) {
        return null;
      }
      return new Bookmark(binding.scope, binding.profile, item, key, session,
          PlaybackProgress.resumePosition(position, duration, false), duration, base, epoch);
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Rebuilds the handle from the bookmark's epoch, base and session and marks it primed, so no
   * seeding pull is forced for it before progress arrives.
   */
  synchronized static Handle begin(Binding b, Bookmark accepted) {
    if (accepted == null || !current(b) || !enabled(b.context, b.api)
        || Profiles.kids() || !b.scope.equals(accepted.scope)
        || !b.profile.equals(accepted.profile)) return null;
    Handle handle = new Handle(b, accepted.item, accepted.key,
        accepted.epoch, accepted.base, accepted.session);
    handle.primed = true;
    handles.put(b.handleKey(accepted.key), handle);
    refresh(b.context, b.api);
    return handle;
  }

  synchronized static void progress(Handle handle, long rawPosition, long rawDuration,
      boolean finished) {
    if (handle == null || !current(handle.binding)
        || !enabled(handle.binding.context, handle.binding.api)) return;
    // An invalidated or replaced handle records nothing; local history is re-projected from sync
    // state instead.
    if (handle.invalid || handles.get(handle.binding.handleKey(handle.key)) != handle) {
      project(handle.binding.context, handle.binding.api);
      return;
    }
    // Both values are clamped into 0..MAX_DURATION before resumePosition adjusts the position for
    // the finished flag.
    long duration = Math.max(0, Math.min(rawDuration, ViewingJournal.MAX_DURATION));
    long position = PlaybackProgress.resumePosition(
        Math.max(0, Math.min(rawPosition, ViewingJournal.MAX_DURATION)),
        duration, finished);
    // Local changes carry version 0; watchedAt is wall-clock time, floored at 0.
    ViewingJournal.Entry value = new ViewingJournal.Entry(handle.key, handle.item,
        position, duration, Math.max(0, System.currentTimeMillis()), 0, false);
    ViewingJournal journal = journal(handle.binding);
    ViewingJournal.Change pending = journal.forKey(handle.key);
    ViewingJournal.Entry remote = remote(handle.binding).get(handle.key);
    // Skips when nothing is pending, this handle already sent a change, and the remote record
    // holds the same position and duration.
    if (pending == null && handle.sent && remote != null && !remote.deleted
        && remote.position == value.position && remote.duration == value.duration) return;
    // Also skips when the pending change from this session already holds these values, so
    // identical reports neither rewrite the journal nor queue passes.
    if (pending != null && pending.session.equals(handle.session)
        && pending.entry.position == value.position
        && pending.entry.duration == value.duration) return;
    journal.set(handle.epoch, value, handle.base, handle.session, false);
    saveJournal(handle.binding, journal).apply();
    setStatus(handle.binding.api, "Syncing viewing history…");
    refresh(handle.binding.context, handle.binding.api);
  }

  /**
   * Records a channel visit as a zero-position entry keyed "live:<streamId>"; a kids profile may
   * only record channels in kid groups. makeHandle supplies epoch, base and session and already
   * queues a pass, so the later refresh is absorbed by the queued flag.
   */
  synchronized static void live(Binding b, Playlist.Channel channel) {
    if (!current(b) || !enabled(b.context, b.api) || channel == null
        || !FavoriteJournal.validId(channel.streamId)
        || (Profiles.kids() && !Profiles.kidGroup(channel.group))) return;
    String key = "live:" + channel.streamId;
    Handle handle = makeHandle(b, key, key);
    ViewingJournal journal = journal(b);
    journal.set(handle.epoch, new ViewingJournal.Entry(key, key, 0, 0,
        Math.max(0, System.currentTimeMillis()), 0, false),
        handle.base, handle.session, false);
    saveJournal(b, journal).apply();
    setStatus(b.api, "Syncing viewing history…");
    refresh(b.context, b.api);
  }

  /**
   * Adds a clear change for scope in the visible epoch; with sync off it still runs if the profile
   * was seeded before. Every handle of this scope and profile is dropped, so their later progress
   * calls only re-project.
   */
  synchronized static void clear(Binding b, String scope) {
    if (!current(b) || !ViewingJournal.scope(scope)) return;
    SharedPreferences p = state(b.context, b.api);
    if (!enabled(b.context, b.api) && !p.getBoolean("seeded." + b.profile, false)) return;
    ViewingJournal journal = journal(b);
    journal.clear(journal.visibleEpoch(epoch(b)), scope);
    saveJournal(b, journal).apply();
    handles.values().removeIf(h -> h.binding.scope.equals(b.scope)
        && h.binding.profile.equals(b.profile));
    setStatus(b.api, "Syncing viewing history…");
    notifyObservers();
    refresh(b.context, b.api);
  }

  /**
   * Keeps the application context for the pulse and restarts the pulse so the first refresh
   * happens at once; the returned runnable unregisters the listener and stops the pulse when none
   * remain.
   */
  synchronized static Runnable observe(Context c, Runnable listener) {
    app = c.getApplicationContext();
    observers.add(listener);
    main.removeCallbacks(pulse); main.post(pulse);
    return () -> {
      synchronized (ViewingSync.class) {
        observers.remove(listener);
        if (observers.isEmpty()) main.removeCallbacks(pulse);
      }
    };
  }

  /**
   * Listeners run on the main thread outside the lock, over a copy, so a listener may register or
   * unregister while the loop runs.
   */
  private static void notifyObservers() {
    main.post(() -> {
      List<Runnable> snapshot;
      synchronized (ViewingSync.class) { snapshot = new ArrayList<>(observers); }
      for (Runnable listener : snapshot) listener.run();
    });
  }

  /**
   * An identical status for the same scope notifies nobody.
   */
  private static void setStatus(ServiceApi api, String value) {
    if (api.scope.equals(statusScope) && value.equals(message)) return;
    statusScope = api.scope; message = value; notifyObservers();
  }

  /**
   * At most one pass waits in the queue. The Binding is resolved when the pass starts, so it syncs
   * whichever profile is active then; if no signed-in service matches api.scope, capture returns
   * null and the pass ends at its first check.
   */
  synchronized static void refresh(Context c, ServiceApi api) {
    if (!enabled(c, api) || queued) return;
    app = c.getApplicationContext(); queued = true;
    worker.execute(() -> {
      Binding binding;
      long expected;
      synchronized (ViewingSync.class) {
        queued = false; binding = capture(app, api.scope); expected = generation;
      }
      synchronize(binding, expected);
    });
  }

  private static boolean active(Binding b, long expected) {
    return expected == generation && current(b) && enabled(b.context, b.api);
  }

  interface Completion { void done(boolean ready); }

  /**
   * Calls completion exactly once on the main thread: true at once when sync is off; after a pass,
   * true only if that pass recorded a read no earlier than this request and left nothing pending;
   * false if eight seconds pass first. The AtomicBoolean settles the race between timeout and
   * result.
   */
  static void refreshForPlayback(Binding b, Completion completion) {
    long expected;
    synchronized (ViewingSync.class) {
      if (!current(b) || !enabled(b.context, b.api)) {
        main.post(() -> completion.done(true));
        return;
      }
      expected = generation;
    }
    AtomicBoolean finished = new AtomicBoolean();
    Runnable timeout = () -> {
      if (finished.compareAndSet(false, true)) completion.done(false);
    };
    main.postDelayed(timeout, 8000);
    worker.execute(() -> {
      long requested = SystemClock.elapsedRealtime();
      synchronize(b, expected);
      boolean freshAndClean;
      synchronized (ViewingSync.class) {
        Long readAt = successfulReads.get(b.scope + ":" + b.profile);
        freshAndClean = active(b, expected)
            && (readAt != null ? readAt : -1L) >= requested
            && journal(b).saved().isEmpty();
      }
      main.post(() -> {
        if (finished.compareAndSet(false, true)) {
          main.removeCallbacks(timeout);
          completion.done(freshAndClean && current(b));
        }
      });
    });
  }

  /**
   * One random id per installation, saved with a blocking commit; if it cannot be saved the pass
   * fails instead of sending an unsaved id.
   */
  private static String device(Binding b) {
    SharedPreferences storage = ProfileSyncStorage.installation(b.context, "viewing");
    String id = storage.getString("device", "");
    if (ViewingJournal.uuid(id)) return id;
    id = UUID.randomUUID().toString();
    if (!storage.edit().putString("device", id).commit()) {
      throw new IllegalStateException("Device storage unavailable");
    }
    return id;
  }

  /**
   * Clear ops carry only a scope; the others carry the entry, base and session, plus seed only
   * when set. An empty batch makes a pure read using the stored epoch; otherwise the epoch comes
   * from the first change.
   */
  private static JSONObject request(Binding b, List<ViewingJournal.Change> batch)
      throws JSONException {
    JSONArray ops = new JSONArray();
    for (ViewingJournal.Change c : batch) {
      JSONObject op = new JSONObject().put("seq", c.seq).put("kind", c.kind);
      if (c.kind.equals("clear")) op.put("scope", c.scope);
      else {
        op.put("key", c.entry.key).put("item", c.entry.item)
            .put("position", c.entry.position).put("duration", c.entry.duration)
            .put("watchedAt", c.entry.watchedAt).put("base", c.base)
            .put("session", c.session);
        if (c.seed) op.put("seed", true);
      }
      ops.put(op);
    }
    return new JSONObject().put("profile", b.profile).put("device", device(b))
        .put("epoch", batch.isEmpty() ? epoch(b) : batch.get(0).epoch).put("ops", ops);
  }

  /**
   * Runs on the worker. Each phase takes the class lock and rechecks active, and the lock is
   * released around each transport.request, so the profile or generation may change while a
   * request is in flight and the result is then dropped.
   */
  private static void synchronize(Binding b, long expected) {
    synchronized (ViewingSync.class) {
      if (!active(b, expected)) return;
      // While this cacheScope is in backoff the pass ends without a request or status change.
      if (b.api.cacheScope.equals(retryScope) && retryAt > SystemClock.elapsedRealtime()) return;
      // Sync only runs while the service root equals the configured service URL with trailing
      // slashes removed.
      if (!b.api.root.equals(AppConfig.serviceUrl(b.context).replaceAll("/+$", ""))) {
        setStatus(b.api, "Sign in to Hit Fire TV to sync viewing history.");
        return;
      }
    }
    try {
      JSONObject profileBody;
      synchronized (ViewingSync.class) {
        if (!active(b, expected)) return;
        profileBody = FavoriteSync.profileRequest(b.context, b.api);
      }
      JSONObject roster = transport.request(b.api, "profiles", profileBody);
      boolean seed;
      synchronized (ViewingSync.class) {
        if (!active(b, expected)) return;
        FavoriteSync.acceptRoster(b.context, b.api, roster.getJSONArray("profiles"));
        seed = !state(b.context, b.api).getBoolean("seeded." + b.profile, false);
        // A seeding pull is needed until the profile is seeded, or while any current handle has
        // neither a known base nor a sent change.
        for (Handle h : handles.values()) if (current(h.binding) && !h.primed && !h.sent) seed = true;
      }
      if (seed) {
        // An empty batch pulls server state first; seedLocal and primeHandles then work from the
        // records and epoch it stored.
        JSONObject response = transport.request(b.api, "activity", request(b, Collections.emptyList()));
        synchronized (ViewingSync.class) {
          if (!active(b, expected)) return;
          apply(b, response, Collections.emptyList());
          seedLocal(b); primeHandles(b);
        }
      }
      List<ViewingJournal.Change> batch;
      JSONObject body;
      synchronized (ViewingSync.class) {
        if (!active(b, expected)) return;
        batch = journal(b).batch(100); body = request(b, batch);
        // Handles owning a batched session are marked sent, which enables the remote-equality skip
        // in progress and keeps primeHandles from rebasing them.
        for (ViewingJournal.Change c : batch) {
          Handle h = c.entry != null ? handles.get(b.handleKey(c.entry.key)) : null;
          if (h != null && h.session.equals(c.session)) h.sent = true;
        }
      }
      // A blocking commit on the state store before sending; if it fails the pass aborts as
      // unavailable storage.
      if (!batch.isEmpty() && !state(b.context, b.api).edit().commit()) {
        throw new IllegalStateException("Device storage unavailable");
      }
      JSONObject response = transport.request(b.api, "activity", body);
      synchronized (ViewingSync.class) {
        if (!active(b, expected)) return;
        // projectNow then rewrites local history, and the read time stored next is what makeHandle
        // and refreshForPlayback check. When changes remain, another pass is queued at once.
        boolean conflict = apply(b, response, batch);
        boolean pending = !journal(b).saved().isEmpty();
        projectNow(b);
        successfulReads.put(b.scope + ":" + b.profile, SystemClock.elapsedRealtime());
        retryScope = null; failures = 0;
        setStatus(b.api, conflict ? "Another TV updated this title. Reopen it to sync your progress."
            : pending ? "Syncing viewing history…" : "Viewing history is up to date.");
        if (pending) refresh(b.context, b.api);
      }
    } catch (Exception error) {
      synchronized (ViewingSync.class) {
        if (!active(b, expected)) return;
        // Exponential backoff capped at two minutes, unless the server asks for longer.
        failures = b.api.cacheScope.equals(retryScope) ? Math.min(5, failures + 1) : 1;
        retryScope = b.api.cacheScope;
        // Retry delay in seconds: failures 1 gives 10, 2 gives 20, 3 gives 40, 4 gives 80, 5 gives
        // 160 capped to 120; a different cacheScope restarts at 1, and a server retrySeconds can
        // only lengthen the wait.
        int limit = Math.min(120, 5 << failures);
        String status = "Viewing sync unavailable. This TV will retry.";
        if (error instanceof FavoriteSyncApi.Failure) {
          FavoriteSyncApi.Failure failure = (FavoriteSyncApi.Failure) error;
          limit = Math.max(limit, failure.retrySeconds);
          if (failure.status == 401 || failure.status == 403) {
            status = "Service sign-in could not be verified. This TV will retry.";
          }
        }
        retryAt = SystemClock.elapsedRealtime() + limit * 1000L; setStatus(b.api, status);
      }
    }
  }

  /**
   * Accepts at most 500 records, each passing ViewingJournal.valid and with a key not seen before;
   * any violation throws and fails the whole pass. Server order is kept.
   */
  private static Map<String, ViewingJournal.Entry> decode(JSONArray records) throws JSONException {
    if (records.length() > 500) throw new JSONException("Invalid viewing count");
    Map<String, ViewingJournal.Entry> result = new LinkedHashMap<>();
    for (int i = 0; i < records.length(); i++) {
      JSONObject item = records.getJSONObject(i);
      ViewingJournal.Entry entry = new ViewingJournal.Entry(
          item.getString("key"), item.getString("item"),
          item.getLong("position"), item.getLong("duration"),
          item.getLong("watchedAt"), item.getLong("version"), item.getBoolean("deleted"));
      if (!ViewingJournal.valid(entry) || result.put(entry.key, entry) != null) {
        throw new JSONException("Invalid viewing entry");
      }
    }
    return result;
  }

  /**
   * records are decoded only to validate them; the raw array is stored. The journal is
   * acknowledged up to ack, and records and epoch are saved in the same editor. A conflict on a
   * sent non-seed change invalidates the handle still owning that session and makes the result
   * true.
   */
  private static boolean apply(Binding b, JSONObject response,
      List<ViewingJournal.Change> sent) throws JSONException {
    JSONArray records = response.getJSONArray("records");
    decode(records);
    long ack = response.getLong("ack"), epoch = response.getLong("epoch");
    if (!ViewingJournal.number(ack) || !ViewingJournal.number(epoch)) {
      throw new JSONException("Invalid viewing acknowledgment");
    }
    Set<Long> conflicts = new HashSet<>();
    JSONArray serverConflicts = response.getJSONArray("conflicts");
    for (int i = 0; i < serverConflicts.length(); i++) conflicts.add(serverConflicts.getLong(i));
    ViewingJournal journal = journal(b);
    journal.acknowledge(ack);
    saveJournal(b, journal).putString("remote." + b.profile, records.toString())
        .putLong("epoch." + b.profile, epoch).apply();
    boolean conflict = false;
    for (ViewingJournal.Change c : sent) {
      if (!conflicts.contains(c.seq) || c.seed || c.entry == null) continue;
      Handle h = handles.get(b.handleKey(c.entry.key));
      if (h != null && h.session.equals(c.session)) { h.invalid = true; conflict = true; }
    }
    return conflict;
  }

  /**
   * For unprimed, unsent, valid handles of this profile: one whose epoch is ahead of the server's
   * but equals the journal's visible epoch keeps waiting, any other mismatch invalidates it, and
   * otherwise its base becomes the server version of its key (0 if absent) and its session's
   * pending change is rewritten with that base.
   */
  private static void primeHandles(Binding b) {
    Map<String, ViewingJournal.Entry> remote = remote(b);
    ViewingJournal journal = journal(b);
    long epoch = epoch(b);
    for (Handle h : handles.values()) {
      if (!h.binding.scope.equals(b.scope) || !h.binding.profile.equals(b.profile)
          || h.primed || h.sent || h.invalid) continue;
      if (h.epoch > epoch && h.epoch == journal.visibleEpoch(epoch)) continue;
      if (h.epoch != epoch) { h.invalid = true; continue; }
      ViewingJournal.Entry value = remote.get(h.key);
      h.base = value != null ? value.version : 0;
      h.primed = true;
      ViewingJournal.Change pending = journal.forKey(h.key);
      if (pending != null && pending.session.equals(h.session)) {
        journal.set(h.epoch, pending.entry, h.base, h.session, false);
      }
    }
    saveJournal(b, journal).apply();
  }

  private static SharedPreferences library(Binding b) {
    return b.context.getSharedPreferences(Profiles.store("library-" + b.scope, b.profile), Context.MODE_PRIVATE);
  }

  private static SharedPreferences liveHistory(Binding b) {
    return b.context.getSharedPreferences(Profiles.store("live-history-" + b.scope, b.profile), Context.MODE_PRIVATE);
  }

  // Imports the local history once; only when the server has no epoch yet.
  private static void seedLocal(Binding b) {
    if (state(b.context, b.api).getBoolean("seeded." + b.profile, false)) return;
    ViewingJournal journal = journal(b);
    if (epoch(b) == 0) {
      List<ViewingJournal.Entry> imports = new ArrayList<>();
      // A kids profile imports no library history; series items import the episode stored under
      // their resume-key.
      if (!"kids".equals(b.profile)) {
        SharedPreferences values = library(b);
        for (String key : values.getAll().keySet()) {
          if (!key.startsWith("history-")) continue;
          String item = key.substring("history-".length()),
              media = item.startsWith("series:")
                  ? values.getString("resume-key-" + item, "") : item;
          ViewingJournal.Entry entry = new ViewingJournal.Entry(media, item,
              values.getLong("position-" + media, 0), values.getLong("duration-" + media, 0),
              values.getLong("time-" + item, 0), 0, false);
          if (ViewingJournal.valid(entry)) imports.add(entry);
        }
      }
      // Channels come only from a live session snapshot of the same cacheScope, using their
      // recorded seen times.
      LiveSession.Snapshot live = LiveSession.peek();
      SharedPreferences history = liveHistory(b);
      if (live != null && b.api.cacheScope.equals(live.api.cacheScope)) {
        ChannelRules rules = new ChannelRules(b.context, b.scope);
        for (Playlist.Channel channel : live.channels) {
          if (!FavoriteJournal.validId(channel.streamId)
              || ("kids".equals(b.profile) && !Profiles.kidGroup(channel.group))) continue;
          long value = history.getLong("seen." + rules.id(channel), 0);
          if (value > 0) imports.add(new ViewingJournal.Entry("live:" + channel.streamId,
              "live:" + channel.streamId, 0, 0, value, 0, false));
        }
      }
      // Newest first, at most 500, each added as a seed change in epoch 0 with base 0 and its own
      // session.
      imports.sort(Comparator.comparingLong(
          (ViewingJournal.Entry e) -> e.watchedAt).reversed());
      for (ViewingJournal.Entry value : imports.subList(0, Math.min(
          500, imports.size()))) {
        journal.set(0, value, 0, UUID.randomUUID().toString(), true);
      }
    }
    // seeded is set even when the server already had an epoch, so the import is attempted only
    // once per profile.
    saveJournal(b, journal).putBoolean("seeded." + b.profile, true).apply();
  }

  /**
   * Queued on the single worker, so it runs after any pass already queued there.
   */
  synchronized static void project(Context c, ServiceApi api) {
    Binding b = capture(c, api == null ? null : api.scope);
    if (b == null || !enabled(c, api)) return;
    worker.execute(() -> {
      synchronized (ViewingSync.class) {
        if (current(b) && enabled(b.context, b.api)) projectNow(b);
      }
    });
  }

  /**
   * Rebuilds the library and live-history preferences from the merged visible entries, removing
   * only keys it wrote before (the managed sets), so other local keys stay.
   */
  private static void projectNow(Binding b) {
    Map<String, ViewingJournal.Entry> visible = journal(b).visible(remote(b), epoch(b));
    SharedPreferences state = state(b.context, b.api);
    SharedPreferences values = library(b), live = liveHistory(b);
    Map<String, Object> desiredLibrary = new HashMap<>();
    Set<String> allowedLibrary = new HashSet<>();
    Map<String, ServiceApi.Item> catalogItems = new HashMap<>();
    if (!"kids".equals(b.profile)) {
      for (String type : new String[] { "movie", "series" }) {
        CatalogStore.Snapshot snapshot = CatalogStore.peek(type);
        if (snapshot == null || !b.api.cacheScope.equals(snapshot.api.cacheScope)) continue;
        for (ServiceApi.Item item : snapshot.items) catalogItems.put(item.key(), item);
      }
    }
    Map<String, ViewingJournal.Entry> resume = new HashMap<>();
    for (ViewingJournal.Entry entry : visible.values()) {
      if (entry.deleted || entry.key.startsWith("live:")
          || "kids".equals(b.profile)) continue;
      desiredLibrary.put("position-" + entry.key, entry.position);
      desiredLibrary.put("duration-" + entry.key, entry.duration);
      // Per item the entry with the latest watchedAt wins, a tie going to the higher version:
      // episodes at watchedAt 500 with versions 3 and 4 leave the version 4 episode as resume-key.
      ViewingJournal.Entry existing = resume.get(entry.item);
      if (existing == null || existing.watchedAt < entry.watchedAt
          || existing.watchedAt == entry.watchedAt && existing.version < entry.version) {
        resume.put(entry.item, entry);
      }
    }
    for (ViewingJournal.Entry entry : resume.values()) {
      ServiceApi.Item item = catalogItems.get(entry.item);
      // History JSON comes from the cached catalog item, else the existing local string is kept;
      // with neither, no history key is written although time and resume-key still are.
      if (item != null) desiredLibrary.put("history-" + entry.item, item.json().toString());
      else if (values.contains("history-" + entry.item)) {
        desiredLibrary.put("history-" + entry.item,
            values.getString("history-" + entry.item, ""));
      }
      desiredLibrary.put("time-" + entry.item, entry.watchedAt);
      if (entry.key.startsWith("episode:")) {
        desiredLibrary.put("resume-key-" + entry.item, entry.key);
      }
    }
    allowedLibrary.addAll(desiredLibrary.keySet());
    boolean libraryChanged = updateValues(values, strings(state, "managed." + b.profile), desiredLibrary);
    Map<String, Long> desiredLive = new HashMap<>();
    LiveSession.Snapshot snapshot = LiveSession.peek();
    if (snapshot != null && b.api.cacheScope.equals(snapshot.api.cacheScope)) {
      ChannelRules rules = new ChannelRules(b.context, b.scope);
      for (Playlist.Channel channel : snapshot.channels) {
        ViewingJournal.Entry entry = visible.get("live:" + channel.streamId);
        if (entry == null || entry.deleted
            || ("kids".equals(b.profile) && !Profiles.kidGroup(channel.group))) continue;
        desiredLive.put(rules.id(channel), entry.watchedAt);
      }
    }
    Set<String> managedLive = new HashSet<>(desiredLive.keySet());
    Set<String> previousLive = strings(state, "managed-live." + b.profile);
    // Keep locally recorded channels that sync never managed.
    try {
      JSONArray recent = new JSONArray(live.getString("recent", "[]"));
      for (int i = 0; i < recent.length(); i++) {
        String id = recent.getString(i);
        if (!previousLive.contains(id) && !desiredLive.containsKey(id)) {
          desiredLive.put(id, live.getLong("seen." + id, 0));
        }
      }
    } catch (JSONException ignored) {}
    // Newest seen first, cut to the recentCount setting clamped to 0..100; 20 is used when it is
    // missing or unparsable.
    List<String> order = new ArrayList<>(desiredLive.keySet());
    order.sort((left, right) -> Long.compare(desiredLive.get(right), desiredLive.get(left)));
    int maximum = 20;
    try {
      maximum = Math.max(0, Math.min(100,
          Integer.parseInt(b.context.getSharedPreferences("settings",
              Context.MODE_PRIVATE).getString("recentCount", "20"))));
    } catch (NumberFormatException ignored) {}
    if (order.size() > maximum) order = new ArrayList<>(order.subList(0, maximum));
    Map<String, Object> desiredLiveValues = new HashMap<>();
    desiredLiveValues.put("recent", new JSONArray(order).toString());
    for (String id : order) desiredLiveValues.put("seen." + id, desiredLive.get(id));
    // Only "recent" and seen keys of previously managed channels may be removed, so seen times of
    // local-only channels are never deleted here.
    Set<String> allowedLive = new HashSet<>(); allowedLive.add("recent");
    for (String id : previousLive) allowedLive.add("seen." + id);
    boolean historyChanged = libraryChanged | updateValues(live, allowedLive, desiredLiveValues);
    // Channels cut by the cap stop being managed.
    managedLive.retainAll(order);
    SharedPreferences.Editor editor = state.edit()
        .putStringSet("managed." + b.profile, allowedLibrary)
        .putStringSet("managed-live." + b.profile, managedLive);
    // revision moves only when a store actually changed.
    if (historyChanged) {
      editor.putLong("revision." + b.profile, state.getLong("revision." + b.profile, 0) + 1);
    }
    editor.apply();
    if (historyChanged) notifyObservers();
  }

  /**
   * Removes managed keys absent from desired and writes desired values that differ by equals, as
   * Long or else String; applies and reports true only if something changed.
   */
  private static boolean updateValues(SharedPreferences target,
      Set<String> managed, Map<String, Object> desired) {
    SharedPreferences.Editor editor = target.edit();
    Map<String, ?> actual = target.getAll();
    boolean changed = false;
    for (String key : managed) {
      if (!desired.containsKey(key) && actual.containsKey(key)) {
        editor.remove(key);
        changed = true;
      }
    }
    for (Map.Entry<String, Object> item : desired.entrySet()) {
      Object value = item.getValue();
      if (value.equals(actual.get(item.getKey()))) continue;
      if (value instanceof Long) editor.putLong(item.getKey(), (Long) value);
      else editor.putString(item.getKey(), (String) value);
      changed = true;
    }
    if (changed) editor.apply();
    return changed;
  }
}
