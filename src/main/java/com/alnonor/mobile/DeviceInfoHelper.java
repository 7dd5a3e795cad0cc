package com.alnonor.mobile;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Facts about the device hardware.
 */
public class DeviceInfoHelper {

    /**
     * @return whether the device has a hardware camera (shutter) key
     */
    public static boolean cameraButtonExists() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
    }
}
