/*
 * Abstract JUnit base run by AppTestRunner under Robolectric. Before each test it clears the app's
 * singletons, starts and empties StandInServer, and registers Picasso's content provider. Its
 * static helpers write settings, drive the main looper until a condition holds, build images and
 * share intents, and read back dialogs, log lines and visible texts. With these, tests can act and
 * check the way a user would.
 */
package de.selnodor.directupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.model.UploadHistoryDb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * What the tests and the start example share: the app started as a new process would start it,
 * the stand-in server, waiting for background work, images to share and the texts a user sees.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    /**
     * Started anew by startApp before each test; tests add their accounts and images to it.
     */
    protected StandInServer server;

    @Before
    public void startApp() throws Exception {
        // The app's singletons would outlive a test in Robolectric's sandbox.
        for (Class<?> type : new Class<?>[]{UploadHistoryDb.class, DirectUploadClient.class}) {
            // Each listed class must have a static field named instance; if one is missing,
            // NoSuchFieldException fails every test.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because the field is static, and the value null drops the
            // previous test's instance.
            instance.set(null, null);
        }
        server = StandInServer.start();
        server.clear();
        // Robolectric starts no manifest providers; the phone starts Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void setting(int key, Object value) {
        // Writes straight to the default preferences the app reads, with the string resource as
        // the key name.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        String name = RuntimeEnvironment.getApplication().getString(key);
        // Booleans are stored as booleans; every other value is cast to String, so an Integer, for
        // example, throws ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            editor.putString(name, (String) value);
        }
        // commit() writes synchronously, so the value is in place before the test's next line
        // reads it.
        editor.commit();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time and is checked before each round.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Idling runs everything posted to the main looper, such as UiHelper's runOnUiThread
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds, so any main-thread work it triggered has also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A JPEG or PNG image of that size, in a new temporary file named by the format.
     */
    public static File image(int width, int height, String format) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so both the JPEG and the PNG writer accept it.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // One pixel per column along the diagonal; for 16 by 8, x = 15 gives row 15 * 8 / 16 =
            // 7, the last row, so y always stays inside the image.
            image.setRGB(x, x * height / width, 0xff8800);
        }
        // The suffix is the format name, such as "jpg" or "png", which ImageIO.write also takes as
        // its format.
        File file = File.createTempFile("photo", "." + format);
        ImageIO.write(image, format, file);
        return file;
    }

    /**
     * A copy of the JPEG file with an EXIF orientation tag (1 normal, 6, 3 or 8 rotated).
     */
    public static File withOrientation(File jpeg, int orientation) throws Exception {
        byte[] image = java.nio.file.Files.readAllBytes(jpeg.toPath());
        byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        File file = File.createTempFile("rotated", ".jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // The file's first two bytes, the JPEG start marker, are copied first; the EXIF
            // segment follows, then the rest of the original file, unchanged.
            out.write(image, 0, 2);
            out.write(exif);
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    /**
     * Waits for an error or hint dialog and returns its title and message.
     */
    public static String dialog() {
        // ProgressDialog extends AlertDialog, so it is skipped in order to wait for the dialog
        // that carries the message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returned as "title: message", for example "Error: Login failed!".
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * The last message logged under the tag, or "".
     */
    public static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Only the message of the newest entry is returned; its throwable and level are dropped.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /**
     * The share intent another app sends: ACTION_SEND for one file, ACTION_SEND_MULTIPLE for more.
     */
    public static Intent share(File... files) {
        Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // file URIs, which FileNameUtils.getPath resolves directly to their path.
            uris.add(Uri.fromFile(file));
        }
        if (files.length == 1) {
            // One file goes in as a single Uri extra, several as a parcelable list.
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /**
     * The texts of the visible text views, one a line.
     */
    public static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        // Starting at the decor view takes in every view in the window, the action bar included.
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view ends the walk for its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text add no line; the others add their text and a newline, in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
