/*
 * Fragment that only inflates the screen-share pause layout and adds no behavior beyond the base
 * class.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.common.framework.R;

public class ScreenSharePauseFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored in mRootView from BaseFragment as well as returned, as the other
        // fragments here do.
        mRootView =  inflater.inflate(R.layout.fragment_screen_share_pause, container, false);
        return  mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
