package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry here serves: it only writes what
 * the app reports to Logcat.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Unlike Crashlytics, nothing reaches crash reports.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
