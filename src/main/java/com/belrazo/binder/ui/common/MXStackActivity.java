/*
 * Hosts a stack of fragments in one container, starting from a primary fragment whose class name
 * and arguments come from the launching intent. onCreate inflates the layout and finds the action
 * bar before setupPrimaryFragment runs, because that step may hide the bar. Touch dispatch feeds
 * registered interceptors and, when the primary arguments ask for it, clears focus from an
 * editable widget when the user taps outside it. Back goes to the top fragment first, then pops
 * the stack or finishes.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.EditableWidget;
import com.belrazo.common.framework.R;

import java.util.ArrayList;

public class MXStackActivity extends BaseActivity {
    /**
     * Called in registration order for every touch event; the same interceptor can be added twice
     * and is then called twice.
     */
    private ArrayList<TouchInterceptor> touchInterceptors = new ArrayList<>();

    /**
     * Reads the flag from the primary fragment's argument bundle, not from the intent's own
     * extras; a missing intent or bundle gives false. It is read again on every touch event.
     */
    private boolean isClearFocusRequested() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("primary_fragment_args");
            if (bundle != null) {
                return bundle.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }
        return false;
    }

    public ActionBarView getActionBarView() {
        return mActionBar;
    }

    protected Fragment getStackFragment() {
        return findFragmentById(R.id.layout_stack);
    }

    /**
     * Only the force_fullscreen intent extra turns this on; onCreate uses it to pick the theme on
     * tablets.
     */
    protected boolean isFullscreenRequested() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("force_fullscreen", false)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when v is an EditableWidget and the touch falls outside its bounds, after
     * taking focus off it; a null view, any other view type or a touch inside returns false.
     */
    public boolean handleOutsideTouch(View v, MotionEvent event) {
        if (v != null && v instanceof EditableWidget) {
            // touch outside View which request focus will change the focus
            int[] viewLocation = { 0, 0 };
            v.getLocationInWindow(viewLocation);

            final int left = viewLocation[0];
            final int top = viewLocation[1];
            final int bottom = top + v.getHeight();
            final int right = left + v.getWidth();

            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            // Example: a view at left 10, top 100, 200 wide and 50 high spans x 10 to 210 and y
            // 100 to 150; a touch at (50, 120) is inside, while one at (50, 160) is outside.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // Touch inside the component
                return false;
            }
            // Making the view unfocusable drops its current focus; turning focus-in-touch-mode
            // back on lets a later tap focus it again.
            v.setFocusable(false);
            v.setFocusableInTouchMode(true);
            return true;
        }
        return false;
    }

    public void addTouchInterceptor(TouchInterceptor interceptor) {
        touchInterceptors.add(interceptor);
    }

    public void removeTouchInterceptor(TouchInterceptor interceptor) {
        touchInterceptors.remove(interceptor);
    }

    /**
     * Interceptors see each event first but cannot stop it, because their return values are not
     * checked.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (TouchInterceptor interceptor : touchInterceptors) {
            interceptor.interceptTouch(ev);
        }

        if (isClearFocusRequested()) {
            // Only ACTION_DOWN can move focus: the keyboard is hidden when the focused widget
            // loses focus, and then the event is dispatched normally.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View view = getCurrentFocus();
                if (handleOutsideTouch(view, ev)) {
                    AppUtils.hideKeyboard(this, view);
                }
                return super.dispatchTouchEvent(ev);
            }

            // other actions go to the window first, then to onTouchEvent
            if (getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
            // A move, up or cancel event that no view in the window consumes goes to the
            // activity's own onTouchEvent.
            return onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean isNeedSetStatusBarColor() {
        if (AppUtils.isTablet(this)) {
            return false;
        }
        return super.isNeedSetStatusBarColor();
    }

    /**
     * A top fragment that implements ItemChangeListener is asked first; if it returns true, Back
     * is consumed, and otherwise the default stack handling runs. Fragments of any other type
     * always get the default.
     */
    @Override
    public void onBackPressed() {
        boolean doDefault = true;
        Fragment fragment = getStackFragment();
        if (fragment instanceof ItemChangeListener) {
            if (((ItemChangeListener) fragment).onBackPressed()) {
                doDefault = false;
            } else {
                doDefault = true;
            }
        }
        if (doDefault) {
            FragmentManager fm = super.getSupportFragmentManager();
            if (fm != null) {
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStack();
                } else {
                    super.finish();
                    if (AppUtils.isTablet(this)) {
                        super.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        // setTheme must come before super.onCreate and setContentView to affect the inflated
        // views; on phones the theme is left unchanged.
        if (isFullscreenRequested()) {
            // force the theme
            if (AppUtils.isTablet(this)) {
                super.setTheme(R.style.MXTheme);
            }
        }
        super.onCreate(arg0);
        // do not finish the Activity on touch outside
        super.setFinishOnTouchOutside(false);
        // The layout is inflated with no parent and kept as the root view; mActionBar and
        // mViewStub are looked up in it before setupPrimaryFragment, which may hide the action
        // bar.
        super.setContentView(mRootView = super.getLayoutInflater().inflate(R.layout.activity_stack, null));
        mActionBar = (ActionBarView) super.findViewById(R.id.action_bar);
        mViewStub = (ViewStub) super.findViewById(R.id.view_stub);

        setupPrimaryFragment(arg0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachConfiguration();
    }

    /**
     * Reapplies the configuration and tells the fragment now on top, if it is a
     * BackStackChangeListener, that the stack changed.
     */
    @Override
    protected void onSystemBackStackChanged() {
        super.attachConfiguration();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (fragment instanceof BackStackChangeListener) {
            ((BackStackChangeListener) fragment).onBackStackChanged();
        }
    }

    protected void setupPrimaryFragment(Bundle savedState) {
        Fragment fragment = null;
        // On a fresh start the primary fragment is built from the intent. After recreation the
        // fragment manager has already restored it, so it is found by its tag rather than pushed a
        // second time.
        if (savedState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String fragmentName = intent.getStringExtra("primary_fragment_clazz");
                Bundle fragmentArgs = intent.getBundleExtra("primary_fragment_args");

                // An empty or missing class name pushes nothing and leaves fragment null.
                if (!TextUtils.isEmpty(fragmentName)) {
                    fragment = Fragment.instantiate(this, fragmentName, fragmentArgs);
                    super.push(fragment, "fragment_tag_primary");
                }
            }
        } else {
            fragment = DialogUtils.findFragmentByTag(getSupportFragmentManager(), "fragment_tag_primary");
        }

        // A null fragment, or one that is not an ActionBarProvider, hides the action bar;
        // providers keep it visible and control it themselves.
        if (!(fragment instanceof ActionBarProvider)) {
            // If the fragment implements ActionBarProvider, let fragment
            // decide to hide or show the ActionBarView.
            mActionBar.setVisibility(View.GONE);
        }
    }

    public interface TouchInterceptor {
        /**
         * Called for every touch event dispatched to the activity.
         */
        boolean interceptTouch(MotionEvent ev);
    }
}
