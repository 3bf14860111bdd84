/*
 * Uploads a list of content URIs on an AsyncTask by streaming each file's bytes unchanged, without
 * scaling or re-encoding. doInBackground logs in once and then loops over the URIs. For each one
 * it opens a stream, resolves the MIME type, checks the size where it can, uploads, and stores the
 * record in the upload history. A single stream variable is reused across the loop and closed in
 * finally. As in the other tasks, the dialog's cancel listener sets cancelled, and the error
 * handlers set finishOnEmpty for showResult.
 */
package de.selnodor.directupload.upload;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import de.selnodor.core.exception.AbortedException;
import de.selnodor.core.exception.ApiException;
import de.selnodor.common.util.FileNameUtils;
import de.selnodor.core.progress.ProgressListener;
import de.selnodor.directupload.App;
import de.selnodor.directupload.R;
import de.selnodor.directupload.model.NamedItem;
import de.selnodor.directupload.model.UploadHistoryDb;
import de.selnodor.directupload.model.UploadRecord;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.http.DirectUploadClient;
import de.selnodor.directupload.http.LoginException;
import de.selnodor.directupload.http.PageParseException;
import de.selnodor.directupload.http.UploadCancelledException;
import de.selnodor.directupload.settings.AppPreferences;
import de.selnodor.directupload.util.Analytics;

