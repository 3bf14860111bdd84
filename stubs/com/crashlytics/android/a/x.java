/*
 * Stand-in for the Answers kit's purchase event (not served).
 */
package com.crashlytics.android.a;

public class x extends Event<x> {

    public x() {
        super("Purchase");
    }
}
