/*
 * Finds how many degrees an image is rotated by reading the EXIF orientation through reflection on
 * android.media.ExifInterface, with the MediaStore orientation column as a fallback.
 * getImageRotation first tries the file path resolved by FileNameUtils, and only a zero result
 * leads to the scheme-specific lookup for content or file URIs. Each reflective read maps the EXIF
 * tag through degreesFromOrientation, and every failure ends in 0 rather than an exception.
 */
package de.selnodor.directupload.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import de.selnodor.common.util.FileNameUtils;

public class ExifRotation {

    /**
     * Compares the orientation against ExifInterface's rotate constants, read by reflection one at
     * a time, so the result is 90, 180 or 270, and 0 for any other value. Any reflection error is
     * logged and also gives 0.
     */
    private static float degreesFromOrientation(int exifOrientation) {
        try {
            Class<?> exifClass = Class.forName("android.media.ExifInterface");
            // We can access static fields from ExifInterface using Class.getField().

            int rotation = 0;

            int ORIENTATION_ROTATE_90 = (Integer) (exifClass.getField("ORIENTATION_ROTATE_90").get(null));
            if(exifOrientation == ORIENTATION_ROTATE_90) {
                rotation = 90;
            }
            else {
                int ORIENTATION_ROTATE_180 = (Integer) (exifClass.getField("ORIENTATION_ROTATE_180").get(null));
                if(exifOrientation == ORIENTATION_ROTATE_180) {
                    rotation = 180;
                }
                else {
                    int ORIENTATION_ROTATE_270 = (Integer) (exifClass.getField("ORIENTATION_ROTATE_270").get(null));
                    if(exifOrientation == ORIENTATION_ROTATE_270) {
                        rotation = 270;
                    }
                }
            }

            return rotation;
        }
        catch (Exception e) {
            timber.log.Timber.e(e, "ExifInterface not found. Probably old version");
        }
        return 0;
    }

    public static float getImageRotation(Context context, Uri imageUri) {
        String imagePath = FileNameUtils.getPath(context, imageUri);

        float exifRotation = getRotationFromPath(imagePath);

        // A non-zero EXIF rotation wins. A zero can mean either an upright image or an unreadable
        // one, so the URI is checked again.
        if(exifRotation != 0)
            return exifRotation;

        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};

        if(imageUri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(
                    imageUri,
                    projection, null, null, null);
            try {
                // No cursor, an empty one or one without the column falls through and the method
                // returns 0.
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0) {
                    // For content URIs the MediaStore column already holds degrees, so the value
                    // is returned as is, without passing through degreesFromOrientation.
                    return cursor.getInt(cursor.getColumnIndex(projection[0]));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (imageUri.getScheme().equals("file")) {
            try {
                String TAG_ORIENTATION;
                Class exifClass;
                Constructor exifConstructor;
                Object exifInstance;
                Method getAttributeIntMethod;
                int rotation = 0;

                exifClass = Class.forName("android.media.ExifInterface");
                exifConstructor = exifClass.getConstructor(new Class[]{String.class});
                exifInstance = exifConstructor.newInstance(new Object[]{imageUri.getPath()});
                TAG_ORIENTATION = exifClass.getField("TAG_ORIENTATION").get(null).toString();
                int ORIENTATION_NORMAL = (Integer) (exifClass.getField("ORIENTATION_NORMAL").get(null));
                getAttributeIntMethod = exifClass.getMethod("getAttributeInt", new Class[]{String.class, int.class});
                // ORIENTATION_NORMAL is the default when the tag is missing, and
                // degreesFromOrientation maps it to 0.
                Integer number = (Integer) getAttributeIntMethod.invoke(exifInstance, TAG_ORIENTATION, ORIENTATION_NORMAL);

                // The cast is exact because degreesFromOrientation only returns 0, 90, 180 or 270.
                rotation = (int) degreesFromOrientation(number);

                return rotation;
            } catch (ClassNotFoundException e) {
                timber.log.Timber.e(e, "ExifInterface not found. Probably old version");
            } catch (Exception e) {
                timber.log.Timber.w(e, "Error checking exif");
            }
        }

        return 0;
    }

    /**
     * Reads exif rotation from path
     * @param path Path to the image file
     * @return The rotation of the image, 0 if no rotation found
     */
    private static float getRotationFromPath(String path) {
        // A null or blank path skips EXIF reading and returns 0, which lets getImageRotation go on
        // to the URI-based lookup.
        if(path != null && path.trim().length()>0)
            try {
                Class exifClass;
                Constructor exifConstructor;
                Object exifInstance;
                Method getAttributeIntMethod;
                int rotation = 0;

                exifClass = Class.forName("android.media.ExifInterface");
                exifConstructor = exifClass.getConstructor(new Class[]{String.class});
                // Follows the same reflective sequence as the file branch in getImageRotation, but
                // uses the resolved path instead of the URI path.
                exifInstance = exifConstructor.newInstance(new Object[]{path});
                String TAG_ORIENTATION = exifClass.getField("TAG_ORIENTATION").get(null).toString();
                int ORIENTATION_NORMAL = (Integer) (exifClass.getField("ORIENTATION_NORMAL").get(null));
                getAttributeIntMethod = exifClass.getMethod("getAttributeInt", new Class[]{String.class, int.class});
                Integer number = (Integer) getAttributeIntMethod.invoke(exifInstance, TAG_ORIENTATION, ORIENTATION_NORMAL);

                rotation = (int) degreesFromOrientation(number);

                return rotation;
            } catch (ClassNotFoundException e) {
                timber.log.Timber.e(e, "ExifInterface not found. Probably old version");
            } catch (Exception e) {
                timber.log.Timber.w(e, "Error checking exif");
            }
        return 0;
    }

}
