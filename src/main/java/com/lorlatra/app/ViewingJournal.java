/*
 * Queues local viewing-progress changes until a server acknowledges them, and overlays them on
 * confirmed data. Each media key keeps only its newest pending set, while each clear gets its own
 * slot. Every change carries an epoch and a sequence number, and new sequence numbers only go up.
 * visible and visibleEpoch replay the queue in sequence order over a confirmed map and epoch.
 * batch picks what to send next, acknowledge drops changes up to a confirmed sequence, and saved
 * and the constructor convert the queue to and from pipe-separated strings.
 */
package com.lorlatra.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ViewingJournal {
    static final long MAX_DURATION = 604800000L;
    static final long MAX_NUMBER = 9007199254740991L;

    /**
     * Encoded changes leave out version, so entries restored by the constructor always have
     * version 0.
     */
    static final class Entry {
        final String key, item;
        final long position, duration, watchedAt, version;
        final boolean deleted;

        Entry(String key, String item, long position, long duration, long watchedAt, long version, boolean deleted) {
            this.key = key;
            this.item = item;
            this.position = position;
            this.duration = duration;
            this.watchedAt = watchedAt;
            this.version = version;
            this.deleted = deleted;
        }
    }

    /**
     * A set carries an entry and an empty scope. A clear carries no entry and a scope of all, live
     * or vod.
     */
    static final class Change {
        final long seq, epoch, base;
        final String kind, session, scope;
        final Entry entry;
        final boolean seed;

        Change(long seq, long epoch, String kind, Entry entry, long base, String session, boolean seed, String scope) {
            this.seq = seq;
            this.epoch = epoch;
            this.kind = kind;
            this.entry = entry;
            this.base = base;
            this.session = session;
            this.seed = seed;
            this.scope = scope;
        }

        /**
         * A clear is keyed by its sequence number, so several clears can be queued at once. A set
         * uses the entry key, so a newer set for the same media replaces the older one.
         */
        String storageKey() { return kind.equals("clear") ? "clear:" + seq : entry.key; }

        String encode() {
            // A clear has no entry, so empty and zero fields are written in its place, and the
            // constructor requires these empty key and item fields for clears.
            Entry value = entry != null ? entry : new Entry("", "", 0, 0, 0, 0, false);
            return seq + "|" + epoch + "|" + kind + "|" + value.key + "|" + value.item + "|"
                    + value.position + "|" + value.duration + "|" + value.watchedAt + "|"
                    + base + "|" + session + "|" + seed + "|" + scope;
        }
    }

    private final Map<String, Change> pending = new HashMap<>();
    long sequence;

    /**
     * Rebuilds the queue from saved strings and silently skips any that are malformed or fail
     * validation. The split limit of -1 keeps trailing empty fields, so a set's empty scope still
     * gives 12 parts.
     */
    ViewingJournal(long latestSequence, Collection<String> saved) {
        sequence = Math.max(0, latestSequence);
        for (String value : saved) {
            try {
                String[] parts = value.split("\\|", -1);
                if (parts.length != 12) continue;
                long seq = Long.parseLong(parts[0]);
                long epoch = Long.parseLong(parts[1]);
                long base = Long.parseLong(parts[8]);
                if (seq < 1 || !number(seq) || !number(epoch) || !number(base)) continue;
                Entry entry = new Entry(parts[3], parts[4], Long.parseLong(parts[5]),
                        Long.parseLong(parts[6]), Long.parseLong(parts[7]), 0, false);
                boolean seed = parts[10].equals("true");
                if (!seed && !parts[10].equals("false")) continue;
                Change change;
                if (parts[2].equals("clear")) {
                    if (!scope(parts[11]) || seed || !parts[3].isEmpty() || !parts[4].isEmpty()) continue;
                    change = new Change(seq, epoch, "clear", null, base, parts[9], false, parts[11]);
                } else if (parts[2].equals("set")) {
                    if (!valid(entry) || !uuid(parts[9]) || !parts[11].isEmpty()) continue;
                    change = new Change(seq, epoch, "set", entry, base, parts[9], seed, "");
                } else continue;
                Change existing = pending.get(change.storageKey());
                // When two saved strings map to the same slot, the higher sequence wins whatever
                // the input order.
                if (existing == null || existing.seq < seq) pending.put(change.storageKey(), change);
                // sequence ends at the largest of latestSequence and every restored seq, so new
                // changes are numbered after them.
                sequence = Math.max(sequence, seq);
            } catch (RuntimeException ignored) {}
        }
    }

    static boolean uuid(String value) {
        // Accepts only the canonical lowercase form. toString lowercases, so uppercase input fails
        // the round trip, and a short form such as 1-2-3-4-5 fails the length test.
        try { return value != null && value.length() == 36 && UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static boolean key(String key) {
        if (key == null) return false;
        int split = key.indexOf(':');
        return split > 0 && (key.startsWith("movie:")
                || key.startsWith("episode:")
                || key.startsWith("live:")) && FavoriteJournal.validId(key.substring(split + 1));
    }

    static boolean valid(Entry entry) {
        if (entry == null || !key(entry.key) || entry.item == null) return false;
        if (!number(entry.watchedAt) || !number(entry.version)
                || entry.position < 0 || entry.duration < 0
                || entry.position > MAX_DURATION || entry.duration > MAX_DURATION) return false;
        if (entry.key.startsWith("episode:")) {
            if (!entry.item.startsWith("series:")
                    || !FavoriteJournal.validId(entry.item.substring(7))) return false;
        } else if (!entry.item.equals(entry.key)) return false;
        // Live keys are accepted only when position and duration are both 0.
        return !entry.key.startsWith("live:") || entry.position == 0 && entry.duration == 0;
    }

    static boolean scope(String value) {
        return "all".equals(value) || "live".equals(value) || "vod".equals(value);
    }

    static boolean matches(String scope, String key) {
        // Scope vod matches every non-live key: for a movie: key both sides of == are false, so
        // the result is true.
        return "all".equals(scope) || ("live".equals(scope) == key.startsWith("live:"));
    }

    Change forKey(String key) { return pending.get(key); }

    void set(long epoch, Entry entry, long base, String session, boolean seed) {
        if (!valid(entry) || !number(epoch) || !number(base) || !uuid(session)) return;
        Change existing = pending.get(entry.key);
        // A seed only fills a gap and never replaces a change already queued for that key.
        if (seed && existing != null) return;
        if (sequence >= MAX_NUMBER) throw new IllegalStateException("Viewing sequence exhausted");
        Change change = new Change(++sequence, epoch, "set", entry, base, session, seed, "");
        pending.put(entry.key, change);
    }

    void clear(long epoch, String scope) {
        if (!number(epoch) || !scope(scope)) return;
        // Drops queued sets that this clear would erase. Other clears stay, because they have no
        // entry.
        pending.values().removeIf(old -> old.entry != null && matches(scope, old.entry.key));
        if (sequence >= MAX_NUMBER) throw new IllegalStateException("Viewing sequence exhausted");
        Change change = new Change(++sequence, epoch, "clear", null, 0, "", false, scope);
        pending.put(change.storageKey(), change);
    }

    long visibleEpoch(long confirmedEpoch) {
        long epoch = confirmedEpoch;
        // Each clear whose epoch equals the running epoch raises it by one. With confirmed epoch 3
        // and clears queued at epochs 3 and then 4, the result is 5.
        for (Change change : sorted()) if (change.kind.equals("clear") && change.epoch == epoch) epoch++;
        return epoch;
    }

    List<Change> batch(int limit) {
        List<Change> result = new ArrayList<>();
        for (Change change : sorted()) {
            // A batch never spans two epochs and ends right after a clear. Because the size test
            // comes after the add, any non-empty queue yields at least one change.
            if (!result.isEmpty() && change.epoch != result.get(0).epoch) break;
            result.add(change);
            if (result.size() >= limit || change.kind.equals("clear")) break;
        }
        return result;
    }

    void acknowledge(long value) {
        if (!number(value)) throw new IllegalArgumentException("Invalid acknowledgment");
        // Everything up to and including the acknowledged sequence is settled, and raising
        // sequence numbers later changes above anything the server has already seen.
        pending.values().removeIf(change -> change.seq <= value);
        sequence = Math.max(sequence, value);
    }

    Map<String, Entry> visible(Map<String, Entry> confirmed, long confirmedEpoch) {
        Map<String, Entry> result = new HashMap<>(confirmed);
        long epoch = confirmedEpoch;
        for (Change change : sorted()) {
            // Changes made under any epoch other than the one reached so far are left out of the
            // projection.
            if (change.epoch != epoch) continue;
            if (change.kind.equals("clear")) {
                result.entrySet().removeIf(value -> matches(change.scope, value.getKey()));
                epoch++;
            } else {
                Entry current = result.get(change.entry.key);
                // A seed set appears only when nothing is already visible for its key.
                if (!change.seed || current == null) result.put(change.entry.key, change.entry);
            }
        }
        return result;
    }

    Set<String> saved() {
        Set<String> result = new HashSet<>();
        for (Change change : pending.values()) result.add(change.encode());
        return result;
    }

    private List<Change> sorted() {
        List<Change> values = new ArrayList<>(pending.values());
        values.sort(Comparator.comparingLong(value -> value.seq));
        return values;
    }

    static boolean number(long value) { return value >= 0 && value <= MAX_NUMBER; }
}
