/*
 * Shows a full-screen ringing screen for a meet call that can appear over the lock screen, with
 * caller details, accept and decline buttons, a looping ringtone and vibration. initViews builds
 * the screen on create and again for every new intent. Sound, vibration and keep-screen-on run
 * only between onResume and onPause. Subclasses supply the meet id, caller data and the accept and
 * decline actions. A RingPresenter drives the screen through the RingView callbacks, which close
 * it or move on to the live meet or a waiting room. Turning the screen off closes it, and
 * onDestroy releases the player, receiver, notifications and presenter.
 */
package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.AdapterUtils;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import mehdi.sakout.fancybuttons.FancyButton;

import org.parceler.Parcels;

/**
 * Acts as the RingView that a RingPresenter drives, and is its own click listener for the accept
 * and decline buttons.
 */
public abstract class AbstractRingActivity extends BaseActivity implements RingView, View.OnClickListener {

    private static final String TAG = AbstractRingActivity.class.getSimpleName();

    /**
     * Set to true each time initViews runs and to false in the finish override.
     */
    private boolean isRinging = true;

    private RippleBackground rippleBackground;
    // The local view for showing the incoming call info
    private ImageView incomingAvatarView;
    private TextView callerNameView;
    private TextView callerSubtitleView;
    private TextView statusView;
    private FancyButton declineButton;
    private FancyButton acceptButton;
    private MXAvatarImageView avatarView;

    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;
    private TextView declineTextView;
    private Space subtitleSpace;

    protected RingPresenter presenter;
    protected TextView brandNameView;
    protected Space brandSpace;

    protected View rootView;

    /**
     * Closes the ringing screen as soon as the device screen turns off. It is registered in
     * initViews and unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                finishActivity();
            }
        }
    };

    /**
     * Cancels the fixed notification id 4112, plus a notification whose id is the meet id read as
     * an int. For meet id "123", both 4112 and 123 are cancelled. A non-numeric meet id throws
     * NumberFormatException, which is caught and printed, so only 4112 is cancelled.
     */
    private void cancelRingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(4112);
        try {
            nm.cancel(Integer.parseInt(getMeetId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The meet id also serves as the notification id in cancelRingNotification and as the key sent
     * to BinderNotificationManager on each button click.
     */
    protected abstract String getMeetId();
    protected abstract boolean isIncomingCall();
    protected abstract String getCallerName();
    protected abstract Member getCallerUser();
    /**
     * Defaults to false. A subclass returns true to label the decline button "Dismiss" on an
     * outgoing call as well.
     */
    protected boolean shouldShowDismiss(){
        return false;
    }

    /**
     * Called from onClick, and also straight from initViews, with acceptButton as the view, when
     * the intent carries auto_accept=true.
     */
    protected abstract void onAcceptClicked(View view);

    protected abstract void onDeclineClicked(View view);

    /**
     * Enables the two buttons that initViews first disables, and swaps the white dismiss icon for
     * the end-call icon. The label reads Dismiss for incoming calls or when shouldShowDismiss is
     * true, and Decline otherwise.
     */
    private void updateButtons() {
        if (declineButton != null) {
            declineButton.setBackgroundColor(BinderAppManager.getColor(R.color.meet_ring_decline_bg));
            declineButton.setIconResource(R.drawable.tel_end_call);
            declineButton.setEnabled(true);
        }
        if (declineTextView != null) {
            if (isIncomingCall() || shouldShowDismiss()) {
                declineTextView.setText(R.string.Dismiss);
            } else {
                declineTextView.setText(R.string.Decline);
            }
        }
        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    /**
     * callerId only picks the target activity class: 5 when it is null or empty, 22 otherwise. It
     * is not put into the intent. Starting an activity from an Application context needs
     * FLAG_ACTIVITY_NEW_TASK, so that flag is added only in that case.
     */
    public static Intent createIntent(Context context, String callerId) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(TextUtils.isEmpty(callerId) ? 5 : 22));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Runs on onCreate and again on every onNewIntent, so the content view, view fields and
     * ringtone player are rebuilt each time. Both buttons start disabled until updateButtons
     * enables them in either branch.
     */
    private void initViews(Intent intent) {
        // API 27 and later use the activity methods for showing over the lock screen. The window
        // flags below are still added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                 WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_ringing);
        rootView = findViewById(R.id.MX_RootView);
        isRinging = true;

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, intentFilter);

        // Releases any earlier player first, so a repeated intent does not leave a second looping
        // ringtone alive. MediaPlayer.create returns null on failure, so every later use checks
        // for null.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
        }
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        if (ringtonePlayer != null) {
            ringtonePlayer.setLooping(true);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        rippleBackground = (RippleBackground) findViewById(R.id.ripple);
        // incoming call
        incomingAvatarView = (ImageView) findViewById(R.id.iv_meet_avatar);
        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        callerSubtitleView = findViewById(R.id.tv_caller_subtitle);
        subtitleSpace = findViewById(R.id.space3);

        statusView = (TextView) findViewById(R.id.tv_status);

        declineButton = (FancyButton) findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);
        declineButton.setEnabled(false);
        Drawable drawable = BinderAppManager.getDrawable(R.drawable.tel_calling_dismiss);
        // The multiply colour has zero RGB and the add colour is full white, so every icon pixel
        // becomes white and keeps its alpha. For example, a red pixel (255,0,0) turns into
        // (255,255,255).
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFFFF));
        declineButton.setIconResource(drawable);

