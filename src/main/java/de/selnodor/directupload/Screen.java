/*
 * Screens that MainActivity can record through setCurrentScreen; SETTINGS is the only constant.
 */
package de.selnodor.directupload;

/**
 * The screens MainActivity can show.
 */
public enum Screen {
    SETTINGS
}
