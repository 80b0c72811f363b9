/*
 * Keeps one shared movie catalog and one shared series catalog in memory, backed by a private disk
 * copy, and makes sure concurrent requests for the same type share a single load. ensure() either
 * hands back the cached snapshot or joins or starts a Flight that runs load() on the two-thread
 * pool. load() builds one Session shared by all flights in an epoch, tries the disk file first,
 * then the network, and publishes each result to the flight's subscribers. refresh() and
 * invalidate() bump the epoch so that work begun earlier can no longer publish, write or deliver.
 */
package com.lorlatra.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Single-flight catalog cache with memory freshness and a private disk snapshot. */
final class CatalogStore {
	/**
	 * ready can be called more than once for one request: first with a cached or disk snapshot
	 * that may be stale, then with a newer one. failed is called only if no snapshot was ever
	 * delivered.
	 */
	interface Callback {
		void ready(Snapshot snapshot);

		void failed(Exception error);
	}

	/**
	 * Holds immutable copies of the lists. The serial rises with every instance, so subscribers
	 * can tell a newer snapshot from one they have already seen.
	 */
	static final class Snapshot {
		final ServiceApi api;
		final List<ServiceApi.Item> items;
		final Map<String, String> categories;
		final long updatedAt;
		private final long serial = SERIAL.incrementAndGet();

		Snapshot(ServiceApi api, String type, List<ServiceApi.Item> items, Map<String, String> categories, long updatedAt) {
			this.api = api;
			this.items = Collections.unmodifiableList(new ArrayList<>(items));
			this.categories = Collections.unmodifiableMap(new LinkedHashMap<>(categories));
			this.updatedAt = updatedAt;
		}
	}

	/**
	 * Built at most once per epoch through the shared FutureTask. generation ties disk files to
	 * the last invalidate(); until the first invalidate it is an empty string.
	 */
	private static final class Session {
		final Context context; final ServiceApi api; final String generation; final File directory;
		Session(Context context) throws Exception { this.context = context; api = new ServiceApi(context); generation = context.getSharedPreferences("catalog-cache", Context.MODE_PRIVATE).getString("generation", ""); directory = new File(context.getCacheDir(), "catalogs"); }
	}
	/**
	 * There is at most one Flight per type in flights. force is true when refresh() asked for a
	 * reload, and it makes load() go to the network even when a cached copy is still fresh.
	 */
	private static final class Flight {
		final String type; final long epoch; final boolean force; final FutureTask<Session> session; final List<Subscriber> subscribers = new ArrayList<>();
		Flight(String type, long epoch, boolean force, FutureTask<Session> session) { this.type = type; this.epoch = epoch; this.force = force; this.session = session; }
	}
	private static final class Subscriber {
		final Callback callback; final long epoch; long lastSerial;
		Subscriber(Callback callback, long epoch) { this.callback = callback; this.epoch = epoch; }
		/**
		 * Example: an immediate stale snapshot with serial 5 is delivered, then the network
		 * snapshot with serial 9 is delivered; a second delivery of serial 5 is dropped.
		 * Exceptions from callbacks are swallowed so one listener cannot stop the delivery loops.
		 */
		synchronized void ready(Snapshot snapshot) { if (current(epoch) && snapshot.serial > lastSerial) { lastSerial = snapshot.serial; try { callback.ready(snapshot); } catch (RuntimeException ignored) {} } }
		synchronized void failed(Exception error) { if (current(epoch) && lastSerial == 0) try { callback.failed(error); } catch (RuntimeException ignored) {} }
	}

	private static final Object LOCK = new Object();
	private static final Object DISK_LOCK = new Object();
	/**
	 * Two threads let movie and series loads run together, but immediate deliveries queue behind
	 * them when both threads are busy.
	 */
	private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
	static final long FRESH_MS = 15 * 60 * 1000L;
	private static final int DISK_MAGIC = 0x48464333;
	private static final int MAX_TEXT_BYTES = 1024 * 1024;
	// Bounds that reject corrupt data without truncating real catalogs.
	private static final int MAX_ITEMS = 100_000;
	private static final int MAX_CATEGORIES = 10_000;
	private static final long MAX_FILE_BYTES = 48L * 1024L * 1024L;
	private static final AtomicLong SERIAL = new AtomicLong();
	private static final Map<String, Snapshot> snapshots = new HashMap<>();
	private static final Map<String, Flight> flights = new HashMap<>();
	/**
	 * Types that must be reloaded from the network whatever their age. An entry is removed only
	 * after a successful load within the same epoch.
	 */
	private static final Set<String> refreshNeeded = new HashSet<>();
	private static FutureTask<Session> sessionTask;
	/**
	 * Incremented by refresh() and invalidate(); flights, disk access and subscribers stamped with
	 * an older value stop publishing, writing or delivering.
	 */
	private static long epoch;

