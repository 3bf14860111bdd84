/*
 * Application subclass that plants the debug log tree, loads the settings once and starts the
 * Fabric kits those settings allow. Other code reaches the settings through
 * getInstance(context).getPreferences().
 */
package de.selnodor.directupload;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import de.selnodor.directupload.settings.AppPreferences;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class App extends Application {

    private AppPreferences preferences;

    public static App getInstance(Context context) {
        // The cast works only when the application object is this class.
        return (App) context.getApplicationContext();
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * Crash reporting and tracking are switched on as the settings say; a change takes effect on
     * the next start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        // Settings must be loaded before the kits are chosen, since the choice depends on them.
        preferences = new AppPreferences(this);

        List<Object> kits = new ArrayList<>();
        if (preferences.isCrashlyticsEnabled()) {
            kits.add(new Crashlytics());
        }
        if (preferences.isTrackingEnabled()) {
            kits.add(new Answers());
        }
        // When both settings are off, the list is empty and Fabric is started with no kits.
        Fabric.with(this, kits.toArray());
    }
}
