/*
 * Serializable wrapper around a list of UploadRecord; the list is kept and returned as given, not
 * copied.
 */
package de.selnodor.directupload.model;

import java.io.Serializable;
import java.util.List;

public class UploadRecordList implements Serializable {
    private List<UploadRecord> items;

    public UploadRecordList(List<UploadRecord> items) {
        this.items = items;
    }

    public List<UploadRecord> getItems() {
        return items;
    }
}
