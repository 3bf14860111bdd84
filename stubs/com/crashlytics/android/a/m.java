/*
 * Stand-in for the Answers kit's custom event (not served).
 */
package com.crashlytics.android.a;

public class m extends Event<m> {

    public m(String name) {
        super(name);
    }
}
