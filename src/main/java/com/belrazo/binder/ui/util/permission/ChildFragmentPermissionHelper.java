/*
 * Adapts PermissionHelper to any support Fragment. The fragment itself issues the request and
 * answers the rationale query, so the result arrives at that fragment, and the rationale dialog
 * goes on its child fragment manager.
 */
package com.belrazo.binder.ui.util.permission;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class ChildFragmentPermissionHelper extends PermissionHelper<Fragment> {

    public ChildFragmentPermissionHelper(Fragment fragment) {
        super(fragment);
    }

    @Override
    void requestPermissionsFromHost(int requestCode, String[] requestedPermissions) {
        getHost().requestPermissions(requestedPermissions, requestCode);
    }

    @Override
    android.support.v4.app.FragmentActivity getActivity2() {
        // This is null while the fragment is detached; buildRationale then skips the group label
        // and openAppSettings does nothing.
        return getHost().getActivity();
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        RationaleDialogFragment.newInstance(rationale)
                .show(getChildFragmentManager2(), "RetionalDialogFragment");
    }

    public FragmentManager getChildFragmentManager2() {
        return getHost().getChildFragmentManager();
    }
}
