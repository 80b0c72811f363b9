/*
 * Lets the user organise live channels. Channels load on a background thread, then the user picks
 * a group to hide, lock or open. An open group lists its channels for renaming, hiding, locking,
 * resetting or moving up and down. Choices are stored through ChannelRules, keyed by group name or
 * channel id, and each change redraws the list. Settings flags can put group options and channel
 * options behind the PIN, and locking always needs a PIN to be set.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Channel organiser: renaming, parental lock, hidden state and ordering. */
public final class ChannelManagerActivity extends Activity {
    /**
     * all holds every live channel from the service. rows holds the chosen group's channels in
     * rules order, so list positions index into it.
     */
    List<Playlist.Channel> all = new ArrayList<>(), rows = new ArrayList<>();
    ChannelRules rules; String group = ""; ListView list; LinearLayout root;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF111518); root.setPadding(32, 20, 32, 20);
        TextView title = new TextView(this);
        title.setText("Manage channels and groups · Hold OK to move a channel");
        title.setTextSize(26); title.setTextColor(Color.WHITE); root.addView(title);
        Button groups = AppNavigation.button(this, "Choose group / group options");
        root.addView(groups, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppNavigation.dp(this, 48)));
        groups.setOnClickListener(v -> groups());
        list = new ListView(this); root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        new Thread(() -> {
            // The network load runs off the main thread; the group chooser opens only if the
            // activity still exists when loading ends.
            try { ServiceApi api = new ServiceApi(this); all = api.live();
                rules = new ChannelRules(this, api.scope); runOnUiThread(() -> {
                    if (!isDestroyed()) groups(); });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this,
                    "Channels could not be loaded.", Toast.LENGTH_LONG).show()); }
        }, "HitFire channel manager").start();
    }

    void groups() {
        // Does nothing until loading has finished, because rules stays null before that.
        if (rules == null) return;
        if (getSharedPreferences("settings",MODE_PRIVATE).getBoolean("pinGroupOptions",false))
            PinLock.verify(this,this::groupsUnlocked); else groupsUnlocked(); }
    void groupsUnlocked() {
        if (rules == null) return; LinkedHashSet<String> names = new LinkedHashSet<>();
        // LinkedHashSet keeps each group name once, in the order it first appears.
        for (Playlist.Channel channel : all) names.add(channel.group); final String[] items = names.toArray(new String[0]);
        new TvDialog(this).setTitle("Choose group").setItems(items, (dialog, which) -> {
            group = items[which];
            // The second and third labels follow the current prefs, so they read as toggles.
            new TvDialog(this).setTitle(group).setItems(new String[]{"Manage channels",
                            rules.prefs.getBoolean("hideGroup:" + group, false) ? "Show group" : "Hide group",
                            rules.prefs.getBoolean("lockGroup:" + group, false) ? "Unlock group" : "Lock group"},
                    (optionsDialog, option) -> {
                // Hiding a group toggles directly, while locking goes through protect and needs
                // the PIN.
                if (option == 0) {
                    render();
                } else if (option == 1) {
                    rules.toggle("hideGroup:" + group); render();
                } else protect(this, () -> { rules.toggle("lockGroup:" + group); render(); });
            }).show();
        }).show();
    }

    void render() {
        // Rebuilt from all each time, so order, names and flags follow the latest rules.
        rows = new ArrayList<>(); for (Playlist.Channel channel : all)
            if (channel.group.equals(group)) rows.add(channel);
        rules.sort(rows); String[] labels = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Playlist.Channel channel = rows.get(i);
            labels[i] = rules.name(channel) + (rules.hidden(channel) ? " · Hidden" : "")
                    + (rules.locked(channel) ? " · Locked" : "");
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) ->
                edit(this, rules, rows.get(position), this::render));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            new TvDialog(this).setTitle("Move channel")
                    .setItems(new String[]{"Move up", "Move down"}, (dialog, direction) -> {
                        // Moves the channel one step in rules order and keeps focus on its new
                        // place, held within list bounds; moving the first row up keeps focus at
                        // 0.
                        rules.move(rows, position,direction==0?-1:1); render();
                        list.setSelection(Math.max(0,Math.min(rows.size()-1,
                                position+(direction==0?-1:1))));
                    }).show(); return true;
        }); list.requestFocus();
    }

    static void protect(Activity activity, Runnable action) {
        // Locking needs a PIN set first; without one the user is told and nothing changes.
        if (activity.getSharedPreferences("settings", MODE_PRIVATE).getString("pin", "").isEmpty()) {
            Toast.makeText(activity, "Set a PIN in Settings → Parental controls first.",
                    Toast.LENGTH_LONG).show(); return; }
        PinLock.verify(activity, action);
    }

    static void edit(Activity a, ChannelRules rules, Playlist.Channel channel, Runnable refresh) {
        if (a.getSharedPreferences("settings",MODE_PRIVATE).getBoolean("pinChannelOptions",false))
            PinLock.verify(a,()->editUnlocked(a,rules,channel,refresh)); else editUnlocked(a,rules,channel,refresh); }
    static void rename(Activity a, ChannelRules rules, Playlist.Channel channel, Runnable refresh) {
        final EditText input = new EditText(a); input.setSingleLine();
        input.setText(rules.name(channel)); input.selectAll();
        new TvDialog(a).setTitle("Channel name").setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Blank input saves an empty name, the same value the reset option stores.
                    rules.rename(channel, input.getText().toString().trim()); refresh.run();
                }).setNegativeButton("Cancel", null).show();
    }
    static void editUnlocked(Activity a, ChannelRules rules, Playlist.Channel channel, Runnable refresh) {
        new TvDialog(a).setTitle(rules.name(channel))
                .setItems(new String[]{"Rename channel",
                        rules.prefs.getBoolean("hidden:" + rules.id(channel), false) ? "Show channel" : "Hide channel",
                        rules.prefs.getBoolean("locked:" + rules.id(channel), false) ? "Unlock channel" : "Lock channel",
                        "Reset channel name"}, (dialog, which) -> {
            if (which == 0) rename(a, rules, channel, refresh);
            else if (which == 1) { rules.toggle("hidden:" + rules.id(channel)); refresh.run(); }
            else if (which == 2) {
                // A channel's lock can't be toggled while its group is locked.
                if (rules.prefs.getBoolean("lockGroup:" + channel.group,false)) {
                    Toast.makeText(a,"This group is locked. Unlock it from group options first.",
                            Toast.LENGTH_LONG).show(); return; }
                protect(a, () -> { rules.toggle("locked:" + rules.id(channel)); refresh.run(); });
            } else { rules.rename(channel, ""); refresh.run(); }
        }).show();
    }
}
