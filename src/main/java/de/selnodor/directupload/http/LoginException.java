/*
 * Raised by DirectUploadClient when the page fetched after login lacks the gallery select.
 */
package de.selnodor.directupload.http;

import de.selnodor.core.exception.AppException;

public class LoginException extends AppException {

    public LoginException() {
    }

    public LoginException(String detailMessage) {
        super(detailMessage);
    }
}
