package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Private stores of the favourite and viewing sync. Each feature keeps its own files, since both
 * use the same key names with different types.
 */
final class ProfileSyncStorage {
    /**
     * One store per feature and account scope, e.g. "favorite-sync-abc"; profiles are told apart
     * by the key names inside it.
     */
    static SharedPreferences account(Context context, String feature, String scope) {
        return context.getSharedPreferences(feature + "-sync-" + scope, Context.MODE_PRIVATE);
    }

    /**
     * Per-installation store holding the "device" id. It belongs to no account, so signing out or
     * switching accounts leaves it in place.
     */
    static SharedPreferences installation(Context context, String feature) {
        return context.getSharedPreferences(feature + "-sync-installation", Context.MODE_PRIVATE);
    }

    private ProfileSyncStorage() {}
}
