/*
 * Starts a meeting from a calendar screen. requestPermissionsAndStart asks for microphone and
 * camera permissions to match the call options, and in its callback builds a MeetLauncher and
 * calls startMeeting. The launcher attaches itself as the view of a CallNowPresenterImpl and hands
 * it the title, target binder, options and contacts. It then reacts to the presenter's callbacks
 * by showing or hiding the progress HUD, toasting errors, and navigating to the live meet or
 * peer-call screen.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to launch a meet
 */
public class MeetLauncher implements CallNowView
{
    private Activity activity;
    private String title;
    private AudioCallController.CallOptions callInfo;
    private List<ContactInfo> contacts;
    /**
     * Created and attached in the constructor, so startMeeting can be called right after
     * construction.
     */
    private CallNowPresenter presenter;

    public MeetLauncher(Activity activity, String title, AudioCallController.CallOptions callInfo, List<ContactInfo> contacts) {
        this.activity = activity;
        // With no title, the meet is named by formatting the current session user's name into the
        // _Meet string.
        if (title == null) {
            title = BinderAppManager.getFormattedString(R.string._Meet, SessionManager.getInstance().getCurrentUser().getName());
        }
        this.title = title;
        this.callInfo = callInfo;
        this.contacts = contacts;
        this.presenter = new CallNowPresenterImpl();
        // The presenter is initialised with no argument and then given this launcher as its view,
        // which receives its progress and navigation callbacks.
        presenter.init(null);
        presenter.attachView(this);
    }

    /**
     * 发起会议，申请录音权限
     */
    public static void requestPermissionsAndStart(final Activity activity, PermissionHelper permissionHelper,
                         final AudioCallController.CallOptions callInfo, final List<ContactInfo> contacts) {
        if (activity == null || permissionHelper == null) return;

        // If neither audio nor video is enabled, the list stays empty and an empty array is
        // requested.
        List<String> permissions = new ArrayList<>();
        if (callInfo.audioEnabled) {
            permissions.add("android.permission.RECORD_AUDIO");
        }
        if (callInfo.videoEnabled) {
            permissions.add("android.permission.CAMERA");
        }
        // On grant, a new launcher with the call's topic (the default title when it has none)
        // starts the meet; a denial starts nothing.
        permissionHelper.requestPermissions(activity, permissions.toArray(new String[0]),
                8210, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(int requestCode) {
                        if (callInfo.audioEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // a Bluetooth headset is used once allowed; the meet starts either way
                            permissionHelper.requestPermissions(activity,
                                    new String[]{"android.permission.BLUETOOTH_CONNECT"}, 8211, null);
                        }
                        MeetLauncher mr = new MeetLauncher(activity, callInfo.topic, callInfo, contacts);
                        mr.startMeeting();
                    }

                    // Forwards to onGranted, so this result starts the meet just as a grant does.
                    public void onPermissionResult(int requestCode) {
                        onGranted(requestCode);
                    }
                });
    }

    @Override
    public void showProgress() {
        ProgressHud.show(activity);
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss();
    }

    @Override
    public void showError(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onContactsLoaded(List<ContactInfo> contactInfoList) {

    }

    @Override
    public void onPresenceQueried(List<ContactInfo> contactInfoList) {

    }

    @Override
    public void showStartingProgress() {
        ProgressHud.showWithMessage(activity, BinderAppManager.getString(R.string.Starting));
    }

    @Override
    public void showConnectingProgress() {
        ProgressHud.showWithMessage(activity, BinderAppManager.getString(R.string.Connecting));
    }

    @Override
    public void onMeetCreated() {
        // The audio and video flags from the call options are stored in the live meet manager
        // before the live meet screen is opened. Navigation uses the application context rather
        // than the activity.
        LiveMeetManager.getInstance().updateVideoConfig(callInfo.audioEnabled, callInfo.videoEnabled);
        ActivityNavigator.navigateToLiveMeet(BinderAppManager.getAppContext(), null);
    }

    @Override
    public void onCallPeerStarted(User2 peer) {
        Bundle args = new Bundle();
        // The peer travels to the meet screen as a parcelable UserImpl under the call_peer_user
        // key.
        args.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityNavigator.navigateToMeet(activity.getApplicationContext(), null, args);
    }

    @Override
    public void onClose() {
        ProgressHud.dismiss(activity);
    }

    public void startMeeting() {
        // The call targets the binder carried in the call options.
        presenter.startCall(title, callInfo.binder, callInfo, contacts);
    }
}
