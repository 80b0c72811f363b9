/*
 * Throttles work per scope: begin admits a scope only if it is not running and its last admitted
 * start was at least 60 seconds ago, and each true begin needs a matching finish.
 */
package com.lorlatra.app;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class AccountRefreshGate {
    private final Map<String, Long> attempts = new LinkedHashMap<>();
    private final Set<String> running = new HashSet<>();

    synchronized boolean begin(String scope, long nowMs) {
        Long last = attempts.get(scope);
        if (running.contains(scope) || last != null && nowMs - last < 60_000L) return false;
        attempts.put(scope, nowMs);
        running.add(scope);
        // Keeps about eight start times by dropping the earliest-inserted idle scopes; running
        // scopes survive even past the cap, and re-putting a key keeps its old position.
        if (attempts.size() > 8) {
            Iterator<String> iterator = attempts.keySet().iterator();
            while (attempts.size() > 8 && iterator.hasNext()) {
                String oldest = iterator.next();
                if (!running.contains(oldest)) iterator.remove();
            }
        }
        return true;
    }

    synchronized void finish(String scope) { running.remove(scope); }
}
