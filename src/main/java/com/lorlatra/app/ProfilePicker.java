package com.lorlatra.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The household chooser: this account's profiles to switch to, and, outside Kids, adding a
 * member or the Kids profile. The PIN, confirmation and restart live in Profiles.
 */
final class ProfilePicker {
    final Activity activity; final ServiceApi api;

    ProfilePicker(Activity activity, ServiceApi api) { this.activity = activity; this.api = api; }

    void show() {
        // A profile picked from the synced roster stays listed even if the roster later drops it.
        Profiles.keepCurrentLocally(activity, api);
        List<String> others = new ArrayList<>();
        for (String id : Profiles.local(activity, api).getStringSet("ids", Collections.emptySet()))
            if (!id.equals("default") && !others.contains(id)) others.add(id);
        for (String id : FavoriteSync.roster(activity, api).keySet())
            if (!id.equals("default") && !others.contains(id)) others.add(id);
        others.sort((a, b) -> Profiles.label(activity, api, a).toLowerCase(Locale.ROOT)
                .compareTo(Profiles.label(activity, api, b).toLowerCase(Locale.ROOT)));
        // Default first, then the others by name; the active one is ticked.
        final List<String> ids = new ArrayList<>(); ids.add("default"); ids.addAll(others);
        List<String> labels = new ArrayList<>();
        for (String id : ids) labels.add((id.equals(Profiles.active) ? "✓  " : "     ") + Profiles.label(activity, api, id));
        final boolean kids = Profiles.kids(), kidsListed = ids.contains("kids");
        if (!kids) { labels.add("+  Add household member"); if (!kidsListed) labels.add("+  Add Kids profile"); }
        new TvDialog(activity).setTitle(kids ? "Switch profile · parental PIN required" : "Profiles")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which < ids.size()) Profiles.switchTo(activity, ids.get(which));
                    else if (which == ids.size()) Profiles.addMember(activity, api);
                    else Profiles.addKids(activity, api);
                }).setNegativeButton("Close", null).show();
    }
}
