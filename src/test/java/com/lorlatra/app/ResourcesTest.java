/*
 * Checks that the resource ids carried in the app's R class and RecyclerView's R class name the
 * same resources in the table Robolectric builds. It also checks that the multiview video layout
 * inflates into a Media3 PlayerView with a SurfaceView, and that the in-app logo decodes to a
 * bitmap.
 */
package com.lorlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.ui.PlayerView;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Every id of the committed R classes names the same resource in the built table (anim and attr aside). */
    @Test
    public void committedIdsMatchTheResourceTable() throws Exception {
        // Counts every int field that is checked. The exact total of 24 below must change whenever
        // a checked resource is added or removed.
        int checked = 0;
        for (Class<?> r : new Class<?>[] {R.class, androidx.recyclerview.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                String name = type.getSimpleName();
                // anim and attr are left out, as the doc comment says. styleable is skipped as
                // well, since its fields are int arrays and attribute indexes rather than resource
                // ids.
                if (name.equals("anim") || name.equals("attr") || name.equals("styleable")) continue;
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() != int.class) continue;
                    // The fields are static, so they are read with a null receiver.
                    int expected = field.getInt(null);
                    // Checks both directions: the name gives the id here, and the id gives the
                    // name back just below.
                    assertEquals(name + "/" + field.getName(), expected,
                            context.getResources().getIdentifier(field.getName(), name, context.getPackageName()));
                    assertEquals(name + "/" + field.getName(), field.getName(),
                            context.getResources().getResourceEntryName(expected));
                    checked++;
                }
            }
        }
        assertEquals(24, checked);
    }

    @Test
    public void multiviewLayoutInflatesIntoPlayerViewAndLogoDecodes() {
        // The layout is inflated against a throwaway parent for its layout parameters, but it is
        // not attached.
        View pane = LayoutInflater.from(context).inflate(R.layout.hitfire_multiview_video, new FrameLayout(context), false);
        assertTrue(pane instanceof PlayerView);
        assertTrue(((PlayerView) pane).getVideoSurfaceView() instanceof android.view.SurfaceView);
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.in_app_logo);
        assertNotNull(logo);
        assertTrue(logo.getWidth() > 0);
    }
}
