package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.dashboard.DashboardFragment;

/**
 * The home window when the org enables the dashboard: a stack activity whose first fragment is
 * the DashboardFragment. Its intents are built like MainActivity's (from a previous intent, with
 * a "from_tag").
 */
public class DashboardActivity extends MXStackActivity {

    public static Intent newIntent(Context context) {
        return buildIntent(context, null, new Bundle());
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    /**
     * Carries the previous screen's action, data and extras over to the dashboard.
     */
    public static Intent newIntentFrom(Context context, Intent prevIntent) {
        return buildIntent(context, prevIntent, new Bundle());
    }

    public static Intent newIntentWithTag(Context context, String tag) {
        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(tag)) {
            extras.putString("from_tag", tag);
        }
        return buildIntent(context, null, extras);
    }

    private static Intent buildIntent(Context context, Intent prevIntent, Bundle extras) {
        Intent intent = prevIntent == null ? new Intent() : new Intent(prevIntent);
        intent.setClass(context, DashboardActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(extras);
        intent.putExtra("primary_fragment_clazz", DashboardFragment.class.getName());
        return intent;
    }
}
