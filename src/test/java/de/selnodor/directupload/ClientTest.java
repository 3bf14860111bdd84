/*
 * Exercises DirectUploadClient, Analytics, CrashReporter and ExifRotation directly, without any
 * activity. Each test builds its data through StandInServer's addAccount and addImage, then checks
 * what the client parses from it, or which lines appear under the Answers and Crashlytics log
 * tags.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.http.LoginException;
import de.selnodor.directupload.model.Gallery;
import de.selnodor.directupload.model.GalleryImage;
import de.selnodor.directupload.util.Analytics;
import de.selnodor.directupload.util.CrashReporter;
import de.selnodor.directupload.util.ExifRotation;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The public calls without a screen: the gallery calls against the stand-in host, analytics and
 * EXIF rotation.
 */
public class ClientTest extends AppTest {

    private final DirectUploadClient client = DirectUploadClient.getInstance();

    private List<Gallery> albums(int images) throws Exception {
        // Account anna gets two galleries, Cats and Empty; every generated image goes into Cats.
        server.addAccount("anna", "secret", "Cats", "Empty");
        for (int i = 0; i < images; i++) {
            // Each image is a new 10 by 10 PNG named cat0.png, cat1.png and so on, so index 20 is
            // cat20.png.
            server.addImage("anna", "Cats", "cat" + i + ".png", Files.readAllBytes(image(10, 10, "png").toPath()));
        }
        return client.loadAlbums("anna", "secret");
    }

    @Test
    public void albumsAreReadWithTheirCountThumbnailAndAbsoluteUrl() throws Exception {
        List<Gallery> albums = albums(2);
        assertEquals(2, albums.size());
        assertEquals("Cats", albums.get(0).getName());
        // The counts follow the images added above: two in Cats and none in Empty.
        assertEquals(2, albums.get(0).getImageCount());
        assertEquals(0, albums.get(1).getImageCount());
        assertTrue(albums.get(0).getUrl().startsWith("https://www.directupload.net/index.php?mode=user&act=gal_view"));
        // An album's thumbnail is expected to be the one of its first image.
        assertEquals(client.loadImages(albums.get(0), "anna", "secret").get(0).getThumbnailUrl(), albums.get(0).getThumbnailUrl());
    }

    @Test
    public void imagesArePagedUntilAPageAddsNothingAndEachHasItsLinks() throws Exception {
        // With 21 images, the last one, index 20, appears only if loading goes on page after page
        // until one adds nothing.
        Gallery cats = albums(21).get(0);
        List<GalleryImage> images = client.loadImages(cats, "anna", "secret");
        assertEquals(21, images.size());
        assertTrue(images.get(20).getImageInfoText().startsWith("cat20.png"));

        String hotlink = client.loadImageDetails(images.get(20), "anna", "secret").getHotlink();
        assertTrue(hotlink.startsWith("https://www.directupload.net/images/"));
        assertEquals(images.get(20).getThumbnailUrl().replace("/temp/", "/"), hotlink);
    }

    @Test
    public void aWrongLoginThrowsAndIsLoggedAsFailed() throws Exception {
        // The account has no galleries; only the login matters here.
        server.addAccount("anna", "secret");
        try {
            client.loadAlbums("anna", "wrong");
            fail();
        } catch (LoginException e) {
            assertEquals("Login failed! Wrong credentials!", e.getMessage());
        }
        // The failed login must also reach analytics, read back from Robolectric's log as a Login
        // event with success=false.
        assertTrue(lastLog("Answers").contains("Login{success=false}"));
    }

    @Test
    public void analyticsAndCrashReportsAreLoggedOnlyWhileTheSettingsSwitchThemOn() {
        // With both settings still on, each call shows up under its log tag.
        Analytics.logDelete(2);
        assertEquals("Delete{ItemCount=2}", lastLog("Answers"));
        CrashReporter.recordException(new IllegalStateException("boom"));
        assertEquals("boom", ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage());

        setting(R.string.pref_enable_tracking_key, false);
        setting(R.string.pref_enable_crashlytics_key, false);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        Analytics.logDelete(3);
        CrashReporter.recordException(new IllegalStateException("again"));
        // The last Answers entry is still the first delete, and Crashlytics still has exactly one
        // entry, so nothing was logged after the switch.
        assertEquals("Delete{ItemCount=2}", lastLog("Answers"));
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
    }

    @Test
    public void exifOrientationGivesTheImagesRotation() throws Exception {
        // Pairs of EXIF orientation value and expected rotation in degrees.
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}, {1, 0}};
        for (int[] orientation : cases) {
            // A 16 by 8 image, wider than tall, given its tag by withOrientation.
            Uri uri = Uri.fromFile(withOrientation(image(16, 8, "jpg"), orientation[0]));
            // Compared with zero tolerance, so the rotation must match exactly.
            assertEquals(orientation[1], ExifRotation.getImageRotation(RuntimeEnvironment.getApplication(), uri), 0);
        }
        // A JPEG without any EXIF segment also gives 0.
        assertEquals(0, ExifRotation.getImageRotation(RuntimeEnvironment.getApplication(), Uri.fromFile(image(16, 8, "jpg"))), 0);
    }
}
