/*
 * Shows a dialog on the right listing live channels, or only recent ones, filtered by a
 * case-insensitive search on the displayed name. Moving focus loads the current programme on the
 * worker thread and can autoplay the row after 800 ms. A click switches channel and closes the
 * panel unless listStay is set. While the panel is open, the player's controls stay up and their
 * auto-dismiss is cancelled; dismissing releases and hides them. A generation counter throws away
 * guide results that belong to an earlier selection or come after dismissal.
 */
package com.lorlatra.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class ChannelListPanel {
    static Dialog show(final LivePlayback live, boolean recentOnly, String search) {
        final PlayerActivity a = live.owner;
        final List<Playlist.Channel> rows = new ArrayList<>();
        // An empty search keeps every channel. Matching uses the rules' display name, so renamed
        // channels match by their new name, with both sides lowercased in the ROOT locale.
        for (Playlist.Channel c : recentOnly ? live.recent() : live.channels)
            if (search.isEmpty() || live.rules.name(c).toLowerCase(Locale.ROOT)
                    .contains(search.toLowerCase(Locale.ROOT))) rows.add(c);
        final Dialog panel = new Dialog(a);
        final Handler timer = new Handler(Looper.getMainLooper());
        // Sizes scale against a 540-pixel-high screen: at 1080 pixels d is 2, so the padding is 32
        // and the panel is 740 wide.
        float d = a.getResources().getDisplayMetrics().heightPixels / 540f;
        LinearLayout overlay = new LinearLayout(a); overlay.setOrientation(LinearLayout.VERTICAL);
        int edge = (int) (16f * d); overlay.setPadding(edge, edge, edge, edge);
        overlay.setBackgroundColor(Appearance.panel(a, 0xFF191D20));
        TextView title = new TextView(a); title.setText(recentOnly ? "History" : "Channels list");
        title.setTextColor(Color.WHITE); title.setTextSize(22); overlay.addView(title);
        final TextView information = new TextView(a); information.setTextColor(0xFFC3C8CC);
        information.setTextSize(14);
        information.setPadding(0, 12, 0, 16);
        information.setMaxLines(a.settings.getBoolean("listDescription", true) ? 5 : 2);
        // When listPrograms is off, the information view is never added and guide loading below is
        // skipped too.
        if (a.settings.getBoolean("listPrograms", true)) overlay.addView(information,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (100f * d)));
        final ListView list = new ListView(a); list.setDivider(null);
        GradientDrawable selector = new GradientDrawable();
        selector.setColor(Appearance.color(a, 0xFFE0E2E5)); selector.setCornerRadius(6f * d);
        list.setSelector(selector); list.setDrawSelectorOnTop(false);
        final BaseAdapter adapter = new BaseAdapter() {
            // An empty result still gives one disabled row carrying the placeholder text, and
            // getItem returns null for it.
            public int getCount() { return Math.max(1, rows.size()); }
            public Object getItem(int i) { return rows.isEmpty() ? null : rows.get(i); }
            public long getItemId(int i) { return i; }
            public boolean isEnabled(int i) { return !rows.isEmpty(); }
            public View getView(int i, View reused, ViewGroup parent) {
                TextView view = new TextView(a); boolean empty = rows.isEmpty();
                String name = empty ? "No channels here yet" : live.rules.name(rows.get(i));
                if (!empty && a.settings.getBoolean("listNumbers", true))
                    name = (live.channels.indexOf(rows.get(i)) + 1) + "  " + name;
                // The playing row is matched by URL and gets an arrow. With listHighlight on it
                // also gets the accent colour while unselected; a selected row always uses dark
                // text on the light selector.
                boolean playing = !empty && rows.get(i).url.equals(a.url);
                view.setText((playing ? "▶  " : "") + name);
                view.setTextSize(16);
                view.setMaxLines(2);
                view.setPadding(16, 16, 12, 16);
                view.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                        new int[]{0xFF111518, playing && a.settings.getBoolean("listHighlight", true)
                                ? Appearance.color(a, 0xFF2196F3) : Color.WHITE}));
                return view;
            }
        };
        list.setAdapter(adapter);
        overlay.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView help = new TextView(a); help.setText("↑↓ Browse   •   OK Watch   •   Back Close");
        help.setTextColor(0xFFA7ADB1); help.setTextSize(12); help.setPadding(0, 12, 0, 0);
        overlay.addView(help); panel.setContentView(overlay);
        // Keeps the player controls up for the whole time the dialog is open by cancelling their
        // pending dismiss.
        a.controls.panelOpen = true; a.controls.clock.removeCallbacks(a.controls.dismiss);
        a.controls.invalidate();
        final AtomicInteger generation = new AtomicInteger();
        // A one-element array lets each selection replace the pending autoplay and cancel the one
        // before it.
        final Runnable[] autoplay = {() -> { }};
        AdapterView.OnItemSelectedListener focus = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View row, int i, long id) {
                timer.removeCallbacks(autoplay[0]);
                if (rows.isEmpty()) return; final Playlist.Channel selected = rows.get(i);
                // Each selection takes a new token; the checks before loading and before showing
                // drop work once focus has moved on or the panel closed.
                int token = generation.incrementAndGet();
                information.setText("Loading program information…");
                if (a.settings.getBoolean("listPrograms", true)) live.worker.execute(() -> {
                    if (generation.get() != token) return; List<GuideData.Program> guide = Collections.emptyList();
                    // A failed load leaves the guide empty, which is shown as unavailable.
                    try { guide = EpgStore.load(a, live.api, selected.streamId); } catch (Exception ignored) { }
                    final List<GuideData.Program> loaded = guide; timer.post(() -> {
                        if (!panel.isShowing() || generation.get() != token) return;
                        long now = System.currentTimeMillis(); GuideData.Program current = null;
                        // Takes the first programme whose interval holds the current time; its end
                        // is exclusive.
                        for (GuideData.Program program : loaded)
                            if (program.start <= now && program.end > now) { current = program; break; }
                        information.setText(current == null ? "Program information unavailable"
                                : current.title + (a.settings.getBoolean("listDescription", true)
                                && !current.description.isEmpty() ? "\n" + current.description : ""));
                    });
                });
                if (a.settings.getBoolean("listAutoplay", false)) {
                    // Autoplay fires only if the panel is still showing, the same row is still
                    // selected and that channel isn't already playing.
                    autoplay[0] = () -> { if (panel.isShowing() && list.getSelectedItemPosition() == i
                            && !selected.url.equals(a.url))
                        { live.change(live.channels.indexOf(selected), false); adapter.notifyDataSetChanged(); } };
                    timer.postDelayed(autoplay[0], 800);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        };
        list.setOnItemSelectedListener(focus);
        // A click changes channel by the channel's index in the full list, not the filtered one,
        // and refreshes the rows so the playing marker moves.
        list.setOnItemClickListener((parent, row, i, id) -> { if (rows.isEmpty()) return; timer.removeCallbacks(autoplay[0]); live.change(live.channels.indexOf(rows.get(i)), false); adapter.notifyDataSetChanged(); if (!a.settings.getBoolean("listStay", false)) panel.dismiss(); });
        // Raising the generation here makes late guide results drop themselves, and removing all
        // callbacks stops any pending autoplay.
        panel.setOnDismissListener(unused -> { generation.incrementAndGet(); timer.removeCallbacksAndMessages(null); a.controls.panelOpen = false; a.controls.hide(); });
        panel.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        panel.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        panel.show(); panel.getWindow().setGravity(Gravity.RIGHT);
        panel.getWindow().setLayout((int) (370f * d), WindowManager.LayoutParams.MATCH_PARENT);
        list.requestFocus(); int current=0;
        // Selection starts on the playing channel; if its URL appears more than once the last
        // match wins, and with no match it starts at row 0.
        for (int i=0;i<rows.size();i++) if (rows.get(i).url.equals(a.url)) current=i;
        list.setSelection(current);
        return panel;
    }
}
