/*
 * Shows the ringer for an incoming meet or call that belongs to one of several signed-in accounts,
 * and handles accept and decline. Each onCreate or onNewIntent rebuilds meetObject from the
 * intent's parcel, records it as the last ring call, and creates a fresh MultiAccountRingPresenter
 * before the base activity's own setup. Accepting asks the account-switch check for a target
 * account and requests audio or camera permissions. It then either joins at once when the target
 * is the current user, or switches accounts first and queues the join to run on whatever activity
 * is current after the switch. Declining depends on link state: it either dismisses the ring and
 * moves to the account for the current base domain, dismisses outright, or lets the presenter
 * dismiss the ring.
 */
package com.belrazo.mepsdk.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.AbstractRingActivity;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringer activity for incoming meets across multiple accounts.
 */
public class MultiMeetRingActivity extends AbstractRingActivity {
    private static final String TAG = "MultiMeetRingActivity";

    /**
     * Meet being rung for; null until createMeetObject sets it, so the getters, switchAccount and
     * onAcceptClicked check it before use.
     */
    private MeetBinderObject meetObject;

    /**
     * Snackbar shown by switchAccount, kept in a field so the switch callbacks and onDestroy can
     * dismiss it.
     */
    Snackbar snackbar;

    /**
     * Returns null when there is no intent; otherwise the account_id extra, which is null if the
     * extra is absent.
     */
    private String getAccountId() {
        if (getIntent() == null) {
            return null;
        }
        return getIntent().getStringExtra("account_id");
    }


