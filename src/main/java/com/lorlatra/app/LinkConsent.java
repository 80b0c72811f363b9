package com.lorlatra.app;

/**
 * Holds the account a phone sent until the user confirms it on the TV. Every link attempt gets a
 * new number from reset(); an offer counts only for the current attempt and only until it lapses,
 * and accept() hands it out once. Used on the main thread only.
 */
final class LinkConsent {
    static final class Account {
        final String username, password;
        Account(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private long attempt;
    private Account pending;
    private long expiresAt;

    // Drops any pending offer and starts a new attempt.
    long reset() {
        pending = null;
        return ++attempt;
    }

    boolean current(long attempt) { return attempt == this.attempt; }

    // False when the attempt is stale or the offer has already lapsed.
    boolean offer(long attempt, Account account, long expiresAt, long now) {
        if (!current(attempt) || now >= expiresAt) return false;
        pending = account;
        this.expiresAt = expiresAt;
        return true;
    }

    // The pending account, once; null when there is none or it has lapsed.
    Account accept(long now) {
        Account account = pending;
        pending = null;
        return account != null && now < expiresAt ? account : null;
    }
}
