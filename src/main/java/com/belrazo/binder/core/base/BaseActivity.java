/*
 * Each activity locks phones to portrait and tints the status bar in onCreate, and listens to its
 * fragment back stack until onDestroy, forwarding changes to onSystemBackStackChanged for
 * subclasses. The fragment in R.id.layout_stack is the one the activity consults: back presses go
 * to it first, and attachConfiguration hands it the action bar once a subclass has set mActionBar.
 * push replaces that container's fragment and records the tag on the back stack, so pop and the
 * system back press bring back the one before. Permission results and the rationale dialog's
 * positive button go to mPermissionHelper.
 */
package com.belrazo.binder.core.base;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

/**
 * Base of the app's activities: a fragment stack in R.id.layout_stack whose top fragment sets
 * up the action bar (ActionBarProvider) and may take the back press (ItemChangeListener),
 * permissions through mPermissionHelper, progress and dialogs.
 */
public class BaseActivity extends AppCompatActivity implements CommonDialog.DialogListener {
    /**
     * These three views are not set here; a subclass assigns them, and attachConfiguration does
     * nothing while mActionBar is null.
     */
    protected View mRootView;
    protected ActionBarView mActionBar;
    protected ViewStub mViewStub;
    /**
     * Created with the object, so it exists before onCreate and before any permission result
     * arrives.
     */
    protected PermissionHelper<BaseActivity> mPermissionHelper = PermissionHelper.forBaseActivity(this);

    /**
     * A single instance, so the listener added in onCreate is the same object removed in
     * onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    onSystemBackStackChanged();
                }
            };

    /**
     * A fragment that may take the back press: true when it handled it.
     */
    public interface ItemChangeListener {
        boolean onBackPressed();
    }

    /**
     * A stacked fragment told that it came back to the top of the stack.
     */
    public interface BackStackChangeListener {
        void onBackStackChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets keep whatever orientation they have, whatever isAutoRotate returns.
        if (!isAutoRotate() && !AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Window.setStatusBarColor exists only from Lollipop on; older releases keep the theme's
        // bar.
        if (isNeedSetStatusBarColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getTargetStatusBarColor());
        }
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, pairing the add in onCreate so back stack changes are
        // not forwarded to a destroyed activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    /**
     * Phones stay in portrait unless the screen allows rotation.
     */
    protected boolean isAutoRotate() {
        return false;
    }

    protected boolean isNeedSetStatusBarColor() {
        return true;
    }

    /**
     * The status bar colour, the theme's unless the screen sets its own.
     */
    protected int getTargetStatusBarColor() {
        return ThemeManager.getInstance().getStatusBarColor();
    }

    protected void onSystemBackStackChanged() {
    }

    public Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Puts the fragment on top of the stack in R.id.layout_stack.
     */
    public void push(Fragment fragment, String tag) {
        // replace takes the current fragment out of layout_stack and addToBackStack under the same
        // tag lets back undo it; commitAllowingStateLoss lets a push after onSaveInstanceState go
        // through instead of throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_stack, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        // Runs the transaction at once, so findFragmentById returns the new fragment as soon as
        // push returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = findFragmentById(R.id.layout_stack);
        // Only a fragment implementing ItemChangeListener is asked; if it returns true the press
        // stops, otherwise the default pops the back stack or finishes.
        if (fragment instanceof ItemChangeListener && ((ItemChangeListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Lets the top fragment set up the action bar.
     */
    protected void attachConfiguration() {
        Fragment fragment = findFragmentById(R.id.layout_stack);
        if (mActionBar == null || fragment == null) {
            return;
        }
        // The bar's clicks go to the fragment only when it is a click listener; otherwise the
        // earlier listener stays.
        if (fragment instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) fragment);
        }
        if (fragment instanceof ActionBarProvider) {
            // topLevel is true with zero or one back stack entries: after the first push the count
            // is 1, so the first screen gets true and the second gets false.
            ActionBarConfig config = ((ActionBarProvider) fragment).getActionBarConfig(
                    getSupportFragmentManager().getBackStackEntryCount() <= 1);
            // A null config leaves the bar as it was, visibility included.
            if (config != null) {
                mActionBar.setVisibility(View.VISIBLE);
                mActionBar.setActionBarConfiguration(config);
            }
        }
    }

    public void showProgress() {
        ProgressHud.show(this);
    }

    public void hideProgress() {
        ProgressHud.dismiss(this);
    }

    public void showError(String message) {
        MXAlertDialog.showAlert(this, message, R.string.OK, null);
    }

    public void showDialog(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Only the dialog tagged permission_rationale_dialog leads to the app settings; other
        // dialogs' positive buttons do nothing here.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.openAppSettings();
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the framework's own handling, so the helper sees the result of every
        // request.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
