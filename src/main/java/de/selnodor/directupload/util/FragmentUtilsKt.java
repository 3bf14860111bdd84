package de.selnodor.directupload.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Replaces the fragment in the given container and adds the transaction to the back stack
 */
public final class FragmentUtilsKt {
    public static void replaceFragmentTag(FragmentActivity activity, Fragment fragment, int id, String tag) {
        // The tag names both the fragment and its back stack entry, so the same string finds
        // either one.
        activity.getSupportFragmentManager().beginTransaction().replace(id, fragment, tag)
                .addToBackStack(tag).commit();
    }
}
