/*
 * Each helper accepts a FragmentManager that may be null, and then does nothing or returns null.
 * Removal and dismissal first look the fragment up, by container id or by tag, and act only when
 * one is found. commitAllowingStateLoss schedules the transaction instead of running it at once.
 * As a result, a fragment just added may not yet be found by id or tag.
 */
package com.belrazo.binder.ui.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.util.Log;

/**
 * Fragment-manager helpers: find, add, replace, remove and hide fragments in a container, and
 * dismiss dialog fragments by tag. Transactions commit allowing state loss, since callers run them
 * from callbacks that may arrive after onSaveInstanceState.
 */
public class DialogUtils {
    private static final String TAG = "DialogUtils";

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm == null ? null : fm.findFragmentById(containerId);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        return fm == null ? null : fm.findFragmentByTag(tag);
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        addFragment(fm, fragment, args, null, containerId);
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        if (fm == null || fragment == null) {
            return;
        }
        // Passing the fragment's own bundle skips setArguments; a different bundle replaces its
        // arguments.
        if (args != null && fragment.getArguments() != args) {
            fragment.setArguments(args);
        }
        // With a null tag the fragment is added untagged, so it can be found only by container id.
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public static void replaceFragment(FragmentManager fm, Fragment fragment, int containerId) {
        if (fm == null || fragment == null) {
            return;
        }
        // replace removes the fragments already in the container before adding this one; no tag is
        // set.
        fm.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fm, int containerId) {
        // findFragment returns null for a null manager, so nothing is removed in that case.
        Fragment fragment = findFragment(fm, containerId);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public static void hideFragment(FragmentManager fm, Fragment fragment, int exitAnim) {
        if (fm == null || fragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // The enter animation is 0, so only the exit animation plays while the fragment hides.
        ft.setCustomAnimations(0, exitAnim);
        ft.hide(fragment).commitAllowingStateLoss();
    }

    public static void dismissFragment(FragmentManager fm, String tag) {
        Fragment fragment = findFragmentByTag(fm, tag);
        // instanceof also rules out null, so a missing tag, or a fragment under the tag that is
        // not a dialog, is left alone.
        if (fragment instanceof DialogFragment) {
            Log.d(TAG, "dismissFragment: {}", tag);
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
