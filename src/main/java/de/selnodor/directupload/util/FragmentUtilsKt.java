package de.selnodor.directupload.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Replaces the fragment in the given container and adds the transaction to the back stack
 */
public final class FragmentUtilsKt {
    /**
     * The first parameter, despite its name, is the activity whose fragment manager is used.
     */
    public static void replaceFragmentTag(FragmentActivity replaceFragmentTag, Fragment fragment, int id, String tag) {
        FragmentManager fragmentManager = replaceFragmentTag.getSupportFragmentManager();
        FragmentTransaction beginTransactionTag = fragmentManager.beginTransaction();
        FragmentTransaction replaceTag = beginTransactionTag.replace(id, fragment, tag);
        // The tag names both the fragment and its back stack entry, so the same string finds
        // either one.
        replaceTag.addToBackStack(tag).commit();
    }
}
