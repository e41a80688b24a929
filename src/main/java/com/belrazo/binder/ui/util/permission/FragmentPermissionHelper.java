/*
 * Adapts PermissionHelper to a BaseFragment. The fragment issues requests and answers rationale
 * queries, and a permanent denial is reported with the app's CommonDialog shown through the
 * fragment's own showDialog.
 */
package com.belrazo.binder.ui.util.permission;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.common.framework.R;

class FragmentPermissionHelper extends PermissionHelper<BaseFragment> {

    FragmentPermissionHelper(BaseFragment fragment) {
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
        // A detached fragment has no activity to build the dialog with, so the rationale is
        // dropped at once rather than kept for later.
        if (activity == null) {
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setMessage(rationale);
        // The fragment is handed to the Settings button beside its label; what a press does is
        // left to BaseFragment.
        builder.setPositiveButton(R.string.Settings, getHost());
        builder.setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.create(), "permission_rationale_dialog");
    }
}
