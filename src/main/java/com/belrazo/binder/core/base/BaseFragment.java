package com.belrazo.binder.core.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * Base of the app's fragments: keeps the root view, asks for permissions through
 * mPermissionHelper, shows progress, errors and dialogs, and gets the button clicks of the
 * CommonDialogs it shows. A subclass that implements BaseActivity.ItemChangeListener takes the
 * back press by overriding onBackPressed. A subclass that does not override onCreateView builds
 * its view in onCreateViewLazy with setContentView (mInflater is set then).
 */
public class BaseFragment extends Fragment implements CommonDialog.DialogListener,
        CommonDialog.CommonViewListener {
    private static final String TAG = "BaseFragment";

    protected View mRootView;
    protected LayoutInflater mInflater;
    private ViewGroup container;
    protected PermissionHelper<BaseFragment> mPermissionHelper = PermissionHelper.forBaseFragment(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        this.container = container;
        onCreateViewLazy(savedInstanceState);
        this.container = null;
        return mRootView;
    }

    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    public void setContentView(int layoutResId) {
        mRootView = mInflater.inflate(layoutResId, container, false);
    }

    public void setContentView(View view) {
        mRootView = view;
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRootView != null) {
            onResumeLazy();
        }
    }

    /**
     * onResume for a fragment whose view exists.
     */
    protected void onResumeLazy() {
    }

    /**
     * True for a screen that follows the soft keyboard.
     */
    protected boolean isNeedToRegisterKeyboardListener() {
        return false;
    }

    public void showProgress() {
        ProgressHud.show(getActivity());
    }

    public void hideProgress() {
        ProgressHud.dismiss(getActivity());
    }

    public void showError(String message) {
        Log.w(TAG, "showError: {}", message);
        if (getActivity() != null) {
            MXAlertDialog.showAlert(getActivity(), message, R.string.OK, null);
        }
    }

    /**
     * Shows the dialog under the tag; a CommonDialog reports its buttons to this fragment.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        dialog.setTargetFragment(this, 0);
        dialog.show(fm, tag);
    }

    /**
     * A child fragment manager that keeps its fragments while this fragment is retained.
     */
    public FragmentManager getRetainedChildFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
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

    /**
     * True when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mRootView == null) {
            mRootView = view;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
    }
}
