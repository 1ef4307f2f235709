package com.sunmi.eidlibrary.util;

import android.os.Build;
import android.text.TextUtils;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * The device serial, or {@link Build#UNKNOWN} when the app may not read it.
     */
    public static String getSerial() {
        try {
            // From Android O the serial needs the phone-state permission and throws
            // SecurityException without it; before O the field is read.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    public static boolean isCompatible() {
        String serial = getSerial();
        // An empty serial or "unknown" counts as incompatible.
        return !TextUtils.isEmpty(serial) && !Build.UNKNOWN.equals(serial);
    }
}
