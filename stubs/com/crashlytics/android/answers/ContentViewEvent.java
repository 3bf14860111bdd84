/*
 * Stand-in for the Answers kit's content view event (not served).
 */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent() {
        super("ContentView");
    }

    public ContentViewEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }
}
