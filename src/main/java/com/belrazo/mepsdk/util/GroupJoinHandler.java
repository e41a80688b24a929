/*
 * Resolves group-join invite links and opens a chat or binder with the group member they point to.
 * Static helpers build invite, QR-invite and remove-invite links, optionally under a "/universal"
 * prefix, and recognize them again by path, action and token. Other static helpers show related
 * dialogs and delayed snackbars. An instance wraps one link: isValid requires a known action and a
 * token, and handle loads the group, looks up the member named by the token and reports the
 * outcome to a JoinView. joinGroup separately fetches a member by id and reports through a
 * JoinCallback, calling hideProgress before each final callback.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ItemInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.InviteInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import app.link.base.ChatProvider;
import mx.helper.link.LinkUtils;

/**
 * LinkHandler impl for "/groupjoin" action
 *
 */
public final class GroupJoinHandler extends ChatProvider {

    /**
     * Contract interface for caller to pass back the flow result.
     *
     */
    public interface JoinCallback {

        /**
         * Called when the fetched profile is the current user; no chat or binder is opened.
         */
        void onSelfInvite();

        /**
         * Called when the flow starts loading
         */
        void showProgress();

        /**
         * Called when the flow stops loading
         */
        void hideProgress();

        /**
         * Called when the link to open the existing UserChat
         *
         * @param relation existing user relation
         */
        void onContactFound(UserRelation relation);

        /**
         * Called when the link to open the existing UserBinder
         *
         * @param binderId existing binder unique identifier
         */
        void openBinder(final String binderId);

        /**
         * Called when the link to open new or invited UserRelation
         *
         * @param relation the invited/created user relation
         */
        void onChatCreated(UserRelation relation);

        /**
         * Receives 200 when the underlying error code is 3000 and 100 for any other code, and also
         * 100 when the member lookup returns no profile.
         */
        void onError(int errorCode);
    }

    private static final String TAG = "GroupJoinHandler";

    /**
     * Receives every result of handle(); set once in the constructor and never null-checked, so
     * callers must supply a non-null view.
     */
    private final JoinView view;

    /**
     * The uri handed to the superclass is the inherited uri that handle() and isValid() read the
     * action and token from.
     */
    public GroupJoinHandler(Uri uri, JoinView view) {
        super(uri);
        this.view = view;
    }

