/*
 * Checks the start-up message check of MainActivity by writing a motd.json into the server's motd
 * folder before each start. start records the server's motd request count, starts the activity,
 * waits until a new request arrives and then waits another 500 ms so the reply can be handled
 * before the test looks at dialogs, snackbars or logs. Dates are written as "yyyy-MM-dd_HH:mm"
 * relative to now, so each validity window is decided by hours. Errors show nothing on screen and
 * are found by loggedContaining in Robolectric's log.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The message-of-the-day check MainActivity runs on start, against the stand-in update server.
 */
public class MotdTest extends AppTest {

    private void motd(String json) throws Exception {
        // The file goes under "android/<package name>/motd.json"; mkdirs creates the folders for
        // the first test that writes one, and the JSON is stored as UTF-8.
        File file = new File(server.motdFolder(), "android/de.selnodor.directupload/motd.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    private static String hoursAgo(int hours) {
        // Only minutes are kept, e.g. hoursAgo(49) is the current minute 49 hours back, one hour
        // past a two-day validity.
        return new SimpleDateFormat("yyyy-MM-dd_HH:mm").format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)));
    }

    /**
     * Starts MainActivity and lets its check finish.
     */
    private MainActivity start() {
        // Reading the counter before starting means a request left over from an earlier start in
        // the same test cannot end the wait.
        int asked = server.motdRequests();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> server.motdRequests() > asked);
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        return activity;
    }

    private static boolean loggedContaining(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Both the message and the throwable's message are searched; String.valueOf turns a
            // null throwable message into "null" so contains cannot throw.
            if (item.msg.contains(text) || (item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewMessageIsShownOnceInTheDevicesLanguage() throws Exception {
        // The expected "Howdy" shows that the entry keyed "us" wins over both the plain message
        // and the "de" entry on Robolectric's default device.
        motd("{\"id\": 7, \"message\": \"Hello\", \"localizedMessages\": {\"us\": \"Howdy\", \"de\": \"Hallo\"}, \"date\": \"" + hoursAgo(1)
                + "\", \"validityDays\": 1, \"minimumVersionCode\": 1, \"latestVersionCode\": 503}");
        MainActivity activity = start();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.motd_check_message_title) + ": Howdy", shadowOf(shown).getTitle() + ": " + shadowOf(shown).getMessage());

        // A second start with the same message id 7 shows no new dialog, so the latest dialog is
        // still the first one.
        start();
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anExpiredMessageShowsNothing() throws Exception {
        // A message 49 hours old with a two-day validity expired an hour ago, so nothing is shown.
        motd("{\"id\": 7, \"message\": \"Hello\", \"date\": \"" + hoursAgo(49) + "\", \"validityDays\": 2, \"minimumVersionCode\": 1, \"latestVersionCode\": 1}");
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMinimumVersionAboveThisBuildAsksForTheUpdate() throws Exception {
        // A minimumVersionCode of 510 is above this build, so a mandatory update dialog appears;
        // its positive button opens the Play Store URL for the package, and no optional-update
        // snackbar is shown alongside it.
        motd("{\"id\": 0, \"date\": \"" + hoursAgo(1) + "\", \"minimumVersionCode\": 510, \"latestVersionCode\": 510}");
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.motd_check_update_mandatory_msg), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.motd_check_play_store_url, "de.selnodor.directupload")), store.getData());
        assertTrue(texts(activity).indexOf(activity.getString(R.string.motd_check_update_optional)) < 0);
    }

    @Test
    public void aLatestVersionAboveThisBuildOffersItInASnackbar() throws Exception {
        // A message that only announces the version has no date.
        motd("{\"id\": 0, \"minimumVersionCode\": 1, \"latestVersionCode\": 504}");
        // A latestVersionCode of 504 is above this build while the minimum is met, so only the
        // snackbar appears and no dialog.
        MainActivity activity = start();
        assertTrue(texts(activity).contains(activity.getString(R.string.motd_check_update_optional)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aServerErrorOrABadDateIsOnlyLogged() throws Exception {
        // No motd.json has been written yet, so the server answers 404 and only the log shows it.
        // The second message's date "yesterday" does not match the date format, and the log names
        // that value while no dialog is shown.
        start();
        assertTrue(loggedContaining("Error received! 404"));

        motd("{\"id\": 8, \"message\": \"Hello\", \"date\": \"yesterday\", \"validityDays\": 2}");
        start();
        assertTrue(loggedContaining("yesterday"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
