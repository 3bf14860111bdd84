/*
 * Stand-in for the Crashlytics kit (not served): a recorded exception goes to the Android log
 * under the tag "Crashlytics", nothing else.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Recorded exception", throwable);
    }
}
