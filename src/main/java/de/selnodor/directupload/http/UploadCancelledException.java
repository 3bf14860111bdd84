/*
 * Checked exception with an optional detail message, for a cancelled upload.
 */
package de.selnodor.directupload.http;

public class UploadCancelledException extends Exception {

    public UploadCancelledException() {
    }

    public UploadCancelledException(String detailMessage) {
        super(detailMessage);
    }

}
