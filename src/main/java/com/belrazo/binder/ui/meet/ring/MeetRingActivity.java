/*
 * Drives the incoming-meet ringing screen around a UserBinder rebuilt from the launching intent.
 * onCreate and onNewIntent both rebuild the binder, record it as the last ring call, and create a
 * fresh RingPresenterImpl for it before calling the superclass and then attaching the view. The
 * getters expose binder fields to the base ring activity and return null while no binder is set.
 * Declining asks the presenter to dismiss the ring. Accepting goes to a registered ring
 * controller, else a join listener, else requests permissions and then joins a unified call or
 * accepts the ring through the presenter.
 */
package com.belrazo.binder.ui.meet.ring;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.util.Log;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Meet ringing activity for the incoming live meet
 *
 */
public class MeetRingActivity extends AbstractRingActivity {

    /**
     * Replaced each time a new intent arrives.
     */
    private UserBinder userBinder;

    private void createMeet() {
        if (getIntent() != null) {
            // The extra holds a Parcels-wrapped UserBinderVO under the key "UserBinderVO", which
            // is converted to a UserBinder.
            Parcelable parcelable = getIntent().getParcelableExtra("UserBinderVO");
            UserBinderVO userBinderVO = Parcels.unwrap(parcelable);
            userBinder = userBinderVO.toUserBinder();
        } else {
            Log.e("MeetRingActivity", "createMeetObj: invalid intent!");
        }

        RingCallManager.getInstance().setLastRingCall(userBinder);
    }

    private void initRingController() {
        // A new presenter is made on every call, so onNewIntent swaps out the previous one for one
        // bound to the new binder.
        presenter = new RingPresenterImpl();
        presenter.initialize(userBinder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The binder and presenter are set up before the superclass call, and the view is attached
        // only after it.
        createMeet();
        initRingController();
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is replaced first so that createMeet reads the new intent rather than the one
        // that started the activity.
        super.setIntent(intent);
        createMeet();
        initRingController();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    @Override
    protected String getMeetId() {
        if (userBinder != null)
            return userBinder.getMeetSessionKey();
        return null;
    }

    @Override
    protected String getCallerName() {
        if (userBinder != null)
            return userBinder.getName();
        return null;
    }

    @Override
    protected Member getCallerUser() {
        if (userBinder != null)
            return userBinder.getInviter();
        return null;
    }

    @Override
    protected boolean isIncomingCall() {
        //check if this is a Unified Call, it also is an incoming call, but the total members > 2.
        if(userBinder != null) {
            // Example: a non-unified meet gives true, a unified meet with 3 members gives true,
            // and one with 2 members gives false.
            return !userBinder.isUCMeet() || userBinder.getTotalMembers() > 2;
        }
        return false;
    }

    @Override
    protected void onDeclineClicked(View view) {
        if (presenter != null) {
            presenter.dismissRing(true);
        }
    }

    @Override
    protected void onAcceptClicked(View view) {
        if(userBinder == null) {
            return;
        }

        // When a ring controller is registered it takes precedence, and the activity finishes only
        // if that controller has an accept listener.
        MeetRingControllerImpl controller = (MeetRingControllerImpl) ActionListenerManager.getInstance().getObject(null, "MeetRingController");
        if(controller != null) {
            if (controller.getAcceptActionListener() != null) {
                controller.getAcceptActionListener().onAction(view, new MeetImpl(userBinder));
                super.finish();
            }
        } else {
            // A registered join listener gets the meet and the screen closes without asking for
            // permissions.
            ActionListener listener = (ActionListener) ActionListenerManager.getInstance().getObject(null, "MeetJoinListener");
            if (listener != null) {
                Log.i("MeetRingActivity", "Click join button: notify callback");
                listener.onAction(null, new MeetImpl(userBinder));
                super.finish();
                return;
            }

            // Permissions are RECORD_AUDIO when VoIP is enabled or the meet is unified, and CAMERA
            // when video is allowed. Neither is added otherwise.
            List<String> permissions = new ArrayList<>();
            if (MeetFeatureFlags.isVoipEnabled() || userBinder.isUCMeet())
                permissions.add(Manifest.permission.RECORD_AUDIO);

            if (MeetFeatureFlags.isVideoAllowed())
                permissions.add(Manifest.permission.CAMERA);

            mPermissionHelper.requestPermissions(this,
                    permissions.toArray(new String[]{}),
                8210,
                new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode) {
                            // A timed-out readiness check ends the flow with the session-expired
                            // dialog before any join is attempted.
                            if (BinderAppManager.getInstance().getReadyChecker() != null
                                    && BinderAppManager.getInstance().getReadyChecker().isTimedOut()) {
                                Log.d("MeetRingActivity", "onAllPermissionsGranted: session timeout");
                                showSessionExpiredDialog(MeetRingActivity.this, SessionManager.getInstance().getUserId());
                                return;
                            }

                            if (userBinder.isUCMeet()) {
                                // During a system phone call, a unified call is refused, and
                                // dismissing the alert closes the screen.
                                if (AppUtils.isInCall(MeetRingActivity.this)) {
                                    Log.w("MeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                                    MXAlertDialog.showAlert(BinderAppManager.getAppContext(), BinderAppManager.getLocalizedString(R.string.Unable_to_access_microphone), new MXAlertDialog.AlertCallback() {
                                        @Override
                                        public void onDismiss() {
                                            finish();
                                        }
                                    });
                                    return;
                                }
                                LiveMeetManager.acceptToJoinCall(MeetRingActivity.this, userBinder, null);
                                finish();
                            } else {
                                // For a non-unified meet, mic and camera settings follow the
                                // feature flags before the presenter accepts by session key, and
                                // the activity is not finished here.
                                boolean bEnableMic = MeetFeatureFlags.isVoipEnabled();
                                boolean bEnableCam = MeetFeatureFlags.isVideoAllowed();
                                LiveMeetManager.getInstance().updateVideoConfig(bEnableMic, bEnableCam);
                                if (presenter != null) {
                                    presenter.acceptRing(userBinder.getMeetSessionKey());
                                }
                            }
                        }
                }
            );
        }
    }
}
