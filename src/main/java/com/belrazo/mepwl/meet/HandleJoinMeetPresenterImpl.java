/*
 * Decides how a meeting link is opened. startMeeting loads the organisation object for a domain
 * and passes it to the view. openMeeting looks the meeting up by id and reports back through
 * onJoinRequest or an error screen. When the client is linked, the lookup runs directly. Otherwise
 * it first starts a guest JoinSession that runs AnonymousLogoutTask, then uses anonymousSignInTask
 * to get an anonymous user before querying, so initAnonymousTask must have run beforehand or the
 * unlinked path never queries. Both JoinSession fields are cancelled and cleared by detachView,
 * and every callback checks view for null because the view may be detached by then.
 */
package com.belrazo.mepwl.meet;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.domain.BaseAction;
import com.belrazo.mepsdk.upgrade.JoinSession;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * Presenter for a MeetJoinView that also listens to the sign-in JoinSession it creates.
 */
public class HandleJoinMeetPresenterImpl extends BasePresenter<MeetJoinView, String>
        implements MeetJoinPresenter, JoinSession.JoinSessionListener {

    /**
     * Created lazily by prepareAnonymousSession and reused by later openMeeting calls, each of
     * which starts it again with a new AnonymousLogoutTask.
     */
    private JoinSession guestSessionTask = null;
    /**
     * Created only by initAnonymousTask, with this presenter as its listener. While it is null,
     * the unlinked path of openMeeting runs the logout step and then stops without querying.
     */
    private JoinSession anonymousSignInTask = null;

    @Override
    public void initAnonymousTask(String meetId) {
        anonymousSignInTask = new JoinSession(this, 10);
    }

    @Override
    public void attachView(MeetJoinView view) {
        super.attachView(view);
    }

    /**
     * An empty or null domain hands the group already held by the group manager to the view at
     * once. Any other domain is fetched asynchronously. A fetch error is only logged, so the view
     * then gets no onMeetLoaded call at all.
     */
    @Override
    public void startMeeting(String domain) {
        Log.d("HandleJoinMeetPresenterImpl", "fetchGroupObject(), domain={}", domain);
        if (StringUtils.isEmpty(domain)) {
            if (view != null) {
                view.onMeetLoaded(CoreSdk.getInstance().getGroupManager().getGroup());
            }
        } else {
            if (!domain.startsWith("http")) {
                domain = "https://" + domain;
            }
            //fetch group object
            CoreSdk.getInstance().getGroupManager().getGroupByDomain(domain, new ResultCallback<OrgEntity>() {
                @Override
                public void onCompleted(OrgEntity result) {
                    Log.d("HandleJoinMeetPresenterImpl", "fetchGroupObject() onCompleted");
                    if (view != null) {
                        view.onMeetLoaded(result);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w("HandleJoinMeetPresenterImpl", "fetchGroupObject() onError, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * An empty meetId returns before progress is shown. Once shown, progress is hidden by
     * deliverMeetBinder or by an error callback. isInBindingProcess only affects the linked path.
     */
    @Override
    public void openMeeting(final String meetId, boolean isInBindingProcess) {
        Log.i("HandleJoinMeetPresenterImpl", "loadByMeetId: meetId={}, isPrivateMeetingEnabled={}", meetId, isInBindingProcess);

        if (StringUtils.isEmpty(meetId)) {
            return;
        }

        showProgress();

        if (MEPClient.isLinked()) {
            queryMeetById(meetId, isInBindingProcess);
        } else {
            // Runs the guest session's logout before the anonymous user is requested.
            prepareAnonymousSession();
            if (anonymousSignInTask != null) {
                // The action's String input is ignored. An anonymous user is obtained first, and
                // only if that succeeds is the meeting queried; the returned session key is not
                // used here.
                anonymousSignInTask.start(new BaseAction<String, Void>(null) {
                    @Override
                    public void execute(String s) {
                        SessionManager.getInstance().getAnonymousUser(new ResultCallback<String>() {
                            @Override
                            public void onCompleted(String sessionKey) {
                                InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId,
                                        new ResultCallback<UserBinder>() {
                                            @Override
                                            public void onCompleted(UserBinder userBinder) {
                                                Log.i("HandleJoinMeetPresenterImpl", "queryMeetAnonymous userBinder = ", userBinder);
                                                // An anonymous lookup always reports isJoined as
                                                // false.
                                                deliverMeetBinder(userBinder, false);
                                            }

                                            @Override
                                            public void onError(int errorCode, String message) {
                                                // The converted code and message are used only for
                                                // logging; the view shows showMeetingNotExist
                                                // whatever the code was.
                                                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                                String sdkErrorMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                                                Log.e("HandleJoinMeetPresenterImpl", "queryMeetAnonymous errCode {} errMsg {} ",
                                                        sdkErrorCode, sdkErrorMessage);
                                                hideProgress();
                                                if (view != null) {
                                                    view.showMeetingNotExist();
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e("HandleJoinMeetPresenterImpl", "getAnonymousUser errCode {} errMsg {} ",
                                        errorCode, message);
                                // On this error the view gets no message beyond the progress
                                // indicator disappearing.
                                hideProgress();
                            }
                        });
                    }

                    // Forwards to execute so both entry points do the same work.
                    public void run(String s) {
                        execute(s);
                    }
                }, null);

            }
        }
    }

    /**
     * Linked path: whether the current user is a member of the meeting decides the result. During
     * binding, a non-member gets showInvitationRequired; outside binding, every meeting found goes
     * to deliverMeetBinder together with the membership flag.
     */
    private void queryMeetById(final String meetId, final boolean isInBindingProcess) {
        Log.i("HandleJoinMeetPresenterImpl", "queryMeetById: meetId = " + meetId);
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i("HandleJoinMeetPresenterImpl", "queryMeetById: onCompleted userBinder = " + userBinder);
                hideProgress();
                boolean isJoined = isCurrentUserMeetMember(userBinder);
                if (isInBindingProcess && !isJoined) {
                    if (view != null) {
                        view.showInvitationRequired();
                    }
                } else {
                    deliverMeetBinder(userBinder, isJoined);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("HandleJoinMeetPresenterImpl", "queryMeetById: errCode {} errMsg {} ",
                        errorCode, message);
                // Progress is hidden only while a view is attached. Error code 2083 maps to
                // invitation-required only when in the binding process; any other code, or 2083
                // outside binding, shows meeting-not-exist.
                if (view != null) {
                    hideProgress();
                    if (isInBindingProcess && errorCode == 2083) {
                        view.showInvitationRequired();
                    } else {
                        view.showMeetingNotExist();
                    }
                }
            }
        });
    }

    /**
     * Shared success exit. It hides progress itself because the anonymous path has not hidden it
     * yet.
     */
    private void deliverMeetBinder(UserBinder userBinder, boolean isJoined) {
        hideProgress();
        if (view != null) {
            view.onJoinRequest(userBinder, isJoined);
        }
    }


    /**
     * Cancelling stops pending session work. Nulling the fields makes prepareAnonymousSession
     * build a fresh guest session and requires initAnonymousTask to run again before the next
     * unlinked open.
     */
    @Override
    public void detachView() {
        super.detachView();

        if (guestSessionTask != null) {
            guestSessionTask.cancel();
            guestSessionTask = null;
        }

        if (anonymousSignInTask != null) {
            anonymousSignInTask.cancel();
            anonymousSignInTask = null;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Action run by the guest session: it resets the theme, then logs out. Both logout outcomes
     * are ignored, so nothing in this class waits on or reacts to the result.
     */
    private class AnonymousLogoutTask extends BaseAction<Void, Void> {

        public AnonymousLogoutTask() {
            super(null);
        }

        @Override
        public void execute(Void input) {
            ThemeManager.getInstance().reset();

            SessionManager.getInstance().logout(null, new ResultCallback<OrgEntity>() {
                @Override
                public void onCompleted(OrgEntity orgEntity) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }

        public void run(Void input) {
            execute(input);
        }
    }

    @Override
    public void onReady() {

    }

    /**
     * As listener of anonymousSignInTask, a failed connection hides progress and closes the view.
     * A successful one needs nothing here.
     */
    @Override
    public void onConnectResult(boolean connected) {
        if (!connected && view != null) {
            view.hideProgress();
            view.close();
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public boolean isSiteName(String domain) {
        // Passes the domain with two null arguments and returns the result unchanged.
        return MepClientInternal.isDomainChanged(domain, null, null);
    }

    /**
     * The guest session's listener ignores every event, so unlike the sign-in task, its connection
     * failure does not close the view.
     */
    private void prepareAnonymousSession() {
        if (guestSessionTask == null) {
            guestSessionTask = new JoinSession(new JoinSession.JoinSessionListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onConnectResult(boolean connected) {

                }

                @Override
                public void onCancelled() {
                }
            }, 10);
        }

        guestSessionTask.start(new AnonymousLogoutTask(), null);
    }

    private boolean isCurrentUserMeetMember(UserBinder userBinder) {
        return isUserMemberOfMeet(SessionManager.getInstance().getCurrentUser(), userBinder);
    }

    /**
     * Returns false when either argument is null, when the current user id is null, or when no
     * member id matches. For example, members with ids "a" and "b" and a current id of "b" give
     * true.
     */
    private boolean isUserMemberOfMeet(User2 currUser, UserBinder userBinder) {
        if (userBinder != null && currUser != null) {
            for (Member member : userBinder.getMembers2()) {
                String currUserId = currUser.getUserId();
                if (currUserId != null && currUserId.equals(member.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }
}
