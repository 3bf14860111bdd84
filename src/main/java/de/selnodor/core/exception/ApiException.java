/*
 * Checked exception for failed remote calls; the two-argument form keeps the underlying error as
 * its cause, as readResponse does with its IOException.
 */
package de.selnodor.core.exception;

/**
 * A request to a remote service failed or its answer could not be read.
 */
public class ApiException extends AppException {

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Throwable cause) {
        super(detailMessage);
        initCause(cause);
    }
}
