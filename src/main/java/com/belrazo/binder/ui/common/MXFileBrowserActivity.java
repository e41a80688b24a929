/*
 * Routes Back through a file browser fragment first, so it can step back through its own
 * navigation before the activity pops a fragment or finishes.
 */
package com.belrazo.binder.ui.common;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.AppUtils;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {
        Fragment fragment = getStackFragment();
        if (fragment instanceof FileBrowserFragment) {
            FileBrowserFragment browser = (FileBrowserFragment) fragment;
            if (browser.canGoBack()) {
                browser.goBack();
                return;
            }
        }
        // Pops only while more than one back-stack entry remains; at one or zero it finishes, and
        // tablets skip the exit animation.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
            if (AppUtils.isTablet(this)) {
                super.overridePendingTransition(0, 0);
            }
        }
    }
}
