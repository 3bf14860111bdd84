/*
 * Code run once an AnimationHelper animation has finished.
 */
package de.selnodor.directupload.util;

public interface AnimationCallback {
    public void run();
}
