package com.lorlatra.app;

/**
 * One grace record; an empty hash and policy mean no grace is held.
 */
final class PinSession {
    private String hash = "";
    private String policy = "";
    /**
     * Milliseconds of elapsed realtime; Long.MAX_VALUE for "session" and "channel".
     */
    private long until;

    boolean allows(String currentHash, String currentPolicy, boolean media, boolean exempt, long now) {
        // Grace covers media, or every action when not limited to channels, as
        // long as the PIN and policy are unchanged and the window is still open.
        if ((media || !exempt) && !currentPolicy.equals("always")
                && currentPolicy.equals(policy) && currentHash.equals(hash) && now < until) return true;
        return false;
    }

    void grant(String currentHash, String currentPolicy, boolean media, boolean exempt, long now) {
        // Non-media actions under the channels-only option record no grace.
        if (exempt && !media) return;
        // "always" asks every time, so there is nothing to record.
        if (currentPolicy.equals("always")) return;
        long next;
        try {
            // "session" and "channel" last until cleared; any other policy is a
            // number of seconds. A malformed or overflowing value records nothing.
            next = currentPolicy.equals("session")
                    || currentPolicy.equals("channel") ? Long.MAX_VALUE
                    : Math.addExact(now, Math.multiplyExact(Long.parseLong(currentPolicy), 1000L));
        } catch (Exception unsupported) {
            return;
        }
        hash = currentHash;
        policy = currentPolicy;
        until = next;
    }

    void unblocked() {
        // Only a "channel" grace ends when content is unblocked.
        if (policy.equals("channel")) clear();
    }

    void clear() { hash = ""; policy = ""; until = 0; }
}
