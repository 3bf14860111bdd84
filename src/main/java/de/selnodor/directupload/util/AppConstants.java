/*
 * Holds app-wide constant values, such as ONE_DAY_MILLIS, which is one day in milliseconds:
 * 86,400,000.
 */
package de.selnodor.directupload.util;

import java.util.concurrent.TimeUnit;

public class AppConstants {
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final String ENCODED_KEY = "YOUR_LICENSE_PUBLIC_KEY";
    public static final String ENCODED_ID = "YOUR_APP_ID";
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
