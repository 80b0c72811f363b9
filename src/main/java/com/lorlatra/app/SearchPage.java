/*
 * Holds a query field laid over a custom-drawn result grid, both sharing state with
 * BrowseActivity: a.query, a.visible, a.selected, a.first, a.loaded and a.message. Edits in the
 * field are written to a.query and filtered through a.filter(). The activity then calls results()
 * with the new list, which syncs the field back and restores the earlier selection by item key.
 * Results handles D-pad moves on a seven-column grid, keeping a.first in step through
 * BrowsePosition.first, and opens a result with a.openDetail(). All drawing scales the view to 960
 * × 540 units.
 */
package com.lorlatra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The search screen: a query field over a poster grid of Browse's search results. Typing sets the
 * activity's query and filters; OK on a result opens it through BrowseActivity.openDetail. The
 * grid is drawn on Browse's 960 × 540 canvas with the activity's Screen helpers and artwork.
 */
final class SearchPage extends ViewGroup {
    final BrowseActivity a; final EditText input; final Results grid;
    /** The query the shown results belong to; null until the first results arrive. */
    String shownQuery;
    /** The result last moved to or opened, found again when the same query is filtered anew. */
    String lastKey = ""; int lastFirst;
    /**
     * True only for the span of results() writing a.query back into the field, so the TextWatcher
     * skips that change; UI-thread only, so the set and clear never overlap.
     */
    boolean syncing;

