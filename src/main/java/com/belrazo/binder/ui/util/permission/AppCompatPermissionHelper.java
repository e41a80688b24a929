/*
 * Adapts PermissionHelper to a plain AppCompatActivity. Requests and rationale checks go through
 * ActivityCompat, and the rationale for a permanent denial is shown as a RationaleDialogFragment
 * on the activity's support fragment manager.
 */
package com.belrazo.binder.ui.util.permission;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

class AppCompatPermissionHelper extends PermissionHelper<AppCompatActivity> {

    public AppCompatPermissionHelper(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void requestPermissionsFromHost(int requestCode, String... requestedPermissions) {
        android.support.v4.app.ActivityCompat
                .requestPermissions(getHost(), requestedPermissions, requestCode);
    }

    @Override
    android.support.v4.app.FragmentActivity getActivity2() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationaleDialog(String rationale) {
        // A DialogFragment, unlike a bare dialog, can be recreated by the fragment manager after a
        // configuration change, with the message carried in its arguments.
        RationaleDialogFragment.newInstance(rationale)
                .show(getSupportFragmentManager2(), "RetionalDialogFragment");
    }

    public FragmentManager getSupportFragmentManager2() {
        return getHost().getSupportFragmentManager();
    }
}
