/*
 * Uploads a list of images one after another as downsized JPEGs on an AsyncTask, then passes the
 * resulting records to the activity. onPreExecute shows a cancelable progress dialog.
 * doInBackground logs in once and then, for each image, scales it, encodes it, uploads it and
 * stores the record in the upload history. onPostExecute dismisses the dialog and either shows the
 * records or finishes the activity. The cancelled flag is shared between the dialog's cancel
 * listener and the upload loop, and finishOnEmpty is shared between the background error handlers
 * and showResult.
 */
package de.selnodor.directupload.upload;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.squareup.picasso.Picasso;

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
import de.selnodor.directupload.util.ExifRotation;
import de.selnodor.directupload.util.Analytics;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiImageUploadTask extends AsyncTask implements ProgressListener {

    private final ProgressDialog progressDialog;
    private final UploadActivity activity;
    private final DirectUploadClient uploader;
    private final int width;
    private final int height;
    private final boolean showInfoInThumbnail;
    private final String email;
    private final AppPreferences settings;

    /**
     * Stays true unless an error was reported. It decides whether an empty or null result closes
     * the activity, so the activity stays open after an error dialog. After an abort it is still
     * true, so the activity just finishes.
     */
    private boolean finishOnEmpty = true;
    /**
     * Volatile because the cancel listener writes it on the UI thread while the upload loop reads
     * it on the worker thread.
     */
    private volatile boolean cancelled = false;

    MultiImageUploadTask(UploadActivity activity,DirectUploadClient uploader,int width,int height,boolean showInfoInThumbnail,String email) {
        this.activity = activity;
        this.uploader = uploader;
        this.width = width;
        this.height = height;
        this.showInfoInThumbnail = showInfoInThumbnail;
        this.email = email;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setOwnerActivity(activity);
        this.settings = App.getInstance(this.activity).getPreferences();
    }

    /**
     * Logs in with the stored credentials and returns the id, as a string, of the gallery whose
     * name equals the stored gallery name exactly. If the username, password or gallery name is
     * null or empty, no login happens and null is returned. If no gallery matches,
     * UploadCancelledException is thrown, built from the gallery name.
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

    private void setStatusMessage(final int stringId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity.getString(stringId));
            }
        });
    }

    /**
     * Only the first list is read, and each element is cast to Uri. Returns null after a page
     * parse error or an unknown gallery. After an abort or any other exception it returns the
     * records gathered so far, which may be none.
     */
    @SafeVarargs
    protected final List<UploadRecord> uploadImages(List<Parcelable>... imageUris) {

        List<UploadRecord> records = new ArrayList<>();

        try {
            uploader.resetCancel();

            String galleryId = login();

            long totalSent = 0;

            // The flag is checked before each image, so after a cancel no further image is started
            // and the records already uploaded are kept.
            for (int i = 0; i < imageUris[0].size() && !cancelled; i++) {
                Uri imageUri = (Uri) imageUris[0].get(i);

                String fileName = FileNameUtils.getPath(activity, imageUri);

                // Keeps only the part after the last slash, so "/storage/DCIM/a.jpg" becomes
                // "a.jpg". A null path, or one with no slash, falls back to a fixed name.
                if (fileName != null && fileName.contains("/")) {
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                } else {
                    fileName = "my_image.jpg";
                }

                setStatusMessage(R.string.create_scale_image);

                //scale image
                float rotation = 0;

                if(settings.isRotateEnabled()){
                    rotation = ExifRotation.getImageRotation(activity, imageUri);
                }

                // Picasso's get() loads synchronously, which is why this runs in the background.
                // resize with centerInside fits the image within width by height and keeps its
                // aspect ratio.
                Bitmap bmOutLoad = Picasso.get().load(imageUri).resize(width, height).rotate(rotation).centerInside().get();

                ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                // Re-encoded at JPEG quality 85, so totalSent counts these bytes rather than the
                // size of the source file.
                bmOutLoad.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOS);

                byte[] uploadData = byteArrayOS.toByteArray();

                //counter for analytics
                totalSent += uploadData.length;

                setProgressMessage(activity.getString(R.string.create_uploading_multi_img_msg, i + 1, imageUris[0].size()));

                // The bytes sent are the JPEG encoded above, whatever type the source had.
                String mime = "image/jpeg";

                //actual upload
                UploadRecord record = uploader.uploadBytes(uploadData, mime, fileName, this.showInfoInThumbnail, this.email, galleryId, this);

                records.add(record);
                // Each record is stored as soon as its upload returns, so earlier uploads stay in
                // the history even if a later image fails.
                UploadHistoryDb.getInstance(this.activity).insert(record);
            }

            // Reached only when the loop ends without an exception, including after a cancel. It
            // logs the requested list size along with the JPEG bytes of the images actually sent.
            Analytics.logMultiUpload(imageUris[0].size(), totalSent, false, 0);

        } catch(PageParseException e) {
            activity.showErrorDialog(R.string.message_title_error,R.string.error_remote_interface);
            // Returning null means showResult shows no records, even if some images were already
            // uploaded.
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
        }

        return records;
    }

    @Override
    public void onProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    /**
     * Runs on the UI thread. The dialog is dismissed only while its owner activity exists and is
     * not finishing. A non-empty list goes to the activity; a null or empty result finishes the
     * activity unless an error was reported.
     */
    protected void showResult(List<UploadRecord> records) {
        //dismiss dialog
        if (progressDialog.isShowing() && progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
            progressDialog.dismiss();
        }
        //show result
        if (!activity.isFinishing()) {
            if (records != null && records.size() > 0) {
                activity.handleResult(new UploadRecordList(records),true);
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
        return uploadImages((List<Parcelable>[])params);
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
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled = true;
                uploader.cancel();
            }
        });
        // The back key can cancel the dialog, but a tap outside it cannot.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
