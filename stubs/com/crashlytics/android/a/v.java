/*
 * Stand-in for the Answers kit's login event (not served).
 */
package com.crashlytics.android.a;

public class v extends Event<v> {

    public v() {
        super("Login");
    }
}
