/*
 * Stand-in for the Fabric SDK core (not served): it only remembers which kits the app switched
 * on, so that Crashlytics and Answers can be asked for them. Nothing is sent anywhere.
 */
package a.a.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c_2 {

    private static final Map<Class<?>, Object> kits = new HashMap<>();
    private static boolean initialized;

    /**
     * Starts Fabric with the given kits, replacing those of an earlier start.
     */
    public static void a(Context context, Object... enabledKits) {
        kits.clear();
        for (Object kit : enabledKits) {
            kits.put(kit.getClass(), kit);
        }
        initialized = true;
    }

    public static boolean j() {
        return initialized;
    }

    /**
     * The kit of that class, or null when it was not switched on.
     */
    @SuppressWarnings("unchecked")
    public static <T> T a(Class<T> kitClass) {
        return (T) kits.get(kitClass);
    }
}
