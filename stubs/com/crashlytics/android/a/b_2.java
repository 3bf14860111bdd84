/*
 * Stand-in for the Answers kit (not served): a logged event goes to the Android log under the
 * tag "Answers", nothing else.
 */
package com.crashlytics.android.a;

import android.util.Log;

public class b_2 {

    /**
     * The kit as the app switched it on, or null.
     */
    public static b_2 c() {
        return a.a.a.a.c_2.a(b_2.class);
    }

    public void a(Event<?> event) {
        Log.i("Answers", event.toString());
    }
}
