package de.selnodor.directupload.util;

public class CrashReporter {
    public static void recordException(Throwable t) {
        // Both checks must pass; otherwise the throwable is dropped without any record.
        if(a.a.a.a.c_2.j() &&
                a.a.a.a.c_2.a(com.crashlytics.android.a_2.class) != null) {
            com.crashlytics.android.a_2.a(t);
        }
    }
}
