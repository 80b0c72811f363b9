/*
 * Hides a channel swap behind a still overlay on the player. change() copies a downscaled frame
 * from the video surface, or shows plain black when the blackSwitch setting is on, and then runs
 * the swap. rendered() removes the overlay once new output has drawn, and clear() cancels
 * everything pending. The request counter lets an older change's callbacks see that they are
 * stale.
 */
package com.lorlatra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

/** Covers the short output transition with a still frame while video media-items are swapped. */
final class ChannelFrame {
    final PlayerView view;
    final ImageView image;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every change() and clear() increments this, so a copy or timeout from an earlier change does
     * nothing.
     */
    int request;
    /**
     * Set once a swap has run, so rendered() only removes the overlay after a swap and never
     * during capture.
     */
    boolean waiting;

    ChannelFrame(PlayerView view) {
        this.view = view;
        image = new ImageView(view.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        image.setVisibility(View.GONE);
        view.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void change(Runnable swap) {
        if (view.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("blackSwitch", false)) {
            // Black mode shows the empty black image right away and skips the frame copy.
            clear(); image.setVisibility(View.VISIBLE); waiting = true; swap.run(); return;
        }
        int token = ++request;
        // Keep an existing copy instead of copying the video surface over it.
        if (image.getVisibility() == View.VISIBLE) {
            waiting = true; swap.run(); return;
        }
        View surfaceView = view.getVideoSurfaceView();
        // PixelCopy from a SurfaceView needs API 26. A surface of another kind, or one with zero
        // size, can't be copied, so the swap runs without a still.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(surfaceView instanceof SurfaceView)
                || surfaceView.getWidth() == 0 || surfaceView.getHeight() == 0) {
            waiting = true; swap.run(); return;
        }
        // The width is fixed at 640 and the height keeps the aspect ratio, so 1920x1080 gives
        // 640x360; max(1, ...) keeps the height above zero.
        Bitmap bitmap = Bitmap.createBitmap(640,
                Math.max(1, surfaceView.getHeight() * 640 / surfaceView.getWidth()), Bitmap.Config.ARGB_8888);
        // The timeout and the copy callback share this flag, so only whichever comes first runs
        // the swap.
        boolean[] finished = {false};
        Runnable timeout = () -> {
            if (token != request || finished[0]) return;
            finished[0] = true; waiting = true; swap.run();
        };
        // If the copy hasn't answered within 250 ms, the swap goes ahead with no still.
        main.postDelayed(timeout, 250L);
        // A failed copy still runs the swap but leaves the image hidden, and a thrown request
        // falls through to the timeout path at once.
        try { PixelCopy.request((SurfaceView) surfaceView, bitmap, result -> {
            if (token != request || finished[0]) return;
            finished[0] = true; main.removeCallbacks(timeout);
            if (result == PixelCopy.SUCCESS) { image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE); }
            waiting = true; swap.run();
        }, main); } catch (RuntimeException failure) { timeout.run(); }
    }

    void rendered() { if (waiting) { waiting = false; image.setVisibility(View.GONE); image.setImageDrawable(null); } }
    void clear() { request++; waiting = false; main.removeCallbacksAndMessages(null); image.setVisibility(View.GONE); image.setImageDrawable(null); }
}
