/*
 * Gives AlertDialog a TV look by restyling its window and controls, then rearranging its parts
 * into one vertical layout once it is on screen. setTitle and setView record the heading and
 * custom view as the builder is configured. create registers a listener on the window's decor view
 * that posts style when the decor view is attached. style colors the window, message, buttons and
 * list, then moves each part into a new content layout that replaces the dialog's own. The static
 * position helper formats a millisecond playback position as clock text.
 */
package com.lorlatra.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/** TV-sized dialogs with focus-highlighted buttons and list rows. */
final class TvDialog extends AlertDialog.Builder {
    /**
     * Kept for dp conversion and for building every view this class creates.
     */
    final Context context;
    /**
     * Set only by setTitle; style moves it into the rebuilt content, and stays null (no heading)
     * when setTitle was never called.
     */
    View headingView;

    TvDialog(Context context) {
        super(context, R.style.HitDialog);
        this.context = context;
    }

    /**
     * Scales density-independent pixels by display density and rounds, e.g. at density 2.0, dp(24)
     * = 48 px and dp(9) = 18 px.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public TvDialog setTitle(CharSequence title) {
        // Replaces the plain title with a two-line custom heading and returns TvDialog so chained
        // builder calls keep this type.
        LinearLayout heading = new LinearLayout(context);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(dp(28), dp(24), dp(28), dp(12));
        TextView brand = new TextView(context);
        brand.setText("HIT FIRE TV");
        brand.setTextSize(11);
        brand.setLetterSpacing(.18f);
        brand.setTextColor(Appearance.color(context, 0xFF2196F3));
        heading.addView(brand);
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextSize(25);
        text.setTextColor(0xFFF5F6F7);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setPadding(0, dp(10), 0, 0);
        heading.addView(text);
        headingView = heading;
        super.setCustomTitle(heading);
        return this;
    }

    /**
     * Rounded rectangle with a 1dp border, used for button state backgrounds and the list
     * selector.
     */
    GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /** Applies the row text style to every TextView inside a list row. */
    void styleRow(View view) {
        // Recurses through groups so nested TextViews are styled too; views that are neither
        // TextView nor ViewGroup are left alone.
        if (view instanceof TextView) {
            TextView row = (TextView) view;
            row.setTextColor(0xFFF5F6F7);
            row.setTextSize(17);
            row.setPadding(dp(14), 0, dp(14), 0);
            row.setGravity(Gravity.CENTER_VERTICAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) styleRow(group.getChildAt(n));
        }
    }

