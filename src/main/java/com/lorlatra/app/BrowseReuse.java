package com.lorlatra.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filtered and sorted views of a catalog, reused while scope, mode, category, query, catalog and
 * settings signature all match. Used on the UI thread only.
 */
final class BrowseReuse {
    static final int LIMIT = 16;

    /** Least recently used entries are dropped past LIMIT; a profile switch clears them all. */
    static final Map<Key, List<ServiceApi.Item>> entries = new LinkedHashMap<Key, List<ServiceApi.Item>>(LIMIT, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, List<ServiceApi.Item>> eldest) { return size() > LIMIT; }
    };

    static List<ServiceApi.Item> get(String cacheScope, String mode, String group, String query,
                                     List<ServiceApi.Item> all, String signature) {
        if (personal(group)) return null;
        return entries.get(new Key(cacheScope, mode, group, query, all, signature));
    }

    static void put(String cacheScope, String mode, String group, String query, List<ServiceApi.Item> all,
                    List<ServiceApi.Item> visible, String signature) {
        if (personal(group)) return;
        // A catalog replaced by a newer snapshot is never shown again, so its views are dropped
        // rather than left holding the old list.
        for (Iterator<Key> keys = entries.keySet().iterator(); keys.hasNext(); ) {
            Key key = keys.next();
            if (key.all != all && key.cacheScope.equals(cacheScope) && key.mode.equals(mode)) keys.remove();
        }
        entries.put(new Key(cacheScope, mode, group, query, all, signature), visible);
    }

    /**
     * My list and History come from the profile's library, which the key does not cover, so they
     * are always rebuilt.
     */
    static boolean personal(String group) { return group.equals("saved") || group.equals("history"); }

    static final class Key {
        final String cacheScope, mode, group, query, signature; final List<ServiceApi.Item> all;
        Key(String cacheScope, String mode, String group, String query, List<ServiceApi.Item> all, String signature) {
            this.cacheScope = cacheScope; this.mode = mode; this.group = group; this.query = query; this.all = all; this.signature = signature;
        }
        /** The catalog is compared by reference: each snapshot is a new list object. */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return all == k.all && cacheScope.equals(k.cacheScope) && mode.equals(k.mode) && group.equals(k.group)
                    && query.equals(k.query) && signature.equals(k.signature);
        }
        @Override public int hashCode() { return Objects.hash(cacheScope, mode, group, query, signature) * 31 + System.identityHashCode(all); }
    }
}
