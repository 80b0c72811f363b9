/*
 * Offers the On Now quick-find choices, saves the pick under "onNowQuickFind" in settings and
 * applies it to GuideActivity, while QuickFindMatcher decides which channels fit each choice.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.Intent;

final class QuickFind {
    static final String[] OPTIONS = {
            "Sports Center", "All channels", "My Local TV", "Favorites", "News", "Sports",
            "NFL", "NBA", "MLB", "NHL", "College sports", "Soccer", "Local news channels",
            "Entertainment", "Movies", "Kids"};

    static String saved(Context c) {
        String value = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("onNowQuickFind", "All channels");
        // An unknown or stale saved value falls back to "All channels", so indexOf never returns
        // -1 for the dialog's checked item.
        return java.util.Arrays.asList(OPTIONS).contains(value) ? value : "All channels";
    }

    static boolean matches(String value, String name, String group, boolean favorite, String localTvCity) {
        return QuickFindMatcher.matches(value, name, group, favorite, localTvCity);
    }

    static void show(final GuideActivity activity) {
        new TvDialog(activity).setTitle("On Now · Quick Find")
                .setSingleChoiceItems(OPTIONS, java.util.Arrays.asList(OPTIONS).indexOf(saved(activity)),
                        (d, which) -> {
                            String choice = OPTIONS[which]; d.dismiss();
                            // Sports Center opens its own screen and is never saved as the filter.
                            if (choice.equals("Sports Center")) {
                                activity.startActivity(new Intent(activity, SportsActivity.class)); return;
                            }
                            // Local choices need a city; without one the city chooser opens and
                            // nothing is saved.
                            if ((choice.equals("My Local TV") || choice.equals("Local news channels"))
                                    && LocalTv.city(activity).isEmpty()) {
                                LocalTv.choose(activity); return;
                            }
                            activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                    .putString("onNowQuickFind", choice).apply();
                            // The guide is reset to the On Now category with search and
                            // favorites-only cleared before filter() runs, so the quick-find
                            // choice is the only filter applied.
                            activity.category = "On Now"; activity.search = ""; activity.favoritesOnly = false;
                            activity.menuSelection = activity.menu.indexOf("On Now"); activity.filter();
                            activity.setDrawer(false);
                        }).setNegativeButton("Cancel", null).show();
    }
}
