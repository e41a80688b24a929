/*
 * Shared base of list fragments: subclasses get a slot for their root view, a permission helper
 * built for this fragment, and helpers that show a progress HUD, an alert or a dialog aimed back
 * at this fragment. Dialog callbacks arrive here as the CommonDialog listener. Only a positive
 * click on the permission rationale dialog does anything, opening the app settings; the other
 * callbacks do nothing unless a subclass overrides them. Permission results go to super first and
 * then to the helper.
 */
package com.belrazo.binder.feature.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.common.framework.R;

/**
 * Base of the list screens: a list fragment that keeps its root view, asks for permissions
 * through mPermissionHelper, shows progress, errors and dialogs and gets their button clicks.
 */
public class BaseFragment2 extends ListFragment implements CommonDialog.DialogListener,
        CommonDialog.CommonViewListener {
    protected View rootView;
    /**
     * Built by the field initializer with this fragment, so it exists before any lifecycle
     * callback runs.
     */
    protected PermissionHelper<BaseFragment2> mPermissionHelper = PermissionHelper.forBaseFragment2(this);

    public void showProgress() {
        ProgressHud.show(getActivity());
    }

    public void hideProgress() {
        ProgressHud.dismiss(getActivity());
    }

    public void showError(String message) {
        // Skipped while the fragment has no activity, since the alert is shown on the activity.
        if (getActivity() != null) {
            MXAlertDialog.showAlert(getActivity(), message, R.string.OK, null);
        }
    }

    public void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fm = getFragmentManager();
        // Without a fragment manager the dialog is not shown at all.
        if (fm != null) {
            // Makes this fragment the dialog's target, with request code 0, before showing it, so
            // the dialog can reach this fragment through getTargetFragment.
            dialog.setTargetFragment(this, 0);
            dialog.show(fm, tag);
        }
    }

    public FragmentManager getRetainedChildFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Matched by the dialog's tag; a positive click on any other dialog does nothing here.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.openAppSettings();
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
    }

    @Override
    public View getView(CommonDialog dialog) {
        return null;
    }

    @Override
    public void onDialogDismissed(CommonDialog dialog) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
