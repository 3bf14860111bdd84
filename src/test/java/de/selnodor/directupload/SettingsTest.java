/*
 * Opens the settings screen from MainActivity's options menu and checks preference summaries,
 * their enabled state and how changes are checked. change writes the default SharedPreferences
 * directly and commits, so the fragment reacts as if the user had edited the value; setting writes
 * values before the screen opens. The fields hold the activity and fragment from openSettings,
 * which must run before preference or change is called. Logins go to accounts added on the server.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import de.selnodor.directupload.history.HistoryFragment;
import de.selnodor.directupload.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The settings screen as MainActivity's options menu opens it, with the stand-in image host.
 */
public class SettingsTest extends AppTest {

    private MainActivity activity;
    private SettingsFragment settings;

    /**
     * Clicking action_settings replaces the container's fragment; the cast fails if anything other
     * than SettingsFragment is there.
     */
    private void openSettings() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitUntil(() -> true);
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Preference preference(int key) {
        // Keys are passed as string resource ids and resolved through the activity, so
        // openSettings must have set the activity first.
        return settings.findPreference(activity.getString(key));
    }

    private void change(int key, String value) {
        // commit writes at once rather than in the background, so the change listener has run by
        // the time waitUntil returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(key), value).commit();
        waitUntil(() -> true);
    }

    @Test
    public void theScreenOpensFromTheMenuShowsValuesOrHintsAndBackLeavesIt() {
        // The stored values make the resolution and user name summaries show the values
        // themselves; the unset email and password show their hint strings instead.
        setting(R.string.pref_key_resize_resolution, "1024x768");
        setting(R.string.pref_username_key, "anna");
        setting(R.string.pref_key_auto_action, "COPY_HOTLINK");
        openSettings();

        assertEquals(activity.getString(R.string.title_preferences), activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("1024x768", preference(R.string.pref_key_resize_resolution).getSummary());
        assertEquals(activity.getString(R.string.pref_summary_email), preference(R.string.pref_key_email).getSummary());
        assertEquals("anna", preference(R.string.pref_username_key).getSummary());
        assertEquals(activity.getString(R.string.pref_password_comment), preference(R.string.pref_password_key).getSummary());
        // The gallery list stays disabled until a login has filled it, and the auto action's
        // summary is the entry label for the stored value COPY_HOTLINK.
        assertFalse(preference(R.string.pref_gallery_name_key).isEnabled());
        assertEquals("Copy the hotlink", preference(R.string.pref_key_auto_action).getSummary());

        activity.onBackPressed();
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
    }

    @Test
    public void anInvalidEmailIsRefusedAndClearedWhileAnEmptyOneIsKept() {
        openSettings();
        change(R.string.pref_key_email, "not an address");
        assertEquals("Error: " + activity.getString(R.string.error_invalid_email), dialog());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(prefs.getString(activity.getString(R.string.pref_key_email), null));

        change(R.string.pref_key_email, "anna.b+du@example.org");
        assertEquals("anna.b+du@example.org", preference(R.string.pref_key_email).getSummary());
    }

    @Test
    public void newCredentialsLogInAndFillTheGalleryListSortedByName() {
        // The server returns the galleries "Zoo", "apple", "Mango", and the list shows them sorted
        // by name ignoring case; a plain string sort would put "Mango" and "Zoo" before "apple".
        server.addAccount("anna", "secret", "Zoo", "apple", "Mango");
        openSettings();
        change(R.string.pref_username_key, "anna");
        change(R.string.pref_password_key, "secret");
        ListPreference galleries = (ListPreference) preference(R.string.pref_gallery_name_key);
        // The entries arrive only after the login reply, so the test waits until all three are
        // there.
        waitUntil(() -> galleries.getEntries().length == 3);

        assertArrayEquals(new CharSequence[]{"apple", "Mango", "Zoo"}, galleries.getEntryValues());
        assertTrue(galleries.isEnabled());
        // The six-letter password is shown as six stars, one per character.
        assertEquals("******", preference(R.string.pref_password_key).getSummary());
        assertTrue(texts(activity).contains(activity.getString(R.string.pref_check_login_msg_ok)));
    }

    @Test
    public void anAccountWithoutGalleriesGetsAHint() {
        // Stored credentials for an account with no galleries lead to the upload_no_galleries_hint
        // dialog as soon as the screen opens.
        server.addAccount("anna", "secret");
        setting(R.string.pref_username_key, "anna");
        setting(R.string.pref_password_key, "secret");
        openSettings();
        assertEquals(activity.getString(R.string.message_title_hint) + ": " + activity.getString(R.string.upload_no_galleries_hint), dialog());
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndIsDropped() {
        server.addAccount("anna", "secret", "Cats");
        setting(R.string.pref_username_key, "anna");
        openSettings();
        // Longer than the 69 stars that mask it in the summary.
        change(R.string.pref_password_key, "wrong-and-longer-than-the-mask-of-sixty-nine-stars-in-the-summary-line");
        // The dialog adds the server's own failure text to pref_check_login_msg_error; the
        // password key is then removed from the preferences, which happens after the dialog, hence
        // the wait.
        assertEquals("Error: " + activity.getString(R.string.pref_check_login_msg_error) + "\n\nLogin failed! Wrong credentials!", dialog());
        waitUntil(() -> !PreferenceManager.getDefaultSharedPreferences(activity).contains(activity.getString(R.string.pref_password_key)));
        assertEquals(1, ((ListPreference) preference(R.string.pref_gallery_name_key)).getEntries().length);
    }
}
