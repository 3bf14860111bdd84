/*
 * Shares image files with UploadActivity and checks what reaches the server, the links passed on
 * to MainActivity, the history, the clipboard and the error dialogs. upload builds the activity
 * from share(files); shownLinks waits for the activity to finish, requires that no progress dialog
 * is still showing, and reads the UploadRecordList from the intent that starts MainActivity.
 * server.uploads() lists each received upload as a map of form fields, read here through keys such
 * as "file", "bytes", "size" and "type". PhotoProvider lets images arrive as content URIs from
 * another app.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.upload.UploadActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing images with UploadActivity, against the stand-in image host.
 */
public class UploadTest extends AppTest {

    private UploadActivity upload(File... files) {
        return Robolectric.buildActivity(UploadActivity.class, share(files)).setup().get();
    }

    /**
     * Whether an upload's progress dialog still shows; each task dismisses its own when it ends.
     */
    private static boolean uploading() {
        // All dialogs shown so far are searched, not just the latest, since each upload task has
        // its own progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static UploadRecordList shownLinks(UploadActivity activity) {
        waitUntil(activity::isFinishing);
        assertFalse(uploading());
        // The finished activity must have started MainActivity, under the same extra key that
        // LinkListTest uses to show links.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return (UploadRecordList) main.getSerializableExtra("EXTRA_KEY_SHOW_DETAILS");
    }

    @Test
    public void singleImageWithoutResizeIsSentAsItIsAndItsLinksShown() throws Exception {
        // With resizing off the file goes out unchanged: its name and byte count match, the
        // hotlink keeps ".png", the history's newest row has the same hotlink, and the "Answers"
        // log line reports the bytes with Scaled=false and Resolution=0.
        setting(R.string.pref_key_resize, false);
        File file = image(40, 30, "png");
        UploadActivity activity = upload(file);

        UploadRecord record = shownLinks(activity).getItems().get(0);
        Map<String, String> received = server.uploads().get(0);
        assertEquals(file.getName(), received.get("file"));
        assertEquals(String.valueOf(file.length()), received.get("bytes"));
        assertEquals(file.getName(), record.getFilename());
        assertTrue(record.getHotlink().endsWith(".png"));
        assertEquals(record.getHotlink(), UploadHistoryDb.getInstance(activity).search(null).get(0).getHotlink());
        assertEquals("SingleUpload{Bytes=" + file.length() + ", Scaled=false, Resolution=0}", lastLog("Answers"));
    }

    @Test
    public void singleImageWithResizeIsScaledIntoTheResolution() throws Exception {
        setting(R.string.pref_key_resize_resolution, "800x600");
        // A 1000x1000 image fitted into 800x600 keeps its aspect ratio: the factor is
        // min(800/1000, 600/1000) = 0.6, giving 600x600.
        shownLinks(upload(image(1000, 1000, "png")));
        assertEquals("600x600", server.uploads().get(0).get("size"));
    }

