/*
 * Keeps at most one pending favorite change per channel id, each stamped with a number from a
 * counter that only ever grows. The constructor rebuilds this state from rows of the form "seq id
 * flag", and saved() writes them back in the same form. batch hands out the oldest changes first.
 * reconcile drops the changes covered by an applied sequence, and visible lays the changes that
 * remain over a server set.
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

final class FavoriteJournal {
    static final class Change {
        final long seq;
        final String id;
        final boolean on;
        final boolean seed;

        Change(long seq, String id, boolean on, boolean seed) {
            this.seq = seq;
            this.id = id;
            this.on = on;
            this.seed = seed;
        }
    }

    /**
     * Next stamp minus one; the constructor raises it to the highest valid row seq.
     */
    long sequence;
    private final Map<String, Change> byId = new HashMap<>();

    FavoriteJournal(long sequence, Collection<String> rows) {
        this.sequence = sequence;
        for (String row : rows) {
            // The -1 limit keeps trailing empty fields, so "5 12 " still yields three parts and is
            // then rejected by the flag check.
            String[] parts = row.split(" ", -1);
            if (parts.length != 3 || !validId(parts[1])) continue;
            try {
                long seq = Long.parseLong(parts[0]);
                if (seq < 1 || !("s".equals(parts[2]) || "+".equals(parts[2]) || "-".equals(parts[2]))) continue;
                Change old = byId.get(parts[1]);
                // Duplicate rows keep the higher seq: "3 7 +" then "5 7 -" leaves id 7 off at seq
                // 5.
                if (old == null || old.seq < seq) {
                    byId.put(parts[1], new Change(seq, parts[1], !"-".equals(parts[2]), "s".equals(parts[2])));
                }
                // Raised even when the row lost the duplicate test, so new stamps never reuse a
                // seen seq.
                this.sequence = Math.max(this.sequence, seq);
            } catch (NumberFormatException ignored) {}
        }
    }

    static boolean validId(String id) {
        // Accepts one to twenty decimal digits with no leading zero, which rejects "0" as well.
        if (id == null || id.isEmpty() || id.length() > 20 || id.charAt(0) == '0') return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    void set(String id, boolean on) {
        // Replaces any pending change for the id, seed included, with a higher stamp.
        if (validId(id)) byId.put(id, new Change(++sequence, id, on, false));
    }

    void seed(String id) {
        // A seed never overrides a change already pending for the id.
        if (validId(id) && !byId.containsKey(id)) {
            byId.put(id, new Change(++sequence, id, true, true));
        }
    }

    List<Change> batch(int limit) {
        List<Change> values = new ArrayList<>(byId.values());
        values.sort(Comparator.comparingLong(c -> c.seq));
        // Returns a view over a sorted copy; a negative limit makes subList throw.
        return values.subList(0, Math.min(values.size(), limit));
    }

    Set<String> saved() {
        Set<String> out = new HashSet<>();
        for (Change c : byId.values()) out.add(c.seq + " " + c.id + " " +
                (c.seed ? "s" : c.on ? "+" : "-"));
        return out;
    }

    Set<String> reconcile(Set<String> server, long appliedSequence) {
        // Later changes stay pending so they keep overriding the server set.
        byId.values().removeIf(c -> c.seq <= appliedSequence);
        // Ensures that stamps issued afterwards exceed the applied sequence.
        sequence = Math.max(sequence, appliedSequence);
        return visible(server);
    }

    Set<String> visible(Set<String> server) {
        Set<String> out = new HashSet<>(server);
        for (Change c : byId.values()) {
            // Pending changes win over server membership for their ids.
            if (c.on) out.add(c.id); else out.remove(c.id);
        }
        return out;
    }
}
