/*
 * Value type for one image in a gallery: a direct download URL, a thumbnail URL, the URL of a page
 * about the image, and an info text. The constructor requires all four strings to be non-null, and
 * equals, hashCode and toString each cover all four, so equality is field-by-field string
 * equality.
 */
package de.selnodor.directupload.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class GalleryImage implements Serializable{
    /**
     * Immediate download access of the image.
     */
    private final String downloadUrl;
    /**
     * Thumbnail access of the image.
     */
    private final String thumbnailUrl;
    /**
     * Unique URL for online access of a single image (page with more information about the image).
     */
    private final String linkInfoUrl;
    /**
     * Plain text about the image, required to be non-null like the three URLs.
     */
    private final String imageInfoText;

    /**
     * Each argument goes through Kotlin's Intrinsics null check, which throws with the parameter's
     * name; all checks run before any assignment, so a null argument leaves no object behind.
     */
    public GalleryImage(String downloadUrl, String thumbnailUrl, String linkInfoUrl, String imageInfoText) {
        Intrinsics.checkParameterIsNotNull(downloadUrl, "downloadUrl");
        Intrinsics.checkParameterIsNotNull(thumbnailUrl, "thumbnailUrl");
        Intrinsics.checkParameterIsNotNull(linkInfoUrl, "linkInfoUrl");
        Intrinsics.checkParameterIsNotNull(imageInfoText, "imageInfoText");
        this.downloadUrl = downloadUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.linkInfoUrl = linkInfoUrl;
        this.imageInfoText = imageInfoText;
    }

    public final String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public final String getLinkInfoUrl() {
        return this.linkInfoUrl;
    }

    public final String getImageInfoText() {
        return this.imageInfoText;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GalleryImage) {
                GalleryImage otherImage = (GalleryImage)other;
                if (Intrinsics.areEqual(this.downloadUrl, otherImage.downloadUrl) && Intrinsics.areEqual(this.thumbnailUrl, otherImage.thumbnailUrl) && Intrinsics.areEqual(this.linkInfoUrl, otherImage.linkInfoUrl) && Intrinsics.areEqual(this.imageInfoText, otherImage.imageInfoText)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Combines the four string hashes with multiplier 31 in field order: hashes a, b, c and d give
     * a*31^3 + b*31^2 + c*31 + d, wrapping on int overflow; the null branches yield 0, but the
     * constructor already rules null out.
     */
    public int hashCode() {
        String value = this.downloadUrl;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.thumbnailUrl;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.linkInfoUrl;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.imageInfoText;
        return result + (value != null ? value.hashCode() : 0);
    }

    public String toString() {
        return "GalleryImage(downloadUrl=" + this.downloadUrl + ", thumbnailUrl=" + this.thumbnailUrl + ", linkInfoUrl=" + this.linkInfoUrl + ", imageInfoText=" + this.imageInfoText + ")";
    }
}
