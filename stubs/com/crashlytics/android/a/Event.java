/*
 * Stand-in for the events of the Answers kit (not served): a name and its attributes.
 */
package com.crashlytics.android.a;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Event<T extends Event<T>> {

    private final String type;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    Event(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T a(String key, String value) {
        return put(key, value);
    }

    public T a(String key, Number value) {
        return put(key, value);
    }

    /**
     * The event's success flag.
     */
    public T a(boolean success) {
        return put("success", success);
    }

    /**
     * The name of the item the event is about.
     */
    public T a(String name) {
        return put("name", name);
    }

    @Override
    public String toString() {
        return type + attributes;
    }
}
