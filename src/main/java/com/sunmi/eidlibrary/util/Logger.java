package com.sunmi.eidlibrary.util;

import android.util.Log;

/**
 * Log output of the library, under one default tag unless a tag is given.
 */
public final class Logger {

    /**
     * warn has no overload that uses this default tag.
     */
    private static final String TAG = "EidSDK";

    private Logger() {
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        // Every level goes straight to android.util.Log with no filtering here.
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
