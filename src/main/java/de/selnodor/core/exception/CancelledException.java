package de.selnodor.core.exception;

import java.io.IOException;

/**
 * Thrown from inside a stream when the user cancelled the transfer.
 */
public class CancelledException extends IOException {
}
