/*
 * Serializable pair of a numeric ID and a name, ordered alphabetically by name without regard to
 * case; toString returns the bare name.
 */
package de.selnodor.directupload.model;

import java.io.Serializable;

/**
 * Holds an ID and a name.
 */
public class NamedItem implements Serializable, Comparable {

    public NamedItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * alphabetical comparison, ignoring case
     */
    public int compareByName(NamedItem other) {
        // A null own name always sorts first with -1, whatever the other name is.
        if (this.name == null) {
            return -1;
        } else {
            return this.name.compareToIgnoreCase(other.getName());
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable, so the argument is cast; anything that is not a NamedItem throws
        // ClassCastException.
        return compareByName((NamedItem) o);
    }

    @Override
    public String toString() {
        return name;
    }

    private long id;

    private String name;
}
