package com.lorlatra.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws a zero-allocation outlined box for the currently playing channel row. */
final class PlayingChannelMarker {
    /**
     * The paint and path are reused on every draw. Each draw sets the color and style again,
     * stroke before fill.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();

    void draw(Canvas canvas, float left, float top, float right, float bottom, int color) {
        // Outline-only indicator with a small play triangle at the left edge.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        float cornerRadius = 5f;
        canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint);

        float centerY = (top + bottom) / 2f;
        paint.setStyle(Paint.Style.FILL);
        // rewind() clears the path but keeps its storage for reuse.
        triangle.rewind();
        // The triangle spans x from left+5 to left+15 and is 12 px tall, centred vertically in the
        // row.
        triangle.moveTo(left + 5f, centerY - 6f);
        triangle.lineTo(left + 15f, centerY);
        triangle.lineTo(left + 5f, centerY + 6f);
        triangle.close();
        canvas.drawPath(triangle, paint);
    }
}
