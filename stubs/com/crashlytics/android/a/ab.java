/*
 * Stand-in for the Answers kit's content view event (not served).
 */
package com.crashlytics.android.a;

public class ab extends Event<ab> {

    public ab() {
        super("ContentView");
    }
}
