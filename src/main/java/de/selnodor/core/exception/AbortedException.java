/*
 * Checked exception with no message; it only carries, as its cause, the error seen when a cancel
 * stopped a request.
 */
package de.selnodor.core.exception;

/**
 * A running request was aborted because the user cancelled it.
 */
public class AbortedException extends AppException {

    public AbortedException(Throwable cause) {
        initCause(cause);
    }
}
