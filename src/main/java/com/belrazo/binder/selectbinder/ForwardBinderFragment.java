/*
 * Picker variant that hands the chosen binder back instead of opening a step. After the writable
 * check it closes every dialog in the activity and has the presenter post the binder together with
 * this fragment's arguments.
 */
package com.belrazo.binder.selectbinder;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

public class ForwardBinderFragment extends SelectBinderFragment {

    @Override
    protected boolean canSelectBinder(UserBinder userBinder) {
        // Returning false hides the accessory arrow on every row in bindView; taps still reach
        // onBinderSelected, which checks isWritable itself.
        return false;
    }

    @Override
    protected void onBinderSelected(UserBinder binder) {
        if (!SelectBinderPresenterImpl.isWritable(binder)) {
            Log.w("forward_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        UiUtils.closeAllDialogs(getActivity());
        if (presenter != null) {
            presenter.publishBinderSelected(binder, getArguments());
        }
    }
}
