/*
 * Checked exception naming which expected page snippet was not found.
 */
package de.selnodor.directupload.http;

public class PageParseException extends Exception {

    public PageParseException() {
    }

    public PageParseException(String detailMessage) {
        super(detailMessage);
    }

}
