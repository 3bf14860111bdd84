/*
 * Callback for transfer progress; readResponse calls it only when the body length is known.
 */
package de.selnodor.core.progress;

/**
 * Receives the progress of a transfer in percent.
 */
public interface ProgressListener {
    void onProgress(int percent);
}