    SearchPage(BrowseActivity activity) {
        super(activity); a = activity;
        // The grid fills the page and is drawn first; the query field sits on top of it.
        grid = new Results(); addView(grid);
        input = new EditText(a); input.setSingleLine(true); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(0xffffffff); input.setHintTextColor(0xffa7a9ac); input.setGravity(Gravity.CENTER_VERTICAL);
        input.setHint("⌕   Search movies, shows, channels and TV programs");
        addView(input);
        // Every edit goes straight into a.query, but filtering runs only once the catalogue has
        // loaded; before that the grid just redraws its loading or error state.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Text put back by results() is the activity's own query; it is not filtered again.
                if (syncing) return;
                a.query = s.toString(); if (a.loaded) a.filter(); grid.invalidate();
            }
        });
        // Any editor action, not only the search key, hides the keyboard and is consumed; focus
        // moves to the grid only when there are visible results.
        input.setOnEditorActionListener((view, action, event) -> { hideKeyboard(); if (!a.visible.isEmpty()) grid.requestFocus(); return true; });
        input.setOnKeyListener((view, key, event) -> {
            // Only key-down events are handled, so the matching key-ups reach the field's default
            // handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Down leaves the field for the results once there are any.
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && a.loaded && !a.visible.isEmpty()) { grid.requestFocus(); return true; }
            // After a failed load OK retries it, as OK does on Browse's own screen.
            if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && !a.loaded && !a.message.startsWith("Loading")) {
                a.load(); grid.invalidate(); return true;
            }
            return false;
        });
    }

    /** Called with Browse's new visible list; it restores the last result when the query is the same. */
    void results(List<ServiceApi.Item> items) {
        // When a.query was changed outside this field, it is copied in with the cursor placed at
        // the end; syncing keeps this from re-running the filter.
        if (!input.getText().toString().equals(a.query)) { syncing = true; input.setText(a.query); input.setSelection(a.query.length()); syncing = false; }
        // Restoring needs the same query as before and a remembered key; if that item now sits at
        // index 3, a.selected becomes 3 and a.first is worked out with 7 columns. A new query
        // keeps whatever selection Browse set.
        if (a.query.equals(shownQuery) && !lastKey.isEmpty())
            for (int i = 0; i < items.size(); i++) if (items.get(i).key().equals(lastKey)) { a.selected = i; a.first = BrowsePosition.first(i, lastFirst, 7); break; }
        shownQuery = a.query;
        // An empty list leaves nothing to move through in the grid, so focus returns to the field.
        if (items.isEmpty() && grid.hasFocus()) input.requestFocus();
        grid.invalidate();
    }

    void repaint() { grid.invalidate(); }

    /** Back from the detail page returns to the result it was opened from. */
    void restoreFocus() { if (a.visible.isEmpty()) input.requestFocus(); else grid.requestFocus(); grid.invalidate(); }

    /**
     * Uses this page's window token, so it works whichever child holds focus; a missing input
     * service just skips the call.
     */
    void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The field takes focus on arrival; restoreFocus may move it to the grid right after.
        if (findFocus() == null) input.requestFocus();
    }

    /**
     * Child sizes are fractions of the page: on a 1920 × 1080 page the field is measured at 1808 ×
     * 92 px, and the grid at the full page.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        grid.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        input.measure(MeasureSpec.makeMeasureSpec(Math.round(904 * width / 960f), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(46 * height / 540f), MeasureSpec.EXACTLY));
    }

    /**
     * On 1920 × 1080, left = 56 and top = 40, with the field's size taken from onMeasure.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        grid.layout(0, 0, width, height);
        // The field spans 28 to 932 by 20 to 66 on the 960 × 540 canvas.
        int left = Math.round(28 * width / 960f), top = Math.round(20 * height / 540f);
        input.layout(left, top, left + input.getMeasuredWidth(), top + input.getMeasuredHeight());
    }

    /**
     * Text size, padding and background depend on height, so they are rebuilt on each size change;
     * at 1080 px high the scale is 2, giving 34 px text times the appearance text scale.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float scale = h / 540f;
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale * Appearance.textScale(a));
        input.setPadding(Math.round(14 * scale), 0, Math.round(14 * scale), 0);
        // The focused state is added first because a StateListDrawable uses the first state that
        // matches, and the empty state set matches every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, field(0xff232729, Appearance.color(a, 0xffd9dcdf), scale));
        states.addState(new int[] { }, field(0xff232729, 0xff394144, scale));
        input.setBackground(states);
    }

    /**
     * The stroke never drops below 1 px, however small the scale gets.
     */
    GradientDrawable field(int fill, int stroke, float scale) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Appearance.background(a, fill)); drawable.setCornerRadius(6 * scale);
        drawable.setStroke(Math.max(1, Math.round(2 * scale)), stroke);
        return drawable;
    }

    final class Results extends View {
        /**
         * Focusable in touch mode as well, so requestFocus() from the field or restoreFocus
         * succeeds in either mode.
         */
        Results() { super(a); setFocusable(true); setFocusableInTouchMode(true); }

        @Override protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previous) {
            super.onFocusChanged(focused, direction, previous); invalidate();
        }

        @Override public boolean onKeyDown(int key, KeyEvent event) {
            // With nothing loaded or nothing listed, only Up is handled, returning to the field;
            // other keys fall through.
            if (!a.loaded || a.visible.isEmpty()) {
                if (key == KeyEvent.KEYCODE_DPAD_UP) { input.requestFocus(); return true; }
                return super.onKeyDown(key, event);
            }
            // Repeats of a held OK are swallowed, so one long press opens a single detail page.
            if (event.getRepeatCount() > 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) return true;
            // a.navigationRepeat decides from repeat count and timing whether an Up or Down repeat
            // may move; refused repeats are consumed without moving.
            if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) &&
                    !a.navigationRepeat.accept(key, event.getRepeatCount(), event.getEventTime(), event.getDownTime())) return true;
            // Left stops at column 0, while Right is bounded only by the last item, so it wraps
            // from index 6 to 7 on the next row. Down from 10 with 12 results goes to min(11, 17)
            // = 11.
            int last = a.visible.size() - 1;
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (a.selected % 7 != 0) a.selected--; }
            else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) a.selected = Math.min(last, a.selected + 1);
            // Up from the first row goes back to the query field.
            else if (key == KeyEvent.KEYCODE_DPAD_UP) { if (a.selected < 7) { input.requestFocus(); return true; } a.selected -= 7; }
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN) a.selected = Math.min(last, a.selected + 7);
            else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { remember(); a.openDetail(); return true; }
            else return super.onKeyDown(key, event);
            // Only moves that changed a.selected reach here; a.first follows it, the position is
            // remembered and a.enrich() runs for the new item.
            a.first = BrowsePosition.first(a.selected, a.first, 7);
            remember(); a.enrich(); invalidate(); return true;
        }

        /**
         * Saves the key and scroll position that results() looks for when the same query is
         * filtered again.
         */
        void remember() { ServiceApi.Item item = a.current(); lastKey = item == null ? "" : item.key(); lastFirst = a.first; }

        @Override protected void onDraw(Canvas canvas) {
            BrowseActivity.Screen s = a.screen;
            // The scale is saved here, and every early return below has to restore it.
            canvas.drawColor(Appearance.background(a, 0xff111518)); canvas.save(); canvas.scale(getWidth() / 960f, getHeight() / 540f);
            if (!a.loaded) {
                if (a.message.startsWith("Loading")) LoadingIndicator.draw(canvas, this, 480, 270, Appearance.color(a, 0xffffc247), "Loading…");
                else s.wrap(canvas, a.message, 280, 260, 650, 3);
                canvas.restore(); return;
            }
            // "searching" means the field has a non-blank query whose results() call hasn't come
            // yet. In that case, as with an empty query, no item is focused, so an earlier query's
            // backdrop isn't shown.
            boolean empty = a.query.trim().isEmpty(), searching = !empty && !a.query.equals(shownQuery);
            ServiceApi.Item focused = empty || searching ? null : a.current();
            if (focused != null) drawFocused(canvas, s, focused);
            s.text(canvas, s.cut("Search results" + (empty ? "" : " · " + a.query.trim()), 760, 16), 28, 283, 16, 0xffffffff, true);
            if (empty) { s.wrap(canvas, "Enter a title or channel name to search.", 28, 329, 600, 3); canvas.restore(); return; }
            if (searching) { s.wrap(canvas, "Searching…", 28, 329, 600, 3); canvas.restore(); return; }
            if (a.visible.isEmpty()) { s.wrap(canvas, "No matching titles or channels.", 28, 329, 600, 3); canvas.restore(); return; }
            // Shows a 1-based position, e.g. "4 / 12" when index 3 of 12 is selected.
            if (isFocused()) s.text(canvas, (a.selected + 1) + " / " + a.visible.size(), 870, 283, 16, 0xffa7a9ac, false);
            // The clip keeps cards and their outline out of the header and detail area above y =
            // 292.
            canvas.save(); canvas.clipRect(20, 292, 960, 540);
            // Two rows of seven from first; the second row runs off the bottom as on Browse's grid.
            for (int i = a.first; i < Math.min(a.first + 14, a.visible.size()); i++) {
                ServiceApi.Item item = a.visible.get(i);
                // Columns are 131 apart and rows 218 apart: with i = first + 9, the card is at
                // column 2, row 1, so x = 288 and y = 515.
                float x = 26 + ((i - a.first) % 7) * 131, y = 297 + ((i - a.first) / 7) * 218;
                card(canvas, s, item, x, y, i == a.selected && isFocused());
            }
            // The selection always sits in the top row (BrowsePosition keeps it there).
            if (isFocused()) {
                // Offset from first, so a.selected = first + 4 outlines x = 550, from 549 to 674.
                float x = 26 + (a.selected - a.first) * 131;
                s.p.setColor(Appearance.color(a, 0xffd9dcdf)); s.p.setStyle(Paint.Style.STROKE); s.p.setStrokeWidth(2);
                canvas.drawRoundRect(x - 1, 296, x + 124, 509, 10, 10, s.p); s.p.setStyle(Paint.Style.FILL);
            }
            // One restore for the grid clip, one for the 960 × 540 scale.
            canvas.restore(); canvas.restore();
        }

        /** Backdrop, title, a metadata line and the plot of the selected result, above the grid. */
        void drawFocused(Canvas canvas, BrowseActivity.Screen s, ServiceApi.Item focused) {
            Bitmap backdrop = a.art.get(focused.backdrop, 960);
            // Without a backdrop the right side is left plain; with one, two gradients blend it
            // into the page, fading left to right and then down toward the grid.
            if (backdrop != null) {
                s.bitmap(canvas, backdrop, 500, 0, 460, 296);
                s.p.setShader(new LinearGradient(500, 0, 900, 0, new int[]{Appearance.background(a, 0xff111518), Appearance.background(a, 0x10111518)}, null, Shader.TileMode.CLAMP)); canvas.drawRect(500, 0, 960, 296, s.p);
                s.p.setShader(new LinearGradient(0, 100, 0, 285, new int[]{Appearance.background(a, 0x00111518), Appearance.background(a, 0xff111518)}, null, Shader.TileMode.CLAMP)); canvas.drawRect(500, 0, 960, 296, s.p);
                // Cleared so later text and boxes painted with s.p aren't shaded.
                s.p.setShader(null);
            }
            // A live item with programStart > 0 is a programme and shows its time and channel; a
            // plain channel shows its category. VOD lists only the fields that aren't empty,
            // joined by bullets.
            String meta;
            if (focused.type.equals("live")) meta = focused.programStart > 0 ? MyListPage.time(focused) + "   •   " + focused.channelName
                    : "Live channel" + (focused.category.isEmpty() ? "" : "   •   " + focused.category);
            else meta = (focused.type.equals("series") ? "Show" : "Movie") + (focused.rating.isEmpty() ? "" : "   •   " + focused.rating)
                    + (focused.year.isEmpty() ? "" : "   •   " + focused.year) + (focused.duration.isEmpty() ? "" : "   •   " + focused.duration)
                    + (focused.genre.isEmpty() ? "" : "   •   " + focused.genre);
            s.text(canvas, s.cut(focused.name, 600, 27), 28, 114, 27, 0xffffffff, true);
            s.text(canvas, s.cut(meta, 590, 14), 28, 142, 14, 0xffa7a9ac, false);
            s.wrap(canvas, focused.plot, 28, 168, 590, 5);
        }

        /** A 123 × 211 card: poster, or channel logo with the programme's channel and time, then the name. */
        void card(Canvas canvas, BrowseActivity.Screen s, ServiceApi.Item item, float x, float y, boolean select) {
            // Everything drawn inside the card is clipped to 8-unit rounded corners; a selected
            // card gets a light fill and dark name text.
            Path rounded = new Path(); rounded.addRoundRect(new RectF(x, y, x + 123, y + 211), 8, 8, Path.Direction.CW);
            canvas.save(); canvas.clipPath(rounded);
            s.box(canvas, x, y, 123, 211, select ? 0xffd9dcdf : 0xff232729);
            if (item.type.equals("live")) {
                s.box(canvas, x, y, 123, 184.5f, 0xff262d32);
                Bitmap logo = a.art.get(item.image, 128);
                // Checks that the width and height aren't zero before dividing. A 200 × 100 logo
                // scales by min(0.475, 0.72) = 0.475 to 95 × 47.5, centred 12.25 units below the
                // area's top.
                if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
                    // The logo keeps its shape inside a 95 × 72 area near the top of the card.
                    float scale = Math.min(95f / logo.getWidth(), 72f / logo.getHeight()), w = logo.getWidth() * scale, h = logo.getHeight() * scale;
                    s.bitmap(canvas, logo, x + 14 + (95 - w) / 2, y + 20 + (72 - h) / 2, w, h);
                } else s.wrap(canvas, item.programStart > 0 ? item.channelName : item.name, x + 6, y + 50, 111, 2);
                int brand = Appearance.color(a, 0xff2196f3);
                if (item.programStart > 0) {
                    s.text(canvas, s.cut(item.channelName, 111, 12), x + 6, y + 124, 12, 0xffa7a9ac, false);
                    s.text(canvas, s.cut(when(item), 111, 12), x + 6, y + 144, 12, brand, true);
                } else {
                    s.text(canvas, "Live channel", x + 6, y + 124, 12, brand, true);
                    s.text(canvas, s.cut(item.plot, 111, 12), x + 6, y + 144, 12, 0xffa7a9ac, false);
                }
            } else {
                Bitmap image = a.art.get(item.image);
                if (image != null) s.bitmap(canvas, image, x, y, 123, 184.5f);
                else { s.box(canvas, x, y, 123, 184.5f, 0xff262d32); s.wrap(canvas, item.name, x + 6, y + 30, 111, 5); }
                if (!item.rating.isEmpty()) {
                    // The paint's text size is set before measuring, so the badge width matches
                    // the label drawn in it.
                    String stars = s.cut(item.rating, 40, 14); s.p.setTextSize(14 * Appearance.textScale(a));
                    float width = s.p.measureText(stars) + 10;
                    s.box(canvas, x + 6, y + 161, width, 18, 0xff2196f3); s.text(canvas, stars, x + 11, y + 175, 14, 0xffffffff, false);
                }
            }
            // The name sits in the strip below the 184.5-unit image area, coloured to contrast
            // with the selected or unselected fill.
            s.text(canvas, s.cut(item.name, 111, 14), x + 6, y + 203, 14, select ? 0xff111518 : 0xffffffff, false);
            canvas.restore();
        }

        /** "On now" for a programme that is airing, else its start, e.g. "Tue 8:00 PM". */
        String when(ServiceApi.Item item) {
            // Any programme whose start time has passed shows "On now"; its end isn't checked.
            return item.programStart <= System.currentTimeMillis() ? "On now"
                    : new SimpleDateFormat("EEE h:mm a", Locale.getDefault()).format(new Date(item.programStart));
        }
    }
}
