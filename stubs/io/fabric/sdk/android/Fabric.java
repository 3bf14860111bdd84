/*
 * Stand-in for the Fabric SDK core (not served): it only remembers which kits the app switched
 * on, so that Crashlytics and Answers can be asked for them. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<?>, Object> kits = new HashMap<>();
    private static boolean initialized;

    /**
     * Starts Fabric with the given kits, replacing those of an earlier start.
     */
    public static void with(Context context, Object... enabledKits) {
        // Fabric itself ignores a second with() and keeps the first kits.
        kits.clear();
        for (Object kit : enabledKits) {
            kits.put(kit.getClass(), kit);
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The kit of that class, or null when it was not switched on.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getKit(Class<T> kitClass) {
        // Null before with(); Fabric itself throws IllegalStateException there.
        return (T) kits.get(kitClass);
    }
}