        acceptButton = (FancyButton) findViewById(R.id.btn_accept);
        acceptButton.setBackgroundColor(BinderAppManager.getColor(R.color.meet_ring_accept_bg));
        acceptButton.setOnClickListener(this);
        acceptButton.setEnabled(false);

        // outgoing call
        avatarView = (MXAvatarImageView) findViewById(R.id.iv_avatar);
        declineTextView = (TextView) findViewById(R.id.tv_decline);
        brandNameView = (TextView) findViewById(R.id.tv_caller_brand_name);
        brandNameView.setVisibility(View.VISIBLE);
        brandSpace = (Space) findViewById(R.id.space4);
        // Incoming call: an empty caller name shows "Unknown". This check comes before the privacy
        // check, so an empty name shows "Unknown" even when privacy push is on. Otherwise privacy
        // push replaces the real name with a generic line.
        if (isIncomingCall()) {
            updateButtons();
            // incoming call
            statusView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            incomingAvatarView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(getCallerName())) {
                callerNameView.setText(R.string.Unknown);
            } else if (isPrivacyPushActive()) {
                Log.i(TAG, "onNewIntent: privacy push enabled");
                callerNameView.setText(R.string.Someone_is_calling_you);
            } else {
                callerNameView.setText(getCallerName());
            }
        } else {
            updateButtons();
            // outgoing call
            statusView.setVisibility(View.GONE);
            avatarView.setBorderWidth(2);

            // Outgoing call: with no user, the default avatar is shown. Otherwise the avatar path
            // is used, with initials built from the first and last names.
            Member user = getCallerUser();
            if (user == null) {
                avatarView.setAvatarPictureResource(R.drawable.user_default_avatar);
            } else {
                String profile_url = AvatarUtils.getAvatarPath(user);
                avatarView.setAvatar(profile_url, ContactNameUtils.buildInitials(user.getFirstName(), user.getLastName()));
            }
            // The name line is hidden when there is no user or the name is empty. The subtitle is
            // updated only when a user exists and privacy push is off; otherwise the subtitle
            // keeps its layout visibility.
            if (user != null && !TextUtils.isEmpty(user.getName())) {
                if (isPrivacyPushActive()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    callerNameView.setText(R.string.Someone_is_calling_you);
                } else {
                    callerNameView.setText(user.getName());
                }
                callerNameView.setVisibility(View.VISIBLE);
            } else {
                callerNameView.setVisibility(View.GONE);
            }
            if (user != null && !isPrivacyPushActive()) {
                updateSubtitle(user);
            }
        }

        // auto accept ?
        if (intent != null && intent.getBooleanExtra("auto_accept", false)) {
            onAcceptClicked(acceptButton);
        }
    }

    /**
     * Uses the best display name, which depends on UC mode. An empty result hides both the
     * subtitle text and its spacer, so the layout collapses. A non-empty result shows both.
     */
    private void updateSubtitle(Member caller) {
        String subtitle = UserDisplayUtils.getBestDisplayName(caller, isUcMeetMode());
        if (TextUtils.isEmpty(subtitle)) {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.GONE);
            }
            if (subtitleSpace != null) {
                subtitleSpace.setVisibility(View.GONE);
            }
        } else {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.VISIBLE);
                callerSubtitleView.setText(subtitle);
            }
            if (subtitleSpace != null) {
                subtitleSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false while no presenter is set. This class never assigns presenter itself, and the
     * same holds for isPrivacyPushActive.
     */
    protected boolean isUcMeetMode() {
        return presenter != null && presenter.isUserCallAllowed();
    }

    public static void navigateToMeet(Context context) {
        Log.d(TAG, "navigateToMeet: ");
        ActivityNavigator.navigateToLiveMeet(context, null);
    }

    /**
     * super.finish() runs BaseActivity's finish and skips this class's finish override.
     * Notification 4112 is therefore not cancelled here; cancelRingNotification in onDestroy
     * cancels it later.
     */
    @Override
    public void dismiss() {
        super.finish();
    }

    /**
     * Opens the live meet first and then closes the ringing screen.
     */
    @Override
    public void onMeetJoined() {
        navigateToMeet(this);
        finishActivity();
    }

    @Override
    public void showProgress() {
        // Do nothing
    }

    @Override
    public void hideProgress() {
        // Do nothing
    }

    @Override
    public void showError(String errorString) {
        // Do nothing
    }

    /**
     * The brand line and its spacer are shown only when the name is non-empty and site names are
     * enabled. Otherwise both are hidden, overriding the VISIBLE state that initViews sets.
     */
    @Override
    public void setBrandName(String brandName) {
        Log.d(TAG, "setBrandName: name={}", brandName);
        boolean brandEnabled = !TextUtils.isEmpty(brandName) && AppUtils.isSiteNameEnabled(this);
        if (brandEnabled) {
            brandNameView.setText(brandName);
            brandNameView.setVisibility(View.VISIBLE);
            brandSpace.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
            brandSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Like dismiss, this bypasses the finish override in this class.
     */
    public void finishActivity() {
        super.finish();
    }

    @Override
    public void onMeetEnded() {
        finishActivity();
    }

    /**
     * A screen launched with the fromNormalMIA extra keeps ringing when a user joins. Any other
     * screen closes.
     */
    @Override
    public void onUserJoined() {
        if (isFromNormalMia()) { // ignore the normal MIA
            Log.d(TAG, "onUserJoined: ignore user joined event");
        } else {
            finishActivity();
        }
    }

    /**
     * A locked meet opens WaitingRoomFragment in activity class 8, with the meet copied into a
     * parcelable BinderObjectVO and type 2. The ringing screen is then dismissed.
     */
    @Override
    public void onMeetJoinRequest(Board meet) {
        Bundle bundle = new Bundle();

        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(meet);

        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putInt("type", 2);
        UiUtils.startFragment(this, ActivityNavigator.getActivityClass(8), WaitingRoomFragment.class.getName(),
                bundle);
        dismiss();
    }

    /**
     * Also opens the waiting-room fragment, but passes the session key as "sessioncode", and takes
     * the video and audio start flags from MeetFeatureFlags.
     */
    @Override
    public void openBinderMeet(Board meet, String sessionKey) {
        Bundle bundle = new Bundle();

        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(meet);

        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putString("sessioncode", sessionKey);
        bundle.putBoolean("isVideoOn", MeetFeatureFlags.isAutoStartVideoAllowed());
        bundle.putBoolean("isAudioOn", MeetFeatureFlags.isVoipAutoJoinAllowed());
        UiUtils.startFragment(this, ActivityNavigator.getActivityClass(8), WaitingRoomFragment.class.getName(),
                bundle);
        dismiss();
    }

    /**
     * Reached only when finish() itself is called, for example by the framework or other callers,
     * and not through dismiss or finishActivity.
     */
    @Override
    public void finish() {
        isRinging = false;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(4112);

        super.finish();
    }

    protected boolean isPrivacyPushActive() {
        return presenter != null && presenter.isPrivacyPushEnabled();
    }

    /**
     * The subclass action runs first. Then, for either button, BinderNotificationManager is told
     * that this meet's notification was dismissed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            onAcceptClicked(v);
            BinderNotificationManager.getInstance().notifyNotificationDismissed(getMeetId());
        } else if (id == R.id.btn_decline) {
            onDeclineClicked(v);
            BinderNotificationManager.getInstance().notifyNotificationDismissed(getMeetId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(getIntent());
    }

    /**
     * Clears the process-wide last ring call, unregisters the screen-off receiver, cancels both
     * notification ids, then releases the player and the presenter. All of these are set up anew
     * by initViews or from outside on each ring.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RingCallManager.getInstance().setLastRingCall(null);

        unregisterReceiver(screenOffReceiver);

        cancelRingNotification();
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        AdapterUtils.clearImage(avatarView);
    }

    /**
     * Detaching the presenter's view stops later async callbacks from reaching this screen. It
     * also drops the presenter's pending handler messages, including the 30-second auto-dismiss.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Back and Home are consumed, so those keys cannot leave the ringing screen. Every other key
     * gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // ignore the back key when in ringing state!
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * getIntent() is not updated here, so isFromNormalMia still reads the intent that first
     * launched the activity, while initViews reads the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initViews(intent);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Drops keep-screen-on, pauses the ringtone and stops vibration. onResume starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        clearKeepScreenOn();

        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The pattern {0, 1000, 1000} means: start at once, vibrate for 1 s, rest for 1 s. Repeat
     * index 0 loops the whole pattern until onPause cancels it. The ringtone starts only if it is
     * not already playing; a paused player continues from where it stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();

        keepScreenOn();

        // Build the vibration
        if (AppUtils.isVibrateOn(this)) {
            if (vibrator.hasVibrator()) {
                long[] pattern = new long[]{0, 1000, 1000};
                vibrator.vibrate(pattern, 0);
            }
        }
        if (AppUtils.isRingerOn(this)) {
            if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
                ringtonePlayer.start();
            }
        }
    }

    /**
     * activity is only null-checked. The intent carries a fixed action, targets activity class 24
     * with the meetId and userId extras, and is handed to
     * UserDisplayUtils.broadcastSessionTimeoutCheck.
     */
    protected void showSessionExpiredDialog(Activity activity, String userId) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, userId={}", activity, userId);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }
        Intent intent = new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET");
        intent.setClass(this, ActivityNavigator.getActivityClass(24));
        intent.putExtra("meetId", getMeetId());
        intent.putExtra("userId", userId);
        UserDisplayUtils.broadcastSessionTimeoutCheck(intent);
    }

    /**
     * Returns false when there is no intent or the extra is absent.
     */
    protected boolean isFromNormalMia() {
        if (getIntent() == null) {
            return false;
        }
        return getIntent().getBooleanExtra("fromNormalMIA", false);
    }
}
