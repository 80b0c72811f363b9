/*
 * Builds a download speed test screen in code and runs a SpeedTestTask on a single background
 * thread. The action button calls startTest or cancelTest depending on whether a task is active.
 * The task reports progress through a callback that ui() posts to the main thread. The active
 * field marks the current run: ui() applies an update only while its task is still active and the
 * activity is not destroyed, so output from cancelled or replaced runs is discarded. Gauge draws
 * the current or final speed on a half-circle dial.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SpeedTestActivity extends Activity {
    /**
     * One thread runs the submitted runs in order; onDestroy interrupts it with shutdownNow.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    Gauge gauge;
    TextView status;
    TextView details;
    Button action;
    Button back;
    /**
     * The run whose callbacks may still change the views, or null when idle; startTest, cancelTest
     * and the completion callbacks set it, and ui() compares against it.
     */
    volatile SpeedTestTask active;
    /**
     * Set only in onDestroy; ui() checks it so updates posted after destruction are skipped.
     */
    boolean destroyed;

    /**
     * Scales by screen height against a 540-pixel reference instead of density: on a
     * 1080-pixel-tall display dp(40) = round(40 * 1080 / 540) = 80 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().heightPixels / 540f);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(40), dp(20), dp(40), dp(20));
        content.setBackgroundColor(0xFF141C1B);

        TextView title = text("Internet speed test", 25);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);
        TextView intro = text("Measures your connection to the Hit Fire TV test server. Other services may perform differently.", 13);
        intro.setTextColor(0xFFB9C3C2);
        content.addView(intro);

        gauge = new Gauge();
        content.addView(gauge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(205)));
        status = text("Ready to test", 17);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        details = text("Uses up to 24 MB of download data, plus small connection checks. Takes up to 25 seconds.\nPause streaming for a clearer estimate. No upload speed measurement.", 13);
        details.setTextColor(0xFFB9C3C2);
        content.addView(details);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        // One button both starts and cancels; every path that changes active also relabels it so
        // the label matches the state.
        action = button("Start test", () -> { if (active == null) startTest(); else cancelTest(); });
        back = button("Back", this::finish);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(44), 1);
        left.rightMargin = dp(12);
        controls.addView(action, left);
        controls.addView(back, new LinearLayout.LayoutParams(0, dp(44), 1));
        content.addView(controls);
        // Explicit left/right focus links between the two buttons, using the ids assigned in
        // button().
        action.setNextFocusRightId(back.getId());
        back.setNextFocusLeftId(action.getId());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        action.requestFocus();
    }

    TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        // Pixel units from dp() rather than sp, so text size follows screen height and is not
        // changed by the system font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16));
        // Removing the state list animator drops the default press elevation animation, so only
        // the custom background shows state.
        button.setStateListAnimator(null);
        style(button, false);
        // Each focus change rebuilds the background, so the focused button is highlighted.
        button.setOnFocusChangeListener((view, focused) -> style(button, focused));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Creates a new drawable on each call; the focused state inverts the colours to a light fill
     * with dark text.
     */
    void style(Button button, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? 0xFFFFC247 : 0xFF273130);
        background.setCornerRadius(dp(7));
        button.setBackground(background);
        button.setTextColor(focused ? 0xFF141C1B : Color.WHITE);
    }

    /**
     * Reached only when active is null. The task is made active before it is submitted, so its
     * callbacks pass the owner check in ui().
     */
    void startTest() {
        final SpeedTestTask task = new SpeedTestTask();
        active = task;
        action.setText("Cancel test");
        status.setText("Starting…");
        gauge.set(0, false);
        details.setText("Testing… You can cancel at any time.");
        worker.execute(() -> {
            try {
                // Progress arrives on the worker thread; wrapping it in ui() with this task as
                // owner stops a late update from overwriting the cancelled message.
                SpeedTestTask.Result result = task.run((currentStatus, speed, downloaded) -> ui(task, () -> {
                    status.setText(currentStatus);
                    // The arc appears only once bytes have arrived; during the response checks the
                    // gauge shows "—".
                    gauge.set(speed, downloaded > 0);
                    details.setText(String.format(Locale.US, "Downloaded %.1f MB", downloaded / 1_048_576.0));
                }));
                ui(task, () -> {
                    // Runs only if this task is still the owner; clearing active returns the
                    // button to start mode.
                    active = null;
                    gauge.set(result.mbps, true);
                    status.setText(recommendation(result.mbps));
                    details.setText(String.format(
                            Locale.US,
                            "Server response: %d ms  ·  Data used: %.1f MB\n%s",
                            result.responseMs,
                            result.bytes / 1_048_576.0,
                            result.durationNs < 1_000_000_000L
                                    ? "Short sample; repeat for another estimate."
                                    : "Response time is an HTTP measurement, not a ping. Results include server and Wi-Fi limits."
                    ));
                    action.setText("Test again");
                });
            } catch (Exception error) {
                ui(task, () -> {
                    active = null;
                    gauge.set(0, false);
                    status.setText("Could not complete the speed test");
                    details.setText("Check your internet connection and try again. The test server may also be unavailable.");
                    action.setText("Try again");
                });
            }
        });
    }

    /**
     * Ownership is checked when the runnable runs on the main thread, not when it is posted,
     * because cancelTest or a new startTest can happen in between.
     */
    void ui(SpeedTestTask owner, Runnable update) {
        runOnUiThread(() -> {
            if (!destroyed && active == owner) update.run();
        });
    }

    /**
     * Clears active before cancelling so any later result or error from the stopped run is
     * filtered out in ui(). When idle it does nothing, so onStop and onDestroy can call it
     * unconditionally.
     */
    void cancelTest() {
        SpeedTestTask cancelled = active;
        active = null;
        if (cancelled != null) {
            cancelled.cancel();
            status.setText("Test cancelled");
            details.setText("The cancelled run does not provide a final speed result.");
            gauge.set(0, false);
            action.setText("Start test");
        }
    }

    @Override
    protected void onStop() {
        // Leaving the foreground stops a running test; it is not resumed.
        cancelTest();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before cancelling so runnables already queued through runOnUiThread do nothing.
        destroyed = true;
        cancelTest();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * The 35 threshold matches the mark drawn by Gauge; exactly 35 counts as meeting it.
     */
    static String recommendation(double mbps) {
        return mbps >= 35
                ? "Meets Hit Fire TV’s recommended speed (35 Mbps)."
                : "Below Hit Fire TV’s recommended speed (35 Mbps).";
    }

    /**
     * Drawn entirely in onDraw. set() stores the speed and whether it counts as measured, updates
     * the accessibility description and requests a redraw.
     */
    final class Gauge extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double speed;
        boolean measured;

        Gauge() {
            super(SpeedTestActivity.this);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("Download speed: not measured");
        }

        void set(double speed, boolean measured) {
            this.speed = speed;
            this.measured = measured;
            setContentDescription(measured
                    ? String.format(Locale.US, "Download speed %.1f megabits per second", speed)
                    : "Download speed: not measured");
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            // With a 205-unit-tall view, a centre 167 down and radius 137 put the arc top at 30,
            // leaving room for the "50" label at 17.
            float centerY = dp(167);
            float radius = dp(137);
            RectF arc = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(11));
            paint.setColor(0xFF303D3B);
            // Android angles run clockwise from 3 o'clock, so start 180 and sweep 180 trace the
            // upper half from left to right.
            canvas.drawArc(arc, 180, 180, false, paint);
            paint.setColor(0xFFFFC247);
            // The sweep is proportional to speed clamped at 100: 35 Mbps gives 180 * 35 / 100 = 63
            // degrees, and 150 Mbps fills all 180.
            if (measured) canvas.drawArc(arc, 180, (float) (180 * Math.min(100, speed) / 100), false, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dp(38));
            canvas.drawText(measured
                    ? String.format(Locale.US, "%.1f", speed) : "—", centerX, centerY - dp(25), paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(dp(14));
            paint.setColor(0xFFBBC6C3);
            canvas.drawText("Mbps download", centerX, centerY, paint);
            paint.setTextSize(dp(11));
            canvas.drawText("0", centerX - radius, centerY + dp(25), paint);
            canvas.drawText("50", centerX, centerY - radius - dp(13), paint);
            canvas.drawText("100+", centerX + radius, centerY + dp(25), paint);

            // Position of the 35 Mbps mark on the upper half-arc (0 at 180°, 100 at 360°)
            double angle = Math.toRadians(180 + 35 * 180.0 / 100);
            // Angle 243 degrees has negative cosine and sine, so the point lies left of and above
            // the centre; the label is anchored there.
            float markerX = centerX + (float) Math.cos(angle) * radius;
            float markerY = centerY + (float) Math.sin(angle) * radius;
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(3));
            // The tick runs from 10 units inside the arc to 10 units outside it.
            canvas.drawLine(centerX + (float) Math.cos(angle) * (radius - dp(10)),
                    centerY + (float) Math.sin(angle) * (radius - dp(10)),
                    centerX + (float) Math.cos(angle) * (radius + dp(10)),
                    centerY + (float) Math.sin(angle) * (radius + dp(10)), paint);
            paint.setTextSize(dp(11));
            // Right alignment makes the label end to the left of the mark, away from the arc.
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("35 Mbps", markerX - dp(18), markerY - dp(12), paint);
        }
    }
}