	private static boolean current(long value) { synchronized (LOCK) { return value == epoch; } }
	private static void checkType(String type) { if (!"movie".equals(type) && !"series".equals(type)) throw new IllegalArgumentException("Unsupported catalog"); }
	/**
	 * Example: a snapshot updated 10 minutes ago is fresh, one updated 15 minutes ago is not. A
	 * negative age, from a clock moved backwards, also counts as stale.
	 */
	static boolean fresh(Snapshot snapshot) { long age = System.currentTimeMillis() - snapshot.updatedAt; return age >= 0 && age < FRESH_MS; }
	static Snapshot peek(String type) { checkType(type); synchronized (LOCK) { return snapshots.get(type); } }
	/**
	 * Snapshot does not override equals, so this asks whether this exact instance is still cached.
	 */
	static boolean isCurrent(Snapshot snapshot) { synchronized (LOCK) { return snapshots.containsValue(snapshot); } }

	/** Returns the cached snapshot, or waits up to 45 seconds for one to load. */
	static Snapshot forSearch(Context context, String type) throws Exception {
		// A cached snapshot is returned even when stale, and no refresh is started for it.
		Snapshot existing = peek(type); if (existing != null) return existing;
		CountDownLatch done = new CountDownLatch(1); Snapshot[] result = { null }; Exception[] error = { null };
		ensure(context, type, new Callback() {
			@Override public void ready(Snapshot snapshot) { if (result[0] == null) { result[0] = snapshot; done.countDown(); } }
			@Override public void failed(Exception exception) { error[0] = exception; done.countDown(); }
		});
		// The latch also opens on failure, so after it opens, the first snapshot wins and
		// otherwise the recorded error is thrown.
		if (!done.await(45, TimeUnit.SECONDS)) throw new IOException("Catalog unavailable");
		if (result[0] != null) return result[0];
		throw error[0] != null ? error[0] : new IOException("Catalog unavailable");
	}

	static void warm(Context context) { ensure(context, "movie", null); ensure(context, "series", null); }
	static void ensure(Context context, String type, Callback callback) {
		checkType(type); Context appContext = context.getApplicationContext(); Flight start;
		Snapshot immediate; Subscriber waiter;
		synchronized (LOCK) {
			immediate = snapshots.get(type); waiter = callback == null ? null : new Subscriber(callback, epoch); start = null;
			// A flight is joined or started when there is no snapshot, it is stale, or a refresh
			// is pending. A fresh snapshot with no pending refresh is only delivered and the
			// subscriber is not registered.
			if (immediate == null || !fresh(immediate) || refreshNeeded.contains(type)) {
				Flight current = flights.get(type);
				if (current == null) {
					// All flights of an epoch share this task, so ServiceApi and the preferences
					// are read once even when both types start together.
					if (sessionTask == null) sessionTask = new FutureTask<>(() -> new Session(appContext));
					current = new Flight(type, epoch, refreshNeeded.contains(type), sessionTask); flights.put(type, current); start = current;
				}
				if (waiter != null) current.subscribers.add(waiter);
			}
		}
		// Delivery goes through the pool, not the caller's thread. If a flight was also joined,
		// the subscriber may later receive a newer snapshot.
		if (immediate != null && waiter != null) WORK.execute(() -> waiter.ready(immediate));
		if (start != null) { Flight run = start; WORK.execute(() -> load(run)); }
	}

