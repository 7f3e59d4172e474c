/*
 * Rebuilds getKeys by reflection: each public static Key field of CameraCharacteristics is tried
 * against the real object, and only keys that yield a value are listed.
 */
package com.altetia.streamer.device;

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
 * Device stand-in (tests and the start only): a camera's characteristics list the keys it has
 * values for, as a camera HAL reports them. Robolectric's own getKeys() fails on characteristics
 * built through its shadow, so the app's camera reading would stop at the first key.
 */
@Implements(CameraCharacteristics.class)
public class ShadowCameraCharacteristicsKeys extends ShadowCameraCharacteristics {
    @RealObject
    private CameraCharacteristics real;

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        for (Field f : CameraCharacteristics.class.getFields()) {
            // getFields yields only public fields, and the exact-type test skips any field
            // declared as a Key subclass.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == CameraCharacteristics.Key.class) {
                try {
                    CameraCharacteristics.Key<?> key = (CameraCharacteristics.Key<?>) f.get(null);
                    // A key whose value is null counts as absent.
                    if (real.get(key) != null) {
                        keys.add(key);
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // a key this device does not carry
                }
            }
        }
        // Gives an empty list when no key has a value.
        return keys;
    }
}
