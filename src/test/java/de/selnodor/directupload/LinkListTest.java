/*
 * Drives MainActivity with an intent that carries an UploadRecordList under
 * "EXTRA_KEY_SHOW_DETAILS". It checks the links screen, its copy and share buttons, the WebView
 * that browse opens, and the order in which back leaves these screens. record builds a fully
 * filled record in which every link and code embeds its id, so the joined output of two records
 * can be told apart; MainActivityTest and UploadHistoryDbTest reuse it for their own rows.
 * showLinks, click and openWebView each end with waitUntil on an always-true condition before the
 * test reads the screen.
 */
package de.selnodor.directupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.selnodor.directupload.history.HistoryFragment;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.share.LinkListFragment;
import de.selnodor.directupload.share.ShareFormatter;
import de.selnodor.directupload.share.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The links screen and the web view, as MainActivity shows them after an upload.
 */
public class LinkListTest extends AppTest {

    /**
     * Every URL and code contains the id, so record("a") has a hotlink ending in "/a.jpg" and a
     * thumb BBCode naming "maina" and "thumba". It is static and package-visible because other
     * test classes build their rows with it.
     */
    static UploadRecord record(String id) {
        UploadRecord record = new UploadRecord();
        record.setMainUrl("https://www.directupload.net/file/d/1/" + id + "_jpg.htm");
        record.setHotlink("https://www.directupload.net/images/1/" + id + ".jpg");
        record.setBbcodeThumb("[URL=main" + id + "][IMG]thumb" + id + "[/IMG][/URL]");
        record.setBbcodeFull("[URL=host][IMG]" + id + "[/IMG][/URL]");
        record.setHtmlWithThumb("<a href=\"main" + id + "\"><img src=\"thumb" + id + "\"></a>");
        record.setHtmlFull("<a href=\"host\"><img src=\"" + id + "\"></a>");
        record.setFilename(id + ".jpg");
        // The markdown link is derived from the hotlink rather than set here, which is why the
        // markdown check below expects each hotlink wrapped in "![Uploaded with Directupload Image
        // Sharer](...)".
        ShareFormatter.addMarkdownIfMissing(record);
        return record;
    }

    private static MainActivity showLinks(UploadRecord... records) {
        // The varargs are copied into an ArrayList for the UploadRecordList; called with no
        // records, the list is empty, which is the case
        // anEmptyRecordListShowsAnErrorAndHidesTheScreen relies on.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("EXTRA_KEY_SHOW_DETAILS", new UploadRecordList(new ArrayList<>(Arrays.asList(records))));
        // Robolectric's setup() runs the activity through create, start, resume and visible, so
        // the fragment reading the extra has built its views before the method returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void theLinksOfSeveralRecordsAreShownInEachFormat() {
        UploadRecord a = record("a");
        UploadRecord b = record("b");
        MainActivity activity = showLinks(a, b);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LinkListFragment);
        assertEquals(a.getMainUrl() + "\n" + b.getMainUrl(), text(activity, R.id.result_main));
        assertEquals(a.getBbcodeThumb() + " " + b.getBbcodeThumb(), text(activity, R.id.result_bbcode_thumb));
        assertEquals(a.getBbcodeFull() + " " + b.getBbcodeFull(), text(activity, R.id.result_bbcode_org));
        assertEquals(a.getHtmlWithThumb() + "\n" + b.getHtmlWithThumb(), text(activity, R.id.result_html_thumb));
        assertEquals(a.getHtmlFull() + "\n" + b.getHtmlFull(), text(activity, R.id.result_html_org));
        assertEquals("![Uploaded with Directupload Image Sharer](" + a.getHotlink() + ")\n"
                + "![Uploaded with Directupload Image Sharer](" + b.getHotlink() + ")", text(activity, R.id.result_markdown_org));
        assertEquals(a.getHotlink() + "\n" + b.getHotlink(), text(activity, R.id.result_hotlink));
    }

    @Test
    public void anEmptyRecordListShowsAnErrorAndHidesTheScreen() {
        MainActivity activity = showLinks();
        assertEquals("Error: " + activity.getString(R.string.error_unknown), dialog());
        assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().getVisibility());
    }

    @Test
    public void withoutARecordListBrowseOpensNothing() {
        // The extra is set to an explicit null rather than an empty list; browse must then do
        // nothing at all, so not even the warning dialog appears.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("EXTRA_KEY_SHOW_DETAILS", (UploadRecordList) null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        click(activity, R.id.browse_button_main);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndShareSendsItThroughAChooser() {
        MainActivity activity = showLinks(record("a"));
        click(activity, R.id.copy_button_bbcode_org);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(activity, R.id.result_bbcode_org), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(texts(activity).contains(activity.getString(R.string.toast_copy_to_clipboard)));

        click(activity, R.id.share_button_hotlink);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.send_to_prefix, text(activity, R.id.result_hotlink)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Browse first shows a warning dialog with open_url_warning_msg; only its positive button
     * swaps the WebView in, so the view is looked up after that click.
     */
    private static WebView openWebView(MainActivity activity) {
        click(activity, R.id.browse_button_main);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.open_url_warning_msg), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void browseAsksFirstThenShowsTheMainUrlInTheWebViewWithItsLoadingIndicator() {
        UploadRecord a = record("a");
        MainActivity activity = showLinks(a, record("b"));
        WebView webView = openWebView(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        assertEquals(a.getMainUrl(), shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, a.getMainUrl(), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_loading).getVisibility());
        client.onPageFinished(webView, a.getMainUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.page_loading).getVisibility());
    }

    @Test
    public void theWebViewLoadsAllowedHostsAsksForOthersAndHandsOnOtherSchemes() {
        MainActivity activity = showLinks(record("a"));
        WebView webView = openWebView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A true return means the client took the loading over; the last loaded URL shows that it
        // loaded the page itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.directupload.net/x.jpg"));
        assertEquals("https://cdn.directupload.net/x.jpg", shadowOf(webView).getLastLoadedUrl());

        // "notdirectupload.net" ends with the letters "directupload.net" but is neither that
        // domain nor a subdomain of it. It is refused with dangerous_url_message naming the host,
        // and the last loaded URL stays the cdn one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notdirectupload.net/"));
        assertEquals(activity.getString(R.string.dangerous_url_message, "notdirectupload.net"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("https://cdn.directupload.net/x.jpg", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "mailto:anna@example.org");
        // The started activity is a chooser; the address from the mailto URL becomes
        // EXTRA_EMAIL[0] and the app name becomes the subject.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        client.shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity resolves the intent, so the second "tel:"
        // link reaches the error_link_type_not_supported toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:123");
        waitUntil(() -> true);
        assertEquals(activity.getString(R.string.error_link_type_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheWebViewHistoryThenTheScreensAndTheFirstLinksScreenGoesHome() {
        MainActivity activity = showLinks(record("a"));
        WebView webView = openWebView(activity);
        // With canGoBack reporting true, back must call goBack exactly once and keep the
        // WebViewFragment in place.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);

        activity.onBackPressed();
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LinkListFragment);

        activity.onBackPressed();
        waitUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryFragment);
        assertFalse(activity.isFinishing());
    }
}
