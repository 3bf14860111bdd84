/*
 * Receives images shared from other apps, starts an upload task for them and acts on the results.
 * A single-image send goes to SingleImageUploadTask when resizing is on and to UploadImageTask
 * otherwise; a multiple-image send goes to MultiImageUploadTask or StreamUploadTask the same way.
 * Tasks report back through handleResult, which either opens MainActivity with the records or
 * copies them in the format chosen in preferences, then finishes the activity. onCreate must set
 * the client and preferences before handling the first intent, because handleIntent reads both.
 */
package de.selnodor.directupload.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;

import de.selnodor.common.ui.BaseActivity;
import de.selnodor.common.util.UiHelper;
import de.selnodor.directupload.App;
import de.selnodor.directupload.MainActivity;
import de.selnodor.directupload.R;
import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.model.LinkCopyAction;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.settings.AppPreferences;
import de.selnodor.directupload.share.ShareFormatter;

import java.util.List;

public class UploadActivity extends BaseActivity {

    /**
     * Shared client instance passed to every task this activity starts.
     */
    private DirectUploadClient uploader;
    private AppPreferences settings;

    protected void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            // A send without a stream extra is ignored and nothing finishes the activity.
            if (extras == null || !extras.containsKey(Intent.EXTRA_STREAM)) {
                return;
            }

            try {
                Uri streamUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                // Only the resizing task receives the target width and height; both paths pass the
                // thumbnail-info flag and email.
                if (settings.isResizeEnabled()) {
                    new SingleImageUploadTask(UploadActivity.this, uploader, settings.getResizeWidth(), settings.getResizeHeight(), settings.isShowInfoInThumbnail(), settings.getEmail()).execute(new Uri[]{streamUri});
                }
                else {
                    new UploadImageTask(UploadActivity.this, uploader, settings.isShowInfoInThumbnail(), settings.getEmail()).execute(new Uri[]{streamUri});
                }
            }
            catch (Exception e) {
                // Failures while creating or starting a task are only logged.
                timber.log.Timber.e(e);
            }

        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            List<Uri> multiUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A multiple send without a stream list is ignored.
            if (multiUri == null) {
                return;
            }

            try {
                if (settings.isResizeEnabled()) {
                    new MultiImageUploadTask(UploadActivity.this, uploader, settings.getResizeWidth(), settings.getResizeHeight(), settings.isShowInfoInThumbnail(), settings.getEmail()).execute(new List[]{multiUri});
                }
                else {
                    new StreamUploadTask(UploadActivity.this, uploader, settings.isShowInfoInThumbnail(), settings.getEmail()).execute(new List[]{multiUri});
                }
            }
            catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }
    }

    public void handleResult(UploadRecordList multiResultConsolidated, boolean fitInOne) {

        // either start details activity or directly copy to clipboard
        if (multiResultConsolidated != null && multiResultConsolidated.getItems() != null && multiResultConsolidated.getItems().size() > 0) {
            if (settings.getAutoAction() == LinkCopyAction.DISPLAY_LINKS) {
                // show multi result
                Intent intent = new Intent(UploadActivity.this, MainActivity.class);
                // The whole record list travels to MainActivity as an intent extra under this key.
                intent.putExtra("EXTRA_KEY_SHOW_DETAILS", multiResultConsolidated);
                startActivity(intent);
            }
            else {
                // copy to clipboard
                String linkToCopy = null;
                // Each copy action maps to one formatter, joining the records one per line. An
                // action that matches no branch leaves linkToCopy null, so nothing is copied but
                // the activity still finishes.
                if (settings.getAutoAction() == LinkCopyAction.COPY_BBCODE_ORG)
                    linkToCopy = ShareFormatter.joinBbcodeOriginalLinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_BBCODE_THUMB)
                    linkToCopy = ShareFormatter.joinBbcodeThumbLinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_DEFAULT_LINK)
                    linkToCopy = ShareFormatter.joinDefaultLinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_HOTLINK)
                    linkToCopy = ShareFormatter.joinHotlinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_HTML_ORG)
                    linkToCopy = ShareFormatter.joinHtmlOriginalLinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_HTML_THUMB)
                    linkToCopy = ShareFormatter.joinHtmlThumbLinks(multiResultConsolidated.getItems(), "\n");
                else if (settings.getAutoAction() == LinkCopyAction.COPY_MARKDOWN)
                    linkToCopy = ShareFormatter.joinMarkdownLinks(multiResultConsolidated.getItems(), "\n");

                if (linkToCopy != null) {
                    copyToClipboard(linkToCopy);
                }
            }

            // Finishes after either displaying or copying, so the activity closes once the result
            // is handed on.
            finish();

        }
    }

    @SuppressWarnings("deprecation")
    protected void copyToClipboard(String url) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setText(url);

        UiHelper.showMessage(UploadActivity.this, R.string.toast_copy_to_clipboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploader = DirectUploadClient.getInstance();
        // Preferences decide in handleIntent whether to resize and in handleResult what to do with
        // the links.
        settings = App.getInstance(this).getPreferences();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new share arriving while this activity is alive is handled the same way as the first
        // one.
        handleIntent(intent);
    }
}
