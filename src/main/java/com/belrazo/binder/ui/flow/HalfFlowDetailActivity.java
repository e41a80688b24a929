package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts a flow screen over the lower half of the window (ActivityNavigator.navigateToHalfFlow),
 * e.g. the comments of a page beside the page viewer; a touch outside closes it.
 */
public class HalfFlowDetailActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = getResources().getDisplayMetrics().heightPixels / 2;
        getWindow().setAttributes(params);
        setFinishOnTouchOutside(true);
    }
}
