/*
 * Starts MainActivity the way the launcher does and checks the home screen, the history list and
 * the donate menu item. Uploads inserted straight into UploadHistoryDb are listed newest first,
 * and tapping a row opens its links screen with back returning home. optionsMenu runs both the
 * create and prepare callbacks on a RoboMenu, so item visibility set while preparing is seen. The
 * purchase state set through BillingProcessor is reset in a finally block so the other tests see
 * it unpaid.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.a.BillingProcessor;

import de.selnodor.directupload.history.HistoryFragment;
import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.share.LinkListFragment;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/**
 * MainActivity as the launcher starts it: the upload history as home screen, and the donate item.
 */
public class MainActivityTest extends AppTest {

    private static MainActivity launch() {
        // A plain ACTION_MAIN intent with no extras, so no links are shown and the history is
        // home.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsTheHomeScreen() {
        MainActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        TextView empty = activity.findViewById(R.id.history_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.history_empty), empty.getText().toString());
    }

    @Test
    public void theHistoryListsUploadsNewestFirstAndATapShowsTheirLinks() {
        // Timestamps of 1000 and 2000 ms decide the order; the newer row is inserted last, so
        // seeing it listed first shows the list is sorted by time and not by insert order.
        UploadRecord older = LinkListTest.record("older");
        older.setTimestamp(new Date(1000));
        UploadRecord newer = LinkListTest.record("newer");
        newer.setTimestamp(new Date(2000));
        UploadHistoryDb.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insert(older);
        UploadHistoryDb.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insert(newer);

        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.history_list);
        // populateItems makes the ListView build its row views so texts() can read them; each row
        // shows the file name above the main URL.
        shadowOf(list).populateItems();
        assertTrue(texts(activity).contains("newer.jpg\n" + newer.getMainUrl() + "\nolder.jpg\n" + older.getMainUrl()));

        // Position 1 is the older upload because the list is newest first; its main URL must then
        // fill result_main.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LinkListFragment);
        assertEquals(older.getMainUrl(), ((TextView) activity.findViewById(R.id.result_main)).getText().toString());
        activity.onBackPressed();
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
    }

    private static Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // onPreparePanel is passed a null view; only the menu is needed for the visibility check.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void donateIsOfferedWhileUnpaidAndItsPurchaseFailsWithoutAStore() {
        // With no store present the purchase fails: an error dialog with error_billing appears and
        // the "Answers" log line carries error_code=3.
        MainActivity activity = launch();
        assertTrue(optionsMenu(activity).findItem(R.id.action_donate).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_donate);
        assertEquals("Error: " + activity.getString(R.string.error_billing), dialog());
        assertTrue(lastLog("Answers").contains("error_code=3"));

        BillingProcessor.setPurchased("donation", true);
        try {
            assertFalse(optionsMenu(activity).findItem(R.id.action_donate).isVisible());
        } finally {
            BillingProcessor.setPurchased("donation", false);
        }
    }
}
