/*
 * Mutable, serializable holder for one upload: file name, time, the URLs, the HTML, BBCode and
 * Markdown link texts, comment and tags, the image bytes, and the file's size and dimensions.
 * UploadHistoryDb fills it from a row in search and reads it back in save. markdownLink, deleteUrl
 * and selected are not columns there, so that class does not persist them.
 */
package de.selnodor.directupload.model;

import java.io.Serializable;
import java.util.Date;

public class UploadRecord implements Serializable {
    private String filename;
    /**
     * Must be set before UploadHistoryDb.save, which calls getTime on it; a record read back with
     * an unreadable timestamp gets the epoch.
     */
    private Date timestamp;
    /**
     * Together with hotlink, this is the key UploadHistoryDb.save uses, after trimming, to find
     * the rows to update.
     */
    private String mainUrl;
    private String thumbnailUrl;
    private String htmlWithThumb;
    private String htmlFull;
    private String bbcodeThumb;
    private String bbcodeFull;
    /**
     * Also the value deleteByHotlinks matches rows on.
     */
    private String hotlink;
    private String markdownLink;
    private String comment;
    private String tags;
    /**
     * Stored as a BLOB; the getter returns this very array, so changes a caller makes show up in
     * the record.
     */
    private byte[] imageBinary;
    /**
     * fileSize, width and height stay 0 until set; in the table they are the columns added by
     * schema version 2.
     */
    private long fileSize;
    private int width;
    private int height;
    private String deleteUrl;
    private boolean selected = false;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setImageBinary(byte[] imageBinary) {
        this.imageBinary = imageBinary;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFilename() {
        return filename;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setHotlink(String hotlink) {
        this.hotlink = hotlink;
    }

    public String getComment() {
        return comment;
    }

    public void setHtmlWithThumb(String htmlWithThumb) {
        this.htmlWithThumb = htmlWithThumb;
    }

    public String getTags() {
        return tags;
    }

    public void setHtmlFull(String htmlFull) {
        this.htmlFull = htmlFull;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setBbcodeThumb(String bbcodeThumb) {
        this.bbcodeThumb = bbcodeThumb;
    }

    public byte[] getImageBinary() {
        return imageBinary;
    }

    public void setBbcodeFull(String bbcodeFull) {
        this.bbcodeFull = bbcodeFull;
    }

    public String getHotlink() {
        return hotlink;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public String getHtmlWithThumb() {
        return htmlWithThumb;
    }

    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }

    public String getHtmlFull() {
        return htmlFull;
    }

    public String getBbcodeThumb() {
        return bbcodeThumb;
    }

    public String getBbcodeFull() {
        return bbcodeFull;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public String getDeleteUrl() {
        return deleteUrl;
    }

    public String getMarkdownLink() {
        return markdownLink;
    }

    public void setMarkdownLink(String markdownLink) {
        this.markdownLink = markdownLink;
    }
}
