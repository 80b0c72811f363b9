/*
 * Shows up to four video panes, each fixed to a slot index 0–3, and arranges them with an inner
 * grid. The order list records which slots are filled and in what sequence, and that sequence
 * drives screen numbers, grid positions, saved state and which slot becomes active after a
 * removal. Assigning, removing or restoring a slot starts or clears playback through the
 * activity's engine, then arrange() sets visibility and padding and refresh() reapplies titles,
 * borders and the one audio slot. Back, Menu and OK go to the drawer or options, and arrow keys go
 * to the grid's neighbour search.
 */
package com.lorlatra.app;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

final class MultiviewBoard extends FrameLayout {
  final MultiViewActivity activity;
  final Grid grid;
  final LinearLayout header, body;
  final Pane[] panes = new Pane[4];
  /**
   * Filled slots in the order they were added, each slot at most once; a slot's index here plus
   * one is its screen number.
   */
  final ArrayList<Integer> order = new ArrayList<>();
  final TextView hint, empty, footer;
  final int gold;
  final MultiviewDrawer drawer;
  /**
   * active is the highlighted slot and the one that gets sound unless muted; large is the slot
   * given the wide left area and full the slot shown alone; -1 means none for large and full.
   */
  int active, large = -1, full = -1;
  boolean muted;

