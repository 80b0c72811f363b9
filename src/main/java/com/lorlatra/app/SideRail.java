/*
 * Draws and drives a collapsible left navigation rail on a 540 px tall canvas that widens from 56
 * px to 220 px when open. The static helpers map the fixed row order to section numbers and row
 * centres, and draw, key handling and touch lookup all share them. open, openInstant and set move
 * progress between 0 and 1, and every animation frame calls the owner's redraw callback, which is
 * expected to call draw. Account lines come from AccountSummary through an observer registered in
 * the constructor, and close unregisters it and stops further redraws.
 */
package com.lorlatra.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.animation.DecelerateInterpolator;

final class SideRail {
    /**
     * Row-to-section order: row 0 shows section 0, row 1 shows section 8, and sections 1 through 6
     * fill rows 2 through 7.
     */
    private static final int[] ORDER = {0, 8, 1, 2, 3, 4, 5, 6};

    static int rowCount() {
        return ORDER.length;
    }

    static int sectionAt(int row) {
        return ORDER[row];
    }

    /**
     * Rows sit 42 px apart starting at y 125, so row 0 is at 125 and row 6 at 377, while row 7 is
     * placed at 503 instead of 419.
     */
    static float rowY(int row) {
        // The last row (Settings) is pinned near the bottom of the 540 px stage.
        return row == rowCount() - 1 ? 503f : 125f + row * 42f;
    }

    /**
     * Returns the section whose row centre lies strictly within 21 px of y, or -1; the bands touch
     * but never overlap, e.g. y 170 is 3 px from row 1 at 167 and gives section 8, while y 146 is
     * exactly 21 px from rows 0 and 1 and gives -1.
     */
    static int sectionAtY(float y) {
        for (int i = 0; i < rowCount(); i++) {
            if (Math.abs(y - rowY(i)) < 21f) {
                return sectionAt(i);
            }
        }
        return -1;
    }

    /**
     * Steps delta rows from the row showing current, clamped to the first and last rows, and an
     * unknown current counts as row 0; e.g. current 8 (row 1) with delta -1 gives section 0, and
     * current 6 (last row) with delta +1 stays 6.
     */
    static int nextSection(int current, int delta) {
        int row = 0;
        while (row < rowCount() && sectionAt(row) != current) {
            row++;
        }
        if (row >= rowCount()) {
            row = 0;
        }
        return sectionAt(Math.max(0, Math.min(rowCount() - 1, row + delta)));
    }

    final Activity owner;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
    final Bitmap logo;
    final Bitmap wideLogo;
    ValueAnimator animator;
    final Runnable redraw;
    final Runnable stopObservingAccount;
    /**
     * Placeholder lines shown until AccountSummary.read supplies real ones; draw prints one line
     * per element.
     */
    String[] account = {"Status: Loading…", "Expires: —", "Connections: —"};
    /**
     * Time of the last refresh request, 0 until then, so the first refreshAccount call made before
     * close always requests one.
     */
    long accountChecked;
    /**
     * Set by close; stops later refresh requests and drops observer updates that arrive
     * afterwards.
     */
    boolean closed;
    /**
     * Open fraction from 0 (collapsed) to 1 (expanded); drives the width, the logo and label fades
     * and the icon position.
     */
    float progress;
    /**
     * Target state, which set flips at once, so key handling and the selection highlight follow it
     * while progress is still animating.
     */
    boolean expanded;
    /**
     * Section highlighted while expanded; each open resets it to the current section.
     */
    int selected;

    SideRail(Activity owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        logo = AppConfig.logo(owner);
        wideLogo = AppConfig.wideLogo(owner);
        // AppNavigation.section can be negative, and Math.max falls back to section 0 in that
        // case.
        selected = Math.max(0, AppNavigation.section(owner));
        // The observer callback is posted to the UI thread and skipped if the rail was closed or
        // the activity destroyed in the meantime.
        stopObservingAccount = AccountSummary.observe(owner, () -> owner.runOnUiThread(() -> {
            if (!closed && !owner.isDestroyed()) {
                account = AccountSummary.read(owner);
                redraw.run();
            }
        }));
        // Reads once now so the first draw shows the stored summary without waiting for a
        // notification.
        account = AccountSummary.read(owner);
    }

    /**
     * Opens fully without animation; the running animator is cancelled so a later frame cannot
     * overwrite progress 1.
     */
    void openInstant() {
        refreshAccount();
        selected = Math.max(0, AppNavigation.section(owner));
        if (animator != null) {
            animator.cancel();
        }
        expanded = true;
        progress = 1f;
        redraw.run();
    }

