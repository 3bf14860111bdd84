/*
 * Reads and writes typed app settings in the preference store inherited from BasePreferences: each
 * method resolves its key from a string resource and then gets or puts one value. Reads return a
 * fixed default when the key is absent, and writes go through edit().apply(). Some keys are
 * resolved through appContext and others through context, and both fields come from the base
 * class.
 */
package de.selnodor.directupload.settings;

import android.content.Context;
import android.text.TextUtils;

import de.selnodor.common.util.BasePreferences;
import de.selnodor.directupload.R;
import de.selnodor.directupload.model.LinkCopyAction;

public class AppPreferences extends BasePreferences {
   public AppPreferences(final Context appContext) {
      super(appContext);
   }

   public void setIapRefreshTimestamp(final long ts) {
      this.prefs.edit().putLong(this.appContext.getString(R.string.pref_iap_refresh_timestamp), ts).apply();
   }

   public void setFirstStartDismissed(final boolean dismissed) {
      this.prefs.edit().putBoolean(this.context.getString(R.string.first_start_dismissed_pref), dismissed).apply();
   }

   public boolean isShowInfoInThumbnail() {
      return this.prefs.getBoolean(this.context.getString(R.string.pref_key_show_info_in_thumbnail), false);
   }

   public boolean isResizeEnabled() {
      return this.prefs.getBoolean(this.context.getString(R.string.pref_key_resize), true);
   }

   public boolean isRotateEnabled() {
      return this.prefs.getBoolean(this.context.getString(R.string.pref_key_rotate), false);
   }

   // The resolution is stored as "WIDTHxHEIGHT".
   public int getResizeWidth() {
      // Both resize getters parse the same stored string on their own; with the default
      // "1600x1200", split("x") gives ["1600", "1200"], so width is 1600 and height is 1200.
      final String screenSize = this.prefs.getString(this.context.getString(R.string.pref_key_resize_resolution), "1600x1200");
      final String[] parts = screenSize.split("x");
      return Integer.parseInt(parts[0]);
   }

   public int getResizeHeight() {
      final String screenSize = this.prefs.getString(this.context.getString(R.string.pref_key_resize_resolution), "1600x1200");
      final String[] parts = screenSize.split("x");
      return Integer.parseInt(parts[1]);
   }

   public String getEmail() {
      return this.prefs.getString(this.context.getString(R.string.pref_key_email), "");
   }

   public String getUsername() {
      return this.prefs.getString(this.context.getString(R.string.pref_username_key), "");
   }

   public String getPassword() {
      return this.prefs.getString(this.context.getString(R.string.pref_password_key), "");
   }

   public String getGalleryName() {
      return this.prefs.getString(this.context.getString(R.string.pref_gallery_name_key), "");
   }

   public LinkCopyAction getAutoAction() {
      // A missing value is read as null so it can be told apart from a stored string.
      String action = this.prefs.getString(this.context.getString(R.string.pref_key_auto_action), null);
      // A null or whitespace-only value falls back to DISPLAY_LINKS; any other value is uppercased
      // and must then equal an enum constant name, since valueOf throws IllegalArgumentException
      // otherwise.
      return action == null || action.trim().length() == 0 ? LinkCopyAction.DISPLAY_LINKS : LinkCopyAction.valueOf(action.toUpperCase());
   }

   public boolean hasCredentials() {
      // Both fields must be non-empty; TextUtils.isEmpty does not trim, so a value of only spaces
      // counts as set here.
      return !TextUtils.isEmpty(this.getUsername()) && !TextUtils.isEmpty(this.getPassword());
   }

   public long getIapRefreshTimestamp() {
      // Returns 0 until setIapRefreshTimestamp has stored a value.
      return this.prefs.getLong(this.appContext.getString(R.string.pref_iap_refresh_timestamp), 0L);
   }

   public boolean isTrackingEnabled() {
      // Tracking and Crashlytics both default to true, so they stay enabled until the user turns
      // them off.
      return this.prefs.getBoolean(this.appContext.getString(R.string.pref_enable_tracking_key), true);
   }

   public boolean isCrashlyticsEnabled() {
      return this.prefs.getBoolean(this.appContext.getString(R.string.pref_enable_crashlytics_key), true);
   }

   public boolean isFirstStartDismissed() {
      return this.prefs.getBoolean(this.context.getString(R.string.first_start_dismissed_pref), false);
   }
}
