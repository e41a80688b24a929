/*
 * Writes BinderFragment's selected tab index and current fragment tag into a Bundle, and reads
 * them back, through Icepick's helper. Keys are built from the prefix string given to the helper.
 * restore on a null Bundle leaves both fields unchanged.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends BinderFragment> extends Injector.Object<T> {
    private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.mSelectedTab = HELPER.getInt(state, "mSelectedTab");
        target.mCurrentFragmentTag = HELPER.getString(state, "mCurrentFragmentTag");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        // The parent injector saves its state before this class adds its own two fields, and
        // restore calls it after reading them.
        super.save(target, state);
        HELPER.putInt(state, "mSelectedTab", target.mSelectedTab);
        HELPER.putString(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
    }
}
