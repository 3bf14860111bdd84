/*
 * Sends a caught throwable to Crashlytics, doing nothing unless Fabric is initialized with the
 * Crashlytics kit.
 */
package de.selnodor.directupload.util;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {
    public static void recordException(Throwable t) {
        if(Fabric.isInitialized() &&
                Fabric.getKit(Crashlytics.class) != null) {
            Crashlytics.logException(t);
        }
    }
}
