/*
 * Lets the user enter a city and previews which visible channels would fill the My Local TV group.
 * The city is saved in the "settings" preferences only when the user confirms. choose shows the
 * input dialog and hands the trimmed text to review. review either offers another try or lets the
 * user save, which also switches the guide activity to that group. city and matches apply the
 * saved value to single channels.
 */
package com.lorlatra.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** City setup for the My Local TV group. */
final class LocalTv {
    static String city(Context context) {
        // Returns an empty string when no city is saved, which the matcher treats as no match.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("localTvCity", "");
    }

    static boolean matches(Context context, Playlist.Channel channel) {
        return LocalTvMatcher.matches(city(context), channel.name, channel.group);
    }

    static void choose(final GuideActivity activity) {
        final EditText city = new EditText(activity);
        city.setSingleLine();
        city.setText(city(activity));
        city.setHint("City, for example Dallas or Chicago");
        // Caps input at 80 characters.
        city.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(80) });
        new TvDialog(activity)
                .setTitle("My Local TV \u00b7 Choose your city")
                .setMessage("Enter your city to find local channels included with your service. "
                        + "No location permission is needed.")
                .setView(city)
                .setPositiveButton("Find channels", (d, which) ->
                        review(activity, city.getText().toString().trim()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    static AlertDialog review(final GuideActivity activity, final String cityText) {
        final List<Playlist.Channel> matches = new ArrayList<>();
        // Channels hidden by the activity's rules are skipped, so they never count as local
        // matches.
        for (Playlist.Channel channel : activity.all) {
            if (activity.rules.hidden(channel)) continue;
            if (LocalTvMatcher.matches(cityText, channel.name, channel.group)) matches.add(channel);
        }
        // With no matches, the saved city stays unchanged and the user can return to the input
        // dialog.
        if (matches.isEmpty()) {
            return new TvDialog(activity)
                    .setTitle("No matching local channels")
                    .setMessage("Try the city name without the state, or a nearby city. Channels "
                            + "must be available in your service and labeled for that area. "
                            + "Your saved city has not changed.")
                    .setPositiveButton("Try another city", (d, which) -> choose(activity))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
        StringBuilder message = new StringBuilder(matches.size()
                + " channels found for " + cityText + ".\n\n");
        // Shows at most eight display names. Example: 11 matches list eight names followed by "And
        // 3 more…".
        for (int i = 0; i < Math.min(matches.size(), 8); i++) {
            message.append(activity.rules.name(matches.get(i))).append('\n');
        }
        if (matches.size() > 8) {
            message.append("And ").append(matches.size() - 8).append(" more…\n");
        }
        message.append("\nSave this city for My Local TV?");

        return new TvDialog(activity)
                .setTitle("Your local channels")
                .setMessage(message.toString())
                .setPositiveButton("Save city", (d, which) -> {
                    // Stores the city exactly as typed; matching normalizes it again each time.
                    activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .edit().putString("localTvCity", cityText).apply();
                    // Switches the guide to the local group and clears favorites-only and search
                    // so every match shows.
                    activity.category = LocalTvMatcher.GROUP;
                    activity.favoritesOnly = false;
                    activity.search = "";
                    activity.buildMenu();
                    // buildMenu runs first so the menu contains the group before its index is
                    // looked up; filter then applies the new selection.
                    activity.menuSelection = activity.menu.indexOf(LocalTvMatcher.GROUP);
                    activity.filter();
                    activity.setDrawer(false);
                    Toast.makeText(activity, "My Local TV saved: " + cityText,
                            Toast.LENGTH_SHORT).show();
                })
                .setNeutralButton("Change city", (d, which) -> choose(activity))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
