/*
 * Gives activities short calls for error dialogs and toasts; each call hands its work to UiHelper,
 * which posts it to the UI thread.
 */
package de.selnodor.common.ui;

import android.support.v7.app.AppCompatActivity;

import de.selnodor.common.util.UiHelper;

/**
 * Base of the app's activities. Its messages may be shown from a background thread.
 */
public class BaseActivity extends AppCompatActivity {

    public void showErrorDialog(int titleId, int messageId) {
        UiHelper.showDialog(this, titleId, messageId);
    }

    /**
     * The argument, such as a file or gallery name, is shown below the message.
     */
    public void showErrorDialog(int titleId, int messageId, String arg) {
        // The message id is turned into text here, and a blank line separates it from the
        // argument, so the dialog shows the message, an empty line, then the name.
        UiHelper.showDialog(this, titleId, getString(messageId) + "\n\n" + arg);
    }

    public void showMessage(int messageId) {
        UiHelper.showMessage(this, messageId);
    }
}
