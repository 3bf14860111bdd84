/*
 * Reports app usage to Answers as custom, content view, login and purchase events, with each
 * static method building one event and logging it. Every public method first checks
 * isAnalyticsEnabled, so calls do nothing until Fabric is initialized with the Answers kit, and
 * callers need no guard of their own. The enums supply fixed values that reach the reports through
 * name().
 */
package de.selnodor.directupload.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

public class Analytics {

    /**
     * Constant names are sent verbatim via name() in logMenuItemClick, so renaming one changes the
     * reported value.
     */
    public enum MenuItem {
        DONATE,
        SETTINGS,
        ABOUT
    }

    /**
     * Sent through name() as the "Name" attribute of a "UserAction" event.
     */
    public enum UserAction {
        AdBlockMessageShown
    }

    /**
     * Reported through name() as the "BottomNavItem" attribute, so renaming a constant changes the
     * recorded value.
     */
    public enum BottomNavItem {
        UPLOADS,
        GALLERIES,
        SETTINGS
    }

    public static void logGalleryClicked() {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("GalleryClicked"));
        }
    }

    /**
     * Sent as a failed purchase whose "error_code" attribute is the code as a decimal string, so
     * 404 becomes "404".
     */
    public static void logError(int code) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logPurchase(new PurchaseEvent().putSuccess(false)
                    .putCustomAttribute("error_code", String.valueOf(code)));
        }
    }

    /**
     * Byte count, item count and resolution go as numeric attributes, while the scaled flag is
     * sent as the string "true" or "false".
     */
    public static void logMultiUpload(int itemCount, long bytes, boolean isScaled, long resolution) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("MultiUpload")
                    .putCustomAttribute("Bytes", bytes)
                    .putCustomAttribute("ItemCount", itemCount)
                    .putCustomAttribute("Scaled", String.valueOf(isScaled))
                    .putCustomAttribute("Resolution", resolution));
        }
    }

    public static void logSingleUpload(long bytes, boolean isScaled, long resolution) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("SingleUpload")
            .putCustomAttribute("Bytes", bytes)
            .putCustomAttribute("Scaled", String.valueOf(isScaled))
            .putCustomAttribute("Resolution", resolution));
        }
    }

    /**
     * Logs a purchase marked successful, with an item id read through the response's nested
     * fields. Any exception while reading them or logging goes to CrashReporter instead of
     * reaching the caller.
     */
    public static void logFailure(com.a.a.a.a.h response) {
        if(isAnalyticsEnabled()) {
            try {
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemId(response.e.c.c)
                        .putSuccess(true));
            } catch(Exception e) {
                CrashReporter.recordException(e);
            }
        }
    }

    public static void logUserAction(UserAction userAction) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("UserAction")
                    .putCustomAttribute("Name", userAction.name()));
        }
    }

    public static void logBottomNavClick(BottomNavItem item) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("BottomNavClick")
                    .putCustomAttribute("BottomNavItem", item.name()));
        }
    }

    public static void logMenuItemClick(MenuItem item) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("MenuItemClick")
                    .putCustomAttribute("MenuItem", item.name()));
        }
    }

    public static void logEvent(String eventName) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(eventName));
        }
    }

    public static void logLogin(boolean success) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logLogin(new LoginEvent()
                    .putSuccess(success));
        }
    }

    public static void logGalleryImageClicked() {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("GalleryImageClicked"));
        }
    }

    public static void logDelete(int deleteCount) {
        if(isAnalyticsEnabled()) {
            Answers.getInstance().logCustom(new CustomEvent("Delete")
                    .putCustomAttribute("ItemCount", deleteCount));
        }
    }

    /**
     * True only when Fabric has been initialized and the Answers kit is among its kits; both must
     * hold before any event is built.
     */
    private static boolean isAnalyticsEnabled() {
        return Fabric.isInitialized() &&
                Fabric.getKit(Answers.class) != null;
    }
}
