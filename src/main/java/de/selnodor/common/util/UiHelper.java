/*
 * Shows toasts and OK-only alert dialogs for an Activity. Every dialog overload turns resource ids
 * into text and ends in the String showDialog, which, like showMessage, wraps its work in a
 * Runnable given to runOnUiThread.
 */
package de.selnodor.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import de.selnodor.directupload.R;

/**
 * Messages and dialogs. Each may be called from a background thread: the work is posted to the UI
 * thread.
 */
public class UiHelper {

    public static void showMessage(final Activity activity, final int messageId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; Toast resolves the id itself and shows it for the long
                // duration.
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showError(Activity activity, int messageId) {
        // Errors always get the shared error title; only the message varies.
        showDialog(activity, R.string.message_title_error, activity.getString(messageId));
    }

    public static void showErrorDetail(Activity activity, int messageId, String detail) {
        // The detail follows the message after a blank line, the same layout as BaseActivity's
        // three-argument showErrorDialog.
        showDialog(activity, R.string.message_title_error, activity.getString(messageId) + "\n\n" + detail);
    }

    public static void showDialog(Activity activity, int titleId, int messageId) {
        showDialog(activity, titleId, activity.getString(messageId));
    }

    public static void showDialog(final Activity activity, final int titleId, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(titleId)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Rebuilds the options menu after a screen or fragment came to the front.
     */
    public static void refreshActivity(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