    /**
     * Opens with animation after requesting a throttled account refresh and moving the highlight
     * to the current section.
     */
    void open() {
        refreshAccount();
        selected = Math.max(0, AppNavigation.section(owner));
        set(true);
    }

    /**
     * Animates from the current progress rather than from 0 or 1, so reversing mid-way continues
     * from where the rail is; e.g. closing at progress 0.6 runs 0.6 to 0 over 180 ms with
     * deceleration.
     */
    void set(boolean open) {
        expanded = open;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(180L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            redraw.run();
        });
        animator.start();
    }

    /**
     * Acts only while expanded and returns false when collapsed so the caller handles the key;
     * true means the key was consumed.
     */
    boolean key(int keyCode, KeyEvent event) {
        if (!expanded) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int next = nextSection(selected, keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            // At the first or last row nextSection returns the same section, so nothing is redrawn
            // but the key is still consumed.
            if (next != selected) {
                selected = next;
                redraw.run();
            }
            return true;
        }
        // OK opens the highlighted section.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Repeat events from a held key are ignored, so one press navigates once.
            if (event.getRepeatCount() == 0) {
                int target = selected;
                set(false);
                AppNavigation.go(owner, target);
            }
            return true;
        }
        // Right collapses the rail and returns to the current section.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            selected = Math.max(0, AppNavigation.section(owner));
            set(false);
            AppNavigation.go(owner, AppNavigation.section(owner));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first press calls backExit; repeats are consumed without effect.
            if (event.getRepeatCount() == 0) {
                AppNavigation.backExit(owner);
            }
            return true;
        }
        // Left is consumed while the rail is expanded.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return true;
        }
        return false;
    }

    /**
     * Throttles refresh requests to one per 30 s; results arrive later through the observer, not
     * from this call.
     */
    void refreshAccount() {
        if (!closed && System.currentTimeMillis() - accountChecked >= 30000L) {
            accountChecked = System.currentTimeMillis();
            AccountSummary.refresh(owner);
        }
    }

    /**
     * Marks the rail closed before unregistering, so a callback already posted to the UI thread is
     * dropped, and stops any animation.
     */
    void close() {
        closed = true;
        stopObservingAccount.run();
        if (animator != null) {
            animator.cancel();
        }
    }

    void draw(Canvas canvas) {
        // Width is 56 + 164 × progress, e.g. 138 px at progress 0.5; the opaque panel is filled
        // first so everything else draws on top.
        float width = offset() + 56f;
        // Opaque background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF232729);
        canvas.drawRect(0, 0, width, 540, paint);

        // Crossfade the square logo with the wide logo.
        paint.setColor(0xFFFFFFFF);
        // Alpha is set after setColor because setColor replaces alpha too; the two logos
        // crossfade, each at alpha 127 at progress 0.5.
        paint.setAlpha((int) (255f * (1f - progress)));
        fit(canvas, logo, new RectF(12, 22, 44, 58));
        paint.setAlpha((int) (255f * progress));
        fit(canvas, wideLogo, new RectF(24, 22, 196, 80));
        paint.setAlpha(255);

        int current = AppNavigation.section(owner);
        for (int row = 0; row < rowCount(); row++) {
            int section = sectionAt(row);
            float y = rowY(row);
            boolean sel = expanded && section == selected;
            // Row pills are drawn only once the rail has started opening: the highlighted one
            // light, the current section's one slightly lighter than the panel.
            if (progress > 0f) {
                paint.setColor(sel ? Appearance.color(owner, 0xFFE0E2E4)
                        : section == current ? 0xFF35393C : 0xFF232729);
                canvas.drawRoundRect(16, y - 19, Math.max(17, width - 16),
                        y + 21, 6, 6, paint);
            }
            // Dark on the highlighted pill, white for the current section or for every row while
            // expanded, grey otherwise.
            int color = sel ? 0xFF101416
                    : (section == current || expanded) ? 0xFFFFFFFF : 0xFF696D70;
            // The icon slides right from x 28 to x 38 as the rail opens.
            icon(canvas, section, 28f + 10f * progress, y, color);
            if (progress > 0f) {
                paint.setColor(color);
                paint.setAlpha((int) (255f * progress));
                paint.setTypeface(font);
                paint.setTextSize(16f * Appearance.textScale(owner));
                canvas.save();
                // Clipping at x 56 keeps labels out of the icon column, so they are revealed from
                // the left as the rail widens.
                canvas.clipRect(56, 0, width, 540);
                canvas.drawText(AppNavigation.NAMES[section], 60, y + 6, paint);
                canvas.restore();
                paint.setAlpha(255);
            }
        }

        // Account block: up to three lines at y 420, 442 and 464, clipped to y 402–479 and faded
        // with progress.
        if (progress > 0f) {
            canvas.save();
            canvas.clipRect(18, 402, width - 12, 479);
            paint.setTypeface(font);
            paint.setTextSize(12f * Appearance.textScale(owner));
            paint.setColor(0xFFC2C5C7);
            paint.setAlpha((int) (255f * progress));
            for (int i = 0; i < account.length; i++) {
                String line = account[i];
                // breakText counts how many leading characters fit in 182 px; any remainder is
                // replaced by an ellipsis.
                int fit = paint.breakText(line, true, 182, null);
                canvas.drawText(line.substring(0, fit)
                                + (fit < line.length() ? "…" : ""), 24,
                        420 + i * 22, paint);
            }
            paint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * Scales the bitmap uniformly to the largest size that fits target and centres it, e.g. a
     * 64×64 logo in the 32×36 box at (12,22) gets scale 0.5 and lands at 12–44 by 24–56; the
     * shared paint's current alpha applies.
     */
    void fit(Canvas canvas, Bitmap bitmap, RectF target) {
        float scale = Math.min(target.width() / bitmap.getWidth(),
                target.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF bounds = new RectF(target.centerX() - width / 2f,
                target.centerY() - height / 2f,
                target.centerX() + width / 2f,
                target.centerY() + height / 2f);
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    /**
     * Strokes a line icon about 16 px across centred on (x, y); any index without its own branch
     * gets the two circles with eight spokes.
     */
    void icon(Canvas canvas, int index, float x, float y, int color) {
        canvas.save();
        canvas.translate(x, y);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (index == 0) {
            canvas.drawCircle(-2, -2, 4.5f, paint);
            canvas.drawLine(2, 2, 7, 7, paint);
        } else if (index == 8) {
            Path home = new Path();
            home.moveTo(-8, -1);
            home.lineTo(0, -8);
            home.lineTo(8, -1);
            home.moveTo(-6, -2);
            home.lineTo(-6, 7);
            home.lineTo(-2, 7);
            home.lineTo(-2, 2);
            home.lineTo(2, 2);
            home.lineTo(2, 7);
            home.lineTo(6, 7);
            home.lineTo(6, -2);
            canvas.drawPath(home, paint);
        } else if (index == 1) {
            canvas.drawRoundRect(-8, -6, 8, 6, 0.5f, 0.5f, paint);
            canvas.drawLine(-3, 8, 3, 8, paint);
            canvas.drawLine(0, 6, 0, 8, paint);
        } else if (index == 2) {
            canvas.drawRoundRect(-8, -2, 8, 7, 1, 1, paint);
            canvas.drawLine(-8, -5, 7, -8, paint);
            for (int i = 0; i < 4; i++) {
                canvas.drawLine(-7 + i * 4, -8, -5 + i * 4, -5, paint);
            }
        } else if (index == 3) {
            canvas.drawRoundRect(-5, -7, 8, 5, 1, 1, paint);
            canvas.drawLine(-8, -4, -8, 8, paint);
            canvas.drawLine(-8, 8, 4, 8, paint);
            // Switches to fill only for the triangle; the outline above was already stroked.
            paint.setStyle(Paint.Style.FILL);
            android.graphics.Path play = new android.graphics.Path();
            play.moveTo(-1, -4);
            play.lineTo(5, -1);
            play.lineTo(-1, 3);
            play.close();
            canvas.drawPath(play, paint);
        } else if (index == 4) {
            canvas.drawRoundRect(-8, -6, 8, 6, 1, 1, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(6.5f);
            canvas.drawText("DVR", -6.7f, 2.5f, paint);
        } else if (index == 5) {
            android.graphics.Path flag = new android.graphics.Path();
            flag.moveTo(-5, -7);
            flag.lineTo(5, -7);
            flag.lineTo(5, 7);
            flag.lineTo(0, 4);
            flag.lineTo(-5, 7);
            flag.close();
            canvas.drawPath(flag, paint);
        } else {
            canvas.drawCircle(0, 0, 5.5f, paint);
            canvas.drawCircle(0, 0, 2, paint);
            // Spokes every 45°, running from radius 6 to radius 8.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4d;
                canvas.drawLine((float) Math.cos(a) * 6, (float) Math.sin(a) * 6,
                        (float) Math.cos(a) * 8, (float) Math.sin(a) * 8, paint);
            }
        }
        // Resets to fill because the next row's pill is drawn with this shared paint right after.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Extra width beyond the 56 px collapsed rail, from 0 to 164 px.
     */
    float offset() {
        return progress * 164f;
    }
}
