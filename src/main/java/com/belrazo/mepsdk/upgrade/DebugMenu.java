package com.belrazo.mepsdk.upgrade;

import android.app.Activity;
import android.app.AlertDialog;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.util.Log;

/**
 * The hidden developer menu (a long press on the logo or the new-chat button): shows the app's
 * version, the server domain and the session's user and connection state.
 */
public final class DebugMenu {
    private static final String TAG = "DebugMenu";

    private DebugMenu() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SessionManager session = SessionManager.getInstance();
        String info = "Version: " + AppUtils.getVersionName(activity, "") +
                "\nDomain: " + BinderAppManager.getInstance().getDomainUrl() +
                "\nUser: " + session.getUserId() +
                "\nConnection: " + session.getConnectionState();
        Log.d(TAG, "show: {}", info);
        new AlertDialog.Builder(activity)
                .setTitle("Debug")
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