    @Test
    public void multipleImagesWithoutResizeAreCopiedAsTheLinkActionSays() throws Exception {
        setting(R.string.pref_key_resize, false);
        setting(R.string.pref_key_auto_action, "COPY_DEFAULT_LINK");
        UploadActivity activity = upload(image(20, 20, "png"), image(30, 30, "png"));
        // The progress dialog is fetched before the wait because it is gone from the screen once
        // the activity finishes; its last message is create_uploading_multi_img_msg filled with 2
        // and 2.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(activity::isFinishing);

        assertEquals(activity.getString(R.string.create_uploading_multi_img_msg, 2, 2), shadowOf(progress).getMessage().toString());
        assertEquals(2, server.uploads().size());
        String clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        UploadHistoryDb history = UploadHistoryDb.getInstance(activity);
        // COPY_DEFAULT_LINK puts both main URLs on the clipboard joined by a newline in upload
        // order; the history lists newest first, so get(1) is the first upload.
        assertEquals(history.search(null).get(1).getMainUrl() + "\n" + history.search(null).get(0).getMainUrl(), clip);
        assertEquals(activity.getString(R.string.toast_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
        assertTrue(lastLog("Answers").contains("ItemCount=2"));
    }

    @Test
    public void multipleImagesWithResizeAreScaled() throws Exception {
        setting(R.string.pref_key_resize_resolution, "800x600");
        // The 1600x1200 image halves to 800x600, and the 300x300 image is enlarged by min(800/300,
        // 600/300) = 2 to 600x600, so scaling also grows small images.
        UploadRecordList links = shownLinks(upload(image(1600, 1200, "jpg"), image(300, 300, "jpg")));
        assertEquals(2, links.getItems().size());
        assertEquals("800x600", server.uploads().get(0).get("size"));
        assertEquals("600x600", server.uploads().get(1).get("size"));
    }

    @Test
    public void mailAndThumbnailInfoAreSentWhenSet() throws Exception {
        // A set email is sent as "image_mail" and the thumbnail info option as "showtext" with the
        // value "on".
        setting(R.string.pref_key_email, "me@example.org");
        setting(R.string.pref_key_show_info_in_thumbnail, true);
        shownLinks(upload(image(20, 20, "jpg")));
        assertEquals("me@example.org", server.uploads().get(0).get("image_mail"));
        assertEquals("on", server.uploads().get(0).get("showtext"));
    }

    /**
     * The account has the galleries "Holiday" and "Cats"; the password and gallery name are stored
     * as given so the tests can pick wrong ones.
     */
    private void account(String password, String gallery) {
        server.addAccount("anna", "secret", "Holiday", "Cats");
        setting(R.string.pref_username_key, "anna");
        setting(R.string.pref_password_key, password);
        setting(R.string.pref_gallery_name_key, gallery);
    }

    @Test
    public void withAnAccountTheImageGoesIntoTheNamedGallery() throws Exception {
        account("secret", "Cats");
        UploadRecord record = shownLinks(upload(image(20, 20, "jpg"))).getItems().get(0);
        // "Cats" is sent as the server's gallery id "2", and the main URL still points at a file
        // page.
        assertEquals("2", server.uploads().get(0).get("gal_id"));
        assertTrue(record.getMainUrl().startsWith("https://www.directupload.net/file/"));
    }

    @Test
    public void anUnknownGalleryOrWrongPasswordShowsAnErrorAndUploadsNothing() throws Exception {
        // An unknown gallery gets error_gallery_not_found followed by the name, and a wrong
        // password gets error_unknown followed by the server's failure text. With the wrong
        // password still stored, two images with and without resize end their progress while the
        // activity stays open, and the server never receives an upload.
        account("secret", "Dogs");
        upload(image(20, 20, "jpg"));
        Context activity = RuntimeEnvironment.getApplication();
        assertEquals(activity.getString(R.string.message_title_error) + ": " + activity.getString(R.string.error_gallery_not_found) + "\n\nDogs", dialog());

        account("wrong", "Cats");
        upload(image(20, 20, "jpg"));
        assertEquals(activity.getString(R.string.message_title_error) + ": " + activity.getString(R.string.error_unknown) + "\n\nLogin failed! Wrong credentials!", dialog());

        for (boolean resize : new boolean[]{false, true}) {
            setting(R.string.pref_key_resize, resize);
            UploadActivity several = upload(image(20, 20, "jpg"), image(20, 20, "jpg"));
            waitUntil(() -> !uploading());
            assertFalse(several.isFinishing());
        }
        assertTrue(server.uploads().isEmpty());
    }

    /**
     * setLength makes a file of 4 MiB plus one byte, one byte over the size limit; its content is
     * never read as an image.
     */
    private static File bigFile() throws Exception {
        File file = File.createTempFile("big", ".jpg");
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            big.setLength(4 * 1024 * 1024 + 1);
        }
        return file;
    }

    @Test
    public void aFileOver4MbIsRefusedAloneAndSkippedAmongOthers() throws Exception {
        setting(R.string.pref_key_resize, false);
        File big = bigFile();
        String tooBig = "Error: " + RuntimeEnvironment.getApplication().getString(R.string.error_file_to_big) + "\n\n" + big.getName();
        // A single oversized file gets the error dialog with its name and keeps the activity open.
        // Paired with a small image it is skipped, and only the small image is uploaded and
        // linked. Two oversized files upload nothing and the activity stays open.
        UploadActivity single = upload(big);
        assertEquals(tooBig, dialog());
        assertFalse(single.isFinishing());
        assertTrue(server.uploads().isEmpty());

        UploadRecordList links = shownLinks(upload(big, image(20, 20, "png")));
        assertEquals(tooBig, dialog());
        assertEquals(1, links.getItems().size());
        assertEquals(1, server.uploads().size());

        UploadActivity onlyBig = upload(big, big);
        waitUntil(() -> !uploading());
        assertFalse(onlyBig.isFinishing());
    }

    @Test
    public void aPageWithoutTheCodesShowsTheRemoteInterfaceError() throws Exception {
        setting(R.string.pref_key_resize, false);
        // A text file named ".jpg" is sent as it is; the server's reply then lacks the link codes,
        // which shows error_remote_interface.
        File notAnImage = File.createTempFile("note", ".jpg");
        java.nio.file.Files.write(notAnImage.toPath(), "just text".getBytes());
        upload(notAnImage);
        assertEquals("Error: " + RuntimeEnvironment.getApplication().getString(R.string.error_remote_interface), dialog());
    }

    @Test
    public void cancellingAbortsTheRunningUploadButNotTheNextOne() throws Exception {
        setting(R.string.pref_key_resize, false);
        // The server holds back its next reply, and the wait makes sure the upload is in flight
        // before the progress dialog is cancelled. Cancelling finishes the activity with the
        // action_aborted toast and starts nothing; the held reply is released afterwards, and the
        // next upload gets its one link as usual.
        server.stallNextAnswer();
        UploadActivity activity = upload(image(20, 20, "png"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(server::isStalled);
        progress.cancel();
        waitUntil(activity::isFinishing);
        server.release();
        assertEquals(activity.getString(R.string.action_aborted), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        assertEquals(1, shownLinks(upload(image(20, 20, "png"))).getItems().size());
    }

    /**
     * Another app's provider: it serves a file's bytes as PNG and answers no queries.
     */
    public static class PhotoProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void imagesFromAnotherAppsProviderWithRotateOnAreSentAsTheJpegTheyBecame() throws Exception {
        setting(R.string.pref_key_rotate, true);
        Robolectric.setupContentProvider(PhotoProvider.class, "photos.example");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://photos.example" + image(40, 30, "png").getPath()),
                Uri.parse("content://photos.example" + image(30, 40, "png").getPath())));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        assertEquals(2, shownLinks(Robolectric.buildActivity(UploadActivity.class, intent).setup().get()).getItems().size());
        assertEquals("image/jpeg", server.uploads().get(0).get("type"));
        assertEquals("image/jpeg", server.uploads().get(1).get("type"));
    }
}
