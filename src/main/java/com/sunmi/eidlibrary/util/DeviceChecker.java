package com.sunmi.eidlibrary.util;

import android.os.Build;

public final class DeviceChecker {

    private DeviceChecker() {
    }

    /**
     * A payment terminal is a device whose manufacturer is SUNMI: it carries the pay service that
     * the pay kernel binds to.
     */
    public static boolean isPayDevice() {
        // The comparison ignores case, and a null manufacturer gives false.
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