	private static void load(Flight flight) {
		try {
			// run() does nothing if another flight already ran or is running the task, and get()
			// then blocks until that one finishes. A construction failure surfaces as
			// ExecutionException.
			flight.session.run(); Session session = flight.session.get();
			if (!current(flight.epoch)) return;
			Snapshot cached = peek(flight.type);
			// The disk copy is only consulted when memory is empty. It is published at once so
			// waiters get data before the network answers.
			if (cached == null) { cached = read(session, flight.type, flight.epoch); if (cached != null) publish(flight, cached); }
			// Old-format disk copies come back with updatedAt set to 1 and so are never fresh
			// here.
			if (cached != null && fresh(cached) && !flight.force) return;
			LinkedHashMap<String, String> categories = session.api.categories(flight.type);
			List<ServiceApi.Item> items = session.api.catalog(flight.type);
			// Checked again because the network calls can outlast a refresh() or invalidate().
			if (!current(flight.epoch)) return;
			Snapshot loaded = new Snapshot(session.api, flight.type, items, categories, System.currentTimeMillis());
			write(session, flight.type, loaded, flight.epoch); publish(flight, loaded);
			synchronized (LOCK) { if (flight.epoch == epoch) refreshNeeded.remove(flight.type); }
		} catch (Exception error) {
			List<Subscriber> waiters; Snapshot stale;
			synchronized (LOCK) {
				if (flights.get(flight.type) == flight) flights.remove(flight.type);
				// Only a failed Session build clears the shared task, so the next ensure() retries
				// it. Network errors keep the Session.
				if (error instanceof ExecutionException && sessionTask == flight.session) sessionTask = null;
				waiters = new ArrayList<>(flight.subscribers); stale = snapshots.get(flight.type);
			}
			// Waiters get the last cached snapshot when there is one. Subscriber.failed is
			// suppressed anyway for anyone already served.
			for (Subscriber waiter : waiters) { if (stale != null) waiter.ready(stale); else waiter.failed(error); }
		} finally { synchronized (LOCK) { if (flights.get(flight.type) == flight) flights.remove(flight.type); } }
	}

	private static void publish(Flight flight, Snapshot snapshot) {
		List<Subscriber> waiters;
		synchronized (LOCK) {
			// Results from an older epoch, or from a flight replaced after refresh() cleared
			// flights, are discarded without touching the cache.
			if (flight.epoch != epoch || flights.get(flight.type) != flight) return;
			snapshots.put(flight.type, snapshot); waiters = new ArrayList<>(flight.subscribers);
		}
		for (Subscriber waiter : waiters) waiter.ready(snapshot);
	}

