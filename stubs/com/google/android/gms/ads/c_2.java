/*
 * Stand-in for Google Mobile Ads' ad request (not served): no ads are loaded in this build.
 */
package com.google.android.gms.ads;

public class c_2 {

    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
