/*
 * Adapts the file browser fragment for a pick-and-finish flow. It shows a Back text button
 * whenever navigation changes and gets its API from the registry's provider when one is
 * registered. On completion it unlocks orientation, hides progress and finishes the host activity
 * with RESULT_OK and no data.
 */
package com.belrazo.binder.filebrowser;

import android.app.Activity;

import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.List;

public class FileBrowserFragment extends FileBrowserFragment2{

    @Override
    protected void onNavigationChanged() {
        ActionBarView actionBar = this.actionBar;
        if (null != actionBar) {
            actionBar.showLeftTextButton(R.string.Back, LeftButtonTag.BACK);;
        }
    }

    @Override
    protected void initApi(Activity activity) {
        // With no provider registered, api keeps whatever the base class set, and initialize runs
        // only if that value is non-null.
        if (com.belrazo.binder.filebrowser.FileBrowserRegistry.getProvider() != null) {
            api = com.belrazo.binder.filebrowser.FileBrowserRegistry.getProvider().createApi(FileBrowserFragment.this);
        }
        if(api != null) {
            api.initialize(activity);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onComplete(List<String> list) {
        AppUtils.lockOrientation(false, getActivity());
        // Only a null list refreshes the adapter before the activity finishes.
        if(list == null)
        {
            adapter.notifyDataSetChanged();
        }
        hideProgress();
        UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
    }

}
