/*
 * Shows the list of saved, scheduled and running recordings on a remote-driven screen with a side
 * rail, and holds the static helpers (choose, then duration, then create) that other screens call
 * to record a channel. render reads RecordStore, updates stale entry states, and rebuilds the
 * whole view tree only when the stored list changed; a main-looper handler re-runs it every 10
 * seconds while the screen is visible. Rows open action dialogs that stop RecordingService, cancel
 * an alarm and delete the entry, or start PlayerActivity. The focused row id and the scroll offset
 * are saved to the "recordings-place" preferences in onPause and read back in onCreate.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingsActivity extends Activity {
    SideRail rail;
    RailView railView;
    FrameLayout shell;
    LinearLayout content;
    LinearLayout panel;
    ScrollView scroll;
    final NavigationRepeat navigationRepeat = new NavigationRepeat();
    /**
     * Serialized record list from the last build; render compares against it to skip rebuilding an
     * unchanged page.
     */
    String lastRows = "";
    /**
     * Id of the last focused row, written by each row's focus listener and used to restore focus
     * after a rebuild or after the rail collapses.
     */
    String focusedId = "";
    int savedScroll;
    /**
     * Bound to the main looper so the periodic render and the delayed post-stop render both run on
     * the UI thread.
     */
    final android.os.Handler timer = new android.os.Handler(android.os.Looper.getMainLooper());
    final Runnable tick = () -> render();
    /**
     * Called by SideRail on each change as well as by render, so it must cope with the page not
     * existing yet.
     */
    void redrawRail() {
        if (railView != null) railView.postInvalidateOnAnimation();
        if (content == null || shell == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        // The rail is drawn on a 960-unit wide canvas; the page starts right after it.
        int margin = (int)((rail.offset() + 56) * getResources().getDisplayMetrics().widthPixels / 960f);
        // Layout params are reapplied only when the margin changes, so repeated rail callbacks do
        // not request a new layout each time.
        if (params.leftMargin != margin) { params.leftMargin = margin; content.setLayoutParams(params); }
    }
    void openNavigation(boolean instant) {
        if (instant) rail.openInstant(); else rail.open();
        // Focus moves to the overlay view so the rail, not a row, is what the remote now acts on.
        railView.requestFocus();
    }
    int dp(int value) { return AppNavigation.dp(this, value); }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    /**
     * Card background shared by rows and the empty-state box: fill colour, 9dp corners and a 1dp
     * outline.
     */
    GradientDrawable surface(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(9));
        d.setStroke(dp(1), stroke); return d;
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The saved place is read and the rail is built before the first render, because render
        // restores focus and scroll from these fields and reads rail.expanded and rail.offset().
        this.focusedId = getSharedPreferences("recordings-place", MODE_PRIVATE).getString("id", ""); this.savedScroll = getSharedPreferences("recordings-place", MODE_PRIVATE).getInt("scroll", 0); this.rail = new SideRail(this, this::redrawRail); render();
        AppNavigation.restorePreview(this);
    }

    void render() {
        JSONArray list = RecordStore.list(this);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i); if (item == null) continue;
            String id = item.optString("id");
            // An entry still marked Recording whose id is not the service's active id is no longer
            // being recorded, so it is marked Interrupted.
            if (item.optString("state").equals("Recording") && !id.equals(RecordingService.active)) RecordStore.status(this, id, "Interrupted");
            // A scheduled entry whose end time has already passed can no longer run and becomes
            // Missed.
            if (item.optString("state").equals("Scheduled") && item.optLong("end") < System.currentTimeMillis()) RecordStore.status(this, id, "Missed");
        }
        // Read again because the status updates above may have changed the stored entries.
        list = RecordStore.list(this);
        // Removing the pending tick before posting keeps one 10-second refresh queued at a time,
        // and this happens even when the rebuild below is skipped.
        String rows = list.toString(); this.timer.removeCallbacks(this.tick); this.timer.postDelayed(this.tick, 10000L);
        // The first call always builds (panel is still null); later calls return early when the
        // serialized list is identical.
        if (panel != null && rows.equals(lastRows)) return; this.lastRows = rows;
        // The page is rebuilt from scratch and assigned to content, so redrawRail positions the
        // new page rather than the old one.
        LinearLayout page = new LinearLayout(this); this.content = page; page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(32), dp(20), dp(32), dp(14)); page.setBackgroundColor(0xff111518);
        shell = new FrameLayout(this); shell.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The rail view is added after the page so it draws above it and receives touches first.
        railView = new RailView(); shell.addView(railView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(shell); redrawRail();
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Recordings", 28, 0xfff3f6f5); title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1f));
        Button main = AppNavigation.button(this, "Main menu"); header.addView(main, new LinearLayout.LayoutParams(dp(140), dp(42))); main.setOnClickListener(view -> AppNavigation.open(this)); page.addView(header);

        int scheduled = 0, active = 0; for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue; if (item.optString("state").equals("Scheduled")) scheduled++; if (item.optString("id").equals(RecordingService.active)) active++; }
        // Usable bytes divided by 2^30; for example 5368709120 bytes shows as "5.0 GB free on
        // device".
        TextView summary = text(list.length() + " items  ·  " + scheduled + " scheduled" + (active > 0 ? "  ·  Recording now" : "") + "  ·  " + String.format(Locale.getDefault(), "%.1f GB free on device", getFilesDir().getUsableSpace() / 1073741824d), 14, 0xffa7a9ac); summary.setPadding(0, dp(4), 0, dp(18)); page.addView(summary);

        // The old ScrollView's offset is captured before it is replaced, so the rebuilt list can
        // return to the same position.
        if (this.scroll != null) this.savedScroll = this.scroll.getScrollY(); this.scroll = new ScrollView(this); this.scroll.setFillViewport(true); this.scroll.setClipToPadding(false); this.panel = new LinearLayout(this); this.panel.setOrientation(LinearLayout.VERTICAL); this.scroll.addView(this.panel); page.addView(this.scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (list.length() == 0) {
            LinearLayout empty = new LinearLayout(this); empty.setGravity(Gravity.CENTER); empty.setOrientation(LinearLayout.VERTICAL); empty.setPadding(dp(32), dp(24), dp(32), dp(24));
            empty.setBackground(surface(0xff232729, 0xff3b4145)); empty.addView(text("●", 34, Appearance.color(this, 0xffffc34d)));
            TextView message = text("Your recordings, all in one place", 23, 0xfff3f6f5); message.setPadding(0, dp(12), 0, dp(10)); empty.addView(message);
            empty.addView(text("Open a channel’s options to record now or schedule for later.", 16, 0xffbfc2c5));
            // With no recordings, focus goes to the button that calls AppNavigation.go with
            // section 1.
            Button live = AppNavigation.button(this, "Browse live TV"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(220), dp(46)); lp.topMargin = dp(22); empty.addView(live, lp); live.setOnClickListener(view -> AppNavigation.go(this, 1)); this.panel.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); live.requestFocus();
        }
        // Newest recordings first; focus returns to the last focused row when it still exists.
        View preferred = null, first = null; for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject item = list.optJSONObject(i); if (item == null) continue; String id = item.optString("id"); View row = recordRow(item); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(86)); lp.bottomMargin = dp(8); this.panel.addView(row, lp);
            // Because the loop runs backwards, first is the newest row, the top one in the panel.
            if (first == null) first = row; if (id.equals(this.focusedId)) preferred = row;
        }
        // If the previously focused recording is gone, the scroll resets to 0 so the top row that
        // receives focus is visible.
        if (preferred != null) preferred.requestFocus(); else if (first != null) { this.savedScroll = 0; first.requestFocus(); }
        TextView hint = text("OK  Options     ·     ↑ ↓  Browse     ·     Back  Main menu", 12, 0xffa7a9ac); hint.setPadding(0, dp(12), 0, 0); page.addView(hint);
        // Runs after the row focus requests so an open rail keeps focus across a rebuild.
        if (rail.expanded) RecordingsActivity.this.railView.requestFocus();
        // Posted so the scroll is applied after the new ScrollView has been laid out and has a
        // height.
        this.scroll.post(() -> this.scroll.scrollTo(0, this.savedScroll));
    }

    /**
     * The row is tagged with the recording id so onKeyDown can find it again with findViewWithTag.
     */
    View recordRow(JSONObject item) {
        String id = item.optString("id"); String state = item.optString("state"); boolean active = id.equals(RecordingService.active);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(18), dp(10), dp(18), dp(10)); row.setFocusable(true); row.setClickable(true); row.setTag(id);
        // Icon by state: dot for the active recording, clock for a scheduled one, play mark
        // otherwise.
        row.addView(text(active ? "●" : state.equals("Scheduled") ? "◷" : "▶", 23, active ? 0xffff806e : Appearance.color(this, 0xffffc34d)), new LinearLayout.LayoutParams(dp(42), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
        TextView name = text(item.optString("name", "Recording"), 18, 0xfff3f6f5); name.setTypeface(null, android.graphics.Typeface.BOLD); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
        // Length in whole minutes, never below 1; for example start 0 and end 5400000 give 90 min,
        // and end 90000 gives 1 min.
        long minutes = Math.max(1, (item.optLong("end") - item.optLong("start")) / 60000);
        // An entry with an empty "document" is labelled as stored on the device, and any other as
        // stored in the selected folder.
        TextView detail = text(new SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(new Date(item.optLong("start"))) + "  ·  " + minutes + " min  ·  " + (item.optString("document").isEmpty() ? "On device" : "Selected folder"), 13, 0xffa7a9ac); detail.setPadding(0, dp(5), 0, 0); detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.END); labels.addView(detail);
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView status = text(state, 13, active ? 0xffff806e : 0xffc2c5c7); status.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); status.setMaxLines(2); row.addView(status, new LinearLayout.LayoutParams(dp(190), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setBackground(surface(0xff232729, 0xff3b4145));
        // The accent colour is read on every focus change, so the highlight follows the current
        // Appearance setting.
        row.setOnFocusChangeListener((view, focused) -> { if (focused) { this.focusedId = id; row.setTag(id); } int accent = Appearance.color(this, 0xffffc34d); row.setBackground(surface(focused ? 0xff303438 : 0xff232729, focused ? accent : 0xff3b4145)); name.setTextColor(focused ? accent : 0xfff3f6f5); });
        // The click handler keeps the JSON captured when the row was built; the state it shows can
        // lag the store until the next rebuild.
        row.setOnClickListener(view -> actions(item)); return row;
    }

    void actions(JSONObject item) {
        String id = item.optString("id"); boolean active = id.equals(RecordingService.active); boolean scheduled = item.optString("state").equals("Scheduled");
        // Only the last case has two options; in the first two the index is ignored because each
        // offers a single action.
        String[] options = active ? new String[]{"Stop recording"} : scheduled ? new String[]{"Cancel scheduled recording"} : new String[]{"Play recording", "Delete recording"};
        new TvDialog(this).setTitle(item.optString("name")).setItems(options, (dialog, option) -> {
            AlertDialog.Builder result;
            if (active) {
                result = new TvDialog(this).setTitle("Stop recording?")
                        .setMessage("The video recorded so far will be kept.")
                        .setPositiveButton("Stop recording", (d, w) -> {
                            startService(new Intent(this, RecordingService.class).setAction("stop"));
                            // The list is refreshed 800 ms after the stop intent is sent, rather
                            // than at once.
                            timer.postDelayed(() -> render(), 800);
                        })
                        .setNegativeButton("Keep recording", null);
            } else if (scheduled) {
                result = new TvDialog(this).setTitle("Cancel scheduled recording?")
                        .setMessage(item.optString("name") + " will no longer be recorded.")
                        .setPositiveButton("Cancel recording", (d, w) -> { ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm(this, id)); RecordStore.delete(this, id); render(); })
                        .setNegativeButton("Keep", null);
            } else if (option == 0) {
                // When the video is available the player opens and the method returns without
                // showing a dialog.
                if (RecordStore.available(this, id)) {
                    startActivity(new Intent(this, PlayerActivity.class)
                            .putExtra("recording", id)
                            .putExtra("name", item.optString("name"))
                            .putExtra("vod", true)
                            .putExtra("scope", "recordings")
                            .putExtra("mediaKey", id));
                    return;
                }
                // The message depends on whether the entry points to a folder document or was
                // meant to be stored on the device.
                result = new TvDialog(this).setTitle("Recording unavailable")
                        .setMessage(item.optString("document").isEmpty()
                                ? "There is no saved video for this recording."
                                : "Reconnect the drive or folder provider, then try again.")
                        .setPositiveButton("Close", null);
            } else {
                result = new TvDialog(this).setTitle("Delete recording?")
                        .setMessage(item.optString("name") + " will be permanently removed.")
                        .setPositiveButton("Delete", (d, w) -> { ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm(this, id)); RecordStore.delete(this, id); render(); })
                        .setNegativeButton("Keep", null);
            }
            result.show();
        }).show();
    }

    /**
     * Builds the broadcast that fires RecordingAlarm for one recording. The id goes into the
     * request code, the data URI and an extra, so different ids give distinct PendingIntents,
     * while calling this again with the same id yields an equal one that AlarmManager.cancel
     * matches. FLAG_UPDATE_CURRENT replaces the extras of an existing match.
     */
    static PendingIntent alarm(Context context, String id) {
        return PendingIntent.getBroadcast(context, id.hashCode(), new Intent(context, RecordingAlarm.class).setData(Uri.parse("hitfire://record/" + id)).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Entry point for other screens; a channel with an empty stream address cannot be recorded and
     * only shows a toast.
     */
    static void choose(Activity activity, String name, String stream) {
        if (stream.isEmpty()) { Toast.makeText(activity, "Recording is not available for this channel.", Toast.LENGTH_SHORT).show(); return; }
        new TvDialog(activity).setTitle("Record " + name).setItems(new String[]{"Record now", "Schedule recording"}, (d, which) -> {
            // Record now passes the time of this tap as the start; by the time create runs that
            // moment is in the past, so create treats it as immediate.
            if (which == 0) RecordingsActivity.duration(activity, name, stream, System.currentTimeMillis());
            else { Calendar calendar = Calendar.getInstance(); new DatePickerDialog(activity, (date, y, m, day) -> { calendar.set(y, m, day); new TimePickerDialog(activity, (time, h, mm) -> {
                // The calendar starts at the current time, takes the picked date, and then the
                // picked hour and minute with seconds cleared.
                calendar.set(Calendar.HOUR_OF_DAY, h); calendar.set(Calendar.MINUTE, mm); calendar.set(Calendar.SECOND, 0);
                // A picked moment already in the past is rejected and nothing is created.
                if (calendar.getTimeInMillis() < System.currentTimeMillis()) { Toast.makeText(activity, "Choose a future time.", Toast.LENGTH_SHORT).show(); return; }
                RecordingsActivity.duration(activity, name, stream, calendar.getTimeInMillis());
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show(); }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); }
        }).show();
    }

    static void duration(Activity activity, String name, String stream, long start) {
        // The two arrays are parallel: the chosen index picks the minutes, e.g. "2 hours" at index
        // 3 gives 120.
        String[] labels = {"15 minutes", "30 minutes", "1 hour", "2 hours", "3 hours"}; int[] minutes = {15, 30, 60, 120, 180};
        new TvDialog(activity).setTitle("Recording length").setItems(labels, (d, which) -> create(activity, name, stream, start, minutes[which])).setNegativeButton("Cancel", null).show();
    }

    static void create(Activity activity, String name, String stream, long start, int minutes) {
        try {
            // Scheduled recordings start early and end late by the user's padding settings.
            long end = start + minutes * 60000L; if (start > System.currentTimeMillis() + 3000) start = Math.max(System.currentTimeMillis(), start - Long.parseLong(activity.getSharedPreferences("settings", MODE_PRIVATE).getString("recordBefore", "0")) * 60000L);
            // Worked example: a start at 20:00 lasting 60 minutes with recordBefore "2" and
            // recordAfter "5" records from 19:58 to 21:05. The before-padding never moves the
            // start earlier than now, and a non-numeric setting throws into the catch below.
            long after = Long.parseLong(activity.getSharedPreferences("settings", MODE_PRIVATE).getString("recordAfter", "0")) * 60000L; end += after;
            // Decided after padding, using a 3-second margin so a start of about now counts as
            // immediate; a start one minute ahead with two minutes of before-padding starts at
            // once.
            boolean scheduled = start > System.currentTimeMillis() + 3000;
            AlarmManager alarms = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
            // From Android 12 exact alarms need user permission; without it the user is sent to
            // the system setting and no entry is stored.
            if (scheduled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) { new TvDialog(activity).setTitle("Allow scheduled recordings").setMessage("Enable alarms for Hit Fire TV, then schedule the recording again.").setPositiveButton("Open settings", (d, w) -> activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())))).setNegativeButton("Cancel", null).show(); return; }
            // Only one immediate recording may run at a time; scheduling is allowed while another
            // recording is active.
            if (!scheduled && !RecordingService.active.isEmpty()) { Toast.makeText(activity, "Stop the current recording first.", Toast.LENGTH_SHORT).show(); return; }
            ServiceApi api = new ServiceApi(activity); String id = UUID.randomUUID().toString();
            // Entries begin as Scheduled or Starting; render and RecordingService update the state
            // afterwards.
            RecordStore.put(activity, new JSONObject().put("id", id).put("name", name).put("stream", stream).put("scope", api.scope)
                    .put("folder", activity.getSharedPreferences("settings", MODE_PRIVATE).getString("recordFolder", "")).put("start", start).put("end", end).put("state", scheduled ? "Scheduled" : "Starting"));
            if (scheduled) {
                // The show intent lets the system's alarm-clock UI open this screen.
                PendingIntent show = PendingIntent.getActivity(activity, 0, new Intent(activity, RecordingsActivity.class), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(start, show), alarm(activity, id));
            } else { Intent intent = new Intent(activity, RecordingService.class).putExtra("id", id); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent); else activity.startService(intent); }
            Toast.makeText(activity, scheduled ? "Recording scheduled. Keep this Fire TV powered on." : "Recording started. View it in Recordings.", Toast.LENGTH_LONG).show();
        } catch (Exception error) { Toast.makeText(activity, "Recording could not be started.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Up and down presses are rate-limited: when NavigationRepeat.accept returns false the event
     * is consumed, so focus does not move.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)
                && !navigationRepeat.accept(key, event.getRepeatCount(), event.getEventTime(), event.getDownTime()))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        boolean wasExpanded = rail.expanded;
        // The rail handles keys first; when it collapses on a key other than Back, focus returns
        // to the remembered row, or else to the first focusable view in the panel.
        if (rail.key(key, event)) {
            if (wasExpanded && !rail.expanded && key != KeyEvent.KEYCODE_BACK && panel != null) {
                View row = panel.findViewWithTag(focusedId);
                if (row != null) row.requestFocus(); else panel.requestFocus(View.FOCUS_DOWN);
            }
            return true;
        }
        // Back and Left open the rail instead of leaving the screen.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_LEFT) { openNavigation(false); return true; }
        return super.onKeyDown(key, event);
    }

    @Override protected void onPause() {
        // Saves the place read in onCreate, so focus and scroll survive leaving and reopening the
        // screen.
        getSharedPreferences("recordings-place", MODE_PRIVATE).edit().putString("id", focusedId).putInt("scroll", scroll != null ? scroll.getScrollY() : 0).apply(); super.onPause(); }
    /**
     * Removes every pending callback, including the delayed render queued after a stop.
     */
    @Override protected void onDestroy() { rail.close(); timer.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Stops the periodic refresh while hidden; render in onResume queues it again.
     */
    @Override protected void onStop() { timer.removeCallbacks(tick); super.onStop(); }
    /**
     * Skipped before the first build, since onCreate has already rendered.
     */
    @Override protected void onResume() { super.onResume(); if (panel != null) render(); AppNavigation.restorePreview(this); }

    /**
     * Full-screen overlay that draws the rail in a 960 by 540 design space scaled to the view.
     */
    final class RailView extends android.view.View {
        RailView() { super(RecordingsActivity.this); setFocusable(true); setFocusableInTouchMode(true); }
        @Override protected void onDraw(android.graphics.Canvas canvas) { canvas.save(); canvas.scale(getWidth() / 960f, getHeight() / 540f); rail.draw(canvas); canvas.restore(); }
        /**
         * Touches right of the rail edge return false and fall through to the page; on a
         * 1920-pixel-wide view, x = 200 is 100 design units, beyond 56 when offset() is 0.
         */
        @Override public boolean onTouchEvent(android.view.MotionEvent event) { if (event.getX() * 960 / getWidth() > rail.offset() + 56) return false;
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                if (!rail.expanded) openNavigation(false);
                else { int section = SideRail.sectionAtY(event.getY() * 540 / getHeight());
                    // A tap on a section collapses the rail and navigates; taps between sections
                    // do nothing.
                    if (section >= 0) { rail.set(false); AppNavigation.go(RecordingsActivity.this, section); }
                }
            }
            return true; }
    }
}
