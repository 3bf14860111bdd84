/*
 * Lets a caller ask whether something it waits on is ready.
 */
package de.selnodor.directupload.util;

public interface Condition {
    boolean isReady();
}
