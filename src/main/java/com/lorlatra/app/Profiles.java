/*
 * Keeps the household profile choice in two static fields and in SharedPreferences. active holds
 * the chosen profile id and boundScope holds the account whose profile catalog is loaded. init
 * restores both at startup from the remembered lastScope. attachAccount binds a signed-in account,
 * migrating the legacy catalog once to the first account attached. current() gates every profile
 * change on the live session's account matching boundScope. Profile ids also name per-profile
 * stores through store(), and the Kids profile limits playable URLs to channels in kids groups.
 * Entering or leaving Kids needs a parental PIN, and each switch ends by restarting MainActivity
 * in a fresh task.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

final class Profiles {
    /**
     * Id of the selected profile: "default" and "kids" are fixed ids, and members from addMember
     * get random UUIDs; volatile makes a write visible to other threads at once.
     */
    static volatile String active = "default";
    /**
     * Scope of the account whose per-account file active was read from; empty until init finds a
     * lastScope or attachAccount runs, and current() compares against it.
     */
    private static volatile String boundScope = "";

    static void init(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Seeds a two-minute reminder lead only when none is stored, so a chosen value survives;
        // ProgramReminder.schedule reads it as minutes.
        if (!prefs.contains("reminderOffset"))
            prefs.edit().putString("reminderOffset", "2").apply();
        SharedPreferences legacy = c.getSharedPreferences("household-profiles", Context.MODE_PRIVATE);
        boundScope = legacy.getString("lastScope", "");
        // With no remembered account, active comes from the legacy file itself; otherwise it comes
        // from that account's own file.
        active = boundScope.isEmpty()
                ? legacy.getString("active", "default")
                : accountPrefs(c, boundScope).getString("active", "default");
    }

    private static SharedPreferences accountPrefs(Context c, String scope) {
        // One file per account, e.g. scope "abc" uses "household-profiles-abc".
        return c.getSharedPreferences("household-profiles-" + scope, Context.MODE_PRIVATE);
    }

    static SharedPreferences local(Context c, ServiceApi api) {
        return accountPrefs(c, api.scope);
    }

    // Legacy profiles are migrated once, to the first account attached; any
    // other account gets its own catalog.
    static synchronized void attachAccount(Context c, ServiceApi api) {
        SharedPreferences legacy = c.getSharedPreferences("household-profiles", Context.MODE_PRIVATE);
        SharedPreferences account = local(c, api);
        // The first account attached claims the legacy catalog by writing adoptedScope
        // synchronously; later accounts find the key present and skip this. If the claim cannot be
        // saved, it throws rather than continue with no recorded owner.
        if (!legacy.contains("adoptedScope") &&
                !legacy.edit().putString("adoptedScope", api.scope).commit())
            throw new IllegalStateException("Unable to assign existing profiles");
        // Copies only for the owning account and only once, guarded by the "adopted" flag in that
        // account's file.
        if (api.scope.equals(legacy.getString("adoptedScope", "")) &&
                !account.contains("adopted")) {
            java.util.Set<String> ids = new java.util.HashSet<>(
                    legacy.getStringSet("ids", java.util.Collections.emptySet()));
            SharedPreferences.Editor edit = account.edit()
                    .putStringSet("ids", ids)
                    .putString("active", legacy.getString("active", "default"))
                    .putBoolean("adopted", true);
            // Names are copied only for ids that have one; the others fall back through label().
            for (String id : ids)
                if (legacy.contains("name." + id))
                    edit.putString("name." + id, legacy.getString("name." + id, ""));
            // Committed synchronously so the migrated catalog is on disk before active is read
            // from it below.
            if (!edit.commit())
                throw new IllegalStateException("Unable to migrate existing profiles");
        }
        boundScope = api.scope;
        active = account.getString("active", "default");
        // Rewritten only when the account changes; init reads it on the next launch.
        if (!api.scope.equals(legacy.getString("lastScope", "")))
            legacy.edit().putString("lastScope", api.scope).apply();
    }

    static ServiceApi currentApi() {
        LiveSession.Snapshot s = LiveSession.peek();
        return s == null ? null : s.api;
    }

    // The session's account and the bound profile scope must both match.
    static boolean current(ServiceApi api) {
        ServiceApi session = currentApi();
        // False for a null api or when there is no live session; both the session's cacheScope and
        // the bound scope must agree with api.
        return api != null && session != null && session.cacheScope.equals(api.cacheScope)
                && api.scope.equals(boundScope);
    }

    static boolean kids() { return active.equals("kids"); }

    // A group mentioning "adult" never counts as a kids group.
    static boolean kidGroup(String group) {
        // The "adult" test is a substring test on the normalized group and overrides any kids
        // word, so a group that also contains "adult" is never a kids group.
        String n = LocalTvMatcher.normal(group);
        return !n.contains("adult") && (LocalTvMatcher.word(n, "kids") ||
                LocalTvMatcher.word(n, "children") || LocalTvMatcher.word(n, "cartoons"));
    }

    static boolean allowedUrl(String url) {
        // Outside Kids everything plays; in Kids a URL plays only if a channel in the current
        // session has exactly that URL and a kids group, and with no session nothing plays.
        if (!kids()) return true;
        LiveSession.Snapshot s = LiveSession.peek();
        if (s != null) for (Playlist.Channel c : s.channels)
            if (c.url.equals(url) && kidGroup(c.group)) return true;
        return false;
    }

    static String store(String base) { return store(base, active); }
    static String store(String base, String profile) {
        // The default profile keeps the bare name, e.g. store("favorites", "default") is
        // "favorites" while store("favorites", "kids") is "favorites-profile-kids".
        return profile.equals("default") ? base : base + "-profile-" + profile;
    }

    static boolean hasPin(Context c) {
        // Any non-empty stored "pin" counts as a PIN being set.
        return !c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pin", "").isEmpty();
    }

    static String label(Context c, ServiceApi api, String id) {
        // The local name wins, then the name from FavoriteSync's roster, then a fallback by id;
        // e.g. "kids" with neither gives "Kids".
        String fallback = id.equals("default") ? "Default" : id.equals("kids") ? "Kids" : "Profile";
        String local = local(c, api).getString("name." + id, "");
        return !local.isEmpty() ? local :
                FavoriteSync.roster(c, api).getOrDefault(id, fallback);
    }
    static String name(Context c) {
        ServiceApi api = currentApi();
        return api == null ? "Default" : label(c, api, active);
    }

    static void show(final Activity a) {
        final ServiceApi api = currentApi();
        if (!current(api)) {
            android.widget.Toast.makeText(a, "Sign in to choose a profile.",
                    android.widget.Toast.LENGTH_SHORT).show(); return;
        }
        new ProfilePicker(a, api).show();
    }

    static void addMember(final Activity a, final ServiceApi api) {
        // Not allowed from the Kids profile or for an account other than the bound one.
        if (!current(api) || kids()) return;
        final EditText input = new EditText(a);
        input.setSingleLine(true);
        // Names are limited to 30 characters.
        input.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(30)});
        new TvDialog(a).setTitle("New profile").setView(input)
                .setPositiveButton("Create", (d, w) -> {
                    // Check the account again; it may have changed while the
                    // dialog was open.
                    if (!current(api) || kids()) return;
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    // A random UUID is the id, so two members may share a display name.
                    create(a, api, java.util.UUID.randomUUID().toString(), name);
                }).setNegativeButton("Cancel", null).show();
    }

    static void addKids(final Activity a, final ServiceApi api) {
        if (!current(api) || kids()) return;
        // The Kids profile cannot be created until a parental PIN exists.
        if (!hasPin(a)) { needPin(a); return; }
        create(a, api, "kids", "Kids");
    }

    private static void create(Activity a, ServiceApi api, String id, String name) {
        SharedPreferences prefs = local(a, api);
        java.util.Set<String> ids = new java.util.HashSet<>(
                prefs.getStringSet("ids", java.util.Collections.emptySet()));
        // Adding an id already present leaves the set unchanged, and only its name is overwritten.
        ids.add(id);
        prefs.edit().putStringSet("ids", ids).putString("name." + id, name).apply();
        // After saving, the roster is refreshed and switchTo runs, which still applies the PIN
        // checks and the confirmation dialog.
        FavoriteSync.refresh(a, api);
        switchTo(a, id);
    }

    // Adds the active profile to this account's local list if it is missing.
    static void keepCurrentLocally(Context c, ServiceApi api) {
        // The default profile is never stored in the ids list.
        if (active.equals("default")) return;
        SharedPreferences prefs = local(c, api);
        java.util.Set<String> ids = new java.util.HashSet<>(
                prefs.getStringSet("ids", java.util.Collections.emptySet()));
        // Writes only when active was missing; its name comes from label(), so it may be the
        // roster name or the fallback.
        if (ids.add(active)) prefs.edit().putStringSet("ids", ids)
                .putString("name." + active, label(c, api, active)).apply();
    }

    private static void needPin(Activity a) {
        new TvDialog(a).setTitle("Set a parental PIN first")
                .setMessage("Set a PIN on this TV in Settings → Parental controls " +
                        "before using the Kids profile.")
                .setPositiveButton("OK", null).show();
    }

    static void switchTo(final Activity a, final String id) {
        ServiceApi api = currentApi();
        // No-op when the account is not the bound one or the profile is already active.
        if (!current(api) || id.equals(active)) return;
        if (id.equals("kids") && !hasPin(a)) { needPin(a); return; }
        // Leaving Kids needs a PIN to exist, and the PIN is then checked through PinLock.verify
        // with the confirmation as its callback; any other switch goes straight to the
        // confirmation.
        if (kids() && !hasPin(a)) {
            android.widget.Toast.makeText(a,
                    "A parental PIN is required to leave Kids",
                    android.widget.Toast.LENGTH_LONG).show(); return;
        }
        Runnable go = () -> confirmSwitch(a, api, id);
        if (kids()) PinLock.verify(a, go); else go.run();
    }

    private static void confirmSwitch(final Activity activity,
                                      final ServiceApi api, final String id) {
        if (!current(api)) return;
        new TvDialog(activity).setTitle("Switch profile?")
                .setMessage("Playback will stop. Favorites, history, and resume positions " +
                        "will belong to the selected household member.")
                .setPositiveButton("Switch", (d, w) -> {
                    // Rechecked at tap time, since the account or the PIN may have changed while
                    // the dialog was open.
                    if (!current(api) || (id.equals("kids") && !hasPin(activity))) return;
                    // Playback and picture-in-picture are closed and the choice is saved to the
                    // account file before MainActivity restarts in a cleared task, so the screens
                    // are rebuilt against the new profile's stores.
                    GuidePlayback.expire.run();
                    PipControl.close();
                    local(activity, api).edit().putString("active", id).apply();
                    active = id; BrowseReuse.entries.clear();
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                })
                .setNegativeButton("Cancel", null).show();
    }
}
