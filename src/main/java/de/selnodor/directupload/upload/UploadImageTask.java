/*
 * Uploads one shared image in the background while a cancelable progress dialog shows the percent
 * sent. onPreExecute builds the dialog on the UI thread, then doInBackground runs uploadImage,
 * which names the file, detects its MIME type, logs in when an account and gallery are configured,
 * rejects files over 4 MiB, uploads through DirectUploadClient and stores the record in upload
 * history. onPostExecute hands a record to UploadActivity.handleResult or, on failure, uses
 * finishOnError to decide whether to close the activity. Cancelling the dialog calls the client's
 * cancel, and uploadImage resets it before each upload.
 */
package de.selnodor.directupload.upload;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import de.selnodor.core.exception.AbortedException;
import de.selnodor.core.exception.ApiException;
import de.selnodor.common.util.FileNameUtils;
import de.selnodor.core.progress.ProgressListener;
import de.selnodor.directupload.App;
import de.selnodor.directupload.R;
import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.http.LoginException;
import de.selnodor.directupload.http.PageParseException;
import de.selnodor.directupload.http.UploadCancelledException;
import de.selnodor.directupload.model.NamedItem;
import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.settings.AppPreferences;
import de.selnodor.directupload.util.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadImageTask extends AsyncTask<Uri, Integer, UploadRecord> implements ProgressListener {

    private final DirectUploadClient uploader;
    private final UploadActivity activity;
    private final ProgressDialog progressDialog;
    private final boolean showInfoInThumbnail;
    private final String email;

    /**
     * Starts true; error paths that show a dialog set it false so the activity stays open to
     * display it, while an abort leaves it true and the activity is finished.
     */
    private boolean finishOnError = true;

    private final AppPreferences settings;

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(activity.getString(R.string.create_uploading_img_msg));
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog asks the shared client to stop; uploadImage calls
                // resetCancel at its start so this does not carry into the next upload.
                uploader.cancel();
            }
        });
        // The dialog can be cancelled with back but not by tapping outside it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    UploadImageTask(UploadActivity activity, DirectUploadClient uploader, boolean showInfoInThumbnail, String email) {
        this.activity = activity;
        this.uploader = uploader;
        this.showInfoInThumbnail = showInfoInThumbnail;
        this.email = email;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        // Preferences supply the login credentials and gallery name used in login.
        settings = App.getInstance(UploadImageTask.this.activity).getPreferences();
    }

    /**
     * @return the gallery id, or null in case user does not want to upload to a gallery.
     */
    private String login() throws AbortedException, ApiException, LoginException, UploadCancelledException {
        final String username = settings.getUsername();
        final String password = settings.getPassword();
        final String galleryName = settings.getGalleryName();

        // All three settings must be non-empty to log in; if any is missing, null is returned and
        // passed to the upload as the target album.
        if (username != null && username.length() > 0 && password != null && password.length() > 0
                && galleryName != null && galleryName.length() > 0) {
            // login runs on the background thread, so the dialog text is changed via the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.upload_logging_in));
                }
            });

            List<NamedItem> galleries = uploader.login(username, password);

            // find and return corresponding gallery id
            for (NamedItem gallery : galleries) {
                // Exact, case-sensitive name match; the first gallery with that name wins, and an
                // id of 42 is returned as "42".
                if (galleryName.equals(gallery.getName())) {
                    return "" + gallery.getId();
                }
            }
            // A configured gallery the account does not list stops the upload, with the gallery
            // name as message for the not-found dialog.
            throw new UploadCancelledException(galleryName);
        }
        return null;
    }

    private void showMessage(final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the caller runs in doInBackground.
                progressDialog.setMessage(activity.getString(resId));
            }
        });
    }

    protected UploadRecord uploadImage(Uri... params) {

        Uri streamUri = params[0];

        String fileType, fileName;
        InputStream inStream = null;

        try {
            final UploadRecord result;

            try {
                uploader.resetCancel();

                // 1. Determine the file name from the URI
                fileName = FileNameUtils.getPath(activity, streamUri);
                // Keeps the part after the last slash, so "/sdcard/DCIM/a.png" gives "a.png"; a
                // missing path or one without a slash falls back to "my_image.jpg".
                if (fileName == null || fileName.indexOf("/") <= -1) {
                    fileName = "my_image.jpg";
                } else {
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                }

                // 2. Mime Type detection
                ContentResolver cR = activity.getContentResolver();
                // The stream is opened before login and the size check, so the finally block
                // closes it on every exit, including errors and the size rejection.
                inStream = cR.openInputStream(streamUri);

                fileType = cR.getType(streamUri);
                // A missing or blank type is sent as image/jpeg.
                if (fileType == null || fileType.trim().length() == 0) {
                    fileType = "image/jpeg";
                }

                // 3. Try to login
                String targetAlbum = login();

                // 4. Check file size
                long fileSize = -1;
                try {
                    // If the descriptor cannot be opened or stat fails, the error is only logged,
                    // fileSize stays -1 and the upload continues.
                    ParcelFileDescriptor file = cR.openFileDescriptor(streamUri, "r");
                    fileSize = file.getStatSize();
                    file.close();
                    // The limit is 4 × 1024 × 1024 = 4,194,304 bytes; a 5,000,000-byte file gets
                    // an error dialog naming the file and no upload.
                    if (fileSize > 1024 * 1024 * 4) {
                        activity.showErrorDialog(R.string.message_title_error, R.string.error_file_to_big, fileName);


                        finishOnError = false;

                        return null;
                    }

                } catch (Exception e) {
                    timber.log.Timber.e(e);
                }

                // 5. Log upload event for analytics
                Analytics.logSingleUpload(fileSize, false, 0L);

                // 6. Call uploader
                showMessage(R.string.create_uploading_img_msg);
                // This task is the progress listener, so the client reports percent through
                // onProgress.
                result = uploader.uploadStream(inStream, fileType, fileName, showInfoInThumbnail, email,
                        targetAlbum, UploadImageTask.this);

                // 7. Store upload history
                UploadHistoryDb.getInstance(activity).insert(result);

                return result;

            } catch (PageParseException e) {
                activity.showErrorDialog(R.string.message_title_error, R.string.error_remote_interface);

                finishOnError = false;

            } catch (UploadCancelledException e) {
                activity.showErrorDialog(R.string.message_title_error, R.string.error_gallery_not_found, "" + e.getMessage());


                finishOnError = false;

            } catch (AbortedException e) {
                // An abort shows a short message and leaves finishOnError true, so
                // onUploadFinished closes the activity.
                activity.showMessage(R.string.action_aborted);
            } catch (Exception e) {
                timber.log.Timber.e(e);
                activity.showErrorDialog(R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());

                finishOnError = false;
            }

        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    timber.log.Timber.e(e);
                }
            }
        }
        // Reached after any caught error; onUploadFinished treats null as failure.
        return null;
    }

    /**
     * Callback method to report upload progress.
     *
     * @param percent percent of bytes transferred
     */
    @Override
    public void onProgress(int percent) {
        progressDialog.setProgress(percent);
    }

    protected void onUploadFinished(UploadRecord finalResult) {
        // Dismisses only while the dialog is showing and its owning activity is still alive.
        if (progressDialog.isShowing() && progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
            progressDialog.dismiss();
        }

        if (!activity.isFinishing()) {
            if (finalResult != null) {

                // The single record is wrapped in a one-item list so handleResult can treat it
                // like a multi-image result.
                List<UploadRecord> proxyList = new ArrayList<>();

                UploadRecordList proxy = new UploadRecordList(proxyList);
                proxyList.add(finalResult);

                // either start details activity or directly copy to clipboard
                activity.handleResult(proxy, true);

            } else if (finishOnError) {
                // Only failures that showed no error dialog finish here; after a dialog the
                // activity stays open for the user.
                activity.finish();
            }
        }
    }

    @Override
    protected UploadRecord doInBackground(Uri... params) {
        // Runs on the background thread; its result goes to onPostExecute on the UI thread.
        return uploadImage(params);
    }

    @Override
    protected void onPostExecute(UploadRecord result) {
        onUploadFinished(result);
    }
}