    /**
     * Switches to newAccount while the ringer is showing and, on success, queues the join for
     * whatever activity is current afterwards. isCall and meetId are copied into final locals up
     * front, so the queued task does not read meetObject from this activity after it has finished.
     */
    private void switchAccount(final AccountEntity newAccount) {
        if (meetObject == null) {
            Log.w(TAG, "switchAccount: invalid meet object!");
            return;
        }
        if (newAccount == null) {
            Log.w(TAG, "switchAccount: invalid account object!");
            return;
        }
        final boolean isCall = meetObject.isUCMeet();
        final String meetId = meetObject.getMeetKey();
        Log.d(TAG, "switchAccount: isCall={}, meetId={}", isCall, meetId);

        snackbar = SnackbarUtils.makeSnackbar(this, rootView, getString(R.string.switching), Snackbar.LENGTH_SHORT, true);
        snackbar.show();

        AccountManager.getInstance().switchAccountInternal(newAccount, false, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void var) {
                Log.d(TAG, "switchAccount: success");
                // The join goes through TaskQueue with the activity supplied at run time, because
                // this activity calls finish() just below and cannot host the join itself.
                TaskQueue.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public void run(Activity currentActivity) {
                        startOrJoinCall(currentActivity, isCall, meetId);
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    MepClientInternal.showMainWindow(MultiMeetRingActivity.this, false, false);
                } else {
                    MepClientInternal.showMainWindow(MultiMeetRingActivity.this, true, false);
                }

                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                finish();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                // Error code 408 is handled as an expired session for the target account and shows
                // the re-login dialog, leaving the ringer open; any other error shows a generic
                // dialog whose button finishes the activity.
                if (errCode == 408) {
                    showSessionExpiredDialog(MultiMeetRingActivity.this,newAccount.getUserId());
                } else {
                    AppUtils.showSomethingWentWrongDialog(MultiMeetRingActivity.this, (dialog, which) -> finish());
                }
            }
        });
    }

    /**
     * Used on decline when no account is linked: looks up the account for the client's current
     * base domain and switches to it. Every listener outcome except onAccountRemoved dismisses the
     * snackbar and the ringer; only onAccountSwitched also reopens the main window. A null lookup
     * dismisses without switching.
     */
    private void switchToNextAccount() {
        Log.d(TAG, "switchToNextAccount: ");
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        Log.d(TAG, "switchToNextAccount: baseDomain={}", baseDomain);
        AccountEntity next = AccountManager.getInstance().getAccountByDomain(baseDomain);
        if (next != null) {
            Snackbar switchingSnackbar = MepClientInternal.createSwitchingSnackbar(this);
            switchingSnackbar.show();
            AccountManager.getInstance().switchToNextAccount(next, new AccountManager.AccountListener() {
                // Left empty: removal of a non-last account neither dismisses the snackbar nor the
                // ringer.
                @Override
                public void onAccountRemoved(AccountEntity expiredAccount) {
                }

                @Override
                public void onLastAccountRemoved(AccountEntity expiredAccount) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    dismiss();
                }

                @Override
                public void onAccountSwitched(AccountEntity previous, AccountEntity newAccount) {
                    Log.d(TAG, "onSwitched: show MEP window");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    dismiss();
                    MepClientInternal.showWindow(MultiMeetRingActivity.this);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    dismiss();
                }
            });
        } else {
            Log.d(TAG, "onDecline: invalid account");
            dismiss();
        }
    }

    /**
     * Static so it can run against any activity, including the one TaskQueue supplies after an
     * account switch. For UC meets, an active system phone call shows an alert and returns before
     * the Joining snackbar appears; otherwise the meet is joined through LiveMeetManager and the
     * call is then accepted. Other meets set audio and video from feature flags, join through
     * MultiAccountRingPresenter and navigate to the meet. Every completion and error path calls
     * dismissActivity, which acts only when the activity is this ringer.
     */
    static void startOrJoinCall(final Activity activity, final boolean isUCMeet, final String meetId) {
        // Anchored to the activity's content view rather than a field of this class, so any
        // activity passed in can host it.
        final Snackbar switchingSnackbar = SnackbarUtils.makeSnackbar(activity, activity.findViewById(android.R.id.content),
                activity.getString(R.string.Joining), Snackbar.LENGTH_LONG, true);

        if (isUCMeet) {
            if (AppUtils.isInCall(activity)) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(BinderAppManager.getAppContext(), BinderAppManager.getLocalizedString(R.string.Unable_to_access_microphone), null);
                return;
            }
            switchingSnackbar.show();
            LiveMeetManager.getInstance().joinMeet(meetId, true, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    Log.d(TAG, "retrieveMeetBinder: success");
                    LiveMeetManager.acceptToJoinCall(activity, binder, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void var) {
                            dismissActivity(activity);
                        }

                        @Override
                        public void onError(int p1, String msg) {
                            dismissActivity(activity);
                            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Join_Failed);
                        }
                    });
                }

                @Override
                public void onError(final int errorCode, final String errorMsg) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, errorMsg);
                    dismissActivity(activity);
                    UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Join_Failed);
                }
            });
        } else {
            switchingSnackbar.show();
            boolean isAudioOn = MeetFeatureFlags.isVoipAutoJoinAllowed();
            boolean isVideoOn = MeetFeatureFlags.isAutoStartVideoAllowed();
            // Set before joining: audio follows the VoIP auto-join flag and video follows the
            // auto-start video flag.
            LiveMeetManager.getInstance().updateVideoConfig(isAudioOn, isVideoOn);
            MultiAccountRingPresenter.joinMeet(meetId, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    AbstractRingActivity.navigateToMeet(activity);
                    dismissActivity(activity);
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    dismissActivity(activity);
                    UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Join_Failed);
                }
            });
        }
    }

    /**
     * Rebuilds meetObject from the MeetBinderObjectVO parcel in the intent. With no intent,
     * meetObject keeps its previous value, and that value is still passed to setLastRingCall.
     */
    private void createMeetObject() {
        if (getIntent() != null) {// Called from onCreate/onNewIntent
            MeetBinderObjectVO meetVo = Parcels.unwrap(
                    getIntent().getParcelableExtra("MeetBinderObjectVO"));
            meetObject = meetVo.toMeetBinderObject();
        } else {
            Log.e(TAG, "createMeetObj: invalid intent!");
        }
        RingCallManager.getInstance().setLastRingCall(meetObject);
    }

    /**
     * Replaces presenter with a new one for the current account id and meet; it runs after
     * createMeetObject so the presenter receives the freshly built meetObject.
     */
    private void startMeetRinger() {
        String accountId = getAccountId();
        presenter = new MultiAccountRingPresenter(accountId, meetObject);
        presenter.initialize(null);
    }

    /**
     * Only a MultiMeetRingActivity is dismissed; for any other activity, such as one supplied by
     * TaskQueue after a switch, this does nothing.
     */
    private static void dismissActivity(final Activity activity) {
        if (activity instanceof MultiMeetRingActivity) {
            ((MultiMeetRingActivity) activity).dismiss();
        }
    }

    @Override
    protected String getMeetId() {
        return meetObject != null ? meetObject.getMeetKey() : null;
    }

    @Override
    protected String getCallerName() {
        return meetObject != null ? meetObject.getTopic() : null;
    }

    @Override
    protected Member getCallerUser() {
        return meetObject != null ? meetObject.getOwner() : null;
    }

    /**
     * Looks the ringing account up again on each call; true only when that account exists and its
     * status is LOGGED_OUT, so an unknown or null id gives false.
     */
    @Override
    protected boolean shouldShowDismiss() {
        AccountInteractorImpl interactor = new AccountInteractorImpl();
        AccountEntity account = interactor.findAccountById(getAccountId());
        return account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT;
    }

    /**
     * Non-UC meets always count as incoming; a UC meet counts only with more than two members, so
     * a 3-member call is incoming and a 2-member call is not.
     */
    @Override
    protected boolean isIncomingCall() {
        return meetObject != null && (!meetObject.isUCMeet() || meetObject.getMembersCount() > 2);
    }

    /**
     * checkSwitchConditions picks the account, permissions are requested, then the result lambda
     * decides between a direct join and a switch. onCancel does nothing, so the ringer stays on
     * screen.
     */
    @Override
    protected void onAcceptClicked(final View view) {
        if (meetObject == null) {
            Log.w(TAG, "onAccept: invalid meet object!");
            return;
        }
        AccountInteractorImpl interactor = new AccountInteractorImpl();
        final AccountEntity account = interactor.findAccountById(getAccountId());
        MepClientInternal.checkSwitchConditions(this, account, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onAccountSelected(AccountEntity newAccount) {
                // RECORD_AUDIO is added for any UC call or when VoIP auto-join is on, and CAMERA
                // only when auto-start video is on; for a non-UC meet with both flags off the
                // array is empty.
                List<String> reuqestPermissions = new ArrayList<>();
                final boolean isCall = meetObject.isUCMeet();
                final String meetId = meetObject.getMeetKey();
                if (MeetFeatureFlags.isVoipAutoJoinAllowed() || isCall) {
                    reuqestPermissions.add(Manifest.permission.RECORD_AUDIO);
                }
                if (MeetFeatureFlags.isAutoStartVideoAllowed()) {
                    reuqestPermissions.add(Manifest.permission.CAMERA);
                }
                mPermissionHelper.requestPermissions(MultiMeetRingActivity.this,
                        reuqestPermissions.toArray(new String[0]), 8210, (result) -> {
                            // When the target is the signed-in user it joins directly, unless that
                            // domain's session has timed out, in which case the re-login dialog is
                            // shown instead.
                            if (newAccount != null && newAccount.isMyself() ) {
                                Log.d(TAG, "onContinue: current user");
                                if (AccountManager.isSessionTimedOut(newAccount.getDomain())) {
                                    Log.d(TAG, "onContinue: session timeout");
                                    showSessionExpiredDialog(MultiMeetRingActivity.this,newAccount.getUserId());
                                } else {
                                    startOrJoinCall(MultiMeetRingActivity.this,isCall,meetId);
                                }
                            } else if(newAccount != null) {
                                Log.d(TAG, "onContinue: switching to another account...");
                                switchAccount(newAccount);
                            } else {
                                Log.w(TAG, "onContinue: invalid account!");
                            }
                        });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * meetObject and presenter are set before super.onCreate, so both exist when the base class
     * runs its setup; attachView follows once that setup is done.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        createMeetObject();
        startMeetRinger();
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ringer ui for multi-accounts");
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Dismissed only while still shown, and the field is cleared in that case so the switch
        // callbacks' null check skips it.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is set first so createMeetObject and getAccountId read the new meet and
        // account; a new presenter then replaces the old one before being attached again.
        super.setIntent(intent);
        createMeetObject();
        startMeetRinger();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    /**
     * With no linked client, the ring is dismissed with false and the account for the base domain
     * is switched to. If the ringing account is logged out, the ringer is dismissed outright;
     * otherwise the presenter dismisses the ring with true.
     */
    @Override
    protected void onDeclineClicked(final View view) {
        boolean isLoginNow = MEPClient.isLinked();
        if (!isLoginNow) {
            Log.d(TAG, "onDecline: current user is logged out");
            if (presenter != null) {
                presenter.dismissRing(false);
            }
            switchToNextAccount();
        } else if (shouldShowDismiss()) {
            Log.d(TAG, "onDecline: user logged out");
            dismiss();
        } else {
            if (presenter != null) {
                presenter.dismissRing(true);
            }
        }
    }
}
