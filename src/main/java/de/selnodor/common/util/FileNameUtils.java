/*
 * Turns a URI into a file-system path. File URIs give their path directly and content URIs are
 * looked up through the ContentResolver; any other scheme, or any failure in the lookup, yields
 * null.
 */
package de.selnodor.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileNameUtils {

    /**
     * The file path behind a file or content URI, or null when it is not known. Content URIs are
     * asked for MediaStore's data column.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                // A null cursor or an empty result falls through to the null return below.
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the provider lacks the column; the catch
                    // turns that into a logged warning and null.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                timber.log.Timber.w(e, "No file path for %s", uri);
            } finally {
                // Runs on every path, including the early return above.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
