/*
 * Drives the live meet screen. It turns view actions into LiveMeetManager calls for sharing,
 * muting, video, recording state, inviting and leaving, and it turns meet, call and audio events
 * from the event buses into view updates. The view is attached by onViewCreate and cleared by
 * detachView, and asynchronous callbacks re-check it, so a result that arrives after detach is
 * dropped. initialize registers the presenter for bus events and cleanup unregisters it, so those
 * two calls bracket its life. An optional CallSession, fixed at construction, also lets it run a
 * one-to-one audio or PBX call: peer info, call state, DTMF and hang-up.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;


import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.activity.MeetEventMessage;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.CallContactSearch;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.bluetooth.CoreSession;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

public class LiveMeetPresenter
        implements LiveMeetContract<LiveMeetView>, FileListSource {

    private static final String TAG = LiveMeetPresenter.class.getSimpleName();

    /**
     * The attached screen, or null before onViewCreate and after detachView. Each use is guarded
     * because SDK callbacks and bus events can arrive while no screen is attached.
     */
    private LiveMeetView view;
    /**
     * Created in initialize, where it is used once to call removeMessage on the meet's board.
     */
    private ChatInteractor fileInteractor;

    /**
     * Unique ids of contacts passed to inviteContacts. Entries with an empty id are skipped, and
     * the list only grows.
     */
    private List<String> uniqueIds = new ArrayList<>();

    /**
     * Set in initialize. Event 1030 asks it whether the app is in the background before joining
     * video, so initialize must run before that event is handled.
     */
    private ForegroundTracker uiHelper;
    /**
     * Holds the latest element list stored by the listing callback in getElements. The
     * AtomicReference lets that callback write the list and getElements read it without further
     * locking.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();
    /**
     * The one-to-one call this screen belongs to, or null when built with the no-argument
     * constructor. Its runtime class chooses the audio or PBX peer display in onViewCreate, and
     * onPause hangs it up instead of leaving the meet.
     */
    private final CallSession callSession;
    /**
     * Forwards microphone, proximity and speaker flags from the core audio session to the view. It
     * is added when the user is already in the VoIP channel or on event 1794, and removed on 1795,
     * detachView and cleanup.
     */
    private final CoreSession.AudioStateListener audioCallback = new CoreSession.AudioStateListener() {
        @Override
        public void updateControls(boolean enabledMic, boolean enableProximity, boolean enableSpeaker) {
            // The listener can outlive the view, so a null view simply drops the update.
            if (view != null) {
                view.updateControls(enabledMic, enableProximity, enableSpeaker);
            }
        }
    };

    /**
     * No call session, so the presenter serves a meet only and every callSession branch is
     * skipped.
     */
    public LiveMeetPresenter() {
        this(null);
    }

    public LiveMeetPresenter(CallSession callSession) {
        this.callSession = callSession;
    }

    // Helper method to convert ContactInfo to InviteesVO.
    private InviteesVO buildInvitees(List<ContactInfo> contacts) {
        // Sorts contacts by the object each one wraps: a User2 gives a user id, a Team a team id,
        // a LocalContact a phone number, and anything else its email when that is non-empty. For
        // example, a user, a team and a bare email give one entry in each of those three lists and
        // none in phone numbers.
        InviteesVO inviteesVO = new InviteesVO();
        // Null input returns a VO whose four lists were never set.
        if (contacts == null)
            return inviteesVO;

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> phoneNums = new ArrayList<>();

        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teamIds);
        inviteesVO.setPhoneNumbers(phoneNums);
        for (ContactInfo contactInfo : contacts) {
            Object contact = contactInfo.getContact();
            if (contact instanceof User2) {
                User2 user = (User2) contact;
                userIds.add(user.getUserId());
            } else if (contact instanceof Team) {
                Team team = (Team) contact;
                teamIds.add(team.getTeamId());
            } else if (contact instanceof LocalContact) {
                LocalContact localContact = (LocalContact) contact;
                phoneNums.add(localContact.getPhoneNum());
            } else {
                // A contact that wraps none of the three types and has no email adds nothing, so
                // it is left out of the invite.
                if (!StringUtils.isEmpty(contactInfo.getEmail())) {
                    emails.add(contactInfo.getEmail());
                }
            }
        }

        return inviteesVO;
    }

    /**
     * True for an SDK audio call session. It is false when callSession is null, since instanceof
     * rejects null.
     */
    private boolean isAudioCall() {
        return callSession instanceof AudioCallSessionImpl;
    }

    /**
     * True for a PBX call session. onViewCreate tests isAudioCall first, so an object that matched
     * both checks would be shown as an audio call.
     */
    private boolean isPbxCall() {
        return callSession instanceof CallSessionImpl;
    }

    /**
     * Leaves the meet through leaveMeet2; onPause calls it when there is no call session. On
     * success it reports the end and reloads the current binder if it was this meet's; on failure
     * it reports the error and shows a warning.
     */
    private void endMeetSession() {
        // Read before leaving, so both callbacks work with the id of the meet being left.
        final String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeet2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }

                // The feature-flag listener may be absent, and a null meet id means nothing is
                // reported.
                if (BinderSettings.getFeatureFlags() != null && meetId != null) {
                    BinderSettings.getFeatureFlags().notifyMeetEnded(meetId);
                }

                // Only when the app's current binder is this meet's session is it cleared and then
                // replaced by a fresh queryMeet result. If that query fails, the current binder
                // stays null.
                if (BinderAppManager.getInstance().getBinderModel() != null &&
                        TextUtils.equals(BinderAppManager.getInstance().getBinderModel().getMeetSessionKey(), meetId)) {
                    BinderAppManager.getInstance().setCurrentBinder(null);

                    new BinderInteractorImpl().queryMeet(meetId, new ResultCallback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder board) {
                            BinderAppManager.getInstance().setCurrentBinder(board);
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }

                if (BinderSettings.getFeatureFlags() != null) {
                    BinderSettings.getFeatureFlags().notifyMeetError(error.getCode(), error.getMessage());
                }

                if (null != view) {
                    view.showWarning(error.getCode(), error.getMessage());
                }

            }
        });
    }

    /**
     * Counts rosters in the JOINED invite state and skips entries that are not RosterParticipant.
     * With ignoreHost false the host is excluded; with true it is counted. Example: host and one
     * guest joined and one guest still invited gives 1 for false and 2 for true.
     */
    private int countJoinedParticipants(boolean ignoreHost) {
        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        int num = 0;
        if (participants != null) {
            for (MeetingParticipant part : participants) {
                if (part instanceof RosterParticipant) {
                    if (!ignoreHost && ((RosterParticipant) part).isHost()) {
                        continue;
                    }
                    if (((RosterParticipant) part).getInviteState() == RosterParticipant.InviteState.JOINED) {
                        num++;
                    }
                }
            }
        }
        return num;
    }

    /**
     * Size of the call session's meet participant list, whatever each participant's state. It
     * returns 0 when there is no call session, meet session or list.
     */
    private int getParticipantCount() {
        if (callSession != null) {
            MeetSession meetSession = callSession.getMeetSession();
            if (meetSession != null) {
                List<MeetParticipant> participants = meetSession.getParticipants();
                if (participants != null) {
                    return participants.size();
                }
            }
        }

        return 0;
    }

    /**
     * Copies one file picked elsewhere into a chosen binder, for ActionPayload type 124. It
     * returns quietly unless extras exist, action_module is 1, a meet board exists and the wrapped
     * entity is a BinderFileVO.
     */
    private void copyFileEntity(ActionPayload payload) {

        Bundle extras = payload.getExtras();
        if (extras == null) {
            return;
        }
        int actionEvent = extras.getInt("action_module");
        if ((actionEvent != 1)) {
            return;
        }
        final Board board = LiveMeetManager.getInstance().getBinder();
        if (board == null) {
            return;
        }

        Object entity = Parcels.unwrap(extras.getParcelable("entity"));
        if (!(entity instanceof BinderFileVO)) {
            return;
        }

        BinderFileVO binderFileVo = (BinderFileVO) entity;
        // The copy request is built from the item id and object id alone; nothing else is taken
        // from the VO.
        BinderFile binderFile = new BinderFile();
        binderFile.setId(binderFileVo.getItemId());
        binderFile.setObjectId(binderFileVo.getObjectId());

        // The destination folder is optional. A missing BinderFolderVO passes a null folder to
        // copyFiles.
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        BinderFolder targetFolder = folderVO == null ? null : folderVO.toBinderFolder();

        if (view != null) {
            view.showProgress();
        }

        UserBinder userBinder = (UserBinder) payload.getTarget();

        // The interactor is initialised on the meet board, which is the source, while the
        // destination is passed by board id.
        SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(board, null, null);
        interactor.copyFiles(Arrays.asList(binderFile), userBinder.getBoardId(), targetFolder, null, false, false, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                // Success shows the retry button, and failure shows the error code and message as
                // info. Both paths hide the progress shown above.
                if (view != null) {
                    view.showRetryButton();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showInfo(errorCode, message);
                    view.hideProgress();
                }
            }
        });

    }

    /**
     * Saves every page-bearing file of the running meet into a new folder of userBinder, for
     * ActionPayload type 139 after the chat is fetched. Folder creation and copy run one after the
     * other. Either failure shows the camera preview, and success shows meeting details for the
     * new folder.
     */
    private void copyMeetFiles(final UserBinder userBinder, final BinderFolder targetFolder) {
        List<BinderFile> files = null;
        Board board = null;

        // With no meet in progress, files and board stay null and the method returns at the check
        // below.
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            files = LiveMeetManager.getInstance().getAllPages();
            board = LiveMeetManager.getInstance().getBinder();

        }
        if (files == null || files.isEmpty() || board == null) {
            return;
        }
        if (view != null) {
            view.showVideoGrid();
        }
        final List<BinderFile> validFiles = new ArrayList<>();
        // Files without pages, or whose board reports isSr, are left out. If all of them are left
        // out, the folder is still created and an empty list is copied.
        for (BinderFile binderFile : files) {
            if (binderFile.getPages() == null || binderFile.getPages().isEmpty()) {
                continue;
            }
            if (binderFile.getBoard().isSr()) {
                continue;
            }
            validFiles.add(binderFile);
        }

        final SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
        interactor.init(board, null, null);

        // A second interactor works on the destination. It is initialised on a Board built from
        // only the target binder's id, for createFolder.
        final SignatureInteractor2 interactor2 = new PublicLinkInteractorImpl();
        final Board targetBoard = new Board();
        targetBoard.setObjectId(userBinder.getBoardId());
        interactor2.init(targetBoard, null, null);
        // The folder is made inside targetFolder, which is null when the payload had no
        // BinderFolderVO.
        String folderName = LiveMeetManager.getInstance().genFolderNameForMeetFiles();
        interactor2.createFolder(folderName, targetFolder, new ResultCallback<BinderFolder>() {
            @Override
            public void onCompleted(final BinderFolder binderFolder) {
                // The copy starts only after the folder exists, because the created folder is its
                // destination. Its target id comes from the inner board's user board, not from
                // userBinder.getBoardId.
                interactor.copyFiles(validFiles, userBinder.getInnerBoard().getUserBoard().getBoardId(), binderFolder, null, false, false, new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderFiles) {
                        Log.i(TAG, "copyFiles: success");
                        if (view != null) {
                            view.showMeetingDetails(userBinder, binderFolder);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            view.showCameraPreview();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showCameraPreview();
                }
            }
        });

    }

    /**
     * For each returned user, the extension number is tried first, then the phone number, then the
     * work number. The first match adds that user as a contact, and the break stops the whole
     * search. PhoneNumberUtils.compare lets numbers that differ only in formatting match. Nothing
     * is searched when StringUtils.isEmpty rejects the number.
     */
    private void searchOnlineContact(final String phoneNumber) {
        if (!StringUtils.isEmpty(phoneNumber)) {
            Log.i(TAG, "searchOnline(), search from server.");
            // The search result arrives asynchronously; a failed search is only logged and changes
            // nothing on screen.
            CallContactSearch.getInstance().searchContacts(phoneNumber, new ResultCallback<List<OrgUser>>() {
                @Override
                public void onCompleted(List result) {
                    Log.i(TAG, "searchOnline(), completed.");
                    if (result == null) {
                        return;
                    }
                    // The raw List is cast to OrgUser elements. A contact added on a match reports
                    // nothing back to the screen, and an error there is only logged.
                    for (OrgUser user : (List<OrgUser>) result) {
                        String phone = user.getExtensionPhoneNumber();
                        if (PhoneNumberUtils.compare(phone, phoneNumber)) {
                            ChatClientImpl.getInstance().addContactWithUserId(user.getUserId(), new ApiCallback<User>() {
                                @Override
                                public void onCompleted(User result) {

                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                }
                            });
                            break;
                        }
                        phone = user.getPhoneNumber();
                        if (PhoneNumberUtils.compare(phone, phoneNumber)) {
                            ChatClientImpl.getInstance().addContactWithUserId(user.getUserId(), new ApiCallback<User>() {
                                @Override
                                public void onCompleted(User result) {

                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                }
                            });
                            break;
                        }
                        phone = user.getWorkPhoneNumber();
                        if (PhoneNumberUtils.compare(phone, phoneNumber)) {
                            ChatClientImpl.getInstance().addContactWithUserId(user.getUserId(), new ApiCallback<User>() {
                                @Override
                                public void onCompleted(User result) {

                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                }
                            });
                            break;
                        }

                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * The peer is cast to UserImpl to reach its User2. The name goes to showPasscode, or null when
     * StringUtils.isEmpty rejects it. The avatar arrives asynchronously and falls back to initials when the
     * fetch fails.
     */
    private void showAudioPeerInfo() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }
        final User user = callSession.getPeer();
        if (user != null) {
            final User2 user2 = ((UserImpl) user).getUserObject();
            final String peerName = user2.getName();
            if (!StringUtils.isEmpty(peerName)) {
                view.showPasscode(peerName);
            } else {
                view.showPasscode(null);
            }
            user.fetchAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (view != null) {
                        view.showInviteLink(result, ContactNameUtils.getInitialsOrDefault(user2));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showInviteLink(null, ContactNameUtils.getInitialsOrDefault(user2));
                    }
                }
            });

            // While the call is not yet connected, the host checks the peer's presence. Status 100
            // shows nothing. Any other status is shown with the peer's name, but only if still in
            // a call with at most two roster entries.
            if (callSession.getCallState() != com.belrazo.sdk2.meet.model.CallState.CONNECTED) {
                if (LiveMeetManager.getInstance().isHost()) {
                    CoreSdk.getInstance().getPresenceManager().queryStatus(user2, new ResultCallback<PresenceInteractor.PresenceData>() {
                        @Override
                        public void onCompleted(PresenceInteractor.PresenceData presenceData) {
                            List<MeetingParticipant> list = LiveMeetManager.getInstance().getParticipants();
                            if (presenceData.status == 100) {
                                return;
                            }
                            if (view != null && LiveMeetManager.getInstance().isInCall() && list != null && list.size() <= 2) {
                                view.showJoinResult(peerName, presenceData.status);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        } else {
            // With no peer, the name and avatar slots are cleared with nulls.
            view.showPasscode(null);
            view.showInviteLink(null, null);
        }
    }

    /**
     * The cast to CallSessionImpl relies on onViewCreate calling this only when isPbxCall is true.
     * When StringUtils.isEmpty rejects the peer name, the server is searched by the peer's SIP number. Initials
     * are then built from the rejected name with an empty second part.
     */
    private void showPbxPeerInfo() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }
        CallSessionImpl session2 = (CallSessionImpl) callSession;
        final Call call = session2.getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }

        final String peerName = call.getPeerName();
        if (!StringUtils.isEmpty(peerName)) {
            view.showPasscode(peerName);
        } else {
            view.showPasscode(null);
            searchOnlineContact(call.getPeerSipNumber());
        }
        // The avatar fetch runs whatever the name was. Both outcomes pass initials, and only
        // success passes an avatar.
        call.fetchPeerAvatar(new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                if (view != null) {
                    view.showInviteLink(result, ContactNameUtils.buildInitials(peerName, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showInviteLink(null, ContactNameUtils.buildInitials(peerName, ""));
                }
            }
        });
    }

    /**
     * Saves a captured screen image into a chosen binder, for ActionPayload type 142. It returns
     * unless extras exist and action_module is 1.
     */
    private void shareScreenImage(ActionPayload payload) {
        Bundle extras = payload.getExtras();
        if (extras == null) {
            return;
        }
        int actionEvent = extras.getInt("action_module");
        if ((actionEvent != 1)) {
            return;
        }

        UserBinder userBinder = (UserBinder) payload.getTarget();
        // The target board is built from the binder's id only, and removeMessage is called on it
        // before the image is prepared.
        Board board = new Board();
        board.setObjectId(userBinder.getBoardId());
        String screenImgPath = payload.getExtras().getString("screen_bmp_path");
        String screenImgThumb = payload.getExtras().getString("screen_bmp_thumb_path");
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        BinderFolder folder = folderVO == null ? null : folderVO.toBinderFolder();

        if (view != null) {
            view.showProgress();
        }
        // Width and height are read from the image file and passed on as the pair's first and
        // second values.
        Pair<Integer, Integer> wh = ImageUtils.getImageSize(screenImgPath);

        ChatInteractor chatInteractor = new ChatFileInteractor();
        chatInteractor.removeMessage(board);
        // The full image path is passed twice, as the source and again after the thumbnail path,
        // and the folder may be null. Success shows the retry button, and failure shows the error
        // as info.
        chatInteractor.prepareTimedMessage(folder, screenImgPath, null, wh.first, wh.second, screenImgThumb, screenImgPath, false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                if (view != null) {
                    view.showRetryButton();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showInfo(errorCode, message);
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void initialize(Void create) {
        // Registers for MeetEventBus events before anything else is set up. It must be paired with
        // cleanup, which unregisters.
        MeetEventBus.register(this);

        uiHelper = ForegroundTracker.initialize((Application) BinderAppManager.getAppContext());
        fileInteractor = new ChatFileInteractor();
        // Without a meet board the interactor is still created, but removeMessage is skipped and
        // an error is logged.
        if (LiveMeetManager.getInstance().getBinder() != null) {
            fileInteractor.removeMessage(LiveMeetManager.getInstance().getBinder());
        } else {
            Log.e("LiveMeetPresenterImpl", "binderObject is null!");
        }
    }

    /**
     * Leaves meet audio with a loading indicator shown. Both outcomes call the view's
     * onJoinFailed, so the view gets the same call whether leaving succeeded or failed.
     */
    @Override
    public void onBrowseStart() {
        if (null != view) {
            view.showLoadingIndicator();
        }

        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (null != view) {
                    view.onJoinFailed();
                }
            }

            @Override
            public void onCompleted(Void result) {
                if (null != view) {
                    view.onJoinFailed();
                }
            }
        });
    }

    /**
     * Mutes the local user. With an audio provider the mute is local and no progress is shown.
     * Without one, a mutePeers2 request naming only the user's own roster is sent, and progress
     * shows until it answers.
     */
    @Override
    public void onShareStart() {
        Log.i(TAG, "muteMyself()");
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<MeetingParticipant> participants = new ArrayList<>();
            MeetingParticipant myself = getCurrentUser();
            participants.add(myself);

            LiveMeetManager.getInstance().mutePeers2(participants, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Moves recording forward. PAUSED resumes, STARTED is left alone, and any other state, null
     * included, starts a new recording.
     */
    @Override
    public void onStartMeet() {
        MeetSessionModel.RecordingState recordingState = getMeetState();
        if (recordingState == MeetSessionModel.RecordingState.PAUSED) {
            LiveMeetManager.getInstance().setRecordingStatus2(MeetSessionModel.RecordingState.RESUMED);
        } else if (recordingState != MeetSessionModel.RecordingState.STARTED) {
            LiveMeetManager.getInstance().setRecordingStatus2(MeetSessionModel.RecordingState.STARTED);
        }
    }

    /**
     * Shares binder files into the meet. A null or empty list shows an error and sends nothing. On
     * failure, code 775 opens settings in place of the warning, and every other code shows the
     * warning.
     */
    @Override
    public void shareFiles(final String binderId, final List<BinderFile> files) {
        if (files == null || files.size() == 0) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareBinderFiles(binderId, files, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result1) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showSettings();
                    } else {
                        view.showWarning(error.getCode(), error.getMessage());
                    }
                }
            }
        });
    }

    /**
     * True exactly when LiveMeetManager reports the user as host. inviteContacts,
     * isParticipantVisible, isMuted and the screen-share enabling all depend on this answer.
     */
    @Override
    public boolean isRecording() {
        if (LiveMeetManager.getInstance().isHost()) {
            return true;
        }
        return false;
    }

    /**
     * Mutes all participants with muteAll2 and reports the outcome through setChatBadgeCount,
     * using a success or a failure string resource.
     */
    @Override
    public void onHandRaise() {
        Log.i(TAG, "muteAll()");
        LiveMeetManager.getInstance().muteAll2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void value) {
                if (view != null) {
                    view.setChatBadgeCount(R.string.Muted_Successfully);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.setChatBadgeCount(R.string.Failed_to_Mute);
                }
            }
        });
    }

    /**
     * Joins audio over VoIP, passing mute as the first flag and true as the second. A loading
     * indicator is shown first. Both outcomes call onJoinFailed, and an error is also passed to
     * onParticipantJoined.
     */
    @Override
    public void setMuted(boolean mute) {
        if (null != view) {
            view.showLoadingIndicator();
        }

        LiveMeetManager.getInstance().joinAudioWithVoip2(mute, true, new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onError4(MeetError error) {
                if (null != view) {
                    view.onJoinFailed();
                    view.onParticipantJoined(error);
                }
            }

            @Override
            public void onSuccess() {
                if (null != view) {
                    view.onJoinFailed();
                }
            }
        });
    }

    /**
     * Unmutes the local user, mirroring onShareStart. It works locally through the audio provider
     * when there is one; otherwise it sends an unmutePeers2 request for the user's own roster,
     * with progress shown.
     */
    @Override
    public void onJoin() {
        Log.i(TAG, "unmuteMyself()");
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }

            List<MeetingParticipant> participants = new ArrayList<>();
            MeetingParticipant myself = getCurrentUser();
            participants.add(myself);

            LiveMeetManager.getInstance().unmutePeers2(participants, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Invites contacts to the running meet and, once the invite is sent, switches a one-to-one
     * call into a meet. Nothing happens for a null list.
     */
    public void inviteContacts(List<ContactInfo> contacts) {
        if (contacts == null) {
            return;
        }

        // The limit check counts joined participants other than the host plus the new contacts, so
        // 2 joined guests and 3 contacts check 5. A true result from checkMeetUsersLimit stops the
        // invite.
        int num = countJoinedParticipants(false/*ignoreHost*/);
        if (UsageLimitUtils.checkMeetUsersLimit(isRecording(), contacts.size() + num)) {
            return;
        }

        // Unique ids are recorded before the request is sent, so they stay in the list even if the
        // invite fails.
        for (ContactInfo info : contacts) {
            if (!TextUtils.isEmpty(info.getUniqueId())) {
                uniqueIds.add(info.getUniqueId());
            }
        }

        InviteesVO inviteesVO = buildInvitees(contacts);

        // The invite text embeds the meet URL in a localized string.
        String inviteMessage = BinderAppManager.getFormattedString(R.string.Please_join_my_Meet_, LiveMeetManager.getInstance().getMeetUrl());
        LiveMeetManager.getInstance().inviteFromVo(inviteesVO, inviteMessage, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.showConnecting();
                }
                // After a successful invite, a call session switches to meet mode. A failure's
                // code goes to UsageLimitUtils first, and then the code and message go to the
                // view's title.
                if (callSession != null) {
                    callSession.switchToMeet();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                UsageLimitUtils.handleMeetError(error.getCode());
                if (view != null) {
                    view.showTitle(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Shares a file by content URI. Unlike shareFiles, code 775 both opens settings and shows the
     * warning, because the warning call sits outside the if.
     */
    @Override
    public void onFileSelected(final Uri uri) {
        Log.d(TAG, "startShareFile() uri={}", uri);
        if (uri == null) {
            if (view != null) {
                view.showError("The file uri is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().shareFileWithUri(uri, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startShareFile() onFailed: error={}", error);
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showSettings();
                    }
                    view.showWarning(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Starts listing the page's elements, and the callback stores the list in elements. The method
     * returns what elements holds when listMembers returns, which is null until some listing has
     * completed.
     */
    @Override
    public List<SvgTag> getElements(Page page) {
        BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(page, null);
        interactor.listMembers(new ResultCallback<List<SvgTag>>() {

            @Override
            public void onCompleted(List<SvgTag> elementList) {
                elements.set(elementList);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });

        return elements.get();
    }

    /**
     * Shares a web note by URL and title. An empty URL shows an error instead, and a failure hides
     * progress and shows a warning.
     */
    @Override
    public void onMessageReceived(final String url, final String title) {
        if (TextUtils.isEmpty(url)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().shareWebNote3(url, title, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showWarning(error.getCode(), error.getMessage());
                }
            }
        });

    }

    /**
     * Calls startRecording on LiveMeetManager. The outcome is only logged, and the view is not
     * updated.
     */
    @Override
    public void onStopMeet() {
        LiveMeetManager.getInstance().startRecording(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Resets the request counter, then clears the chat badge. setChatBadge can throw
     * ChatBadgeException, which is only printed.
     */
    @Override
    public void onLeaveMeet() {
        LiveMeetManager.getInstance().resetRequestCounter();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (LiveMeetView.ChatBadgeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a picked video. A null item, or an item without a file, shows an error and sends
     * nothing.
     */
    @Override
    public void onPageChange(MediaPickResult.VideoItem videoItem) {
        if (videoItem == null || videoItem.file == null) {
            if (view != null) {
                view.showError("The file uri is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().shareVideoFileEntry(videoItem, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showWarning(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Stops co-browsing while a meet is in progress. Failures hide progress and are only logged.
     */
    @Override
    public void onRefresh() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().quitCoBrowse2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void value) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.getCode(), error.getMessage());
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Brings the video state in line with the video flag. When video is enabled but inactive, it
     * joins video. When video is disabled, audio is also disabled and video is active, it quits
     * video. Enabled and already active does nothing.
     */
    @Override
    public void onShowParticipants() {
        if (LiveMeetManager.getInstance().isVideoEnabled()) {
            if (!LiveMeetManager.getInstance().isVideoActive()) {
                LiveMeetManager.getInstance().joinVideo2(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // do nothing here.
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}", error.getCode(), error.getMessage());
                        // Only code 1285 reaches the user, as a chat message; other codes are only
                        // logged.
                        if (1285 == error.getCode()) {
                            if (view != null) {
                                view.showChatMessage(error.getCode(), BinderAppManager.getLocalizedString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                            }
                        }
                    }
                });
            }
        } else if (!LiveMeetManager.getInstance().isAudioEnabled2() && LiveMeetManager.getInstance().isVideoActive()) {
            LiveMeetManager.getInstance().quitVideo2();
        }
    }

    /**
     * Starts a whiteboard share with the given title. A failure only hides progress.
     */
    @Override
    public void onTitleChange(String title) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().shareWhiteBoard3(title, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void value) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Ends file presenting with progress shown, and success also shows the recording-stopped
     * state. The caller's optional callback gets null on success and the error on failure, after
     * the view is updated.
     */
    @Override
    public void stopRecording(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().endFilePresenting2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showRecordingStopped();
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                if (view != null) {
                    view.hideProgress();
                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Sets the recording state to STOPPED each time the screen resumes.
     */
    @Override
    public void onResume() {
        LiveMeetManager.getInstance().setRecordingStatus2(MeetSessionModel.RecordingState.STOPPED);
    }

    /**
     * True only when the user is host and the app's current binder is this meet's session, matched
     * by comparing its session key to the meet id.
     */
    @Override
    public boolean isParticipantVisible() {
        if (BinderAppManager.getInstance().getBinderModel() != null &&
                isRecording() &&
                TextUtils.equals(BinderAppManager.getInstance().getBinderModel().getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId())) {
            return true;
        }
        return false;
    }

    /**
     * Only the first character is sent, so "12#" sends '1'. Nothing is sent when StringUtils.isEmpty rejects the
     * tone.
     */
    @Override
    public void onError6(String tone) {
        if (callSession != null) {
            if (!StringUtils.isEmpty(tone)) {
                char dtmfCode = tone.charAt(0);
                callSession.sendDtmfCode(dtmfCode);
            }
        }
    }

    @Override
    public boolean isScreenSharing() {
        return LiveMeetManager.getInstance().hasFilesToSave();
    }

    /**
     * True when the user's own roster exists and its video or audio state is anything but None. It
     * is false when there is no roster.
     */
    @Override
    public boolean isAudioMuted() {
        MeetingParticipant myself = LiveMeetManager.getInstance().getMyRoster();
        if (myself != null && (myself.getVideoState() != MeetingParticipant.VideoState.None ||
                myself.getAudioState() != MeetingParticipant.AudioState.None)) {
            return true;
        }

        return false;
    }

    /**
     * Hangs up the call session if there is one. The result is only logged, and no view update is
     * made here.
     */
    @Override
    public void onCleanup() {
        Log.i(TAG, "endCall: begin");
        if (callSession != null) {
            callSession.hangup(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        Log.i(TAG, "endCall: end");
    }

    /**
     * Shares an agent device's file entry. A null device or entry shows an error and sends
     * nothing.
     */
    @Override
    public void onSessionUpdate(AgentDevice device, FileEntry fileEntry) {
        if (device == null || fileEntry == null) {
            if (view != null) {
                view.showError("Share Agent Files Failed!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareAgentFiles(device, fileEntry, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showWarning(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Removes the audio listener before dropping the view; after that, callbacks that check view
     * do nothing. Bus registration stays in place until cleanup.
     */
    @Override
    public void detachView() {
        Log.i(TAG, "onViewDestroy()");
        CoreSession session = LiveMeetManager.getInstance().getCoreProvider();
        if (session != null) {
            session.removeListener(audioCallback);
        }
        view = null;
    }

    /**
     * Asks LiveMeetManager to force-end the current share as host, and success hides the toolbar.
     * The optional callback is told afterwards, with null on success.
     */
    @Override
    public void startRecording(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().forceEndShareByHost2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.hideToolbar();
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Turns on the user's own video with the given layout mode. Code 1283 shows a no-camera error,
     * and other failures are ignored.
     */
    @Override
    public void setLayoutMode(int layoutMode) {
        LiveMeetManager.getInstance().turnOnMyVideo3(layoutMode, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {

            }

            @Override
            public void onFailed(MeetError error) {
                if (1283 == error.getCode() && view != null) {
                    view.showError(BinderAppManager.getLocalizedString(R.string.There_Is_No_Connected_Camera));
                }
            }
        });
    }

    /**
     * Removes the sticky MeetEventMessage from the default EventBus so that a later registration
     * does not receive the old one. It then unregisters from MeetEventBus and detaches the audio
     * listener. The view field is left as it is.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        EventBus.getDefault().removeStickyEvent(MeetEventMessage.class);
        MeetEventBus.unregister(this);
        CoreSession session = LiveMeetManager.getInstance().getCoreProvider();
        if (session != null) {
            session.removeListener(audioCallback);
        }
    }

    @Override
    public MeetSessionModel.RecordingState getMeetState() {
        return LiveMeetManager.getInstance().getSessionStatus();
    }

    /**
     * Shares files already in the meet. Success hides progress and sets the participant count to
     * the fixed value 2.
     */
    @Override
    public void onVideoToggle() {

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().shareExistedFiles(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.setParticipantCount(2);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Calls stopSession; the outcome is only logged.
     */
    @Override
    public void onBackPressed() {
        LiveMeetManager.getInstance().stopSession(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Stops sharing during a running meet: forceStop true quits a screen share, and false quits a
     * file share. Outside a meet it only logs a warning.
     */
    @Override
    public void setVideoEnabled(boolean forceStop) {
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            if (view != null) {
                view.showProgress();
            }

            if (forceStop) {
                // Success hides the toolbar. On failure, code 519 adds an error message, and other
                // codes only hide progress.
                LiveMeetManager.getInstance().quitScreenShare2(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void value) {
                        if (view != null) {
                            view.hideProgress();
                            view.hideToolbar();
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "stopFileShare(), code={}, message={}", error
                                .getCode(), error.getMessage());
                        if (view != null) {
                            view.hideProgress();
                            if (519 == error
                                    .getCode()) {
                                //Only host can stop file sharing
                                view.showError(BinderAppManager.getLocalizedString(R.string
                                        .You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host));
                            }
                        }
                    }
                });
            } else {
                // Success shows the recording-stopped state, and a failure is logged and hides
                // progress.
                LiveMeetManager.getInstance().quitFileShare2(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.hideProgress();
                            view.showRecordingStopped();
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                        if (view != null) {
                            view.hideProgress();
                        }

                    }
                });
            }
        } else {
            Log.w(TAG, "stopSharing(), meet not in progress!");
        }
    }

    /**
     * Shares a file by local path, and an empty path shows an error. On failure, code 775 opens
     * settings and the warning is shown as well.
     */
    @Override
    public void onNameChange(String path) {

        if (StringUtils.isEmpty(path)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().shareFile(path, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showSettings();
                    }
                    view.showWarning(error.getCode(), error.getMessage());
                }
            }
        });

    }

    /**
     * Answers with LiveMeetManager's screen-sharing state; isHost and onViewCreate both rely on
     * it.
     */
    @Override
    public boolean isLive() {
        return LiveMeetManager.getInstance().isScreenSharing();
    }

    /**
     * With video enabled, the user's own camera is turned off and failures are logged. With video
     * disabled, video is quit.
     */
    @Override
    public void onReconnect() {
        if (LiveMeetManager.getInstance().isVideoEnabled()) {
            LiveMeetManager.getInstance().turnOffMyVideo2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // do nothing here.
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", error
                            .getCode(), error.getMessage());
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo2();
        }
    }

    /**
     * Only photoItem is checked. The place's map picture (path and size), named by the address, is
     * shared with the place (name, address, latitude, longitude) as its tags, as the chat sends it.
     */
    @Override
    public void onDocumentOpen(MediaPickResult.PhotoItem photoItem, String address) {
        if (photoItem == null) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareGeoLocation(photoItem.path, address, photoItem.width, photoItem.height, null, photoItem.location, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Attaches the view and fills it. A call session's peer is shown first. In a running meet it
     * then shows the meet id, recording state, host-gated controls, own roster, badge, org and
     * sharing state. Outside a meet, only the chat panel is shown.
     */
    @Override
    public void onViewCreate(LiveMeetView view) {
        // Set first, because the peer-info helpers call view without a null check.
        this.view = view;
        Log.i(TAG, "onViewCreate()");
        boolean audioCall = isAudioCall();
        boolean pbxCall = isPbxCall();
        if (audioCall || pbxCall) {
            if (audioCall) {
                showAudioPeerInfo();
            } else if (pbxCall) {
                showPbxPeerInfo();
            }
            // Reached only for audio or PBX sessions, so callSession is non-null here.
            this.view.onCallStateChanged(callSession.getCallState());
        }

        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            String meetId = LiveMeetManager.getInstance().getMeetId2();
            this.view.showStatusText(meetId);

            // The recording state is read once here; later changes arrive as event 1281.
            MeetingSdk.SessionState plugin = LiveMeetManager.getInstance().getRecordingStatus();
            this.view.setRecordingState(plugin);

            this.view.setScreenShareEnabled(isRecording());
            RosterParticipant myRoster = getCurrentUser();
            this.view.showPresenter(myRoster);
            try {
                // A failing setChatBadge is only printed, so the rest of the setup still runs.
                int chatBadgeCount = LiveMeetManager.getInstance().getConnectionCount();
                this.view.setChatBadge(chatBadgeCount);
            } catch (LiveMeetView.ChatBadgeException e) {
                e.printStackTrace();
            }
            // The org id is set only when the meet board and its owner both exist.
            Board owner = LiveMeetManager.getInstance().getBinder();
            if (owner != null && owner.getOwner() != null) {
                this.view.setOrgId(owner.getOwner().getOrgId());
            }
            this.view.showMeetingTitle(LiveMeetManager.getInstance().getMeetUrl());
            // Video is enabled when isHost holds, which also needs video started or a live screen
            // share. The recording button starts off and may be turned on below.
            boolean enableVideo = this.isHost();
            this.view.setVideoEnabled(enableVideo);
            this.view.setRecordingButton(false);
            // The presenter, set before this screen listened for its change (1028), enables sharing as 1028
            // does; no presenter is named, as the meet's start is no change of presenter.
            this.view.showHost(null);
            // With an active screen share, a user who is not sharing is joined to it unless
            // auto-rejoin is disabled; if a screen share object is already held, only the started
            // state is shown. If the user is the one sharing, the recording button is turned on.
            if (isRecordingEnabled()) {
                if (!isLive()) {
                    if (!LiveMeetManager.getInstance().isAutoRejoinDisabled()) {
                        if (LiveMeetManager.getInstance().getScreenShare() != null) {
                            this.view.showRecordingStarted();
                        } else {
                            LiveMeetManager.getInstance().joinScreenShare2(new MeetCallback<Void>() {
                                @Override
                                public void onCompleted(Void result) {

                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    if (LiveMeetPresenter.this.view == null) {
                                        return;
                                    }
                                    // Code 520 shows that no screen share is there to join; other
                                    // failures are dropped.
                                    if (520 == error.getCode()) {
                                        LiveMeetPresenter.this.view.showError(BinderAppManager.getLocalizedString(R.string.There_Are_No_Active_Screen_Share_Sessions_To_Join));
                                    }
                                }
                            });
                        }
                    }
                } else {
                    this.view.setRecordingButton(true);
                }
            } else {
                // Without an active screen share, a running file presentation is joined and, on
                // success, shows the menu and sets the recording button from isLive. Otherwise,
                // co-browsing shows the closed state.
                if (isPresenter()) {
                    Log.d(TAG, "onViewCreate fileSharing is started, join it");
                    LiveMeetManager.getInstance().joinFileShare2(new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (LiveMeetPresenter.this.view != null) {
                                LiveMeetPresenter.this.view.showMenu();
                                LiveMeetPresenter.this.view.setRecordingButton(isLive());
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                        }
                    });
                } else if (isJoined()) {
                    this.view.showMeetingClosed();
                }
            }

            // The audio listener is attached and the core session started only when the own roster
            // is already in the VoIP channel. Event 1794 also attaches it.
            if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isInVoipChannel()) {
                CoreSession session = LiveMeetManager.getInstance().getCoreProvider();
                if (session != null) {
                    session.addListener(audioCallback);
                    session.start();
                }
            }
        } else {
            this.view.showChatPanel();
        }

    }

    /**
     * Same as onViewCreate, for callers that use the attach name.
     */
    public void attachView(LiveMeetView view) {
        onViewCreate(view);
    }

    /**
     * Leaves the meet: with a call session it hangs up, otherwise it leaves through
     * endMeetSession. Nothing happens outside a running meet. Progress is shown first, and only
     * endMeetSession's callbacks hide it.
     */
    @Override
    public void onPause() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        if (callSession != null) {
            onCleanup();
        } else {
            endMeetSession();
        }
    }

    /**
     * Shows the share screen, then starts a screen share with the given content. Code 518 shows
     * that another participant is sharing, and other failures are only logged.
     */
    @Override
    public void onEvent(Object content) {
        if (view != null) {
            view.showShareScreen();
        }
        LiveMeetManager.getInstance().startScreenShare2(content, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (518 == error.getCode() && view != null) {
                    view.showError(BinderAppManager.getLocalizedString(R.string.You_Cant_Share_Your_Screen_Now_As_Another_Participant_Is_Sharing));
                }
            }
        });
    }

    /**
     * Combines three checks: the group's call setting, taken as true when there is no group;
     * whether video is allowed; and whether the user is host or the camera is activatable.
     * Example: no group, video allowed, not host and camera not activatable gives false.
     */
    @Override
    public boolean isMuted() {
        boolean enableCall = true;
        if (CoreSdk.getInstance().getGroupManager().getGroup() != null) {
            enableCall = CoreSdk.getInstance().getGroupManager().getGroup().isCallEnabled();
        }

        enableCall = MeetFeatureFlags.isVideoAllowed() && enableCall;

        return enableCall && (isRecording() || MeetFeatureFlags.isCameraActivatable());
    }

    /** VoIP or dial-in is enabled for this meet. */
    @Override
    public boolean isAudioAllowed() {
        return MeetFeatureFlags.isVoipEnabled() || MeetFeatureFlags.isTelephonyEnabled2();
    }

    /**
     * isMuted's check is this one: the org's calls and the meet's video allow it, and the meet is
     * connected or attendees may turn their camera on.
     */
    @Override
    public boolean isVideoAllowed() {
        return isMuted();
    }


    /**
     * The user-level binder of the meet board, or null when there is no board.
     */
    @Override
    public UserBinder getMeetBinder() {
        Board board = LiveMeetManager.getInstance().getBinder();
        if (board != null) {
            return board.getUserBoard();
        } else {
            return null;
        }
    }

    /**
     * Needs one of three conditions: telephony on with file upload allowed, VoIP on with contacts
     * allowed, or a subscribed current user. It also needs video started or a live screen share.
     * Example: VoIP on, contacts allowed, no video and not sharing gives false.
     */
    @Override
    public boolean isHost() {
        CoreSdk sdk = CoreSdk.getInstance();
        boolean result = (AppSettings.getInstance().isTelephonyEnabled() && MeetFeatureFlags.isFileUploadAllowed())
                || (AppSettings.getInstance().isVoipEnabled() && MeetFeatureFlags.isContactsAllowed())
                || SessionManager.getInstance().getCurrentUser().isSubscribed();
        return result && (LiveMeetManager.getInstance().isVideoStarted() || isLive());
    }

    @Override
    public boolean isPresenter() {
        return LiveMeetManager.getInstance().isFilePresenting();
    }

    @Override
    public boolean isMyselfPresenter() {
        return LiveMeetManager.getInstance().isPresenter();
    }

    /**
     * Handles audio and local-video codes. No thread mode is given here, unlike the call-event
     * handlers marked MAIN.
     */
    @Subscribe
    public void onAudioEvent(MeetEventBus.ObjectEvent event) {
        switch (event.getCode()) {
            // On 1794 the listener is attached and the core session started, because onViewCreate
            // attaches it only when already in the VoIP channel. The view then gets onJoinFailed
            // and setAudioMuted(true).
            case 1794: {
                CoreSession session = LiveMeetManager.getInstance().getCoreProvider();
                if (session != null) {
                    session.addListener(audioCallback);
                    session.start();
                }

                if (null != view) {
                    view.onJoinFailed();
                    view.setAudioMuted(true);
                }
                break;
            }
            // On 1795 the listener is removed, and only when a core session exists are the
            // controls reset to all off through the same callback. The payload must be a
            // MeetError, which is passed to the view.
            case 1795: {
                CoreSession session = LiveMeetManager.getInstance().getCoreProvider();
                if (session != null) {
                    session.removeListener(audioCallback);
                    audioCallback.updateControls(false, false, false);
                }

                if (null != view) {
                    view.onJoinFailed();
                    MeetError error = (MeetError) event.payload;
                    view.onParticipantUpdated(error);
                    view.setAudioMuted(false);
                }
                break;
            }
            // 1798 and 1799 show and hide the local video, and 1800 shows the loading indicator.
            case 1798: {
                if (null != view) {
                    view.setLocalVideoVisible(true);
                }
                break;
            }
            case 1799:
                if (null != view) {
                    view.setLocalVideoVisible(false);
                }
                break;
            case 1800:
                if (null != view) {
                    view.showLoadingIndicator();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread. Each new state is passed to the view. CONNECTED also fills in the
     * meet topic, recording state and host-gated controls, as onViewCreate does for a running
     * meet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallSessionManager.CallEvent event) {
        CallSessionManager.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallSessionManager.CallEventType.CALL_STATE_CHANGED) {
            CallState state = (CallState) event.getData();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.onCallStateChanged(state);

                if (state == CallState.CONNECTED) {
                    if (callSession != null) {
                        Meet meet = callSession.getMeet();
                        if (meet != null) {
                            view.showStatusText(meet.getTopic());
                        }
                    }

                    MeetingSdk.SessionState plugin = LiveMeetManager.getInstance().getRecordingStatus();
                    view.setRecordingState(plugin);

                    view.setScreenShareEnabled(isRecording());
                    RosterParticipant myRoster = getCurrentUser();
                    view.showPresenter(myRoster);

                    view.setVideoEnabled(isHost());
                }
            }
        }
    }

    /**
     * Handles ActionPayload type 139 only. onSubscribeEvent(ActionPayload) receives the same posts
     * and handles other types, so each post reaches both and at most one acts.
     */
    @Subscribe
    public void onSubscribeActionEvent(ActionPayload payload) {
        if (payload.getType() != 139) {
            return;
        }

        final BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        final BinderFolder targetFolder = folderVO == null ? null : folderVO.toBinderFolder();
        final UserBinder userBinder = (UserBinder) payload.getTarget();
        if (userBinder == null) {
            return;
        }
        // The chat is fetched first, but its result is not used: copyMeetFiles takes the original
        // binder. A failed fetch shows the joining state.
        ConversationUtils.fetchChatById(userBinder.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                copyMeetFiles(userBinder, targetFolder);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "errorCode {} message {}", errorCode, message);
                if (view != null) {
                    view.showJoining();
                }
            }
        });
    }

    /**
     * 257 reports the meet's end to the feature-flag listener while a meet is still in progress,
     * then shows the ended screen. 265 hides progress, and 267 sets the microphone state from a
     * Boolean payload.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ValueEvent event) {
        switch (event.getCode()) {
            case 257: {
                if (BinderSettings.getFeatureFlags() != null) {
                    String meetId = null;
                    // The id is read only while the meet is in progress, so nothing is reported
                    // once it is over.
                    if (LiveMeetManager.getInstance().isMeetInProgress()) {
                        meetId = LiveMeetManager.getInstance().getMeetId();
                    }
                    if (meetId != null) {
                        BinderSettings.getFeatureFlags().notifyMeetEnded(meetId);
                    }
                }

                if (null != view) {
                    view.showMeetingEnded();
                }
                break;
            }
            case 265:
                if (null != view) {
                    view.hideProgress();
                }
                break;
            case 267:
                if (null != view) {
                    view.setMicrophoneMuted((Boolean) event.payload);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a call-list update only when it concerns this presenter's PBX call, compared with
     * equals. Other update types and other calls are ignored.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(UcCallManager.CallsUpdatedEvent event) {
        UcCallManager.CallsUpdateType updateType = event.getType();
        if (updateType == UcCallManager.CallsUpdateType.UPDATE) {
            Log.i(TAG, "onCallsUpdated");
            if (callSession instanceof CallSessionImpl) {
                Call currCall = ((CallSessionImpl) callSession).getCall();
                if (currCall != null && currCall.equals(event.getCall())) {
                    if (view != null) {
                        view.onCallStateChanged(event.getCall().getState());
                    }
                }
            }
        }
    }

    /**
     * A failed reconnect is shown as an ended call; other error types are only logged.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(UcCallManager.CallErrorEvent event) {
        UcCallManager.CallErrorType eventType = event.getErrorType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == UcCallManager.CallErrorType.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");

            if (view != null) {
                view.onCallStateChanged(com.belrazo.sdk2.meet.model.CallState.ENDED);
            }
        }
    }

    /**
     * 1281 carries the new recording state as its data.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EmptyEvent event) {
        switch (event.getCode()) {
            case 1281: {
                if (null != view) {
                    MeetingSdk.SessionState state = (MeetingSdk.SessionState) event.getData();
                    view.setRecordingState(state);
                }
            }
            break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent event) {
        RosterParticipant part;
        switch (event.getCode()) {
            // 1025 means a roster entry changed. A waiting participant who is not the user is
            // offered to the host for admission.
            case 1025:
                part = event.entity;

                if (view != null && !part.isMyself() && part.getWaitingRoomStatus().isWaiting() && LiveMeetManager.getInstance().isHost()) {
                    view.showKnockIn(part);
                }
                // The host is included this time, so a host plus one joined guest gives 2.
                int num = countJoinedParticipants(true);
                // Screens with a call session check whether the meet grew: more than two joined,
                // or this entry still waiting for a reply while the session lists more than two.
                // Example: host and two guests joined gives 3, so the count is shown.
                if (callSession != null) {
                    boolean myInvite2Joined = false;
                    if (!part.isMyself()) {
                        RosterParticipant.InviteState inviteState = part.getInviteState();
                        myInvite2Joined = inviteState == RosterParticipant.InviteState.WAIT_FOR_RESPONSE;
                    }

                    if (null != view) {
                        if (num > 2 || (myInvite2Joined && getParticipantCount() > 2)) {
                            view.showParticipantCount();
                        }
                    }
                    if (null != view) {
                        RosterParticipant.InviteState inviteState = part.getInviteState();
                        // Any other user reaching JOINED shows the meeting id.
                        if (inviteState == RosterParticipant.InviteState.JOINED &&
                                !SessionManager.getInstance().getCurrentUser().getUserId().equals(part.getUserId())) {
                            view.showMeetingId();
                        }
                    }
                }

                // Auto-recording starts only for the provider named by this literal, when no
                // recording exists yet, the flag allows it and at least two are joined. num is
                // counted even without a call session.
                String providerName = BinderAppManager.getInstance().getBizServerFactory().getProvider().getName();
                if ("Belrazo SDK".equals(providerName)) {
                    if (LiveMeetManager.getInstance().getRecordingStatus() == MeetingSdk.SessionState.None &&
                            MeetFeatureFlags.isAutoRecordAllowed() && num >= 2) {
                        // start recording
                        LiveMeetManager.getInstance().setRecordingStatus2(MeetSessionModel.RecordingState.STARTED);
                    }
                }
                break;
            // For 1026 only the user's own entry matters; host status decides screen sharing and
            // the presenter display.
            case 1026:
                part = event.entity;

                if (part.isMyself()) {
                    boolean enabled = part.isHost();
                    if (null != view) {
                        view.setScreenShareEnabled(enabled);
                        view.showPresenter(part);
                    }
                }
                break;
            // 1028 shows the host roster while a meet runs.
            case 1028:
                if (null != view) {
                    if (LiveMeetManager.getInstance().isMeetInProgress()) {
                        view.showHost(LiveMeetManager.getInstance().getHostRoster2());
                    }
                }
                break;
            // 1030 joins video only while the app is in the foreground; returning exits the
            // handler, so nothing else runs. 1031 quits video.
            case 1030: {
                if (uiHelper.isBackground()) {
                    return;
                }
                LiveMeetManager.getInstance().joinVideo2(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {

                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}", error.getCode(), error.getMessage());
                        if (1285 == error.getCode()) {
                            if (view != null) {
                                view.showChatMessage(error.getCode(), BinderAppManager.getLocalizedString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                            }
                        }
                    }
                });
                break;
            }
            case 1031: {
                LiveMeetManager.getInstance().quitVideo2();
                break;
            }
            // 1032 and 1033 take a Boolean payload, and null or false falls into the else branch.
            case 1032: {
                if (null != view) {
                    if (Boolean.TRUE.equals(event.payload)) {
                        view.hideRecordingIndicator();
                    } else {
                        view.showLeaveDialog();
                    }
                }
                break;
            }
            case 1033:
                if (null != view) {
                    if (Boolean.TRUE.equals(event.payload)) {

                        view.hideChatPanel();

                        resetPresenterState();
                    } else {
                        view.hideLoading();

                        restorePresenterState();
                    }
                }
                break;
            // 1034 passes the user's host status while the meet runs, and 1035 shows the
            // participant list.
            case 1034: {
                if (null != view) {
                    if (LiveMeetManager.getInstance().isMeetInProgress()) {
                        view.onHostChanged(LiveMeetManager.getInstance().isHost());
                    }
                }
                break;
            }
            case 1035:
                if (null != view) {
                    view.showParticipantList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles sharing and annotation codes. Payload slots are cast per code, so the poster must
     * place the matching types in them.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadEvent event) {
        switch (event.getCode()) {
            case 514:
                if (view != null) {
                    view.hideToolbar();
                }
                break;
            case 517: {
                if (null != view) {
                    view.showMenu();
                }
                break;
            }
            case 518: {
                if (null != view) {
                    view.showRecordingStopped();
                }
                break;
            }
            // 519 shows the started state only when the user is not the one screen sharing.
            case 519: {
                if (null != view && LiveMeetManager.getInstance().isMeetInProgress()) {
                    if (!LiveMeetManager.getInstance().isScreenSharing())
                        view.showRecordingStarted();
                }
            }
            break;
            case 520:
                if (view != null) {
                    view.hideToolbar();
                    // the screen share ended: leave its sharing panel
                    view.onParticipantLeft(null);
                }
                break;
            case 521:
                if (view != null) {
                    view.dismissProgress();
                }
                break;
            case 522:
                if (view != null) {
                    view.refreshSharing();
                }
                break;
            // 523 takes a rectangle, an annotation type and a Boolean from the second to fourth
            // slots; 527 takes a Boolean and a rectangle.
            case 523:
                if (view != null) {
                    view.drawAnnotation((RectF) event.secondPayload, (AnnotationType) event.thirdPayload, (Boolean) event.fourthPayload);
                }
                break;
            case 524:
                if (view != null) {
                    view.refreshSharing();
                }
                break;
            case 525:
                if (view != null) {
                    view.showShareContent(event.secondPayload);
                }
                break;
            case 526:
                if (view != null) {
                    view.showAttachment(event.secondPayload);
                }
                break;
            case 527:
                if (view != null) {
                    view.setAnnotationMode((Boolean) event.secondPayload, (RectF) event.thirdPayload);
                }
                break;
            case 528:
                if (view != null) {
                    view.showMeetingClosed();
                }
                break;
            // 529 passes its first payload to the view as a MeetError.
            case 529:
                if (view != null) {
                    MeetError error = (MeetError) event.firstPayload;
                    view.onParticipantLeft(error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 137 invites the contact list carried as the target, 124 copies a file and 142 saves a screen
     * image. Other types are ignored here.
     */
    @Subscribe
    public void onSubscribeEvent(ActionPayload payload) {
        switch (payload.getType()) {
            case 137: {
                List<ContactInfo> contacts = (List) payload.getTarget();
                inviteContacts(contacts);
                break;
            }
            case 124:
                copyFileEntity(payload);
                break;
            case 142: {
                shareScreenImage(payload);
                break;
            }
        }
    }

    /**
     * Because the subscriber is sticky, EventBus can hand over a MeetEventMessage posted before
     * registration. Only code 5001 is acted on, once LiveMeetManager has re-posted it (handled).
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(MeetEventMessage msg) {
        if (5001 == msg.code && msg.handled && view != null) {
            view.showNetworkError();
        }
    }

    /**
     * 2058 refreshes the chat badge from the connection count. A ChatBadgeException resets the
     * request counter, unlike onViewCreate, which only prints it.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DataEvent event) {
        switch (event.getCode()) {
            case 2058:
                try {
                    if (null != view) {
                        int chatBadgeCount = LiveMeetManager.getInstance().getConnectionCount();
                        view.setChatBadge(chatBadgeCount);
                    }
                } catch (LiveMeetView.ChatBadgeException ex) {
                    LiveMeetManager.getInstance().resetRequestCounter();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 2306 passes the annotator's erasing and drawing flags to the view when both the view and the
     * annotator exist.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ProtectedEvent event) {
        Annotator annotator;
        switch (event.getCode()) {
            case 2306:
                annotator = (Annotator) event.payload;
                if (view != null && annotator != null) {
                    view.setVideoAndAudio(annotator.isErasing(), annotator.isDrawing());
                }
                break;
            case 2305:
                annotator = (Annotator) event.payload;
                break;
            default:
                break;
        }

    }

    /**
     * 4097 shows the end-meeting button, and 4098 shows the recording panel.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SimpleEvent event) {
        switch (event.getCode()) {
            case 4097:
                if (null != view) {
                    view.showEndMeetingButton();
                }
                break;
            case 4098:
                if (null != view) {
                    view.showRecordingPanel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True if files may be uploaded or the screen may be shared.
     */
    @Override
    public boolean isSharing() {
        return MeetFeatureFlags.isFileUploadAllowed() || MeetFeatureFlags.isScreenSharingAllowed();
    }

    @Override
    public boolean isConnected() {
        return LiveMeetManager.getInstance().isMeetInProgress();
    }

    @Override
    public boolean isMeetLocked() {
        return LiveMeetManager.getInstance().isLocked();
    }

    @Override
    public RosterParticipant getCurrentUser() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    /**
     * Reports co-browsing; onViewCreate uses it to show the closed state.
     */
    @Override
    public boolean isJoined() {
        return LiveMeetManager.getInstance().isCoBrowsing();
    }

    /**
     * Shares a link with a title. An empty link shows an error, and a failure only hides progress.
     */
    @Override
    public void onUserAction(String link, String title) {
        if (TextUtils.isEmpty(link)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().shareLink(link, title, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Reports whether a screen share is active. onViewCreate uses it to choose between joining the
     * screen share and joining a file presentation.
     */
    @Override
    public boolean isRecordingEnabled() {
        return LiveMeetManager.getInstance().isScreenShareActive();
    }

    private void resetPresenterState() {
    }

    private void restorePresenterState() {
    }
}