	private static File path(Session session, String type) { return new File(session.directory, session.api.cacheScope + "-" + type + ".hfc"); }
	private static Snapshot read(Session session, String type, long expectedEpoch) {
		synchronized (DISK_LOCK) {
			if (!current(expectedEpoch)) return null;
			File file = path(session, type); if (!file.isFile() || file.length() > MAX_FILE_BYTES) return null;
			try (DataInputStream input = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead(), 64 * 1024))) {
				// The magic value one below DISK_MAGIC marks the older layout; any other value
				// rejects the file.
				int magic = input.readInt(); if (magic != DISK_MAGIC && magic != DISK_MAGIC - 1) return null;
				// A file from another account scope or from before the last invalidate() fails
				// these checks and is ignored.
				if (!type.equals(readText(input)) || !session.api.cacheScope.equals(readText(input)) || !session.generation.equals(readText(input))) return null;
				// Rejects timestamps more than 5 minutes in the future, which would otherwise look
				// fresh for a long time.
				long updated = input.readLong(); if (updated <= 0 || updated > System.currentTimeMillis() + 5 * 60 * 1000L) return null;
				// Snapshots in the older format are loaded as stale.
				if (magic != DISK_MAGIC) updated = 1;
				LinkedHashMap<String, String> categories = new LinkedHashMap<>(); int categoryCount = count(input, MAX_CATEGORIES);
				for (int i = 0; i < categoryCount; i++) categories.put(readText(input), readText(input));
				List<ServiceApi.Item> items = new ArrayList<>(); Set<String> ids = new HashSet<>(); int count = count(input, MAX_ITEMS);
				// An empty or duplicate id rejects the whole file, not just the item.
				for (int i = 0; i < count; i++) { ServiceApi.Item item = readItem(input, type); if (item.id.isEmpty() || !ids.add(item.id)) return null; items.add(item); }
				// Trailing bytes mean the counts disagree with the content, so the file is
				// rejected.
				if (input.read() != -1) return null; return new Snapshot(session.api, type, items, categories, updated);
			} catch (Exception ignored) { return null; }
		}
	}

	private static void write(Session session, String type, Snapshot snapshot, long expectedEpoch) {
		synchronized (DISK_LOCK) {
			if (!current(expectedEpoch)) return;
			if (!session.directory.isDirectory() && !session.directory.mkdirs()) return;
			AtomicFile store = new AtomicFile(path(session, type)); FileOutputStream output = null;
			try {
				if (snapshot.items.size() > MAX_ITEMS || snapshot.categories.size() > MAX_CATEGORIES) return;
				// LimitedOutput stops the write once it passes MAX_FILE_BYTES, the same limit
				// read() applies. The exception then calls failWrite, so the old file stays in
				// place.
				output = store.startWrite(); DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new LimitedOutput(output), 64 * 1024));
				data.writeInt(DISK_MAGIC); writeText(data, type); writeText(data, session.api.cacheScope); writeText(data, session.generation); data.writeLong(snapshot.updatedAt);
				data.writeInt(snapshot.categories.size()); for (Map.Entry<String, String> entry : snapshot.categories.entrySet()) { writeText(data, entry.getKey()); writeText(data, entry.getValue()); }
				data.writeInt(snapshot.items.size()); for (ServiceApi.Item item : snapshot.items) writeItem(data, item); data.flush(); store.finishWrite(output); output = null;
				File[] old = session.directory.listFiles();
				// Runs only after a successful write, and removes other scopes' files and any
				// .jsonl files from the directory.
				if (old != null) for (File file : old) if (!file.getName().startsWith(session.api.cacheScope + "-") || file.getName().endsWith(".jsonl")) file.delete();
			} catch (Exception ignored) { if (output != null) store.failWrite(output); }
		}
	}
	private static int count(DataInputStream input, int limit) throws IOException { int value = input.readInt(); if (value < 0 || value > limit) throw new IOException("Invalid catalog count"); return value; }
	private static String readText(DataInputStream input) throws IOException { int length = count(input, MAX_TEXT_BYTES); if (length == 0) return ""; byte[] bytes = new byte[length]; input.readFully(bytes); return new String(bytes, StandardCharsets.UTF_8); }
	/**
	 * A string of more than MAX_TEXT_BYTES UTF-16 units always encodes to more bytes than that, so
	 * the cheap length check comes before encoding.
	 */
	private static void writeText(DataOutputStream output, String value) throws IOException { if (value == null || value.isEmpty()) { output.writeInt(0); return; } if (value.length() > MAX_TEXT_BYTES) throw new IOException("Catalog text limit"); byte[] bytes = value.getBytes(StandardCharsets.UTF_8); if (bytes.length > MAX_TEXT_BYTES) throw new IOException("Catalog text limit"); output.writeInt(bytes.length); output.write(bytes); }
	/**
	 * The field order must match writeItem exactly; read() tells layouts apart only by the magic
	 * number.
	 */
	static ServiceApi.Item readItem(DataInputStream input, String type) throws IOException { ServiceApi.Item item = new ServiceApi.Item(); item.type = type; item.id = readText(input); item.name = readText(input); item.image = readText(input); item.backdrop = readText(input); item.plot = readText(input); item.cast = readText(input); item.director = readText(input); item.genre = readText(input); item.year = readText(input); item.rating = readText(input); item.category = readText(input); item.extension = readText(input); item.trailer = readText(input); item.duration = readText(input); item.channelName = readText(input); item.added = input.readLong(); item.programStart = input.readLong(); item.programEnd = input.readLong(); item.reminder = input.readBoolean(); item.seasons = input.readInt(); return item; }
	static void writeItem(DataOutputStream output, ServiceApi.Item item) throws IOException { writeText(output, item.id); writeText(output, item.name); writeText(output, item.image); writeText(output, item.backdrop); writeText(output, item.plot); writeText(output, item.cast); writeText(output, item.director); writeText(output, item.genre); writeText(output, item.year); writeText(output, item.rating); writeText(output, item.category); writeText(output, item.extension); writeText(output, item.trailer); writeText(output, item.duration); writeText(output, item.channelName); output.writeLong(item.added); output.writeLong(item.programStart); output.writeLong(item.programEnd); output.writeBoolean(item.reminder); output.writeInt(item.seasons); }

	/**
	 * Keeps the cached snapshots so callers still see data, but forces both types back to the
	 * network under a new epoch.
	 */
	static void refresh(Context context) { synchronized (LOCK) { epoch++; flights.clear(); sessionTask = null; refreshNeeded.add("movie"); refreshNeeded.add("series"); } ServiceApi.clearResponses(); warm(context); }
	/**
	 * The new generation makes every existing disk file fail read()'s check. Clearing sessionTask
	 * lets the next Session pick it up.
	 */
	static void invalidate(Context context) { synchronized (LOCK) { epoch++; snapshots.clear(); flights.clear(); refreshNeeded.clear(); sessionTask = null; context.getApplicationContext().getSharedPreferences("catalog-cache", Context.MODE_PRIVATE).edit().putString("generation", UUID.randomUUID().toString()).apply(); } ServiceApi.clearResponses(); }
	private static final class LimitedOutput extends FilterOutputStream {
		long count; LimitedOutput(OutputStream output) { super(output); }
		@Override public void write(int value) throws IOException { check(1); out.write(value); count++; }
		@Override public void write(byte[] bytes, int offset, int length) throws IOException { check(length); out.write(bytes, offset, length); count += length; }
		private void check(int length) throws IOException { if (count + length > MAX_FILE_BYTES) throw new IOException("Catalog cache limit"); }
	}
}
