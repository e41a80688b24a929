/*
 * Adapts PermissionHelper to a BaseFragment2 host, the same way as for BaseFragment. The fragment
 * issues requests and answers rationale queries, and a permanent denial is reported with a
 * CommonDialog shown through the fragment's showDialog.
 */
package com.belrazo.binder.ui.util.permission;

import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.common.framework.R;

class SecondaryFragmentPermissionHelper extends PermissionHelper<BaseFragment2> {

    SecondaryFragmentPermissionHelper(BaseFragment2 fragment) {
        super(fragment);
    }

    @Override
    void requestPermissionsFromHost(int requestCode, String[] requestedPermissions) {
        getHost().requestPermissions(requestedPermissions, requestCode);
    }

    @Override
    android.support.v4.app.FragmentActivity getActivity2() {
        return getHost().getActivity();
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        android.support.v4.app.FragmentActivity activity = getHost().getActivity();
        // While the fragment is detached, this returns without showing anything, because the
        // dialog builder needs an activity.
        if (activity == null) {
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setMessage(rationale);
        // The fragment is handed to the Settings button beside its label, so the press is handled
        // by BaseFragment2, not by this helper.
        builder.setPositiveButton(R.string.Settings, getHost());
        builder.setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.create(), "permission_rationale_dialog");
    }
}
