/*
 * Derives an uppercase MD5 hex string from the device's Android ID at construction, and hands out
 * one AdRequest that is built on first use and reused afterwards.
 */
package de.selnodor.directupload.util;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceHashHelper {
    private AdRequest adRequestCache;

    private String hashedDeviceId;

    public DeviceHashHelper(Context context) {
        this.hashedDeviceId = md5Hex(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)).toUpperCase();
    }

    /**
     * Hashes the string's bytes in the platform default charset, and the 16-byte digest becomes 32
     * lowercase hex characters. Returns null if MD5 is unavailable.
     */
    private static String md5Hex(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(md5.getBytes());
            byte[] array = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // Masking with 0xFF stops sign extension: byte -1 would give "ffffffff" but
                // becomes 255, which is "ff". Byte 10 gives "a", which is padded below to "0a".
                String hex = Integer.toHexString(anArray & 0xFF);
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            timber.log.Timber.w(e, "Algorithm not found!");
        }
        return null;
    }

    public AdRequest getAdRequest() {
        if (adRequestCache == null) {
            adRequestCache = new AdRequest.Builder().build();
        }
        return adRequestCache;
    }
}
