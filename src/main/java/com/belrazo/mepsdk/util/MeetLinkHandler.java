/*
 * Detects meeting links and takes them to a joined meet or a login request. A clipboard check is
 * queued on the handler as a delayed ClipboardCheckTask, which posts a ClipboardUriTask that feeds
 * the clipboard Uri to processUri. processUri records the link as pending and either shows a join
 * prompt or hands the link straight to the MeetLinkListener. joinOrPromptMeet joins a link's
 * session through MEPClient or reports that login is required. The single instance shares its
 * pending-link fields, its activity and dialog flags, and its handler across these calls.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class MeetLinkHandler {

    final static String LOG_TAG = "MeetLinkHandler";
    public static enum LinkType {
        NONE,
        JOIN_MEET,
        VIEW_MEET
    }

    public interface MeetLinkListener {
        public void onLoginRequired(Context context, String host, UserBinder binder);

        public void onLinkAccepted(Context context, Uri uri, String host, String sessionCode);

        public void onMeetJoined();
    }

    private String pendingHost;
    private String pendingSessionCode;
    private Uri pendingUri;

    private boolean activityActive = false;
    private boolean dialogShowing = false;

    public static boolean joinLinkFlag = false;

    public String getPendingHost() {
        return pendingHost;
    }

    public String getPendingSessionCode() {
        return pendingSessionCode;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public boolean isDialogShowing() { return dialogShowing; }

    public boolean isActivityActive() {
        return activityActive;
    }

    /**
     * A link counts only when it is hierarchical, uses https, has action join or view in any
     * letter case, and has a non-empty sessioncode. For example, action=JOIN&sessioncode=123 on an
     * https Uri gives JOIN_MEET, while the same query on http, or no sessioncode, gives NONE.
     */
    public static LinkType parseLinkType(Uri uri) {
        // This check comes first because getQueryParameter throws on opaque Uris such as mailto
        // ones.
        if(!isHierarchicalUri(uri)) {
            return LinkType.NONE;
        }

        String scheme = uri.getScheme();
        String action = uri.getQueryParameter("action");
        if ("https".equals(scheme)) {
            if ("join".equalsIgnoreCase(action)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if(!TextUtils.isEmpty(sessionCode)) {
                    return LinkType.JOIN_MEET;
                }
            } else if ("view".equalsIgnoreCase(action)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if(!TextUtils.isEmpty(sessionCode)) {
                    return LinkType.VIEW_MEET;
                }
            }
        }
        return LinkType.NONE;
    }

    public static boolean isHierarchicalUri(Uri uri) {
        return uri != null && uri.isHierarchical();
    }

    public void checkClipboard(Context context, MeetLinkListener listener) {
        postCheckUri(context, true, listener);
    }

    /**
     * Bound to the looper of the thread that first builds the singleton. Every clipboard task, the
     * Joining HUD post and cancelPendingChecks go through it.
     */
    Handler handler = new Handler();
    /**
     * Drops the request while an earlier check message is still queued, so rapid calls collapse
     * into one. The message carries the ClipboardCheckTask as its callback and runs about 100 ms
     * later.
     */
    public void postCheckUri(Context context, boolean showPrompt, MeetLinkListener listener) {
        Log.d(LOG_TAG, "postCheckUriFromClipboard()");
        if(handler.hasMessages(ClipboardCheckTask.MesgId)) {
            Log.i(LOG_TAG, "CheckClipboard has been posted.");
            return;
        }
        Message mesg = Message.obtain(handler, new ClipboardCheckTask(this, context, showPrompt, listener));
        mesg.what = ClipboardCheckTask.MesgId;
        handler.sendMessageDelayed(mesg, 100); // delay 100 ms
    }

    /**
     * Returns true for any join or view link, even if the prompt is deferred or later dismissed.
     * Returns false for a null Uri or any other link. Each accepted link overwrites the pending
     * Uri, host and session code.
     */
    public boolean processUri(final Context context,
                              final Uri uri, boolean showPrompt,
                              final MeetLinkListener listener) {
        if(uri == null) {
            Log.w(LOG_TAG, "process(), uri is empty");
            return false;
        }

        // Marks the app as in use; the foreground listener set in the constructor resets this when
        // the app goes to the background.
        activityActive = true;

        LinkType linkType = parseLinkType(uri);
        switch (linkType) {
            case JOIN_MEET:
            case VIEW_MEET:
                final String sessionCode = uri.getQueryParameter("sessioncode");
                final String host = uri.getHost();
                    if (TextUtils.isEmpty(sessionCode)) {
                        return false;
                    }

                    pendingUri = uri;
                    pendingHost = host;
                    pendingSessionCode = sessionCode;

                // Set before the prompt is shown or deferred, so isDialogShowing already reports
                // true while a deferred prompt waits for DeferredActionHelper to become idle.
                dialogShowing = true;
                    if (showPrompt) {
                        // When DeferredActionHelper reports busy, the prompt waits for its idle
                        // callback instead of appearing over the ongoing work.
                        if(DeferredActionHelper.getInstance().isBusy()) {
                            DeferredActionHelper.getInstance().runWhenIdle(new DeferredActionHelper.IdleCallback() {
                                @Override
                                public void onIdle() {
                                    showJoinDialog(context, uri, host, sessionCode, listener);
                                }
                            });
                        } else {
                            showJoinDialog(context, uri, host, sessionCode, listener);
                        }
                    } else {
                        // Without a prompt, the link is accepted at once.
                        if(listener != null) {
                            listener.onLinkAccepted(context, uri, host, sessionCode);
                            dialogShowing = false;
                        }
                    }
                return true;
            default:
                return false;
        }
    }

    /**
     * Join forwards the link to the listener, and Dismiss only closes. The dismiss listener also
     * runs after either button closes the dialog, so dialogShowing is cleared however the dialog
     * goes away.
     */
    private void showJoinDialog(final Context context,
                                final Uri uri,
                                final String host,
                                final String sessionCode,
                                final MeetLinkListener listener) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);
        builder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onLinkAccepted(context, uri, host, sessionCode);
                        }
                        dialogShowing = false;
                    }
                })
                .setNegativeButton(R.string.Dismiss, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        builder.show();
    }

    /**
     * Removes every queued message and runnable on the handler, including a queued clipboard check
     * and a pending Joining HUD post.
     */
    public void cancelPendingChecks() {
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Lazy holder idiom: the instance is created on the first call, and class loading makes that
     * creation happen once.
     */
    public static MeetLinkHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public final static MeetLinkHandler INSTANCE = new MeetLinkHandler();
    }

    /**
     * Private, so getInstance is the only way in. The registered listener ties activityActive to
     * the app leaving the foreground; coming to the foreground changes nothing.
     */
    private MeetLinkHandler() {
        ForegroundTracker.get().addListener(new ForegroundTracker.ForegroundListener() {

            @Override
            public void onForeground(Activity activity) {

            }

            @Override
            public void onBackground() {
                activityActive = false;
            }
        });
    }


    /**
     * Returns false only when the Uri has no sessioncode; otherwise it returns true whether it
     * joins or reports onLoginRequired. The binder is read only when MEPClient is linked.
     * ignorePassword lets a password-protected binder join directly.
     */
    public boolean joinOrPromptMeet(final Context context, Uri uri, final UserBinder binder, boolean ignorePassword, final MeetLinkListener listener) {
        String sessionCode = uri.getQueryParameter("sessioncode");
        String host = uri.getHost();
        if(TextUtils.isEmpty(sessionCode)) {
            return false;
        }

        if(MEPClient.isLinked()) {
            if(!binder.isPasswordProtected() || ignorePassword) {
                // Join without waiting
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressHud.showMessage(context, BinderAppManager.getLocalizedString(R.string.Joining));
                    }
                });

                joinMeet3(context, sessionCode, listener);
            } else {
                if (listener != null) {
                    listener.onLoginRequired(context, host, binder);
                }
            }
        } else {
            if(listener != null) {
                listener.onLoginRequired(context, host, binder);
            }
        }
        return true;
    }

    /**
     * Joins with the session key and no password; both outcomes dismiss the HUD first.
     */
    private void joinMeet3(final Context context, String session_key, final MeetLinkListener listener) {
        Log.i(LOG_TAG, "joinMeet(), session_key = {}", session_key);

        MEPClient.joinMeetWithoutPassword(session_key, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                ProgressHud.dismiss2();
                if (listener != null) {
                    listener.onMeetJoined();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(LOG_TAG, "joinMeetAnonymously errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHud.dismiss2();
                // Error 106 shows the meet-ended alert, 4 shows the participant-limit alert, and
                // any other code shows the generic check-the-Meet-ID alert.
                if (errorCode == 106) {
                    MXAlertDialog.showAlert(context,
                            BinderAppManager.getLocalizedString(com.belrazo.mepsdk.R.string.Meet_ended),
                            com.belrazo.mepsdk.R.string.OK, null);
                } else if(errorCode == 4){
                    MXAlertDialog.showAlert(context,
                            BinderAppManager.getLocalizedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo),
                            com.belrazo.mepsdk.R.string.OK, null);
                } else {
                    MXAlertDialog.showAlert(context,
                            BinderAppManager.getLocalizedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again),
                            com.belrazo.mepsdk.R.string.OK, null);
                }
            }
        });
    }
}
