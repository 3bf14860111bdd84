/*
 * Value type describing an online gallery: its URL, name, thumbnail URL, an image count and an
 * optional list of GalleryImage entries. The constructor rejects a null url, name or thumbnailUrl
 * through Kotlin's Intrinsics checks, while images may be null. equals, hashCode and toString all
 * cover the same five fields, so two galleries are equal only when every field matches, including
 * the image list.
 */
package de.selnodor.directupload.model;

import java.io.Serializable;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Gallery implements Serializable{
    /**
     * Unique URL for online access of gallery.
     */
    private final String url;
    private final String name;
    private final String thumbnailUrl;
    private final int imageCount;
    /**
     * Not final and has no getter here; it may be null, which hashCode counts as 0 and equals
     * matches only against another null list.
     */
    private List<GalleryImage> images;

    /**
     * imageCount is stored as given and never checked against the size of images; a null url, name
     * or thumbnailUrl makes its Intrinsics check throw before any field is set.
     */
    public Gallery(String url, String name, String thumbnailUrl, int imageCount, List<GalleryImage> images) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(thumbnailUrl, "thumbnailUrl");
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.imageCount = imageCount;
        this.images = images;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getName() {
        return this.name;
    }

    public final String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public final int getImageCount() {
        return this.imageCount;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Gallery) {
                Gallery otherGallery = (Gallery)other;
                if (Intrinsics.areEqual(this.url, otherGallery.url) && Intrinsics.areEqual(this.name, otherGallery.name) && Intrinsics.areEqual(this.thumbnailUrl, otherGallery.thumbnailUrl) && this.imageCount == otherGallery.imageCount && Intrinsics.areEqual(this.images, otherGallery.images)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Folds the fields in declaration order with multiplier 31: with hashes a, b, c for url, name
     * and thumbnailUrl, count n and list hash d, the result is a*31^4 + b*31^3 + c*31^2 + n*31 +
     * d, wrapping on int overflow.
     */
    public int hashCode() {
        String value = this.url;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.name;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.thumbnailUrl;
        result = ((result + (value != null ? value.hashCode() : 0)) * 31 + this.imageCount) * 31;
        List<GalleryImage> imageList = this.images;
        return result + (imageList != null ? imageList.hashCode() : 0);
    }

    public String toString() {
        return "Gallery(url=" + this.url + ", name=" + this.name + ", thumbnailUrl=" + this.thumbnailUrl + ", imageCount=" + this.imageCount + ", images=" + this.images + ")";
    }
}
