/*
 * Gives subclasses what they need to read and write settings: one application-wide Context and the
 * default SharedPreferences built from it.
 */
package de.selnodor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base of the app's settings: the default SharedPreferences and the application Context.
 */
public class BasePreferences {
   protected final Context context;
   protected final Context appContext;
   protected final SharedPreferences prefs;

   public BasePreferences(final Context appContext) {
      // Only the application Context is kept, so a passed Activity is not held by this object;
      // context and appContext end up as the same object.
      this.appContext = appContext.getApplicationContext();
      this.context = this.appContext;
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
   }
}
