/*
 * Uploads a single image on an AsyncTask: it scales the image and re-encodes it as JPEG, logs in,
 * uploads the bytes and saves the record to the upload history. A progress dialog wraps the work.
 * onPostExecute either hands the activity the record or finishes the activity. finishOnEmpty
 * carries the error state from the background handlers to showResult.
 */
package de.selnodor.directupload.upload;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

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

public class SingleImageUploadTask extends AsyncTask implements ProgressListener {

    private final ProgressDialog progressDialog;

    private final UploadActivity activity;
    private final DirectUploadClient uploader;
    private final int width;
    private final int height;
    private final boolean showInfoInThumbnail;
    private final String email;
    private final AppPreferences settings;

    /**
     * Set to false whenever an error dialog is shown, so that a null result does not also close
     * the activity.
     */
    private boolean finishOnEmpty = true;

    SingleImageUploadTask(UploadActivity activity,DirectUploadClient uploader,int width,int height,boolean showInfoInThumbnail, String email) {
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
     * Returns the id of the stored gallery as a string, matched by exact name after logging in.
     * Returns null without any login when a credential or the gallery name is null or empty.
     * Throws UploadCancelledException when no gallery of that name exists.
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

    private void setStatusMessage(final int stringId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(activity.getString(stringId));
            }
        });
    }

    /**
     * Only imageUri[0] is used. Returns the stored record on success. Every caught failure reports
     * itself to the activity and falls through to return null.
     */
    protected UploadRecord scaleAndUpload(Uri... imageUri) {
        Uri imageUri0 = imageUri[0];

        try {
            uploader.resetCancel();

            String fileName = FileNameUtils.getPath(activity, imageUri0);

            // Keeps the text after the last slash, so "/sdcard/b.png" becomes "b.png". A null path
            // or one without a slash gets a fixed JPEG name.
            if (fileName != null && fileName.contains("/")) {
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
            } else {
                fileName = "my_image.jpg";
            }

            setStatusMessage(R.string.create_scale_image);

            //scale image
            float rotation = 0;

            if(settings.isRotateEnabled()){
                rotation = ExifRotation.getImageRotation(activity, imageUri0);
            }

            // This is a synchronous Picasso load. The image is fitted inside width by height with
            // its aspect ratio kept, and rotated when the setting allowed reading the EXIF angle.
            Bitmap bmOutLoad = Picasso.get().load(imageUri0).resize(width, height).rotate(rotation).centerInside().get();
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bmOutLoad.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOS);
            // Scaling and encoding come before login, so an unreadable image fails before any
            // network call is made.
            byte[] uploadData = byteArrayOS.toByteArray();

            // The bytes sent are the JPEG encoded above, whatever type the source had.
            String mime = "image/jpeg";

            //find gallery
            String galleryId = login();

            //send to analytics
            Analytics.logSingleUpload(uploadData.length, true, width);

            // The login and the analytics event are already done at this point. The analytics
            // event logs the encoded byte count and the target width.
            setStatusMessage(R.string.create_uploading_img_msg);

            //actual upload
            UploadRecord record = uploader.uploadBytes(uploadData, mime, fileName, this.showInfoInThumbnail, this.email, galleryId, this);

            // The history entry is written only after uploadBytes returns without throwing.
            UploadHistoryDb.getInstance(this.activity).insert(record);

            return record;

        } catch(PageParseException e) {
            activity.showErrorDialog(R.string.message_title_error,R.string.error_remote_interface);
            finishOnEmpty = false;
        } catch (UploadCancelledException e) {
            activity.showErrorDialog(R.string.message_title_error, R.string.error_gallery_not_found, "" + e.getMessage());
            finishOnEmpty = false;
        } catch (AbortedException ae) {
            // An abort leaves finishOnEmpty true, so showResult will finish the activity after
            // this message.
            activity.showMessage(R.string.action_aborted);
        } catch (Exception e) {
            Timber.e(e);
            activity.showErrorDialog(R.string.message_title_error, R.string.error_unknown, "" + e.getMessage());
            finishOnEmpty = false;
        }

        return null;
    }

    @Override
    public void onProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    /**
     * A non-null record is handed to the activity inside a one-element list. A null record
     * finishes the activity only if no error was reported. Nothing happens if the activity is
     * already finishing.
     */
    protected void showResult(UploadRecord record) {
        //dismiss dialog
        if (progressDialog.isShowing() && progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
            progressDialog.dismiss();
        }
        //show result
        if (!activity.isFinishing()) {
            if (record != null) {
                List<UploadRecord> records = new ArrayList<>();
                UploadRecordList wrapper = new UploadRecordList(records);
                records.add(record);
                activity.handleResult(wrapper,true);
            } else {
                if (finishOnEmpty) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params array must be a Uri array for this cast, and only its first element is
        // uploaded.
        return scaleAndUpload((Uri[])params);
    }

    @Override
    protected void onPostExecute(Object params) {
        showResult((UploadRecord) params);
    }

    @Override
    protected void onPreExecute() {

        //init/show dialog
        progressDialog.setMessage(activity.getString(R.string.create_uploading_img_msg));
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // There is no loop to stop here, so cancelling only calls the client's cancel.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                uploader.cancel();
            }
        });
        // Only the back key cancels; a touch outside the dialog is ignored.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
