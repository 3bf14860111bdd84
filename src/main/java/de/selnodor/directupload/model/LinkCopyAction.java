/*
 * Enumerates the ways an upload's links can be displayed or copied.
 */
package de.selnodor.directupload.model;

public enum LinkCopyAction {
    DISPLAY_LINKS,
    COPY_DEFAULT_LINK,
    COPY_BBCODE_THUMB,
    COPY_BBCODE_ORG,
    COPY_MARKDOWN,
    COPY_HTML_THUMB,
    COPY_HTML_ORG,
    COPY_HOTLINK
}