  MultiviewBoard(MultiViewActivity a) {
    super(a); activity = a; gold = Appearance.color(a, 0xff8ccafb);
    setBackgroundColor(Appearance.background(a, 0xff111518)); setKeepScreenOn(true);
    body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
    addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    header = new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
    body.addView(header);
    header.addView(label("Multiview", 20, gold), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    hint = label("", 14, 0xffc5ceca); header.addView(hint);
    FrameLayout playback = new FrameLayout(a);
    body.addView(playback, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    grid = new Grid(); playback.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    for (int i = 0; i < panes.length; i++) { panes[i] = new Pane(i); grid.addView(panes[i]); }
    empty = label("Loading channels…", 18, 0xffc5ceca); empty.setGravity(Gravity.CENTER);
    playback.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    footer = label("", 13, 0xffc5ceca); footer.setPadding(0, a.dp(5), 0, 0);
    // The drawer is added last so it draws above the body.
    body.addView(footer); drawer = new MultiviewDrawer(this); addView(drawer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // No pane has an entry yet, so this hides all panes and shows the loading label.
    arrange();
  }

  TextView label(String text, int sp, int color) {
    TextView t = new TextView(activity); t.setText(text); t.setTextSize(sp); t.setTextColor(color); return t;
  }
  GradientDrawable surface(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(activity.dp(5));
    if (stroke != 0) d.setStroke(activity.dp(2), stroke); return d;
  }
  MultiViewActivity.Entry selected() { return panes[active].entry; }
  int firstEmpty() {
    for (Pane p : panes) if (p.entry == null) return p.slot; return -1;
  }
  /**
   * A slot missing from order gets the next free number; for example, with order [2, 0], slot 0 is
   * screen 2 and slot 3 would be screen 3.
   */
  int number(int slot) { int i = order.indexOf(slot); return (i < 0 ? order.size() : i) + 1; }
  int assigned(MultiViewActivity.Entry entry) {
    for (Pane p : panes) if (p.entry != null && p.entry.id.equals(entry.id)) return p.slot; return -1;
  }

  void assign(int slot, MultiViewActivity.Entry entry) {
    // Replacing the channel of a slot already in order keeps its position and screen number.
    if (!order.contains(slot)) order.add(slot);
    panes[slot].entry = entry; active = slot; full = -1; activity.engine.play(slot, entry.channel);
    arrange(); drawer.close(true);
  }

  void status(int slot, String text) {
    // Skips a slot whose pane has not been created yet.
    if (panes[slot] == null) return;
    panes[slot].status.setText(text);
    panes[slot].status.setVisibility(text.isEmpty() ? GONE : VISIBLE);
    refresh();
  }

  void arrange() {
    // Full-screen mode drops the board padding, header, footer and pane ribbons so the single pane
    // fills the area.
    int pad = full >= 0 ? 0 : activity.dp(12); setPadding(pad, pad, pad, pad);
    header.setVisibility(full >= 0 ? GONE : VISIBLE); footer.setVisibility(full >= 0 ? GONE : VISIBLE);
    for (Pane p : panes) {
      // Panes without an entry are GONE, which makes the grid skip them when measuring and laying
      // out.
      p.setVisibility(p.entry == null ? GONE : VISIBLE);
      p.ribbon.setVisibility(full >= 0 ? GONE : VISIBLE);
    }
    empty.setVisibility(order.isEmpty() ? VISIBLE : GONE);
    grid.requestLayout(); refresh();
  }

  void refresh() {
    // Sound goes only to the active slot; -1 silences every slot when muted or when nothing plays.
    int soundSlot = muted || order.isEmpty() ? -1 : active;
    activity.engine.setAudio(soundSlot);
    for (Pane p : panes) {
      if (p == null || p.entry == null) continue;
      p.title.setText("Screen " + number(p.slot) + " · " + p.entry.name);
      p.badge.setText(p.slot == soundSlot ? "SOUND" : "");
      p.setBackground(surface(Color.BLACK, p.slot == active ? gold : 0xff36413b));
      p.setContentDescription(p.title.getText() + (p.slot == soundSlot ? ". Sound on." : ""));
    }
    hint.setText(order.size() + " / 4 screens");
    footer.setText("Arrows  Choose screen     ·     OK  Options     ·     Back  Return");
  }

  void select(int slot) { if (!order.contains(slot)) return; active = slot; refresh(); }
  /**
   * With no screens yet, OK opens the channel picker for a new slot instead of the options drawer.
   */
  void openOptions() { if (order.isEmpty()) openPicker(true, false); else drawer.options(); }
  void openPicker(boolean forNewSlot, boolean rootFocus) {
    if (activity.catalog == null) return;
    // A new slot takes the first free pane, and otherwise the active pane's channel is replaced;
    // firstEmpty returns -1 when all four are filled.
    int slot = forNewSlot ? firstEmpty() : active;
    if (slot < 0) { activity.notice("All four screens are in use."); return; }
    empty.setText("Choose a channel to start Multiview");
    drawer.pick(slot, forNewSlot, rootFocus);
  }

  void remove(int slot) {
    int at = order.indexOf(slot); if (at < 0) return;
    order.remove(at); panes[slot].entry = null; activity.engine.clear(slot);
    if (large == slot) large = -1;
    // The split layout needs a main pane and at least one side pane, so fewer than two screens
    // clears it.
    if (order.size() < 2) large = -1;
    if (full == slot) full = -1;
    // The slot that moves into the removed index becomes active, or the last one if the end was
    // removed; for example, removing 3 from [1, 3, 0] leaves [1, 0] and makes 0 active.
    if (active == slot) active = order.isEmpty() ? 0 : order.get(Math.min(at, order.size() - 1));
    arrange();
  }

  void revalidate() {
    // Iterates over a copy because remove() changes order.
    for (int slot : new ArrayList<>(order)) {
      MultiViewActivity.Entry entry = panes[slot].entry;
      if (!activity.eligible(entry) || activity.catalog.rules.locked(entry.channel))
        remove(slot);
    }
    if (!order.isEmpty()) return;
    // If every screen was dropped and the drawer is closed, the picker reopens for a new slot.
    if (activity.catalog != null && !drawer.open()) openPicker(true, false);
  }

  void back() {
    if (drawer.open()) { drawer.back(); return; }
    // Leaving full screen returns focus to the pane that was shown.
    if (full >= 0) { full = -1; arrange(); panes[active].requestFocus(); return; }
    activity.finishBoard();
  }

  boolean key(KeyEvent e) {
    drawer.touchTimer();
    int code = e.getKeyCode(); boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
    // Back and Menu act only on an uncancelled release, but both press and release are consumed.
    if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) {
      if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
        if (code == KeyEvent.KEYCODE_BACK) back();
        else if (drawer.open()) drawer.close(true);
        else openOptions();
      }
      return true;
    }
    // While the drawer is open, other keys are left to its own views.
    if (drawer.open()) return false;
    if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
        || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
      // Arrow keys are consumed even in full screen or with no screens; the pane focus listener
      // then calls select().
      if (down && full < 0 && !order.isEmpty()) panes[grid.neighbor(code)].requestFocus();
      return true;
    }
    if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) openOptions();
      return true;
    }
    return false;
  }

  void save(Bundle out) {
    ArrayList<String> ids = new ArrayList<>(); for (int slot : order) ids.add(panes[slot].entry.id);
    // Stores positions in order rather than slot numbers, so indexOf gives -1 for an unset large
    // or full.
    out.putStringArrayList("ids", ids); out.putInt("active", order.indexOf(active));
    out.putInt("large", order.indexOf(large)); out.putInt("full", order.indexOf(full));
    out.putBoolean("muted", muted);
  }

  void restore(Bundle saved) {
    ArrayList<String> ids = saved.getStringArrayList("ids"); if (ids == null || ids.isEmpty()) return;
    // Maps each saved position to the slot it landed in, or -1 if that entry was skipped.
    int[] restored = {-1, -1, -1, -1};
    for (int i = 0; i < Math.min(ids.size(), panes.length); i++) {
      MultiViewActivity.Entry entry = activity.catalog.byId.get(ids.get(i));
      if (!(activity.eligible(entry)) || activity.catalog.rules.locked(entry.channel)
          || assigned(entry) >= 0) continue;
      // Each entry takes the first free pane, so slot numbers can differ from before; the loop
      // stops at the first slot that cannot connect.
      int slot = firstEmpty(); if (!activity.canConnect(slot)) break;
      order.add(slot); panes[slot].entry = entry; restored[i] = slot;
      activity.engine.play(slot, entry.channel);
    }
    if (order.isEmpty()) return;
    int a = saved.getInt("active", -1), l = saved.getInt("large", -1), f = saved.getInt("full", -1);
    // For example, with saved ids A, B, C and B locked, restored is {0, -1, 1, -1}, so a saved
    // active of 2 becomes slot 1 and a saved 1 falls back to order.get(0).
    active = a >= 0 && a < 4 && restored[a] >= 0 ? restored[a] : order.get(0);
    large = l >= 0 && l < 4 && order.size() > 1 ? restored[l] : -1;
    full = f >= 0 && f < 4 ? restored[f] : -1;
    muted = saved.getBoolean("muted"); arrange(); panes[active].requestFocus();
  }

  void close() { drawer.destroy(); }

  final class Pane extends FrameLayout {
    final int slot; final TextView title, badge, status; final LinearLayout ribbon;
    MultiViewActivity.Entry entry;
    Pane(int n) {
      super(activity); slot = n; setId(View.generateViewId());
      setFocusableInTouchMode(true); setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
      // The video view cannot take focus, so arrow keys and focus stay on the pane itself.
      PlayerView video = activity.engine.newView(this); video.setFocusable(false);
      video.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      activity.engine.attach(slot, video);
      status = label("", 16, Color.WHITE); status.setGravity(Gravity.CENTER);
      status.setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(22));
      addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      ribbon = new LinearLayout(activity); ribbon.setGravity(Gravity.CENTER_VERTICAL);
      ribbon.setBackgroundColor(0xd3111518); ribbon.setPadding(activity.dp(8), 0, activity.dp(8), 0);
      title = label("", 13, Color.WHITE); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END);
      badge = label("", 12, gold); ribbon.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      ribbon.addView(badge); addView(ribbon, new LayoutParams(LayoutParams.MATCH_PARENT, activity.dp(27), Gravity.BOTTOM));
      setOnFocusChangeListener((v, focused) -> {
        // The drawer null check matters because panes are built in the board constructor before
        // the drawer field is set.
        if (focused && entry != null && drawer != null && !drawer.open()) select(slot);
      });
      setOnClickListener(v -> { select(slot); openOptions(); });
      // Clips the video to the rounded background that refresh() sets.
      setClipToOutline(true);
    }
  }

  /**
   * Recomputes one 16:9 box per slot from order, large and full in both measure and layout, so a
   * requestLayout is enough to apply any change.
   */
  final class Grid extends FrameLayout {
    final Rect[] boxes = {new Rect(), new Rect(), new Rect(), new Rect()};

    Grid() { super(activity); }

    // Largest 16:9 box centred inside the given area.
    void fit(int slot, int x, int y, int maxW, int maxH) {
      maxW = Math.max(0, maxW); maxH = Math.max(0, maxH);
      // For example, an 800 by 600 area gives w = min(800, 1066) = 800 and h = 450, centred 75
      // pixels down.
      int w = Math.min(maxW, maxH * 16 / 9), h = w * 9 / 16;
      x += (maxW - w) / 2; y += (maxH - h) / 2; boxes[slot].set(x, y, x + w, y + h);
    }

    void calculate(int width, int height) {
      for (Rect r : boxes) r.setEmpty();
      int count = order.size(), gap = activity.dp(8);
      if (count == 0) return;
      if (full >= 0 || count == 1) {
        fit(full >= 0 ? full : order.get(0), 0, 0, width, height); return;
      }
      if (large >= 0 && order.contains(large)) {
        // For example, width 1208 with an 8-pixel gap gives main 800 and side 400; the other
        // screens stack in the side column with equal heights.
        int main = (width - gap) * 2 / 3, side = width - main - gap;
        int tile = (height - (count - 2) * gap) / (count - 1);
        fit(large, 0, 0, main, height); int row = 0;
        for (int slot : order) if (slot != large) fit(slot, main + gap, row++ * (tile + gap), side, tile);
        return;
      }
      // Two screens sit side by side at full height; three or four use a 2 by 2 grid, and a third
      // screen is centred alone on the bottom row, e.g. x = (1008 − 500) / 2 = 254.
      int tileW = (width - gap) / 2, tileH = count == 2 ? height : (height - gap) / 2;
      for (int i = 0; i < count; i++) {
        int x = count == 3 && i == 2 ? (width - tileW) / 2 : (i % 2) * (tileW + gap);
        int y = count == 2 ? 0 : (i / 2) * (tileH + gap);
        fit(order.get(i), x, y, tileW, tileH);
      }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
      // Takes the spec sizes as given and measures each visible pane to exactly its box.
      setMeasuredDimension(w, h); calculate(w, h);
      for (Pane p : panes) if (p.getVisibility() == VISIBLE) {
        Rect r = boxes[p.slot];
        p.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
      }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      calculate(right - left, bottom - top);
      for (Pane p : panes) if (p.getVisibility() == VISIBLE) {
        Rect r = boxes[p.slot]; p.layout(r.left, r.top, r.right, r.bottom);
      }
    }

    // Nearest screen in the pressed direction; off-axis distance counts four times.
    int neighbor(int keyCode) {
      // Returns the active slot when no screen lies in that direction, so focus stays put.
      int best = active; long bestScore = Long.MAX_VALUE; Rect here = boxes[active];
      boolean wantX = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
      for (int slot : order) {
        // Empty boxes belong to slots not shown, such as every slot but one in full screen.
        if (slot == active || boxes[slot].isEmpty()) continue;
        int dx = boxes[slot].centerX() - here.centerX(), dy = boxes[slot].centerY() - here.centerY();
        // Only screens whose centre lies strictly on the pressed side are candidates.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dx >= 0
            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && dx <= 0
            || keyCode == KeyEvent.KEYCODE_DPAD_UP && dy >= 0
            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN && dy <= 0) continue;
        // For example, pressing right with candidates at (dx 500, dy 0) and (dx 254, dy 258)
        // scores 500 against 1286, so the screen in the same row wins.
        long score = wantX ? Math.abs(dx) + Math.abs(dy) * 4L : Math.abs(dy) + Math.abs(dx) * 4L;
        if (score < bestScore) { bestScore = score; best = slot; }
      }
      return best;
    }
  }
}
