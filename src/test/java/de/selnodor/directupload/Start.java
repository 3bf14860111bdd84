/*
 * Runs as a program that starts the app in Robolectric and prints what the user would see. main
 * passes its arguments to the start test through the "start.images" system property, runs it with
 * JUnitCore, prints each failure's trace to standard error and exits with 0 on success, 1
 * otherwise. With no images the launcher intent opens MainActivity; with images they are shared
 * with UploadActivity, and the test waits for the upload and then opens whatever activity it
 * started. The screen texts, any open dialog, the latest toast and the clipboard are printed under
 * "== heading ==" lines.
 */
package de.selnodor.directupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import de.selnodor.directupload.upload.UploadActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example, with Robolectric as the phone and the stand-in server as the image host:
 * without arguments the launcher starts MainActivity; given image files, another app shares them
 * with UploadActivity. Prints what the user then sees.
 */
public class Start extends AppTest {

    public static void main(String[] args) {
        // JUnitCore creates the test class itself, so the paths reach it through a system property
        // joined by the platform's path separator.
        System.setProperty("start.images", String.join(File.pathSeparator, args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The "" default means no images were given, which keeps the launcher intent.
        String images = System.getProperty("start.images", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!images.isEmpty()) {
            String[] paths = images.split(File.pathSeparator);
            File[] files = new File[paths.length];
            for (int i = 0; i < paths.length; i++) {
                // Each path is made absolute before the files are shared with UploadActivity.
                files[i] = new File(paths[i]).getAbsoluteFile();
            }
            UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, share(files)).setup().get();
            // The dialog shown right after setup is the upload's progress dialog; the wait ends
            // when the activity finishes or that dialog goes away, e.g. after an error that leaves
            // the activity open.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitUntil(() -> upload.isFinishing() || !progress.isShowing());
            print("Upload", texts(upload));
            // This is the intent UploadActivity started, usually MainActivity with the links; if
            // it started none, the value is null and no main screen is built below.
            intent = shadowOf(upload).getNextStartedActivity();
        }
        if (intent != null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            waitUntil(() -> true);
            print("Screen", texts(main));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to print only message
        // dialogs that are still open.
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            print("Dialog", shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
        print("Message", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            print("Clipboard", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    /**
     * Null or empty texts are skipped so missing parts print no heading.
     */
    private static void print(String what, String text) {
        if (text != null && !text.isEmpty()) {
            System.out.println("== " + what + " ==\n" + text.trim());
        }
    }
}