    /**
     * Shows progress, fetches the member by userId, then branches: a null profile is an error, the
     * current user triggers onSelfInvite, an internal current user opens or creates a direct
     * binder, and anyone else goes through openOrInvite. A null callback is allowed; the work
     * still runs but nothing is reported.
     */
    public static void joinGroup(final String userId, final JoinCallback callback) {
        final ItemInteractor mMemberInteractor = new OrgMemberInteractor();

        if (callback != null) {
            callback.showProgress();
        }

        mMemberInteractor.fetchById(userId, new ResultCallback<OrgUser>() {

            // Tries three outcomes in order: the relation's default board, then the relation
            // itself, then a new invite. The default board is only looked up when a relation
            // exists, so a missing relation goes straight to the invite.
            private void openOrInvite(OrgUser profile) {
                final BoardRelationCache cache = CoreSdk.getInstance().getBoardRelationCache();
                UserRelation rel = cache.getRelationById(profile.getUserId());

                UserBinder board = rel == null ? null : cache.getDefaultBoard(rel);
                if (board != null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.openBinder(board.getBoardId());
                    }
                    return;
                }

                if (rel != null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onContactFound(rel);
                    }
                    return;
                }

                // No cached relation exists, so an invite link is requested for the original
                // userId and the relation that comes back is reported as a new chat.
                final InviteInteractor mRelationInteractor = new RelationInteractorImpl();
                mRelationInteractor.addListener(SessionManager.getApiClient(), null);

                mRelationInteractor.loadInviteLink(userId,
                        new ResultCallback<Map.Entry<UserRelation, String>>() {
                    @Override
                    public void onCompleted(Map.Entry<UserRelation, String> resp) {
                        if (callback != null) {
                            callback.hideProgress();
                            callback.onChatCreated(resp.getKey());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.hideProgress();
                            // Same error mapping as the member lookup: 3000 becomes 200, every
                            // other code becomes 100.
                            callback.onError(errorCode == 3000 ? 200 : 100);
                        }
                    }
                });
            }

            // Reuses a binder already cached for the member; only when none is found does it
            // create a binder whose invitees are the member and the current user.
            private void openOrCreateBoard(OrgUser profile, User2 me) {
                // check if Binder exists for given user
                UserBinder binder = CoreSdk.getInstance().getBinderCache().findBinderByUserId(profile.getUserId());
                if (binder != null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.openBinder(binder.getBoardId());
                    }
                    return;
                }

                // create new binder and open it
                InviteesVO invitees = new InviteesVO();
                // The invitee list holds exactly two ids, the member's first and then the current
                // user's.
                invitees.setUserIds(Arrays.asList(profile.getUserId(), me.getUserId()));

                new BinderInteractorImpl().createBinder(invitees, false, new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder resp) {
                        if (callback != null) {
                            callback.hideProgress();
                            callback.openBinder(resp.getBoardId());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.hideProgress();
                            callback.onError(errorCode == 3000 ? 200 : 100);
                        }
                    }
                });
            }

            @Override
            public void onCompleted(OrgUser profile) {
                // Read before the null check so openOrCreateBoard can receive the current user as
                // the second invitee.
                final OrgMember me = SessionManager.getInstance().getCurrentUser();

                if (profile == null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onError(100);
                    }
                    return;
                }

                if (profile.isMyself()) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onSelfInvite();
                    }
                    return;
                }

                // The internal-user flag decides between a direct binder (internal) and the
                // relation/invite path (external).
                if (SessionManager.getInstance().getCurrentUser().isInternalUser()) {
                    openOrCreateBoard(profile, me);
                } else {
                    openOrInvite(profile);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.hideProgress();
                    callback.onError(errorCode == 3000 ? 200 : 100);
                }
            }
        });
    }

    /**
     * Get full invite link
     *
     * @param inviteToken - invite token
     * @return invite link
     */
    public static String getInviteLink(final String inviteToken, final boolean forMobile) {

        // With forMobile the path gains a "/universal" prefix and "universal=true" is appended;
        // for base B and token t the result is
        // B/universal/groupjoin?action=invite&token=t&universal=true, otherwise
        // B/groupjoin?action=invite&token=t.
        if (forMobile) {
            return String.format(Locale.getDefault(),
                    "%s/universal/groupjoin?action=invite&token=%s&universal=true",
                    BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                    inviteToken);
        }

        return String.format(Locale.getDefault(), "%s/groupjoin?action=invite&token=%s",
                BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                inviteToken);
    }

    /**
     * Get QR invite link
     *
     * @param inviteToken - invite token
     * @return invite link
     */
    public static String getQrInviteLink(final String inviteToken, final boolean forMobile) {

        // Same layout as getInviteLink but with action=qr_invite, which isQrInviteLink and
        // isInviteLink recognize.
        if (forMobile) {
            return String.format(Locale.getDefault(),
                    "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true",
                    BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                    inviteToken);
        }

        return String.format(Locale.getDefault(), "%s/groupjoin?action=qr_invite&token=%s",
                BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                inviteToken);
    }

    /**
     * Get remove invite link.
     *
     * @param inviteToken - invite token
     * @return invite link
     */
    public static String getRemoveInviteLink(final String inviteToken, final boolean forMobile) {

        // Same layout as getInviteLink but with action=rm_invite, which isRemoveInviteLink
        // recognizes and handle() treats differently when the token does not resolve.
        if (forMobile) {
            return String.format(Locale.getDefault(),
                    "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true",
                    BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                    inviteToken);
        }

        return String.format(Locale.getDefault(), "%s/groupjoin?action=rm_invite&token=%s",
                BinderAppManager.getInstance().getBizServerFactory().getProvider().getBaseUrl(),
                inviteToken);
    }

    /**
     * Forward uri to the registered uri callback.
     *
     * @param context - Context used to dispatch uri
     * @param uri     - Uri to be dispatched.
     */
    public static void forwardUri(final Context context, final Uri uri) {

        // Does nothing when no uri listener is registered; the context argument is not used.
        MepClientInternal.UriListener listener = MepClientInternal.getUriCallback();
        if (listener != null) {
            listener.onUriReady(uri);
        }
    }

    /**
     * Verify if this link is group join link
     *
     * @param uri source link
     * @return {@code true} if uri is group join link
     */
    public static boolean isGroupJoinLink(Uri uri) {
        // Accepts both link forms built above: "/universal/groupjoin" loses its prefix and is then
        // compared case-insensitively with "/groupjoin".
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {  // filter empty link
            return false;
        }

        if (path.startsWith("/universal")) {
            // The prefix "/universal" is 10 characters long, so "/universal/groupjoin" becomes
            // "/groupjoin".
            path = path.substring(10);
        }

        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }

        return true;
    }

    public static boolean isQrInviteLink(Uri uri) {
        return "qr_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isRemoveInviteLink(Uri uri) {
        return "rm_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    /**
     * Verify if this link is invite link
     *
     * @param uri source link
     * @return {@code true} if uri is invite link
     */
    public static boolean isInviteLink(Uri uri) {
        String action = uri.getQueryParameter("action");
        // The action check is case-insensitive and accepts invite, qr_invite and rm_invite; any
        // other or missing action fails before the token is read.
        if (!"qr_invite".equalsIgnoreCase(action) &&
                !"invite".equalsIgnoreCase(action) &&
                !"rm_invite".equalsIgnoreCase(action)) {
            return false;
        }

        // A link with a valid action still fails when the token is absent or empty.
        return !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    /**
     * Show the already connected toast.
     *
     * @param relation unified alias to represent the contact/workspace
     */
    public static void showAlreadyConnectedToast(final UserRelation relation) {
        // A Handler built this way attaches to the calling thread's Looper, so this must be called
        // on a thread that has one, such as the main thread.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The top activity is looked up when the 500 ms delay expires rather than at call
                // time; if there is no activity or content view by then, nothing is shown.
                Activity topActivity = BinderAppManager.getCurrentActivity();
                if (topActivity == null) {
                    return;
                }
                String name = ContactNameUtils.getNameOrDefault(relation);
                String message = topActivity.getResources().getString(
                        R.string.Already_connected_with_x, name);
                View parentView = topActivity.findViewById(android.R.id.content);
                if (parentView == null) {
                    return;
                }
                SnackbarUtils.makeSnackbarFromText(parentView, message, 0);
            }
        }, 500);
    }

    /**
     * Show invalid QR code dialog
     *
     * @param context  The context
     * @param listener The click listener
     */
    public static void showInvalidQrCodeDialog(Context context, DialogInterface.OnClickListener listener) {
        // No negative button is passed (0 and null), so Dismiss is the only choice.
        AppUtils.showAlertDialog(context, R.string.Invalid_QR_Code,
                R.string.We_were_unable_to_read_or_recognize_this_QR_code,
                R.string.Dismiss, listener, 0, null, false);
    }

    public static void showInvalidLinkAlert(Context context, DialogInterface.OnClickListener listener) {
        // Shows exactly the QR-code dialog, so link failures reach the user with QR-code wording.
        showInvalidQrCodeDialog(context, listener);
    }

    /**
     * Show invalid link or QR code dialog
     *
     * @param context  The context
     * @param listener The click listener
     */
    public static void showInvalidLinkDialog(final Context context, final boolean isQr,
                                             final MXAlertDialog.AlertCallback listener) {
        // isQr selects a matching title and message pair: QR-code texts when true, generic link
        // texts when false.
        final int titleResId = isQr ? R.string.Invalid_QR_Code : R.string.Invalid_Link;
        final int messageResId = isQr ? R.string.We_were_unable_to_read_or_recognize_this_QR_code :
                R.string.We_could_not_recognize_this_link;

        MXAlertDialog.showAlertWithTitle(context,
                context.getResources().getString(titleResId),
                context.getResources().getString(messageResId),
                R.string.Dismiss, listener);
    }

    /**
     * Show QR code not recognized dialog
     *
     * @param context  The context
     * @param listener The click listener
     */
    public static void showNotRecognizedDialog(Context context, DialogInterface.OnClickListener listener) {
        // "QR code must be from the X App."
        final String appLabel = BinderAppManager.getAppLabel();
        // The group's name is used when the app is not standalone or the client is linked;
        // otherwise the app label fills the "from the x App" message.
        final String appName = !LinkUtils.isStandaloneApp(context) || MEPClient.isLinked() ?
                CoreSdk.getInstance().getGroupManager().getGroup().getName() : appLabel;

        AppUtils.showSimpleAlertDialog(context,
                context.getResources().getString(R.string.Not_Recognized),
                context.getResources().getString(R.string.QR_code_must_be_from_the_x_App, appName),
                R.string.Dismiss, listener, 0, null);
    }

    /**
     * Show the connected toast.
     *
     * @param relation the workspace
     */
    public static void showConnectedToast(final UserRelation relation) {
        // Same delayed snackbar flow as showAlreadyConnectedToast, but with the "successfully
        // connected" message.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Activity topActivity = BinderAppManager.getCurrentActivity();
                if (topActivity == null) {
                    return;
                }
                String name = ContactNameUtils.getNameOrDefault(relation);
                String message = topActivity.getResources().getString(
                        R.string.Successfully_connected_with, name);
                View parentView = topActivity.findViewById(android.R.id.content);
                if (parentView == null) {
                    return;
                }
                SnackbarUtils.makeSnackbarFromText(parentView, message, 0);
            }
        }, 500);
    }

    @Override
    public void handle() {

        // Read once before the async work starts; the callbacks below capture it to look up the
        // member.
        final String token = uri.getQueryParameter("token");

        // Each path below, including onFailed, calls hideProgress before its final view callback.
        view.showProgress();
        // load the org first, then check the link by fetching the member of the token
        new ActionTask() {
            @Override
            protected void onExecute() {
                // The group must load first because resolveFallback needs the org's default Rm
                // value; if the load fails, onError is reported and the token is never looked up.
                CoreSdk.getInstance().getGroupManager().loadGroup(
                        new ResultCallback<OrgEntity>() {
                            @Override
                            public void onCompleted(OrgEntity org) {
                                handleOrgEntity(org);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                view.hideProgress();
                                view.onError();
                            }
                        });
            }

            // The token doubles as the member id passed to fetchById.
            private void handleOrgEntity(OrgEntity entity) {
                new OrgMemberInteractor().fetchById(
                        token,
                        new ResultCallback<OrgUser>() {
                            @Override
                            public void onCompleted(OrgUser profile) {
                                view.hideProgress();
                                // A token with no member is handled by link type. A non-remove
                                // link falls back. A remove link asks the view for link auth when
                                // the client is linked, otherwise reports the token as unresolved.
                                if (profile == null) {
                                    if (!isRemoveInviteLink(uri)) {
                                        resolveFallback();
                                        return;
                                    }
                                    if (MEPClient.isLinked()) {
                                        view.onLinkAuthRequired(uri);
                                    } else {
                                        view.onInviteTokenUnresolved(token);
                                    }
                                    return;
                                }

                                // Client members are rejected as invalid links even though the
                                // token resolved.
                                if (profile.isClientUser()) {
                                    Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!");
                                    view.onInvalidLink();
                                    return;
                                }

                                // Only a resolved, non-client member reaches the view together
                                // with its token.
                                view.onMemberFound(token, profile);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.i(TAG,
                                        "handleLink failed, retrieve group member error[code={}, msg={}]",
                                        errorCode,
                                        errorMsg);
                                // For a remove-invite link a lookup error ends as an invalid link;
                                // every other link type takes the fallback path.
                                if (isRemoveInviteLink(uri)) {
                                    view.hideProgress();
                                    view.onInvalidLink();
                                    return;
                                }
                                view.hideProgress();
                                resolveFallback();
                            }

                            private void resolveFallback() {
                                // Without a default Rm, or when the client is linked, there is
                                // nothing to fall back to and the view hears onNotConnected.
                                if (TextUtils.isEmpty(entity.getDefaultRm()) || MEPClient.isLinked()) {
                                    view.onNotConnected();
                                    return;
                                }

                                // With a default Rm and an unlinked client, the view receives
                                // onMemberFound with both arguments null instead of a token and
                                // profile.
                                view.onMemberFound(null, null);
                            }
                        });
            }

            // Reported as no network, separately from the group-load error, which goes to onError.
            @Override
            public void onFailed() {
                view.hideProgress();
                view.onNoNetwork();
            }
        }.execute();
    }

    @Override
    public boolean isValid() {
        // An instance is valid only for invite, qr_invite or rm_invite links that carry a
        // non-empty token; the path is not checked here.
        return isInviteLink(uri);
    }

    /**
     * Adds the join-specific results to ChatProvider.Callback, which supplies the other methods
     * handle() calls, such as showProgress, onInvalidLink and onNoNetwork.
     */
    public interface JoinView extends ChatProvider.Callback {

        /**
         * Called from the fallback when the org has no default Rm or the client is linked.
         */
        void onNotConnected();

        /**
         * To process next action for received token after link forwarded.
         *
         * @param profile original user profile role
         */
        void onMemberFound(String token, OrgUser profile);

        /**
         * Called for a remove-invite link whose token matches no member while the client is not
         * linked.
         */
        void onInviteTokenUnresolved(String token);

        /**
         * Called instead of onInviteTokenUnresolved when the client is linked, with the full link
         * so it can be handled again later.
         */
        void onLinkAuthRequired(Uri uri);
    }
}
