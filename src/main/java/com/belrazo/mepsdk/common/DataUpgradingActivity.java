/*
 * Blocking screen shown while the session's data upgrade runs. onCreate schedules the first check
 * with message code 100 after one second. The handler keeps rescheduling that same code while the
 * session reports UPGRADING and finishes the activity otherwise. onDestroy drops any pending
 * message.
 */
package com.belrazo.mepsdk.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class DataUpgradingActivity extends BaseActivity {
    // Polls every second until the data upgrade has finished, then closes the screen
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Any state other than UPGRADING counts as done and closes the screen.
                    if (SessionManager.getInstance().getUpgradeState() == BinderSessionInteractor.UpgradeState.UPGRADING) {
                        super.sendEmptyMessageDelayed(100, 1000L);
                    } else {
                        Log.i("DataUpgradingActivity", "handleMessage: upgrading done");
                        DataUpgradingActivity.this.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, DataUpgradingActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from an application
        // context, since there is no existing task to join.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_data_upgrading);
        handler.sendEmptyMessageDelayed(100, 1000L);
    }

    protected void onDestroy() {
        // Removing all messages breaks the polling loop, so finish is not called on an activity
        // that is already destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Left empty, so the back key cannot close the screen before the upgrade ends.
     */
    public void onBackPressed() {
    }
}
