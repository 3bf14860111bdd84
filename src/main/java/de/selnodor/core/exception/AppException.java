/*
 * Common checked supertype, so callers can catch every app failure in one clause.
 */
package de.selnodor.core.exception;

/**
 * Base of the app's checked exceptions.
 */
public class AppException extends Exception {

    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
