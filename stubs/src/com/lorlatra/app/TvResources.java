package com.lorlatra.app;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A TV's framework configuration: config_defaultInTouchMode is false on TV devices (no touch screen), so a view
 * not yet attached to its window can take focus from the remote. Robolectric's framework resources carry the phone
 * value (true), which makes RecordingsActivity's focus restore in onCreate fail here and nowhere on a TV.
 */
@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) return false;
        return reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
