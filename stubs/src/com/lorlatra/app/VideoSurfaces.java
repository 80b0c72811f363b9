package com.lorlatra.app;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The surface a SurfaceView has on a device, which Robolectric's SurfaceView shadow lacks (its holder's surface is
 * null): a valid Surface of Robolectric's native ImageReader (needs @GraphicsMode(NATIVE)). With it the app's
 * PlayerViews hand the player a surface, so decoded frames count as rendered. Use with
 * {@code @Config(shadows = VideoSurfaces.class)}.
 */
@Implements(SurfaceView.class)
public class VideoSurfaces extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private ImageReader reader;

        @Override public Surface getSurface() {
            if (reader == null) reader = ImageReader.newInstance(320, 180, PixelFormat.RGBA_8888, 2);
            return reader.getSurface();
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, 320, 180);
        }
    };

    @Implementation @Override protected SurfaceHolder getHolder() {
        return holder;
    }
}