    void style(AlertDialog dialog) {
        Window window = dialog.getWindow();
        // Without a window there is nothing to restyle, so the dialog keeps its stock layout.
        if (window == null) return;
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF252C30, 0xFF151B1E });
        background.setCornerRadius(dp(20));
        background.setStroke(dp(1), 0xFF465057);
        window.setBackgroundDrawable(background);
        // Width is 620dp capped to screen width minus 64dp, e.g. 1920 px at density 2.0 gives
        // min(1240, 1792) = 1240 px, while 1280 px gives min(1240, 1152) = 1152 px.
        window.setLayout(Math.min(dp(620), context.getResources().getDisplayMetrics().widthPixels - dp(64)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.72f);
        window.setGravity(Gravity.CENTER);

        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(0xFFC5CED2);
            message.setTextSize(17);
            message.setLineSpacing(dp(4), 1f);
        }
        int accent = Appearance.color(context, 0xFFD9DCDF);
        for (int id : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            Button button = dialog.getButton(id);
            // Buttons with no label are hidden by AlertDialog and are skipped here and in the
            // action row below.
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            StateListDrawable states = new StateListDrawable();
            // A StateListDrawable uses the first state set that matches, so the empty set must
            // come last as the fallback for unfocused, unpressed buttons.
            states.addState(new int[] { android.R.attr.state_focused }, surface(accent, accent));
            states.addState(new int[] { android.R.attr.state_pressed }, surface(accent, accent));
            states.addState(new int[] { }, surface(0xFF2A3237, 0xFF48545B));
            button.setBackground(states);
            button.setAllCaps(false);
            button.setTextSize(16);
            button.setTypeface(null, android.graphics.Typeface.BOLD);
            // Same state order as the background: dark text on the accent fill when focused or
            // pressed, light text otherwise.
            button.setTextColor(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_focused },
                            new int[] { android.R.attr.state_pressed }, new int[] { } },
                    new int[] { 0xFF111518, 0xFF111518, 0xFFF5F6F7 }));
            button.setPadding(dp(18), dp(8), dp(18), dp(8));
            button.setMinHeight(dp(48));
            button.setMinimumHeight(dp(48));
            button.setStateListAnimator(null);
            ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(dp(5), dp(8), dp(5), dp(12));
                button.setLayoutParams(margins);
            }
        }

        // Rebuilt content order is heading, message, custom view, list, then the action row.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), dp(16));
        if (headingView != null) {
            // A view can have only one parent, and addView throws if it still has one, so each
            // part is removed from the stock layout first.
            detach(headingView);
            headingView.setPadding(dp(4), dp(18), dp(4), dp(20));
            content.addView(headingView);
        }
        if (message != null) {
            detach(message);
            message.setGravity(Gravity.LEFT);
            message.setPadding(dp(4), 0, dp(4), dp(20));
            content.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (customView != null) {
            detach(customView);
            content.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Non-null only when the builder was given list items; the same ListView object is kept,
        // so its click handling carries over.
        ListView list = dialog.getListView();
        if (list != null) {
            detach(list);
            ListAdapter original = list.getAdapter();
            // Read before setAdapter, because replacing a ListView's adapter clears its checked
            // state; it is restored just below.
            int checked = list.getCheckedItemPosition();
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return original.getCount(); }
                @Override public Object getItem(int position) { return original.getItem(position); }
                @Override public long getItemId(int position) { return original.getItemId(position); }
                @Override public View getView(int position, View convert, ViewGroup parent) {
                    // Recycled rows come back through convert, so the fixed 52dp height,
                    // transparent background and text style are reapplied on every call.
                    View row = original.getView(position, convert, parent);
                    row.setBackgroundColor(Color.TRANSPARENT);
                    row.setMinimumHeight(dp(52));
                    row.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
                    styleRow(row);
                    return row;
                }
            });
            if (checked >= 0) list.setItemChecked(checked, true);
            list.setSelector(surface(0xFF333A3D, accent));
            list.setDividerHeight(dp(4));
            // Height fits the rows up to 280dp, counting 56dp per row (52dp row plus 4dp divider):
            // 3 items give 168dp, 10 items give 280dp and scroll, 0 items still reserve 56dp.
            content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(dp(280), dp(56) * Math.max(1, list.getCount()))));
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 makes the visible buttons share the row equally, ordered
        // positive, neutral, negative.
        for (int id : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE }) {
            Button button = dialog.getButton(id);
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            detach(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(48), 1f);
            params.setMargins(dp(4), dp(8), dp(4), 0);
            actions.addView(button, params);
        }
        if (actions.getChildCount() > 0) content.addView(actions);

        // The moved views are the dialog's own objects, so their click listeners still work after
        // the stock layout is dropped.
        dialog.setContentView(content);
        // Applied again after setContentView so the new content keeps the capped width.
        window.setLayout(Math.min(dp(620), context.getResources().getDisplayMetrics().widthPixels - dp(64)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Initial focus goes to the custom view, else the list, else the positive button unless an
        // EditText already holds focus.
        if (customView != null) customView.requestFocus();
        else if (list != null) list.requestFocus();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (customView == null && list == null && positive != null && positive.getVisibility() == View.VISIBLE
                && !(window.getDecorView().findFocus() instanceof EditText)) positive.requestFocus();
    }

    /**
     * No-op for null or for a view without a ViewGroup parent.
     */
    void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Recorded by setView so style can move it into the rebuilt content; null when no custom view
     * was set.
     */
    View customView;

    @Override
    public TvDialog setView(View view) {
        customView = view;
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        // The decor view is attached only when the dialog is shown, and posting defers style until
        // after that pass, when the buttons and list exist.
        AlertDialog dialog = super.create();
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { view.post(() -> style(dialog)); }
            @Override public void onViewDetachedFromWindow(View view) { }
        });
        return dialog;
    }

    static String position(long position) {
        // Negative positions clamp to 0; e.g. 65,000 ms gives "1:05", and 3,725,000 ms is 3725 s,
        // giving "1:02:05". Locale.US keeps ASCII digits.
        long seconds = Math.max(0, position / 1000);
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
