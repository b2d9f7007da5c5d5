// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves; its
// log calls write to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * The crash-report kit. Nothing is reported; log lines go to android.util.Log.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
