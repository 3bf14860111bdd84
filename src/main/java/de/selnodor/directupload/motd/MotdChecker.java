/*
 * Fetches a message-of-the-day JSON for the app's package and reacts to it on screen. The
 * constructor builds the API client once, and checkMotd enqueues the request. handleMotd compares
 * the response's version codes with this build and offers either a mandatory update dialog or an
 * optional update snackbar. Separately, it shows the message text at most once per id, keeping the
 * last shown id in the default shared preferences. Both update prompts lead to openPlayStore.
 */
package de.selnodor.directupload.motd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selnodor.directupload.R;
import de.selnodor.directupload.util.CrashReporter;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This class is used to check the {@link MotdApi} for a "message of the day" and deliver the results to the user.
 */
public class MotdChecker {

    /**
     * Built once in the constructor and reused by every checkMotd call.
     */
    private MotdApi api;

    public MotdChecker(Context context) {
        initApi(context);
    }

    /**
     * Full request and response bodies are logged only when the FLAG_DEBUGGABLE bit is set in the
     * application flags. Dates in the JSON must match the yyyy-MM-dd_HH:mm pattern. A body Gson
     * cannot convert reaches onFailure instead of onResponse.
     */
    private void initApi(Context context) {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();


        // Only use logger when building still in debug mode
        final boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (debuggable)
            builder.addInterceptor(logging);

        final OkHttpClient httpClient = builder
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd_HH:mm")
                .create();

        final Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://updates.example")
                .build();

        api = retrofit.create(MotdApi.class);
    }

    /**
     * Defaults to 0 when nothing is stored, so on first run any message with a positive id counts
     * as new.
     */
    private long getLastShownMessageId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(context.getString(R.string.motd_pref_last_shown_message_id), 0);
    }

    private void saveLastShownMessageId(Context context, long id) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, so saving does not block the thread that shows the dialog.
        prefs.edit()
                .putLong(context.getString(R.string.motd_pref_last_shown_message_id), id)
                .apply();
    }

    /**
     * Returns at once, and Retrofit delivers the callbacks on the Android main thread, where the
     * dialogs and snackbar are shown. Error statuses, empty bodies and network or parse failures
     * are only logged, so the user sees nothing in those cases.
     */
    public void checkMotd(final AppCompatActivity activity, final View view) {
        api
                .loadMotd(activity.getPackageName())
                .enqueue(new Callback<MotdMessage>() {
                    @Override
                    public void onResponse(Call<MotdMessage> call, Response<MotdMessage> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            handleMotd(activity, view, response.body());
                        } else {
                            timber.log.Timber.d("Error received! %s", response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<MotdMessage> call, Throwable e1) {
                        timber.log.Timber.e(e1);
                    }
                });
    }

    /**
     * The update checks and the message check are independent, so one response can raise an update
     * prompt and also show its text. With this build's code 503: a minimum of 504 gives the
     * mandatory dialog; a minimum of 500 with a latest of 510 gives only the snackbar; both at or
     * below 503 give no prompt.
     */
    private void handleMotd(AppCompatActivity activity, View view, MotdMessage message) {
        // Version code of this build
        final long currentVersionCode = 503;

        // Handle updates
        if (message.getMinimumVersionCode() > currentVersionCode) {
            showMandatoryUpdateDialog(activity);
        } else if (message.getLatestVersionCode() > currentVersionCode) {
            showOptionalUpdateSnackbar(view);
        }

        // Show message
        if (message.isValid() && message.getId() > getLastShownMessageId(activity)) {

            // Falls back to the plain message when the localized map has no entry for the default
            // locale's lowercase country code.
            showMessageDialog(activity, message.hasLocalizedMessage() ? message.getLocalizedMessage() : message.getMessage());
            // Saved only after showing. If the stored id is 7, a message with id 8 is shown and 8
            // is stored, and every later check skips it until a higher id arrives.
            saveLastShownMessageId(activity, message.getId());
        }
    }

    private void showMandatoryUpdateDialog(final AppCompatActivity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog can be cancelled or declined, and no state is stored for it, so it comes back
        // on every check while the minimum version code stays above this build.
        builder.setCancelable(true)
                .setMessage(R.string.motd_check_update_mandatory_msg)
                .setTitle(R.string.motd_check_update_mandatory_title)
                .setPositiveButton(R.string.motd_check_button_play_store, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                        openPlayStore(activity);
                    }
                })
                .setNegativeButton(R.string.motd_check_button_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showMessageDialog(AppCompatActivity activity, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true)
                .setMessage(message)
                .setTitle(R.string.motd_check_message_title)
                .setPositiveButton(R.string.motd_check_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void showOptionalUpdateSnackbar(View view) {
        // Shown for 5000 milliseconds; its action opens the store URL through the tapped view's
        // context.
        final Snackbar snackbar = Snackbar.make(view, R.string.motd_check_update_optional, 5000);
        snackbar.setAction(R.string.motd_check_button_play_store, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPlayStore(view.getContext());
                    }
                })
                .show();
    }

    /**
     * The URL is formatted from a string resource and the package name. Any exception from
     * starting the activity, for example when no app handles the view intent, is reported and
     * logged instead of crashing the caller.
     */
    private void openPlayStore(Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(context.getString(R.string.motd_check_play_store_url, context.getPackageName())));
            context.startActivity(intent);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            timber.log.Timber.e(e);
        }
    }
}
