package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

public class BinderFragment$$Icepick<T extends BinderFragment> extends c.b_2.b_3<T> {
    private static final c.b_2.a_2 HELPER = new c.b_2.a_2("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        // A null bundle restores nothing and leaves the fields as they are.
        if (state == null) {
            return;
        }
        target.mSelectedTab = HELPER.a(state, "mSelectedTab");
        target.mCurrentFragmentTag = HELPER.d(state, "mCurrentFragmentTag");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        // The superclass state is written first, then these two fields under the same keys that
        // restore reads.
        HELPER.e(state, "mSelectedTab", target.mSelectedTab);
        HELPER.h(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
    }
}
