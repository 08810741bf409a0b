package com.briletix.adfalcon.android.sdk.util;

import android.util.Log;

/**
 * The SDK's log: every message goes out under one tag.
 */
public class AdfalconLogger {
    private static final String TAG = "AdFalcon";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception e) {
        // An exception with no message is logged by its toString instead, which still names its
        // class.
        Log.e(TAG, e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }
}
