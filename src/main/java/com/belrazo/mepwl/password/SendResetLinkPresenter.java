/*
 * Runs a password reset request for an email address or phone number. resetPassword records the
 * account and mode in fields, then either sends at once or, when a domain is given, sets that
 * domain up and waits on the connection watcher. After a connection, connectionListener reloads
 * the group and only then calls sendVerificationCode. Results go back to the attached view.
 * attachView must run before resetPassword because it creates the interactor and the watcher.
 */
package com.belrazo.mepwl.password;

import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.ConnectionWatcher;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.GroupManager;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class SendResetLinkPresenter extends BasePresenter<SetNewPasswordView, Void> implements
        SetNewPasswordPresenter {

    private static final String TAG = "SendResetLinkPresenter";

    private UserInteractor loginInteractor;
    private ConnectionWatcher loader;

    private String account;

    private boolean isPhoneNumber = false;

    @Override
    public void loadAccount(String domain) {
        final GroupManager mgr = CoreSdk.getInstance().getGroupManager();
        mgr.getGroupByDomain("https://" + domain, new ResultCallback<OrgEntity>() {
            @Override
            public void onCompleted(OrgEntity org) {
                if (view != null) {
                    boolean phonePrimary = org.isPhoneSignUpPrimary();
                    view.setContinueEnabled(org.isPhoneNumberSignUpEnabled(), phonePrimary);
                }
            }

            @Override
            public void onError(int error, String message) {

            }
        });
    }

    /**
     * Reads phone sign-up from the group already cached in the SDK, not from the one loadAccount
     * fetches.
     */
    @Override
    public boolean hasValidInput() {
        return CoreSdk.getInstance().getGroupManager().getGroup().isPhoneNumberSignUpEnabled();
    }

    /**
     * True only when the enable_site_name flag is off and the cached group makes phone the primary
     * sign-up.
     */
    @Override
    public boolean isReady() {
        boolean siteNameDisabled = !FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
        return siteNameDisabled && CoreSdk.getInstance().getGroupManager().getGroup().isPhoneSignUpPrimary();
    }

    @Override
    public void attachView(SetNewPasswordView view) {
        super.attachView(view);
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
        loader = new ConnectionWatcher();
    }

    /**
     * Each handled state stops listening, so one request gets one answer. State 1 reloads the
     * group and then sends using the account fields, while 2 and 3 report error 3000, which the
     * fragment shows as the incorrect-site text. Any other state leaves the listener waiting.
     */
    private ResultCallback<Integer> connectionListener = new ResultCallback<Integer>() {
        @Override
        public void onCompleted(Integer state) {
            Log.d(TAG, "onConnectionChange, state={}", state);
            // 1 means connected; 2 and 3 end the request with an error
            switch (state) {
            case 1:
                CoreSdk.getInstance().getGroupManager().loadGroup(new ResultCallback<OrgEntity>() {
                    @Override
                    public void onCompleted(OrgEntity orgEntity) {
                        sendVerificationCode(account, isPhoneNumber);
                    }

                    @Override
                    public void onError(int i, String s) {
                        if (view != null) {
                            view.hideProgress();
                            view.onResetFailure(3000, null);
                        }
                    }
                });
                loader.stopListening();
                break;
            case 2:
            case 3:
                if (view != null) {
                    view.hideProgress();
                    view.onResetFailure(3000, null);
                }
                loader.stopListening();
                break;
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {

        }
    };

    @Override
    public void resetPassword(String domain, String email, String phoneNumber) {
        Log.d(TAG, "fetchVerificationCode(), domain={}, email={}, phoneNumber={}", domain, email, phoneNumber);
        // With a null email and a number this is phone mode; with both filled, or both empty, it
        // is email mode and the account is the email.
        this.isPhoneNumber = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber);
        this.account = this.isPhoneNumber ? phoneNumber : email;
        if (view != null) {
            view.showProgress();
        }
        // A non-empty domain needs the SDK pointed at it and a live connection first. The send is
        // therefore deferred to connectionListener, which reads the account fields set above.
        if (!TextUtils.isEmpty(domain)) {
            MEPClient.setupDomain(domain, ContactUsConfig.createLinkConfig());
            loader.startListening(connectionListener);
        } else {
            sendVerificationCode(account, isPhoneNumber);
        }
    }

    /**
     * Both outcomes hide the progress shown by resetPassword. Success hands the account and mode
     * to showResetResult, and failure passes the raw code to onResetError.
     */
    private void sendVerificationCode(final String account, final boolean isPhoneNumber) {
        Log.d(TAG, "doFetchVerificationCode(), account={}, isPhoneNum={}", account, isPhoneNumber);
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "doFetchVerificationCode onCompleted.");
                if (view != null) {
                    view.hideProgress();
                    view.showResetResult(account, isPhoneNumber);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "doFetchVerificationCode onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.onResetError(errorCode, errorMsg);
                }
            }
        };
        if (!isPhoneNumber) {
            loginInteractor.setUserRole(account, null, 2, callback);
        } else {
            loginInteractor.setNotificationLevel(account, null, 2, callback);
        }
    }

    /**
     * Stops and drops the watcher so a later connection change cannot trigger a send; attachView
     * creates a new one.
     */
    @Override
    public void detachView() {
        super.detachView();
        if (loader != null) {
            loader.stopListening();
            loader = null;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void initialize(Void aVoid) {

    }

}
