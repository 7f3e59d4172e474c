package com.altetia.mycaster.free.device;

import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in (tests only): a phone's camera lists the characteristics it has in getKeys().
 * Robolectric's getKeys() on the characteristics it builds fails (its metadata shadow cast), so
 * the app could read none of them; here it returns every CameraCharacteristics key that was set.
 */
@Implements(CameraCharacteristics.class)
public class CameraKeysShadow extends ShadowCameraCharacteristics {
    @RealObject
    private CameraCharacteristics characteristics;

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        for (Field field : CameraCharacteristics.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != CameraCharacteristics.Key.class) continue;
            try {
                CameraCharacteristics.Key<?> key = (CameraCharacteristics.Key<?>) field.get(null);
                if (characteristics.get(key) != null) keys.add(key);
            } catch (Exception notSet) {
                // a key the metadata can't answer is not listed
            }
        }
        return keys;
    }
}
