/*
 * Hosts a live meet or call screen in R.id.MX_RootView. onCreate lets the window show over the
 * lock screen and starts the meet service through LiveMeetManager on first creation when the
 * feature flag is on. It then adds one fragment chosen by the call_type extra, passing all intent
 * extras as the fragment's arguments. While the activity lives, volume keys drive the voice call
 * stream, and pause and resume toggle LiveMeetManager's screen share hidden state. When opened
 * from the meet notification and finishing, it moves to the parent activity.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.ui.call.session.CallFragment;
import com.belrazo.binder.ui.call.uc.UcCallFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.common.framework.R;

/**
 * A {@link BaseActivity} subclass.
 * It hosts the meet or call fragment chosen by the call type of the intent.
 */
public class LiveMeetActivity extends BaseActivity {

    private boolean foregroundNotification;

    /**
     * Builds the launch intent for the activity class ActivityNavigator returns for 4; bundle
     * extras are copied first, so a call_type inside the bundle is replaced by the callType
     * argument.
     */
    public static Intent createIntent(Context context, Bundle bundle, int callType) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(4));
        // Starting an activity from an Application context, which is not an Activity, needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Same as createIntent plus floating_orientation; onCreate never reads it itself, but it
     * reaches the fragment because every intent extra becomes a fragment argument.
     */
    public static Intent createIntentWithFloatingOrientation(Context context, Bundle bundle, int floatingViewOri, int callType) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("floating_orientation", floatingViewOri);
        intent.putExtra("call_type", callType);

        return intent;
    }

    /**
     * A null intent or a missing extra yields 2, which falls to the default branch in onCreate and
     * opens MeetFragment.
     */
    private int getCallType(Intent intent) {
        if (intent == null) {
            return 2;
        }

        return intent.getIntExtra("call_type", 2);
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lets the screen wake the device and show above the keyguard, so a meet or call opened
        // while the device is locked is visible at once.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // savedInstanceState is null only on the first creation, so recreation after a rotation
        // does not start the meet service a second time.
        if (savedInstanceState == null &&
                FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service)) {
            LiveMeetManager.getInstance().startMeetService(this);
        }

        // WebView requires this before any WebView is created, which is why it runs before
        // setContentView and before the fragment that may hold one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        super.setContentView(R.layout.activity_live_meet);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            bundle = intent.getExtras();
        }
        // After recreation the fragment manager restores the existing fragment into MX_RootView,
        // so a new one is added only when none is there, avoiding two stacked screens.
        if ((AbsMeetFragment) DialogUtils.findFragment(getSupportFragmentManager(), R.id.MX_RootView) == null) {
            int callType = getCallType(intent);
            // Call types 0 and 1 open a call screen, any other value opens the meet.
            switch (callType) {
                case 1: {
                    DialogUtils.addFragment(getSupportFragmentManager(), new UcCallFragment(),
                            bundle, UcCallFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                }
                case 0: {
                    DialogUtils.addFragment(getSupportFragmentManager(), new CallFragment(),
                            bundle, CallFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                }
                default:
                    DialogUtils.addFragment(getSupportFragmentManager(), new MeetFragment(),
                            bundle, MeetFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
            }
        }

        // Volume keys adjust the voice call stream while this activity is in front; onDestroy
        // restores the default stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is really closing, not just going to the background, and
        // only if MeetService's notification started it.
        if (super.isFinishing() && foregroundNotification) {
            // Opened from the meet notification: navigate up to the parent activity.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // Without a declared parent there is nowhere to go; returning here also skips the
            // setScreenShareHidden(true) call below.
            if (upIntent == null) {
                return;
            }
            if (NavUtils.shouldUpRecreateTask(this, upIntent) ||
                    super.isTaskRoot()) {
                // The parent belongs to another task or this is the task root,
                // so rebuild the back stack in a new task.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                // Add the parent intent to the back stack
                taskStackBuilder.addNextIntentWithParentStack(upIntent);
                // Start the rebuilt back stack
                taskStackBuilder.startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        // Shared screen content is hidden whenever the activity is paused and shown again in
        // onResume.
        LiveMeetManager.getInstance().setScreenShareHidden(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        LiveMeetManager.getInstance().setScreenShareHidden(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
