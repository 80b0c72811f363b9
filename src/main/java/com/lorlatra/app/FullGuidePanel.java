/*
 * Shows a full-screen, hand-drawn channel guide inside a dialog. `show` builds the dialog and the
 * panel. `load` reads, filters and sorts the channels on a worker thread and then fills the group
 * list and rows on the main thread. `filter` narrows the rows to the chosen group and query, and
 * `ensure` and `fetch` load program schedules only for the up to nine visible rows. Key and touch
 * input moves between three focus columns (categories 0, channels 1, programs 2), and `watch`
 * switches playback to the selected channel. All panel state changes on the main thread through
 * `timer`; the ticking and worker tasks keep going until `close` runs from the dismiss listener.
 */
package com.lorlatra.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FullGuidePanel extends View {
    private final PlayingChannelMarker playingMarker = new PlayingChannelMarker();
    final LivePlayback live;
    final PlayerActivity activity;
    final Dialog dialog;
    final boolean recent;
    final String query;
    final Artwork art;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap logo;
    /**
     * Main-thread handler. Worker results are posted here before they touch any panel state, and
     * it also drives `tick` and `autoplay`.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Two threads shared by the initial `load` and all schedule fetches; `close` shuts them down
     * with `shutdownNow`.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * `all` is the hidden-filtered, sorted channel list; `rows` is the subset shown for the
     * current group and query.
     */
    final List<Playlist.Channel> all = new ArrayList<Playlist.Channel>();
    final List<Playlist.Channel> rows = new ArrayList<Playlist.Channel>();
    final List<String> groups = new ArrayList<String>();
    /**
     * Channel url to its 1-based position in `all`, drawn as the channel number.
     */
    final Map<String, Integer> numbers = new HashMap<String, Integer>();
    /**
     * Concurrent because worker threads read it while `ensure` clears and refills it on the main
     * thread.
     */
    final Set<String> wanted = ConcurrentHashMap.newKeySet();
    final Map<String, List<GuideData.Program>> schedules = new HashMap<String, List<GuideData.Program>>();
    /**
     * Stream ids with a fetch in flight; `failed` holds ids whose load threw or returned null and
     * is cleared only when the guide epoch changes.
     */
    final Set<String> pending = new HashSet<String>();
    final Set<String> failed = new HashSet<String>();
    boolean loading = true;
    volatile boolean closed;
    /**
     * Index into `groups`: 0 is Favorites, 1 is All/Recent channels, 2 and up are categories.
     */
    int group = 1;
    /**
     * `first` is the top visible row in `rows`; `groupFirst` is the top visible entry in the
     * category column.
     */
    int first;
    int groupFirst;
    int selected;
    int focus = 1;
    /**
     * Left edge of the time grid, rounded down to a multiple of 1,800,000 ms; for example,
     * 5,000,000 becomes 3,600,000.
     */
    long window = System.currentTimeMillis() / 1800000L * 1800000L;
    /**
     * The moment whose program is highlighted in the grid and described in the header.
     */
    long focusTime = System.currentTimeMillis();
    /**
     * Last `EpgStore` epoch seen by `ensure`; when it changes, cached schedules and failures are
     * discarded.
     */
    long guideEpoch;
    long refreshAt;
    /**
     * While true, `focusTime` and `window` follow the current time; moving forward in the program
     * column turns this off.
     */
    boolean followNow = true;
    /**
     * Previews the selected channel without leaving the panel.
     */
    final Runnable autoplay = () -> watch(false);
    /**
     * Runs every 30 s from construction until `close`: it keeps the time focus on now when
     * following, re-requests visible schedules and redraws.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (followNow) {
                focusTime = System.currentTimeMillis();
                window = focusTime / 1800_000L * 1800_000L;
            }
            ensure();
            invalidate();
            timer.postDelayed(this, 30000);
        }
    };

    /**
     * The tick starts here, but channels are loaded only when `show` calls `load`.
     */
    FullGuidePanel(LivePlayback live, Dialog dialog, boolean recent, String query) {
        super(live.owner);
        this.live = live;
        activity = live.owner;
        this.dialog = dialog;
        this.recent = recent;
        this.query = query;
        art = new Artwork(activity, this::invalidate);
        logo = AppConfig.wideLogo(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        timer.post(tick);
    }

    /**
     * Builds the dialog around a new panel, marks the player controls as covered by a panel and
     * undoes that on dismiss.
     */
    static Dialog show(LivePlayback live, boolean recent, String query) {
        Dialog dialog = new Dialog(live.owner);
        FullGuidePanel panel = new FullGuidePanel(live, dialog, recent, query);
        dialog.setContentView(panel);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        live.panel = panel;
        live.owner.controls.panelOpen = true;
        // Cancels the controls' pending dismiss while the panel is open.
        live.owner.controls.clock.removeCallbacks(live.owner.controls.dismiss);
        live.owner.controls.invalidate();
        // live.panel is cleared only if it still points at this panel, so a newer
        // panel opened in the meantime keeps its reference.
        dialog.setOnDismissListener(unused -> {
            // Stops the timer, workers and artwork before the references are cleared.
            panel.close();
            if (live.panel == panel) live.panel = null;
            live.owner.controls.panelOpen = false;
            live.owner.controls.hide();
        });
        dialog.show();
        // The dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        panel.requestFocus();
        // Loading starts after the panel has focus, so key input is already routed here; keys
        // other than Back are swallowed while `loading` is true.
        panel.load();
        return dialog;
    }

    /**
     * Hidden-channel filtering, favorite reading and sorting run on a worker. Results are applied
     * on the main thread only if the panel is still open.
     */
    void load() {
        worker.execute(() -> {
            try {
                LiveSession.Snapshot snapshot = LiveSession.prepare(activity);
                List<Playlist.Channel> source = recent
                        ? new ArrayList<Playlist.Channel>(live.recent())
                        : new ArrayList<Playlist.Channel>(snapshot.channels);
                source.removeIf(channel -> live.rules.hidden(channel));
                Set<String> favorites = FavoriteSync.read(activity,
                        snapshot.api, Profiles.active);
                ChannelSorting.sort(activity, source, live.rules, favorites);
                timer.post(() -> {
                    if (closed) return;
                    loading = false;
                    all.addAll(source);
                    // Numbers are 1-based positions in the sorted list; if a url appears twice,
                    // the later position wins.
                    for (int i = 0; i < all.size(); i++) numbers.put(all.get(i).url, i + 1);
                    // The order of `groups` fixes the meaning of `group`: index 0 and 1 are fixed,
                    // and the categories follow.
                    groups.add("Favorites");
                    groups.add(recent ? "Recent channels" : "All channels");
                    // Deduplicates category names while keeping the order of first appearance.
                    LinkedHashSet<String> categories = new LinkedHashSet<String>();
                    for (Playlist.Channel channel : source) categories.add(channel.group);
                    // Categories are ordered by name when the `groupSort` setting is "name", and
                    // otherwise in playlist order.
                    List<String> ordered = LiveCategoryOrder.from(snapshot.api.stored,
                            categories, activity.settings.getString("groupSort",
                                    "playlist").equals("name"));
                    groups.addAll(ordered);
                    filter();
                    // `filter` reset `selected` to 0; this moves it to the channel now playing,
                    // and the last match wins if it occurs more than once.
                    for (int i = 0; i < rows.size(); i++) if (rows.get(i).url.equals(activity.url)) selected = i;
                    changed(false);
                });
            } catch (Exception ignored) {
                // On failure `groups` stays empty, so `onDraw` shows the unavailable message.
                timer.post(() -> {
                    loading = false;
                    invalidate();
                });
            }
        });
    }

    /**
     * Group 1 keeps every channel, group 0 keeps those whose url hash is a favorite, and higher
     * groups keep exact category matches. A non-empty query further requires a case-insensitive
     * substring match on the display name.
     */
    void filter() {
        rows.clear();
        Set<String> favorites = FavoriteSync.read(activity, live.api, Profiles.active);
        for (Playlist.Channel channel : all) {
            if (group == 0 && !favorites.contains(ServiceApi.hash(channel.url))) continue;
            if (group > 1 && !channel.group.equals(groups.get(group))) continue;
            if (!query.isEmpty() && !live.rules.name(channel)
                    .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            rows.add(channel);
        }
        if (group == 0) FavoriteOrder.sort(rows, live.rules);
        // Every refilter returns the scroll and selection to the top.
        first = selected = 0;
        changed(false);
    }

    /**
     * Ignored before loading finishes and after close. It keeps the focused channel selected if it
     * survives the refilter, or else clamps the old index; for example, index 7 with 5 rows
     * becomes 4.
     */
    void favoritesChanged() {
        if (closed || loading) return;
        Playlist.Channel focused = channel();
        int previousSelection = selected;
        if (activity.settings.getBoolean("favoritesFirst", false)) {
            // `all` is re-sorted only when favorites are meant to lead the list.
            ChannelSorting.sort(activity, all, live.rules, live.favoriteHashes);
        }
        filter();
        // With no rows, `filter` has already reset the selection and redrawn.
        if (rows.isEmpty()) return;
        int retained = focused == null ? -1 : rows.indexOf(focused);
        selected = retained >= 0 ? retained : Math.min(previousSelection, rows.size() - 1);
        changed(false);
    }

    Playlist.Channel channel() {
        // Clamps `selected` in case `rows` shrank, and returns null when nothing matches.
        return rows.isEmpty() ? null : rows.get(Math.min(selected, rows.size() - 1));
    }

    /**
     * Scrolls so the selection sits fifth of nine rows where possible. With 30 rows and selection
     * 10, `first` is 6; with selection 2 it is 0; with 12 rows and selection 11 it is 3, showing
     * rows 3–11.
     */
    void changed(boolean preview) {
        if (followNow) focusTime = System.currentTimeMillis();
        first = Math.max(0, Math.min(selected - 4, Math.max(0, rows.size() - 9)));
        // Any change cancels a pending preview, so only a selection held for 900 ms autoplays.
        timer.removeCallbacks(autoplay);
        ensure();
        invalidate();
        // Previews only on arrow-key moves outside the category column, when the setting is on and
        // the channel is not already playing.
        if (preview && focus > 0 && activity.settings.getBoolean("listAutoplay", false)
                && channel() != null && !channel().url.equals(activity.url)) timer.postDelayed(autoplay, 900);
    }

    /**
     * A new guide epoch clears the caches so every visible row is fetched again. `wanted` is
     * rebuilt for the current nine-row window before any fetch is queued.
     */
    void ensure() {
        long now = System.currentTimeMillis();
        long freshness = EpgStore.epoch(activity);
        if (freshness != guideEpoch) {
            guideEpoch = freshness;
            refreshAt = now;
            schedules.clear();
            failed.clear();
        }
        wanted.clear();
        for (int i = first; i < Math.min(rows.size(), first + 9); i++) wanted.add(rows.get(i).streamId);
        for (int i = first; i < Math.min(rows.size(), first + 9); i++) fetch(rows.get(i));
    }

    void fetch(Playlist.Channel channel) {
        String id = channel.streamId;
        // Returns early for an empty id, an id already in flight, a cached id or a failed id, so
        // repeated ticks do not queue duplicates.
        if (id.isEmpty() || pending.contains(id) || schedules.containsKey(id) || failed.contains(id)) return;
        pending.add(id);
        worker.execute(() -> {
            if (closed) return;
            // The row scrolled away before the worker got to it; retry only if it is visible again.
            if (!wanted.contains(id)) {
                // `pending` is changed only on the main thread, so the id is released there before
                // it is possibly retried.
                timer.post(() -> {
                    pending.remove(id);
                    if (!closed && wanted.contains(id)) fetch(channel);
                });
                return;
            }
            List<GuideData.Program> loaded = null;
            // An exception and a null result both end up in `failed`, which blocks retries until
            // the epoch changes.
            try { loaded = EpgStore.load(activity, live.api, id); } catch (Exception ignored) { }
            List<GuideData.Program> result = loaded;
            timer.post(() -> {
                if (closed) return;
                pending.remove(id);
                if (result == null) failed.add(id);
                else schedules.put(id, normalize(result));
                invalidate();
            });
        });
    }

    /**
     * Sorts by start and keeps only the first program for each start time, trims overlaps and
     * drops programs that end up empty. Programs (0–60), (30–90) and (30–45) in minutes become
     * (0–30) and (30–90).
     */
    static List<GuideData.Program> normalize(List<GuideData.Program> raw) {
        TreeMap<Long, GuideData.Program> sorted = new TreeMap<Long, GuideData.Program>();
        for (GuideData.Program program : raw) sorted.putIfAbsent(program.start, program);
        List<GuideData.Program> values = new ArrayList<GuideData.Program>(sorted.values());
        List<GuideData.Program> clean = new ArrayList<GuideData.Program>();
        for (int i = 0; i < values.size(); i++) {
            GuideData.Program program = values.get(i);
            // Trim overlaps so each program ends no later than the next one starts.
            long end = i + 1 < values.size()
                    ? Math.min(program.end, values.get(i + 1).start) : program.end;
            if (end > program.start) clean.add(new GuideData.Program(
                    program.start, end, program.title, program.description));
        }
        return clean;
    }

    /**
     * Linear scan for the cached program covering `focusTime`, with start inclusive and end
     * exclusive; returns null when no schedule is cached yet.
     */
    GuideData.Program program(Playlist.Channel channel) {
        if (channel == null) return null;
        for (GuideData.Program program : schedules.getOrDefault(
                channel.streamId, Collections.<GuideData.Program>emptyList())) {
            if (program.start <= focusTime && program.end > focusTime) return program;
        }
        return null;
    }

    /**
     * Finds the target in the player's channel list. If it is missing there, or the panel is not
     * in recent mode, that list is replaced by `all` and `live.current` is recomputed. Playback
     * changes only when the target is not already playing. `autoplay` passes false and only
     * redraws; true dismisses the panel unless `listStay` is set.
     */
    void watch(boolean leavePanel) {
        Playlist.Channel target = channel();
        if (target == null) return;
        int targetIndex = -1;
        for (int i = 0; i < live.channels.size(); i++) {
            if (live.channels.get(i).url.equals(target.url)) targetIndex = i;
        }
        if (targetIndex < 0 || !recent) {
            live.channels.clear();
            live.channels.addAll(all);
            live.current = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).url.equals(activity.url)) live.current = i;
                if (all.get(i).url.equals(target.url)) targetIndex = i;
            }
            activity.getIntent().putExtra("liveGroup", "All channels").putExtra("liveFavorites", false);
        }
        if (targetIndex >= 0 && !target.url.equals(activity.url)) live.change(targetIndex, false);
        if (!leavePanel || activity.settings.getBoolean("listStay", false)) invalidate();
        else dialog.dismiss();
    }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        // Back always dismisses, even while loading.
        if (key == KeyEvent.KEYCODE_BACK) { dialog.dismiss(); return true; }
        if (loading) return true;
        // Held OK keys are ignored, so one press watches once.
        if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && event.getRepeatCount() > 0) return true;
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            int delta = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            if (focus == 0) {
                // Keeps the chosen group fifth of ten visible entries where possible, and
                // refilters the rows right away.
                group = Math.max(0, Math.min(groups.size() - 1, group + delta));
                groupFirst = Math.max(0, Math.min(group - 4, Math.max(0, groups.size() - 10)));
                filter();
            } else {
                selected = Math.max(0, Math.min(rows.size() - 1, selected + delta));
                changed(true);
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            // In the program column this steps back 30 minutes, not before now, and follows now
            // again within a minute of it. With now at 12:10, a focus of 13:10 goes to 12:40, then
            // to 12:10 with following back on. Otherwise the focus moves one column left and the
            // time snaps back to now.
            if (focus == 2 && focusTime > System.currentTimeMillis() + 60_000) {
                focusTime = Math.max(System.currentTimeMillis(),
                        focusTime - 1_800_000);
                if (focusTime < window) window -= 1_800_000;
                if (focusTime <= System.currentTimeMillis() + 60_000) followNow = true;
            } else {
                focus = Math.max(0, focus - 1);
                followNow = true;
                focusTime = System.currentTimeMillis();
                window = focusTime / 1_800_000 * 1_800_000;
            }
            timer.removeCallbacks(autoplay);
            invalidate();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The first presses move toward the program column. There, each press adds 30 minutes,
            // capped at 24 hours ahead. The grid shifts once the focus is 90 minutes past its
            // start: with the window at 12:00, focus goes 12:10, 12:40, 13:10, then 13:40, which
            // moves the window to 12:30.
            if (focus < 2) { focus++; followNow = true; focusTime = System.currentTimeMillis(); }
            else {
                followNow = false;
                focusTime = Math.min(System.currentTimeMillis() + 24 * 60 * 60_000L,
                        focusTime + 30 * 60_000L);
                if (focusTime >= window + 90 * 60_000L) window += 1_800_000;
            }
            invalidate();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            // OK on a category moves into the channel column; elsewhere it watches and leaves.
            if (focus == 0) { focus = 1; changed(false); }
            else watch(true);
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift acts, and not while loading (as with keys); all other touch events
        // are consumed without effect.
        if (event.getAction() != MotionEvent.ACTION_UP || loading) return true;
        // Map the touch into the 960x540 layout space used by onDraw.
        float x = event.getX() * 960f / getWidth();
        float y = event.getY() * 540f / getHeight();
        if (x < 185 && y >= 100) {
            // Category entries are 38 units tall from y = 100; y = 180 picks `groupFirst` + 2,
            // clamped to the list.
            group = Math.max(0, Math.min(groups.size() - 1, groupFirst + (int) ((y - 100) / 38)));
            focus = 0;
            filter();
        } else if (y >= 174 && y < 507) {
            // Rows are 37 units tall from y = 174, and 507 bounds nine rows; y = 250 picks `first`
            // + 2. A second tap on the selected row watches it.
            int index = first + (int) ((y - 174) / 37);
            if (index < rows.size()) {
                boolean alreadySelected = selected == index;
                selected = index;
                focus = 1;
                changed(false);
                if (alreadySelected) watch(true);
            }
        }
        return true;
    }

    /**
     * Resets the shared paint each call. Text wider than `width` is cut to what fits in `width`
     * minus 12 and gets an ellipsis; null prints as empty.
     */
    void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold, float width) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        String safe = value == null ? "" : value;
        if (paint.measureText(safe) > width) {
            int count = paint.breakText(safe, true, Math.max(0, width - 12), null);
            safe = safe.substring(0, count) + "…";
        }
        canvas.drawText(safe, x, y, paint);
    }

    void box(Canvas canvas, float x, float y, float width, float height, int color) {
        paint.setShader(null); paint.setColor(color); canvas.drawRoundRect(x, y, x + width, y + height, 5, 5, paint);
    }

    /**
     * Builds a new formatter each call, so changes to `clock24` show on the next draw.
     */
    String time(long value) {
        return new SimpleDateFormat(activity.settings.getBoolean("clock24", false) ? "HH:mm" : "h:mm a", Locale.getDefault()).format(new Date(value));
    }

    /**
     * Fits the bitmap inside the box keeping its aspect ratio, centred. A 200x100 bitmap in 156x60
     * scales by 0.6 to 120x60 and is inset 18 on each side. A null bitmap draws nothing.
     */
    void image(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height) {
        if (bitmap == null) return;
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, new RectF(x + (width - drawWidth) / 2f, y + (height - drawHeight) / 2f,
                x + (width + drawWidth) / 2f, y + (height + drawHeight) / 2f), paint);
    }

    /**
     * Draws the header, then either a loading or unavailable message, or the category column, the
     * focused program's details, up to nine channel rows with their program blocks, the now line
     * and the footer. Each early return restores the canvas it saved.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything below is laid out on a fixed 960x540 canvas.
        canvas.scale(getWidth() / 960f, getHeight() / 540f);
        canvas.drawColor(0xB5111518);
        box(canvas, 0, 0, 185, 540, 0x8C111518);
        image(canvas, logo, 14, 18, 156, 60);
        int accent = Appearance.color(activity, 0xFFE0E2E5);
        int cyan = Appearance.color(activity, 0xFF2196F3);
        text(canvas, recent ? "RECENT CHANNELS" : "LIVE TV GUIDE", 202, 30, 13, cyan, true, 410);
        String clock = new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(new Date()) + "  " + time(System.currentTimeMillis());
        text(canvas, clock, 670, 30, 13, Color.WHITE, false, 272);

        if (loading) { text(canvas, "Loading your guide…", 202, 90, 20, Color.WHITE, true, 720); canvas.restore(); return; }
        if (groups.isEmpty()) { text(canvas, "Guide unavailable. Press Back and try again.", 202, 90, 18, Color.WHITE, true, 720); canvas.restore(); return; }
        for (int i = groupFirst; i < Math.min(groups.size(), groupFirst + 10); i++) {
            float y = 100 + (i - groupFirst) * 38;
            if (i == group) box(canvas, 9, y, 167, 34, focus == 0 ? accent : 0x99363C40);
            text(canvas, groups.get(i), 18, y + 23, 14, (i == group && focus == 0) ? 0xFF111518 : Color.WHITE, i == group, 149);
        }
        Playlist.Channel channel = channel();
        GuideData.Program current = program(channel);
        // Without a current program, the channel name is shown instead, or an empty-category
        // message when there are no rows.
        String heading = current == null ? (channel == null ? "No channels in this category" : live.rules.name(channel)) : current.title;
        text(canvas, heading, 202, 62, 23, Color.WHITE, true, 735);
        if (current != null) {
            text(canvas, time(current.start) + " – " + time(current.end) + "   ·   " + live.rules.name(channel), 202, 84, 13, cyan, false, 735);
            if (activity.settings.getBoolean("listDescription", true)) {
                String description = current.description;
                int lines = 0;
                // Wrap the description onto at most two lines, breaking at a space when one is reasonably close.
                while (lines < 2 && !description.isEmpty()) {
                    paint.setTextSize(13); int count = paint.breakText(description, true, 720, null);
                    // If 100 characters fit and the last space before them is at 90, the line
                    // breaks there; a space at 30 is too far back, so the word is cut at 100.
                    if (count < description.length()) { int cut = description.lastIndexOf(' ', count); if (cut > count / 2) count = cut; }
                    text(canvas, description.substring(0, count), 202, 105 + lines * 17, 13, 0xFFE0E2E4, false, 735);
                    // Trimming drops the space the break landed on.
                    description = description.substring(count).trim(); lines++;
                }
            }
        } else {
            text(canvas, channel == null ? "Choose another category" : "Program information unavailable", 202, 87, 14, 0xFFD0D4D6, false, 730);
        }
        text(canvas, groups.get(group) + (query.isEmpty() ? "" : " · " + query), 202, 160, 14, Color.WHITE, true, 266);
        for (int i = 0; i < 3; i++) text(canvas, time(window + i * 1_800_000L), 482 + i * 153, 160, 13, 0xFFD5D8DA, false, 145);
        boolean highlight = activity.settings.getBoolean("listHighlight", true);
        for (int i = first; i < Math.min(rows.size(), first + 9); i++) {
            Playlist.Channel item = rows.get(i); float y = 174 + (i - first) * 37;
            boolean channelFocused = i == selected && focus == 1;
            boolean active = item.url.equals(activity.url);
            int playingColor = channelFocused ? 0xFF111518 : cyan;
            box(canvas, 198, y, 272, 34, channelFocused ? accent : (i == selected ? 0xB03B4348 : 0x7030393E));
            image(canvas, art.get(StorageFolders.logo(activity, item)), 225, y + 4, 40, 26);
            String number = activity.settings.getBoolean("listNumbers", true)
                    ? String.valueOf(numbers.getOrDefault(item.url, 0)) + "  " : "";
            float nameX = 274;
            float nameY = y + 23;
            text(canvas, number + live.rules.name(item), nameX, nameY, 12, channelFocused ? 0xFF111518 : (active && highlight ? cyan : Color.WHITE), true, 185);
            if (active) {
                if (highlight) playingMarker.draw(canvas, 200, y + 2, 468, y + 32,
                        playingColor);
                else text(canvas, "▶", 204, nameY, 11, playingColor,
                        true, 17);
            }
            // Clipping to the grid cuts off programs that run past either edge of the window.
            canvas.save(); canvas.clipRect(478, y, 946, y + 34);
            List<GuideData.Program> programs = schedules.get(item.streamId);
            if (programs == null || !activity.settings.getBoolean("listPrograms", true)) {
                box(canvas, 478, y, 468, 34, 0x8830393E);
                text(canvas, activity.settings.getBoolean("listPrograms", true)
                        ? "Program information unavailable" : "",
                        487, nameY, 12, 0xFFC6CBD0, false, 449);
            } else {
                boolean drawn = false;
                // Each 30-minute slot is 153 units wide, starting at x = 478.
                for (GuideData.Program program : programs) {
                    // A 60-minute program that starts 15 minutes before `window` gives left 401.5,
                    // width 306 and right 707.5, so it is drawn, with its title starting at 486.
                    float left = 478 + (program.start - window) / 1_800_000f * 153;
                    float width = (program.end - program.start) / 1_800_000f * 153;
                    float right = left + width;
                    // Skips programs wholly outside the visible 478–946 span.
                    if (right < 478 || left > 946) continue;
                    drawn = true; boolean programFocused = i == selected && focus == 2 && program.start <= focusTime && program.end > focusTime;
                    box(canvas, left + 1, y, width - 3, 34, programFocused ? accent : 0x9930393E);
                    float textLeft = Math.max(left + 9, 486);
                    text(canvas, program.title, textLeft, nameY, 12, programFocused ? 0xFF111518 : 0xFFEEEEEE, false, Math.min(right - 9, 940) - textLeft);
                }
                if (!drawn) {
                    box(canvas, 478, y, 468, 34, 0x8830393E);
                    text(canvas, activity.settings.getBoolean("listPrograms", true)
                            ? "Program information unavailable" : "",
                            487, nameY, 12, 0xFFC6CBD0, false, 449);
                }
            } canvas.restore();
        }
        // The now line is drawn only while the current time falls inside the grid; once the window
        // moves past now, it is hidden.
        float now = 478 + (System.currentTimeMillis() - window) / 1_800_000f * 153;
        if (now >= 478 && now <= 946) {
            paint.setColor(Appearance.timelineColor(activity)); paint.setStrokeWidth(2); canvas.drawLine(now, 167, now, 507, paint);
        }
        box(canvas, 185, 512, 775, 28, 0xB5111518);
        text(canvas, "← Categories   •   ↑↓ Channels   •   → Programs   •   OK Watch live   •   Back Full screen", 202, 528, 12, 0xFFE2E5E8, false, 745);
        canvas.restore();
    }

    /**
     * Sets `closed` first so queued worker tasks and posted callbacks do nothing. It then removes
     * every timer callback, including `tick` and `autoplay`, interrupts the workers and closes the
     * artwork.
     */
    void close() {
        closed = true;
        timer.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        art.close();
    }
}
