/*
 * Entry point for incoming intents: shared content, opened files, custom-scheme login links and
 * https links. handleIntent sorts each intent by action and scheme, and finishes the activity
 * unless a path still waits on a result. Https links go through processLink, which checks the
 * network, builds a ChatProvider from the URI path and validates it. It then runs the provider
 * directly when the client is linked and the domain is known, or resolves the domain first through
 * DomainQueryCallback. Handlers report back through inner callback classes, most of which skip UI
 * work once the activity is finishing or destroyed, and onDestroy clears any progress overlay left
 * for this activity.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.link.base.ChatProvider;
import app.link.base.DomainUtils;

import com.belrazo.binder.core.share.ShareIntentHandler;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.InvalidResetPasswordLinkFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepsdk.util.ActionTask;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.navigation.MepNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MoxoSchemeActivity extends AppCompatActivity {
    private static final String TAG = "MoxoSchemeActivity";

    /**
     * Reads the site-name feature flag, which switches the domain check in isSupportedLink and
     * processLink and the extra lookup in DomainQueryCallback.
     */
    static boolean isSiteNameEnabled() {
        return FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
    }

    /**
     * A link qualifies only when its host passes the domain check for the current flag setting and
     * its path maps to a handler; the handler built here is used only for the null test.
     */
    private boolean isSupportedLink(@NonNull Uri uri) {
        if (isSiteNameEnabled()) {
            if (!DomainUtils.isKnownDomainForSite(this, uri)) {
                return false;
            }
        } else {
            if (!DomainUtils.isKnownDomain(uri)) {
                return false;
            }
        }
        return createLinkHandler(uri) != null;
    }

    /**
     * True while the activity is neither destroyed nor finishing; callbacks that arrive after the
     * user has left use it to skip UI work.
     */
    private boolean isActivityAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Brings up the right base screen before a flow opens its own: home when the client is linked,
     * onboarding otherwise, each only when it is not already showing.
     */
    private void dismissBlockingDialogs() {
        if (MEPClient.isLinked()) {
            if (MepNavigator.isNotInHome(this)) {
                MepNavigator.openHome(this);
            }
        } else {
            if (MepNavigator.isOnBoardingNotRunning(this)) {
                MepNavigator.openOnBoarding(this);
            }
        }
    }

    private void showErrorAndClose() {
        AppUtils.showSomethingWentWrongAlert(this, this::finish);
    }

    private void showInvalidLinkDialog() {
        MXAlertDialog.showAlertWithTitle(
                this,
                getString(R.string.Invalid_Link),
                getString(R.string.We_could_not_recognize_this_link),
                R.string.Dismiss,
                this::finish);
    }

    /**
     * Package-visible so DomainQueryCallback can call it after a failed domain lookup; dismissing
     * the dialog finishes the activity.
     */
    final void showPageNotFoundDialog() {
        MXAlertDialog.showAlertWithTitle(
                this,
                getString(R.string.This_page_doesnt_exist),
                getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again),
                R.string.OK,
                this::finish);
    }

    /**
     * Shows the invalid-link fragment full screen and finishes this activity right away, so that
     * page is what stays visible.
     */
    private void openFallbackPage() {
        ActivityNavigator.navigateToFullscreenFragment(
                this, InvalidLinkFragment.class, null);
        finish();
    }

    /**
     * Maps the path to a handler by an exact, case-sensitive match after stripping /universal. For
     * example, /universal/applink/user gives a UserLinkHandler, while an unknown path or an empty
     * path gives null.
     */
    private @Nullable ChatProvider createLinkHandler(@NonNull Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            return null;
        }

        if (path.startsWith("/universal")) {
            path = path.substring(10);
        }

        final ChatProvider linkHandler;
        if ("/meet".equals(path)) {
            // The meeting callback brings up the base screen, hands the URI, its host and the
            // session code to the meeting screen, and then closes this one.
            linkHandler = new MeetLink(uri, sessionCode -> {
                dismissBlockingDialogs();
                HandleJoinMeetActivity.launch(this, uri, uri.getAuthority(), sessionCode);
                finish();
            });
        } else if ("/groupjoin".equals(path)) {
            // Group-join links with action=timeline use the simple handler. The rest go to
            // GroupJoinHandler, and the QR-invite test result becomes GroupJoinCallback's
            // newAccount flag.
            if ("timeline".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                linkHandler = new SimpleLinkHandler(uri, new TimelineJoinCallback());
            } else {
                final boolean isQrCode = GroupJoinHandler.isQrInviteLink(uri);
                linkHandler = new GroupJoinHandler(uri, new GroupJoinCallback(isQrCode));
            }
        } else if ("/orgjoin".equals(path)) {
            linkHandler = new RegisterLinkHandler(uri, new OrgJoinCallback());
        } else if ("/applink/group".equals(path)) {
            linkHandler = new GroupLinkHandler(uri, new AppLinkGroupCallback());
        } else if ("/applink/user".equals(path)) {
            // A pending token opens the set-new-password screen; onFinished shows the invalid
            // reset-password page instead, and both paths close this activity.
            linkHandler = new UserLinkHandler(uri, new UserLinkHandler.UserLinkCallback2() {
                @Override
                public void onTokenPending(String token) {
                    dismissBlockingDialogs();
                    SetNewPasswordActivity.openWithToken(MoxoSchemeActivity.this, token);
                    finish();
                }

                @Override
                public void onFinished() {
                    ActivityNavigator.navigateToFullscreenFragment(
                            MoxoSchemeActivity.this, InvalidResetPasswordLinkFragment.class, null);
                    finish();
                }
            });
        } else if ("/applink/binder".equals(path)) {
            linkHandler = new TransactionLink(uri, new TransactionDetailCallback());
        } else {
            linkHandler = null;
        }
        return linkHandler;
    }

    /**
     * processInColdReboot starts the activity in a fresh task cleared of earlier activities. An
     * Application context has no task to join, so NEW_TASK is added in that case too.
     */
    @NonNull
    public static Intent createIntent(Context context, Uri uri, boolean processInColdReboot) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        if (processInColdReboot) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(uri);
        return intent;
    }

    /**
     * newAccount picks the wording: continuing to create a new account, or logging in with a
     * different one. Both buttons finish the activity, and Log Out first hands the URI to the
     * registered file listener, if there is one.
     */
    private void showAlreadyLoggedInDialog(@NonNull Uri uri, boolean newAccount) {
        final MXAlertDialog.PositiveCallback callback = new MXAlertDialog.PositiveCallback() {
            @Override
            public void onPositive() {
                MepClientInternal.FileListener listener = MepClientInternal.getFileCallback();
                if (listener != null) {
                    listener.onFileUriReady(uri);
                }
                finish();
            }

            @Override
            public void onDismiss() {
                finish();
            }
        };
        MXAlertDialog.showDialogWithCallbacks(
                this,
                getString(newAccount ? R.string.You_already_have_an_account : R.string.You_Are_Already_Logged_In),
                getString(newAccount ? R.string.Please_log_out_to_continue_creating_a_new_account : R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account),
                R.string.Log_Out,
                R.string.Cancel,
                callback);
    }

    private void startOnBoarding(Uri uri) {
        startActivity(OnBoardingActivity.createUriIntent(this, uri));
    }

    /**
     * Checks run in this order, and each failure ends in a dialog that finishes the activity:
     * network, a handler exists, the handler accepts the URI, and an authority is present. For
     * example, a /meet link with action=view but no sessioncode fails isValid and shows the
     * invalid-link dialog.
     */
    private void processLink(@NonNull Uri uri) {
        dismissBlockingDialogs();
        if (!AppUtils.isNetworkConnected(this)) {
            Log.d(TAG, "process link failed, network unavailable");
            showNoNetworkDialog();
            return;
        }

        final ChatProvider linkHandler = createLinkHandler(uri);
        if (linkHandler == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        if (!linkHandler.isValid()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        final String domain = uri.getAuthority();
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        // When linked to a known domain, the handler runs directly. Otherwise the domain is
        // resolved first, and DomainQueryCallback takes over with the progress overlay still up.
        if (MEPClient.isLinked() && DomainUtils.isKnownDomain(uri)) {
            runWhenLoggedIn(linkHandler);
        } else {
            // With site names enabled, a host outside the site's known domains gets the
            // page-not-found dialog instead of a lookup.
            if (isSiteNameEnabled()) {
                if (!DomainUtils.isKnownDomainForSite(this, uri)) {
                    Log.d(TAG, "process link failed, other root domain link[{}]!", uri);
                    showPageNotFoundDialog();
                    return;
                }
            }
            ProgressHud.show(this);
            ChatProvider.resolve(uri, new MoxoSchemeActivity$DomainQueryCallback(this, uri, domain, linkHandler));
        }
    }

    private void showNoNetworkDialog() {
        AppUtils.showNoInternetAlert(this, this::finish);
    }

    /**
     * done tracks whether the activity may finish once dispatch returns. It is set to false on
     * paths that still wait on a delayed share, an unlink callback or a link handler.
     */
    private void handleIntent() {
        boolean done = true;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                PermissionHelper.forActivity(this)
                        .requestPermissions(this, 20220, null);
                if (MEPClient.isLinked()) {
                    // The share is handed over after 100 ms with request code 9, the same code
                    // onActivityResult checks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShareIntentHandler.handle(MoxoSchemeActivity.this, 9, intent);
                        }
                    }, 100);
                    done = false;
                } else {
                    // When not linked, onboarding gets the original intent to keep for after
                    // sign-in, and this activity finishes.
                    startActivity(OnBoardingActivity.buildSavedIntent(this, getIntent()));
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    // The custom scheme goes to handleLoginAction, which decides done. Https links
                    // are processed only if isSupportedLink accepts them, and any other scheme or
                    // unsupported link just finishes.
                    if ("moxo".equalsIgnoreCase(scheme)) {
                        done = handleLoginAction(uri);
                    } else if ("https".equalsIgnoreCase(scheme) && isSupportedLink(uri)) {
                        processLink(uri);
                        done = false;
                    } else if ("content".equalsIgnoreCase(scheme)
                            || "file".equalsIgnoreCase(scheme)) {
                        // A file opened in the app goes home, where OpenInIntentHandler takes
                        // it; not linked, onboarding keeps it for after sign-in, as a share.
                        if (MEPClient.isLinked()) {
                            MepNavigator.openHomeWithIntent(this, intent);
                        } else {
                            startActivity(OnBoardingActivity.buildSavedIntent(this, intent));
                        }
                    }
                }
            }
        }
        if (done) finish();
    }

    /**
     * Runs the handler at once when the core SDK is ready. Otherwise it shows progress and runs
     * the handler from an ActionTask's onExecute, after dismissing that progress. Package-visible
     * for the domain-query and account-switch callbacks.
     */
    final void runWhenLoggedIn(@NonNull final ChatProvider linkHandler) {
        if (CoreSdk.getInstance().isReady()) {
            linkHandler.handle();
        } else {
            ProgressHud.show(this);
            new ActionTask() {
                @Override
                protected void onExecute() {
                    ProgressHud.dismiss2();
                    linkHandler.handle();
                }
            }.execute();
        }
    }

    private boolean handleLoginAction(@NonNull final Uri uri) {
        // The whole URI string is decoded and parsed again, so query parameters written
        // percent-encoded in the link become readable.
        final Uri link = Uri.parse(Uri.decode(uri.toString()));
        final String action = link.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action)) {
            // A linked client is unlinked first, and onboarding starts from either callback;
            // returning false keeps the activity open until then. Any action other than login just
            // finishes.
            if (MEPClient.isLinked()) {
                MEPClient.unlink(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void param) {
                        startOnBoarding(link);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        startOnBoarding(link);
                        finish();
                    }
                });
                return false;
            } else {
                startOnBoarding(link);
            }
        }

        return true;
    }

    /**
     * Only request code 9 is handled. On success with a chosen chat, that chat is opened, and the
     * activity finishes whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                UserBinderVO userBinderVO = Parcels.unwrap(data.getParcelableExtra("extra_open_in_binder"));
                if (userBinderVO != null) {
                    startActivity(OpenChat.ChatActivity.getBinderIntent(this, userBinderVO));
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moxo_scheme);
        MepClientInternal.clearSession();
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress overlay tied to this activity, so one left by an unfinished flow
        // does not outlive it.
        ProgressHud.dismissFor(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleIntent and the
        // account-switch error path both read.
        setIntent(intent);
        handleIntent();
    }

    /**
     * A timeline join ends by bringing up the base screen and closing.
     */
    private final class TimelineJoinCallback extends BaseLinkCallback
            implements SimpleLinkHandler.Callback {
        @Override
        public void onHandled() {
            if (isActivityAlive()) {
                dismissBlockingDialogs();
                finish();
            }
        }
    }

    private final class GroupJoinCallback extends BaseLinkCallback implements GroupJoinHandler.JoinView {
        private final boolean newAccount;

        GroupJoinCallback(boolean newAccount) {
            this.newAccount = newAccount;
        }

        /**
         * The already-have-an-account dialog is shown; its buttons finish the activity.
         */
        @Override
        public void onLinkAuthRequired(Uri uri) {
            if (!isActivityAlive()) return;

            showAlreadyLoggedInDialog(uri, true);
        }

        /**
         * An unresolved invite token sends an unlinked user to sign-up with that token; a linked
         * user just sees the activity close.
         */
        @Override
        public void onInviteTokenUnresolved(String token) {
            if (!isActivityAlive()) return;

            if (!MEPClient.isLinked()) {
                startActivity(OnBoardingActivity.createSignUpIntent(
                        MoxoSchemeActivity.this, token, true));
            }
            finish();
        }

        /**
         * The dialog's wording depends on newAccount, and dismissing it finishes the activity.
         */
        @Override
        public void onNotConnected() {
            GroupJoinHandler.showInvalidLinkDialog(MoxoSchemeActivity.this, newAccount, () -> finish());
        }

        /**
         * Linked users see the business card above home; others see it inside onboarding. The
         * token and newAccount flag are carried along in both cases.
         */
        @Override
        public void onMemberFound(String token, OrgUser member) {
            if (!isActivityAlive()) return;

            final Intent intent;
            final MoxoSchemeActivity activity = MoxoSchemeActivity.this;
            if (MEPClient.isLinked()) {
                if (MepNavigator.isNotInHome(activity)) {
                    MepNavigator.openHome(activity);
                }
                intent = BusinessCardActivity.newIntent(activity, token, member, newAccount);
            } else {
                intent = OnBoardingActivity.createBusinessCardIntent(activity, token, member, newAccount);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Extends OrgJoinCallback so group app links reuse its registration, fallback-page and
     * already-logged-in handling.
     */
    private final class AppLinkGroupCallback extends OrgJoinCallback implements GroupLinkHandler.Callback {
        @Override
        public void onRelationUpdated(UserRelation userRelation) {
            if (isActivityAlive()) {
                dismissBlockingDialogs();
                finish();
                GroupJoinHandler.showAlreadyConnectedToast(userRelation);
            }
        }

        @Override
        public void onRelationRemoved(UserRelation userRelation) {
            if (isActivityAlive()) {
                dismissBlockingDialogs();
                finish();
                GroupJoinHandler.showConnectedToast(userRelation);
            }
        }

        @Override
        public void onChatCreated(final String id) {
            if (isActivityAlive()) {
                // Opens the new chat by its id, then closes.
                MEPClient.openChat(id, 0L, null);
                finish();
            }
        }
    }

    private class OrgJoinCallback extends BaseLinkCallback implements RegisterLinkHandler.Callback {
        /**
         * Replaces the base invalid-link dialog: an invalid registration link goes to the fallback
         * page instead, with no isActivityAlive check.
         */
        @Override
        public void onInvalidLink() {
            openFallbackPage();
        }

        @Override
        public void onRegisterWithMember(final String email, OrgUser orgUser, String code) {
            if (isActivityAlive()) {
                startActivity(OnBoardingActivity.createSignUpIntentWithArgs(
                        MoxoSchemeActivity.this, email, orgUser, code));
                finish();
            }
        }

        @Override
        public void onRegisterWithEmail(String accountId, String firstname, String lastname) {
            if (isActivityAlive()) {
                startActivity(OnBoardingActivity.createLoginIntent(
                        MoxoSchemeActivity.this, null, accountId, firstname, lastname, false));
                finish();
            }
        }

        /**
         * Reuses the already-logged-in dialog with newAccount false, which gives the
         * log-in-with-a-different-account wording.
         */
        @Override
        public void onOpenUri(Uri uri) {
            if (!isActivityAlive()) return;

            showAlreadyLoggedInDialog(uri, false);
        }
    }

    private class TransactionDetailCallback extends BaseLinkCallback implements TransactionLink.TransactionLinkCallback {
        @Override
        public void openTransactionDetail(String groupId, String transactionId) {
            if (isActivityAlive()) {
                MoxoSchemeActivity activity = MoxoSchemeActivity.this;
                activity.startActivity(TransactionDetailActivity.getDetailIntent(activity, groupId, transactionId));
                finish();
            }
        }
    }

    /**
     * Shared defaults for the inner link callbacks. Each UI action runs only while the activity is
     * alive, so a result that arrives after finish is dropped.
     */
    private class BaseLinkCallback implements ChatProvider.Callback {

        @Override
        public void onError() {
            if (isActivityAlive()) {
                showErrorAndClose();
            }
        }

        @Override
        public void onNoNetwork() {
            if (isActivityAlive()) {
                showNoNetworkDialog();
            }
        }

        /**
         * The default end for a flow that needs no follow-up screen.
         */
        @Override
        public void onFinish() {
            if (isActivityAlive()) {
                finish();
            }
        }

        @Override
        public void onInvalidLink() {
            if (isActivityAlive()) {
                showInvalidLinkDialog();
            }
        }

        @Override
        public void hideProgress() {
            if (isActivityAlive()) {
                ProgressHud.dismiss2();
            }
        }

        @Override
        public void showProgress() {
            if (isActivityAlive()) {
                ProgressHud.show(MoxoSchemeActivity.this);
            }
        }
    }
}