import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamUploadTask extends AsyncTask implements ProgressListener {

    private final ProgressDialog progressDialog;
    private final UploadActivity activity;
    private final DirectUploadClient uploader;
    private final AppPreferences settings;
    private final boolean showInfoInThumbnail;
    private final String email;

    /**
     * Volatile because the cancel listener on the UI thread writes it while the loop on the worker
     * thread reads it.
     */
    private volatile boolean cancelled = false;
    /**
     * Cleared by any reported error, including a skipped oversized file, so that an empty result
     * does not close the activity over the dialog.
     */
    private boolean finishOnEmpty = true;

    StreamUploadTask(UploadActivity activity, DirectUploadClient uploader, boolean showInfoInThumbnail, String email) {
        this.activity = activity;
        this.uploader = uploader;
        this.showInfoInThumbnail = showInfoInThumbnail;
        this.email = email;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setOwnerActivity(activity);
        this.settings = App.getInstance(this.activity).getPreferences();
    }

    /**
     * Returns the matching gallery id as a string after login. Returns null with no login if any
     * stored value is null or empty. Throws UploadCancelledException if no gallery name matches
     * exactly.
     */
    private String login() throws AbortedException, ApiException, LoginException, UploadCancelledException {
        String username = settings.getUsername();
        String password = settings.getPassword();
        String galleryName = settings.getGalleryName();

        if (username != null && username.length() > 0 && password != null && password.length() > 0 && galleryName != null && galleryName.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.upload_logging_in));
                }
            });
            List<NamedItem> galleries = uploader.login(username, password);
            //find gallery by name
            for (NamedItem gallery : galleries) {
                if (galleryName.equals(gallery.getName())) {
                    return "" + gallery.getId();
                }
            }
            throw new UploadCancelledException(galleryName);
        }

        return null;
    }

    private void setProgressMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Only the first list is read, and each element is cast to Uri. Returns null after a page
     * parse error or an unknown gallery. After an abort or another exception it returns the
     * records uploaded before the failure.
     */
    @SafeVarargs
    protected final List<UploadRecord> uploadStreams(List<Parcelable>... uris) {
        List<UploadRecord> records = new ArrayList<>();

        InputStream inputStream = null;

        try {
            uploader.resetCancel();

            String galleryId = login();

            long totalSent = 0;

            for (int i = 0; i < uris[0].size() && !this.cancelled; i++) {
                Uri imageUri = (Uri) uris[0].get(i);
                String fileName = FileNameUtils.getPath(activity, imageUri);

                if (fileName != null && fileName.contains("/")) {
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                } else {
                    fileName = "my_image.jpg";
                }

                setProgressMessage(activity.getString(R.string.create_uploading_multi_img_msg, i + 1, uris[0].size()));

                ContentResolver cR = activity.getContentResolver();
                // The previous file's stream is closed before the next one is opened. The last one
                // is closed in finally, so at most one stream is open at a time.
                if (inputStream != null) {
                    inputStream.close();
                }
                inputStream = cR.openInputStream(imageUri);

                // Uses the MIME type the content resolver reports and falls back to JPEG when the
                // type is null or blank, because the bytes are sent as they are.
                String mime = cR.getType(imageUri);
                if (mime == null || mime.trim().length() == 0) {
                    //use jpg as default
                    mime = "image/jpeg";
                }

                //check imageSize
                try {
                    //directly check filesize if available for received content uri
                    ParcelFileDescriptor pfd = cR.openFileDescriptor(imageUri, "r");
                    // The size comes from a file descriptor opened only for this check. If opening
                    // it or reading the size throws, the check is skipped and the file is uploaded
                    // without being added to totalSent.
                    long sizeInBytes = pfd.getStatSize();
                    pfd.close();

                    // 4 MB
                    if(sizeInBytes <= 4194304L){
                        totalSent += sizeInBytes;
                    }
                    else{
                        activity.showErrorDialog(R.string.message_title_error, R.string.error_file_to_big, fileName);
                        finishOnEmpty = false;
                        // The stream opened for the skipped file stays open until the next
                        // iteration or finally closes it.
                        continue;
                    }
                } catch (Exception e2) {
                    Timber.e(e2);
                    // no filesize available, cannot directly check filesize
                }

                // The open stream is handed over together with this task as the progress listener,
                // so the dialog's bar follows this file's transfer.
                UploadRecord record = uploader.uploadStream(inputStream, mime, fileName, this.showInfoInThumbnail, this.email, galleryId, this);
                records.add(record);
                UploadHistoryDb.getInstance(this.activity).insert(record);
            }

            // Logs the requested list size and the summed sizes that were known. This is reached
            // only when the loop ends normally, including after a cancel.
            Analytics.logMultiUpload(uris[0].size(), totalSent, false, 0);

        } catch (PageParseException e) {
            activity.showErrorDialog(R.string.message_title_error, R.string.error_remote_interface);
            finishOnEmpty = false;
            return null;
        } catch (UploadCancelledException e) {
            activity.showErrorDialog(R.string.message_title_error, R.string.error_gallery_not_found, "" + e.getMessage());
            finishOnEmpty = false;
            return null;
        } catch (AbortedException ae) {
            activity.showMessage(R.string.action_aborted);
        } catch (Exception e) {
            Timber.e(e);
            activity.showErrorDialog(R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());
            finishOnEmpty = false;
        } finally {
            // A failure to close the stream is ignored so that it cannot replace the result or the
            // error already handled.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ee) {
                }
            }
        }

        return records;
    }

    @Override
    public void onProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    /**
     * On the UI thread, the dialog is dismissed only while its owner activity is alive. Then
     * either the non-empty records are shown, or the activity finishes unless an error was
     * reported.
     */
    protected void showResult(List<UploadRecord> records) {
        //dismiss dialog
        if (progressDialog.isShowing() && progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
            progressDialog.dismiss();
        }
        //show result
        if (!activity.isFinishing()) {
            if (records != null && records.size() > 0) {
                activity.handleResult(new UploadRecordList(records), true);
            } else {
                if (finishOnEmpty) {
                    activity.finish();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object[] params) {
        return uploadStreams((List<Parcelable>[]) params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object params) {
        showResult((List<UploadRecord>) params);
    }

    @Override
    protected void onPreExecute() {

        //init/show dialog
        progressDialog.setMessage(activity.getString(R.string.create_uploading_img_msg));
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The cancel listener stops the loop before the next file starts and asks the client to
        // cancel.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled = true;
                uploader.cancel();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
