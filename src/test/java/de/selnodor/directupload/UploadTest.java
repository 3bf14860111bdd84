package de.selnodor.directupload;

import static de.selnodor.directupload.TestSupport.image;
import static de.selnodor.directupload.TestSupport.share;
import static de.selnodor.directupload.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.upload.UploadActivity;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class UploadTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.clear();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private void setting(int key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        String name = RuntimeEnvironment.getApplication().getString(key);
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            editor.putString(name, (String) value);
        }
        editor.commit();
    }

    @Test
    public void singleImageWithoutResizeIsUploadedAndItsLinksShown() throws Exception {
        setting(R.string.pref_key_resize, false);
        File file = image(40, 30, "png");
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, share(file)).setup().get();
        waitUntil(activity::isFinishing);

        Intent shown = shadowOf(activity).getNextStartedActivity();
        UploadRecordList result = (UploadRecordList) shown.getSerializableExtra("EXTRA_KEY_SHOW_DETAILS");
        assertEquals(file.getName(), result.getItems().get(0).getFilename());
        Map<String, String> received = server.uploads().get(0);
        assertEquals(file.getName(), received.get("file"));
        assertEquals(String.valueOf(file.length()), received.get("bytes"));
        assertEquals(result.getItems().get(0).getHotlink(), UploadHistoryDb.getInstance(activity).search(null).get(0).getHotlink());
        assertTrue(result.getItems().get(0).getMarkdownLink().contains(result.getItems().get(0).getHotlink()));
    }
}
