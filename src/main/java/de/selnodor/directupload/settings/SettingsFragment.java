/*
 * Drives the settings screen: it shows each stored value as its preference summary, checks the
 * email entry, and logs in in the background to fill the gallery list. onStart refreshes the
 * summaries, registers the change listener and may start a gallery load, and onPause unregisters
 * the listener, so change handling only runs between those two calls. When the username or
 * password changes to non-blank values, LoadGalleriesTask logs in through the shared
 * DirectUploadClient. On success it writes the returned gallery names into the gallery
 * ListPreference.
 */
package de.selnodor.directupload.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import de.selnodor.directupload.MainActivity;
import de.selnodor.directupload.R;
import de.selnodor.directupload.Screen;
import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.http.LoginException;
import de.selnodor.directupload.model.NamedItem;
import de.selnodor.core.exception.AbortedException;
import de.selnodor.core.exception.ApiException;
import de.selnodor.common.util.UiHelper;
import timber.log.Timber;

import java.util.Collections;
import java.util.List;

public class SettingsFragment extends com.github.machinarius.preferencefragment.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
   /**
    * Default shared preferences of the application context, set in onCreate; the task writes
    * through it, while several reads go through getPreferenceManager().getSharedPreferences().
    */
   private SharedPreferences preferences;

   private MainActivity getMainActivity() {
      // The cast requires the host activity to be MainActivity; onResume depends on it for the
      // action bar and screen tracking.
      return (MainActivity)this.getActivity();
   }

   /**
    * Sets each summary to the stored value, or to a hint string when the value is empty, and then
    * enables or disables the gallery list.
    */
   private void updateSummaries() {
      this.findPreference(this.getString(R.string.pref_key_resize_resolution)).setSummary(this.preferences.getString(this.getString(R.string.pref_key_resize_resolution), this.getString(R.string.pref_summary_resize_resolution)));
      // The email is trimmed first, so a value of only spaces shows the hint rather than the
      // spaces.
      if ("".equals(this.preferences.getString(this.getString(R.string.pref_key_email), "").trim())) {
         this.findPreference(this.getString(R.string.pref_key_email)).setSummary(this.getString(R.string.pref_summary_email));
      } else {
         this.findPreference(this.getString(R.string.pref_key_email)).setSummary(this.preferences.getString(this.getString(R.string.pref_key_email), this.getString(R.string.pref_summary_email)));
      }

      String tmp = this.preferences.getString(this.getString(R.string.pref_username_key), null);
      if (tmp == null || tmp.length() == 0) {
         tmp = this.getString(R.string.pref_username_comment);
      }

      this.findPreference(this.getString(R.string.pref_username_key)).setSummary(tmp);
      tmp = this.preferences.getString(this.getString(R.string.pref_password_key), null);
      if (tmp != null && tmp.length() != 0) {
         // Show the password as asterisks of the same length, at most 69
         tmp = "*********************************************************************".substring(0, Math.min(tmp.length(), 69));
      } else {
         tmp = this.getString(R.string.pref_password_comment);
      }

      this.findPreference(this.getString(R.string.pref_password_key)).setSummary(tmp);
      tmp = this.preferences.getString(this.getString(R.string.pref_gallery_name_key), null);
      if (tmp == null || tmp.length() == 0) {
         tmp = this.getString(R.string.pref_gallery_name_comment);
      }

      this.findPreference(this.getString(R.string.pref_gallery_name_key)).setSummary(tmp);
      String username = this.getPreferenceManager().getSharedPreferences().getString(this.getString(R.string.pref_username_key), null);
      String password = this.getPreferenceManager().getSharedPreferences().getString(this.getString(R.string.pref_password_key), null);
      // The gallery list is enabled only when both username and password are non-empty; unlike
      // onStart, this check does not trim them.
      this.findPreference(this.getString(R.string.pref_gallery_name_key)).setEnabled(username != null && password != null && username.length() != 0 && password.length() != 0);
      String autoActionPref = this.getPreferenceManager().getSharedPreferences().getString(this.getString(R.string.pref_key_auto_action), null);
      String[] autoActionLabels = this.getResources().getStringArray(R.array.array_auto_actions_labels);
      String[] autoActionValues = this.getResources().getStringArray(R.array.array_auto_actions_values);
      // The first label is the fallback for an unset or unknown value; the loop replaces it with
      // the label at the index whose value matches. The labels and values arrays are paired by
      // index, so the values array must not be longer than the labels array.
      this.findPreference(this.getString(R.string.pref_key_auto_action)).setSummary(autoActionLabels[0]);

      for(int i = 0; i < autoActionValues.length; ++i) {
         if (autoActionValues[i].equals(autoActionPref)) {
            this.findPreference(this.getString(R.string.pref_key_auto_action)).setSummary(autoActionLabels[i]);
         }
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
      // The preferences must be inflated from XML here, before any findPreference call in
      // updateSummaries or onStart.
      this.addPreferencesFromResource(R.xml.preferences);
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
   }

   @Override
   public void onStart() {
      super.onStart();
      this.updateSummaries();
      // Registered here and unregistered in onPause(), so changes are handled only between these two
      // calls.
      this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
      // Galleries are fetched only while the list holds at most one entry, and only when both
      // credentials are non-blank after trimming.
      if (((ListPreference)this.findPreference(this.getString(R.string.pref_gallery_name_key))).getEntries().length <= 1) {
         String user = this.getPreferenceManager().getSharedPreferences().getString(this.getString(R.string.pref_username_key), "");
         String pass = this.getPreferenceManager().getSharedPreferences().getString(this.getString(R.string.pref_password_key), "");
         if (user.trim().length() > 0 && pass.trim().length() > 0) {
            (new LoadGalleriesTask()).execute(new String[]{user, pass});
         }
      }

   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      String usernameKey = this.getString(R.string.pref_username_key);
      // A change to either credential starts a fresh login, provided both values are non-blank.
      if (key.equals(this.getString(R.string.pref_password_key)) || key.equals(usernameKey)) {
         String user = sharedPreferences.getString(this.getString(R.string.pref_username_key), "");
         String pass = sharedPreferences.getString(this.getString(R.string.pref_password_key), "");
         if (user.trim().length() > 0 && pass.trim().length() > 0) {
            (new LoadGalleriesTask()).execute(new String[]{user, pass});
         }
      }

      if (key.equals(this.getString(R.string.pref_key_email)) && !"".equals(sharedPreferences.getString(this.getString(R.string.pref_key_email), "").trim()) && !sharedPreferences.getString(this.getString(R.string.pref_key_email), "").matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
         UiHelper.showError(this.getActivity(), R.string.error_invalid_email);
         // Putting null removes the key and commits at once; the removal calls this listener again
         // for the email key, and the now empty value skips the check.
         sharedPreferences.edit().putString(this.getString(R.string.pref_key_email), null).commit();
      }

      // Runs for every key so any changed value shows in its summary at once.
      this.updateSummaries();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The action bar and the current screen are set on each resume, because other screens of the
      // same activity may have changed them.
      this.getMainActivity().getSupportActionBar().setTitle(R.string.title_general);
      this.getMainActivity().getSupportActionBar().setSubtitle(R.string.title_preferences);
      this.getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      this.getMainActivity().setCurrentScreen(Screen.SETTINGS);
      UiHelper.refreshActivity(this.getActivity());
   }

   @Override
   public void onPause() {
      super.onPause();
      this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   }

   /**
    * Logs in with {user, pass} on a background thread and returns the account's galleries, or null
    * when the login fails or is aborted.
    */
   private class LoadGalleriesTask extends AsyncTask<String, Void, List<NamedItem>> {
      private final ProgressDialog progressDialog;

      private LoadGalleriesTask() {
         // The dialog is built with the fragment's activity when the task is constructed, before
         // execute is called.
         this.progressDialog = new ProgressDialog(SettingsFragment.this.getActivity());
      }

      @Override
      protected List<NamedItem> doInBackground(String... loginData) {
         // The shared client is reset before each login attempt.
         DirectUploadClient.getInstance().reset();
         String user = loginData[0];
         String pass = loginData[1];

         try {
            return DirectUploadClient.getInstance().login(user, pass);
         } catch (LoginException e) {
            UiHelper.showErrorDetail(SettingsFragment.this.getActivity(), R.string.pref_check_login_msg_error, e.getMessage());
            Timber.e(e);
            // Removing the stored password after a rejected login fires the change listener while
            // it is registered; the empty password then starts no new login, and the summary
            // returns to its hint.
            SettingsFragment.this.preferences.edit().remove(SettingsFragment.this.getString(R.string.pref_password_key)).apply();
         } catch (AbortedException e) {
            UiHelper.showMessage(SettingsFragment.this.getActivity(), R.string.action_aborted);
         } catch (ApiException e) {
            UiHelper.showErrorDetail(SettingsFragment.this.getActivity(), R.string.error_network, e.getMessage());
            Timber.e(e);
         }

         // Every handled failure returns null, so onPostExecute leaves the gallery list as it was.
         return null;
      }

      @Override
      protected void onPostExecute(List<NamedItem> response) {
         // Dismissing is wrapped in a try block so that a failure only gets logged.
         if (this.progressDialog.isShowing()) {
            try {
               this.progressDialog.dismiss();
            } catch (Exception e) {
               Timber.e(e, "Error dismissing dialog");
            }
         }

         // On success it confirms the login, shows a hint when there are no galleries, and then
         // replaces the list's contents.
         if (response != null) {
            Snackbar.make(SettingsFragment.this.getView(), R.string.pref_check_login_msg_ok, Snackbar.LENGTH_SHORT).show();
            if (response.size() == 0) {
               UiHelper.showDialog(SettingsFragment.this.getActivity(), R.string.message_title_hint, R.string.upload_no_galleries_hint);
            }

            SettingsFragment.this.updateSummaries();
            ListPreference listPreference = (ListPreference)SettingsFragment.this.findPreference(SettingsFragment.this.getString(R.string.pref_gallery_name_key));
            // Sorts by name, ignoring case, so the list is shown in that order.
            Collections.sort(response);
            String[] items = new String[response.size()];

            for(int i = 0; i < items.length; ++i) {
               items[i] = response.get(i).getName();
            }

            // Names serve as both entries and values, so the stored gallery preference holds the
            // displayed name itself.
            listPreference.setEntries(items);
            listPreference.setEntryValues(items);
         }

      }

      @Override
      protected void onPreExecute() {
         this.progressDialog.setMessage(SettingsFragment.this.getString(R.string.pref_check_login_msg));
         // Cancelling the dialog calls cancel() on the client; doInBackground then handles an
         // AbortedException if the client throws one.
         this.progressDialog.setCancelable(true);
         this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               DirectUploadClient.getInstance().cancel();
            }
         });
         // Touches outside the dialog do not cancel it, so only an explicit cancel such as the
         // back button stops the login.
         this.progressDialog.setCanceledOnTouchOutside(false);
         this.progressDialog.show();
      }
   }
}
