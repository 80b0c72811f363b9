/*
 * Paints one frame of a loading spinner: a grey track ring, an accent arc whose angle comes from
 * the uptime clock, and a centered label. Each call requests another redraw, so the spinner keeps
 * animating for as long as the host's drawing code keeps calling draw.
 */
package com.lorlatra.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws a spinning loading ring with a label below it.
 */
final class LoadingIndicator {
    static void draw(Canvas canvas, View host, float centerX, float centerY, int accent,
            String label) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF36413F);
        canvas.drawCircle(centerX, centerY, 22f, paint);
        paint.setColor(accent);
        // One full turn per second: uptime modulo 1000 times 0.36 maps 0 to 999 ms onto 0 to about
        // 360 degrees, so 500 ms gives 180.
        float spin = (SystemClock.uptimeMillis() % 1000L) * 0.36f;
        // A 100-degree accent arc drawn over the 22-pixel track ring.
        canvas.drawArc(new RectF(centerX - 22f, centerY - 22f, centerX + 22f, centerY + 22f),
                spin, 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(16f);
        paint.setColor(0xFFD6DDDA);
        canvas.drawText(label, centerX, centerY + 55f, paint);
        // A 32 ms delay gives roughly 30 frames per second.
        host.postInvalidateDelayed(32);
    }
}
