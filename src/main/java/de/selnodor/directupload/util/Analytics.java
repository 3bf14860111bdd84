package de.selnodor.directupload.util;

import com.crashlytics.android.a.ab;
import com.crashlytics.android.a.b_2;
import com.crashlytics.android.a.m;
import com.crashlytics.android.a.v;
import com.crashlytics.android.a.x;

/**
 * Every log method does nothing unless isAnalyticsEnabled passes; only logFailure guards against
 * exceptions while logging.
 */
public class Analytics {

    public enum MenuItem {
        DONATE,
        SETTINGS,
        ABOUT
    }

    public enum UserAction {
        AdBlockMessageShown
    }

    public enum BottomNavItem {
        UPLOADS,
        GALLERIES,
        SETTINGS
    }

    public static void logGalleryClicked() {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("GalleryClicked"));
        }
    }

    /**
     * The code is sent as a string, not as a number.
     */
    public static void logError(int code) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new x().a(false)
                    .a("error_code", String.valueOf(code)));
        }
    }

    public static void logMultiUpload(int itemCount, long bytes, boolean isScaled, long resolution) {
        if(isAnalyticsEnabled()) {
            // The flag is sent as the string "true" or "false", while counts and sizes stay
            // numeric.
            b_2.c().a(new m("MultiUpload")
                    .a("Bytes", bytes)
                    .a("ItemCount", itemCount)
                    .a("Scaled", String.valueOf(isScaled))
                    .a("Resolution", resolution));
        }
    }

    public static void logSingleUpload(long bytes, boolean isScaled, long resolution) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("SingleUpload")
            .a("Bytes", bytes)
            .a("Scaled", String.valueOf(isScaled))
            .a("Resolution", resolution));
        }
    }

    public static void logFailure(com.a.a.a.a.h response) {
        if(isAnalyticsEnabled()) {
            try {
                // The response field chain can throw; this is reported as a crash instead of
                // reaching the caller.
                b_2.c().a(new x()
                        .a(response.e.c.c)
                        .a(true));
            } catch(Exception e) {
                CrashReporter.recordException(e);
            }
        }
    }

    public static void logUserAction(UserAction userAction) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("UserAction")
                    .a("Name", userAction.name()));
        }
    }

    public static void logBottomNavClick(BottomNavItem item) {
        if(isAnalyticsEnabled()) {
            // The enum constant's name is sent, so renaming a constant changes the reported value.
            b_2.c().a(new m("BottomNavClick")
                    .a("BottomNavItem", item.name()));
        }
    }

    public static void logMenuItemClick(MenuItem item) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("MenuItemClick")
                    .a("MenuItem", item.name()));
        }
    }

    public static void logEvent(String eventName) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new ab()
                    .a(eventName));
        }
    }

    public static void logToggle(boolean state) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new v()
                    .a(state));
        }
    }

    public static void logGalleryImageClicked() {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("GalleryImageClicked"));
        }
    }

    public static void logDelete(int deleteCount) {
        if(isAnalyticsEnabled()) {
            b_2.c().a(new m("Delete")
                    .a("ItemCount", deleteCount));
        }
    }

    /**
     * Checked on every call, so a later change in either condition takes effect on the next event.
     */
    private static boolean isAnalyticsEnabled() {
        return a.a.a.a.c_2.j() &&
                a.a.a.a.c_2.a(b_2.class) != null;
    }
}
