/*
 * Adapts PermissionHelper to a BaseActivity host. Requests and rationale checks go straight
 * through ActivityCompat on the activity. A permanent denial is reported with the app's
 * CommonDialog, which the activity shows itself.
 */
package com.belrazo.binder.ui.util.permission;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.common.framework.R;

class ActivityPermissionHelper extends PermissionHelper<BaseActivity> {

    ActivityPermissionHelper(BaseActivity activity) {
        super(activity);
    }

    @Override
    void requestPermissionsFromHost(int requestCode, String[] requestedPermissions) {
        android.support.v4.app.ActivityCompat.requestPermissions(getHost(), requestedPermissions, requestCode);
    }

    @Override
    android.support.v4.app.FragmentActivity getActivity2() {
        return getHost();
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHost());
        builder.setMessage(rationale);
        // The activity itself is handed to the Settings button beside its label, so what a press
        // does is decided by BaseActivity, not by this helper.
        builder.setPositiveButton(R.string.Settings, getHost());
        builder.setNegativeButton(R.string.Dismiss);
        // The fixed tag names the dialog for the activity's own showDialog.
        getHost().showDialog(builder.create(), "permission_rationale_dialog");
    }
}
