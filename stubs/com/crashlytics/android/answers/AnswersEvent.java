/*
 * Stand-in for the events of the Answers kit (not served): a name and its attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    private final String type;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        // Keeps any attribute unchecked, unlike Answers itself, which validates them and caps how
        // many an event holds.
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    /**
     * The success flag of a purchase or login event.
     */
    public T putSuccess(boolean success) {
        return put("success", success);
    }

    @Override
    public String toString() {
        return type + attributes;
    }
}
