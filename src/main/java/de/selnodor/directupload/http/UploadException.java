/*
 * Checked exception with an optional message and cause; DirectUploadClient wraps upload network,
 * status and API failures in it.
 */
package de.selnodor.directupload.http;

public class UploadException extends Exception {

    public UploadException() {
    }

    public UploadException(String detailMessage) {
        super(detailMessage);
    }

    public UploadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
