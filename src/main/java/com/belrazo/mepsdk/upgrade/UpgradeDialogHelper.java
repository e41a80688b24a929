/*
 * Shows an app-upgrade prompt while the app state reports a forced upgrade. Two paths reach it: an
 * activity calling checkUpgrade, or a local broadcast caught by the registered receiver. Both go
 * through handleUpgrade, which hands off to a listener set by the host app when there is one and
 * otherwise builds a dialog. The single shared instance keeps the current dialog and its activity,
 * so a prompt already showing on the same live activity is not shown again. Each update button
 * opens a store page through openMarket.
 */
package com.belrazo.mepsdk.upgrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.util.Log;

public class UpgradeDialogHelper {
    private UpgradeReceiver receiver;
    private AlertDialog dialog;
    /** The activity the last prompt shows on: a prompt goes with its activity. */
    private Activity dialogActivity;

    /**
     * The instance is created once, when getInstance first causes this holder class to load.
     */
    private static class SingletonHolder {
        public static final UpgradeDialogHelper instance = new UpgradeDialogHelper();
    }

    public static UpgradeDialogHelper getInstance() {
        return UpgradeDialogHelper.SingletonHolder.instance;
    }

    private void handleUpgrade(Activity activity) {
        // A listener set by the host app takes over the upgrade flow.
        if (((MEPClientDelegate) MEPClient.getClientDelegate()).getUpgradeRequestListener() != null) {
            Log.i("UpgradeDialogHelper", "third part handle upgrade");
            ((MEPClientDelegate) MEPClient.getClientDelegate()).getUpgradeRequestListener().perform();
        } else {
            this.showUpgradeDialog(activity);
        }

    }

    private void openMarket(String url, String pkg) {
        try {
            Intent in;
            if (TextUtils.isEmpty(url)) {
                url = String.format("market://details?id=%s", new Object[]{BinderAppManager.getContext().getPackageName()});
            }

            in = new Intent("android.intent.action.VIEW", Uri.parse(url));
            if (!TextUtils.isEmpty(pkg)) {
                in.setPackage(pkg);
            }

            // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
            // application context rather than an activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BinderAppManager.getContext().startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showUpgradeDialog(Activity activity) {
        // Returns without doing anything while the previous prompt is still on screen on this activity.
        if (this.dialog == null || !this.dialog.isShowing() || dialogActivity.isFinishing() || dialogActivity != activity) {
            // The activity is recorded before the dialog is built, so the next call can compare
            // against it.
            dialogActivity = activity;
            // No dialog is built at all when no upgrade url is stored.
            if (!TextUtils.isEmpty(AppSettings.getInstance().getUpgradeUrl())) {
                // Off Wi-Fi the update may be postponed when dismissing is enabled.
                boolean forceUpgrade = AppUtils.isWifiConnected() || !FeatureFlags.getInstance().isEnabled(R.bool.enable_dismiss_for_force_upgrade);
                // Off Wi-Fi with the flag on, forceUpgrade is false and a dismissible dialog
                // appears. On Wi-Fi, or with the flag off, the blocking one appears.
                if (!forceUpgrade) {
                    TintedAlertDialogBuilder builder1 = new TintedAlertDialogBuilder(activity);
                    builder1.setTitle(BinderAppManager.getString(R.string.Required_update_available)).setMessage(BinderAppManager.getString(R.string.An_update_is_available_for_this_application_You_ll_need_to_update_once_you_are_connected_to_Wifi)).setNegativeButton(BinderAppManager.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(BinderAppManager.getString(R.string.update_app), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UpgradeDialogHelper.this.openMarket(AppSettings.getInstance().getUpgradeUrl(), "");
                        }
                    });
                    this.dialog = builder1.show();
                } else {
                    TintedAlertDialogBuilder builder1 = new TintedAlertDialogBuilder(activity);
                    // setCancelable(false) together with the replaced button listener leaves the
                    // store button as the only action on screen.
                    builder1.setTitle(BinderAppManager.getString(R.string.An_update_is_required)).setMessage(BinderAppManager.getString(R.string.Youll_need_to_update_this_application_before_continuing)).setNegativeButton(BinderAppManager.getString(R.string.update_app), null).setCancelable(false);
                    this.dialog = builder1.show();
                    // Replace the button's listener so a click does not dismiss the dialog.
                    Button button = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (button != null) {
                        button.setText(BinderAppManager.getString(R.string.update_app));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeDialogHelper.this.openMarket(AppSettings.getInstance().getUpgradeUrl(), "");
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Entry point for activities. It does nothing unless the app state reports that an upgrade is
     * required. The prompt needs the org's upgrade link, so the org is read first.
     */
    public void checkUpgrade(final Activity activity) {
        // The prompt is shown only after applyDefaults completes. On error the failure is only
        // logged and nothing is shown.
        if (BinderAppManager.getInstance().isForceUpgrading()) {
            AppSettings.getInstance().applyDefaults(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    UpgradeDialogHelper.this.handleUpgrade(activity);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w("UpgradeDialogHelper", "checkUpgrade: errorCode={}", errorCode);
                }
            });
        }

    }

    public void register() {
        this.receiver = new UpgradeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrazo.action.ACTION_CHECK_UPDATE");
        // The receiver listens only on the in-process local broadcast bus. Pair this call with
        // unregister.
        LocalBroadcastManager.getInstance(BinderAppManager.getContext()).registerReceiver(this.receiver, filter);
    }

    public void unregister() {
        // Does nothing if register never ran.
        if (this.receiver != null) {
            LocalBroadcastManager.getInstance(BinderAppManager.getContext()).unregisterReceiver(this.receiver);
        }

    }

    class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast alone is not enough, because the forced-upgrade state is checked again.
            // The prompt goes to whichever activity the app manager reports as current, and this
            // path skips the applyDefaults step that checkUpgrade runs first.
            if (intent.getAction().equals("com.belrazo.action.ACTION_CHECK_UPDATE") && BinderAppManager.getInstance().isForceUpgrading()) {
                UpgradeDialogHelper.this.handleUpgrade(BinderAppManager.getCurrentActivity());
            }

        }
    }
}
