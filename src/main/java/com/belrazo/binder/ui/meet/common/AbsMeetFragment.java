package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.util.NameFormatter;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.selectbinder.SelectBinderPresenterImpl;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.common.pages.image.ImagePageView;
import com.belrazo.binder.common.pages.snapshot.SnapshotPageView;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.common.tracker.TrackerManager;
import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInfoCallback;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.call.MeetBgCallButton;
import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.meet.CoBrowseStartFragment;
import com.belrazo.binder.ui.meet.CobrowseFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetFragmentContainer;
import com.belrazo.binder.ui.meet.KnockInDialog;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetAttachmentController;
import com.belrazo.binder.ui.meet.MeetDetailFragment;
import com.belrazo.binder.ui.meet.LiveMeetContract;
import com.belrazo.binder.ui.meet.LiveMeetView;
import com.belrazo.binder.ui.meet.ScreenSharePauseFragment;
import com.belrazo.binder.ui.meet.ScreenShareService;
import com.belrazo.binder.ui.meet.SharingFragment;
import com.belrazo.binder.ui.meet.SharingPresenter;
import com.belrazo.binder.ui.meet.VideoContainerFragment;
import com.belrazo.binder.ui.meet.chat.ChatFragment;
import com.belrazo.binder.ui.meet.dialin.DialPadFragment;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioBubbleEditor;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubbleEditor;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioBubbleCreator;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.GalleryLauncher;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.SmsUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.TimeUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ViewAnimator;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MXRippleView;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.bluetooth.CoreSession;
import com.belrazo.meetsdk.CameraManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.session.AppStateMonitor;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.meetsdk.share.ShareFragment;
import com.belrazo.mepsdk.util.PresenceUtils;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

import icepick.Icepick;
import widget.action.sheet.ActionSheet;

/**
 * A class represents the global workflow of meet.
 */
public abstract class AbsMeetFragment extends BaseFragment implements LiveMeetView, MeetAttachmentController.Listener,
        LiveMeetFragmentContainer.MotionEventListener, VideoContainerFragment.Listener, ChatFragment.InteractionListener,
        KeypadView.Listener, View.OnClickListener, ParticipantFragment.ParticipantListListener,
        SharingPresenter.ViewListener {
    private static final String TAG = AbsMeetFragment.class.getSimpleName();
    /**
     * Edit button in the annotation context popup; it is shown only for signature, text and
     * audio-bubble selections.
     */
    private Button editButton;
    /**
     * Divider next to the bring-to-front button; drawAnnotation hides it together with that button
     * on multi-select of plain shapes.
     */
    private View bringToFrontSplit;
    private View editSplit;
    /**
     * Owns file picking, location sharing and activity results for attachments; it is created in
     * onCreate, receives every onActivityResult call that reaches its end, and is released and
     * nulled in onDestroy.
     */
    protected MeetAttachmentController shareController;
    /**
     * Whether the header and footer are meant to be shown. onViewCreated sets it to true, and
     * setControlsVisible is the only other writer; during co-browse that method reads it to keep
     * the controls pinned open.
     */
    private boolean controlsVisible;
    /**
     * Kept so quitMeet2 can dismiss the more-options dialog if it is still showing when the meet
     * ends.
     */
    private AlertDialog moreOptionsDialog;
    /**
     * Kept for the same reason as the more-options dialog: quitMeet2 dismisses it when the meet
     * ends.
     */
    private AlertDialog voiceOptionDialog;
    /**
     * True while the chat overlay is open. toggleChat flips it, onLivechatHolderClick clears it,
     * and setChatBadge throws while it is true and the count is positive.
     */
    private boolean chatShown;
    /**
     * Context-menu tooltip for a selected annotation. drawAnnotation creates it once with the
     * current anchor rect, and hideToolbar dismisses and nulls it, so the next selection builds a
     * new one at the new position.
     */
    private com.coderhour.tooltip.Tooltip annotationTooltip;
    /**
     * Set when annotation or editing starts and cleared when annotation ends; while set, single
     * taps on the sharing panel do not toggle the controls.
     */
    private boolean annotationInProgress;
    /**
     * Popup content inflated once by drawAnnotation and reused for every later selection, together
     * with its four buttons.
     */
    private View annotationContextView;
    /**
     * Popup showing the animated audio-bubble play indicator; setAnnotationMode creates it on
     * first use and shows or dismisses it.
     */
    private PopupWindow playIndicatorWindow;
    private ImageView playIndicatorView;
    private View titleLayout;
    /**
     * Set when the image picker is launched for an image annotation and cleared when request 201
     * returns, so a second request while the picker is open is ignored.
     */
    private boolean imagePickerPending;
    /**
     * Organization id set through setOrgId and sent with the meet-ended broadcast.
     */
    private String orgId;
    protected MeetBgCallButton keypadButton;
    protected TextView statusText;
    /**
     * Zero until the call first reports CONNECTED. It is then stamped once with the wall-clock
     * time, so later CONNECTED states keep the first value.
     */
    protected long connectedTime;
    protected TextView durationText;
    protected TextView meetInfoTimeText;
    protected boolean callViewShown;
    /**
     * Presenter contract that receives every user action; callers null-check it because onDestroy
     * cleans it up and sets it to null.
     */
    protected LiveMeetContract<LiveMeetView> meetView;
    protected User currentUser;
    /**
     * Call layout inflated by showCallPanel and added to controlContainer; showParticipantCount
     * removes it again when it is still attached.
     */
    private ViewGroup callContainer;
    protected ViewGroup controlContainer;
    private TextView callIdText;
    /**
     * Looping ringback tone. startRingback creates it on first use and reuses it; releaseRingback
     * releases it and sets it to null so the next start creates a new player.
     */
    private MediaPlayer ringbackPlayer;
    protected ImageButton videoButton;
    private MXAvatarImageView calleeAvatar;
    private ImageView audioNotJoinedIcon;
    protected ImageButton sharingButton;
    private TextView calleeName;
    protected ImageButton voiceButton;
    private ProgressBar voiceProgress;
    private ViewFlipper callFlipper;
    private ImageButton endButton;
    private KeypadView keypadView;
    protected ImageButton speakerButton;
    private MXRippleView rippleView;
    private ImageButton chatButton;
    protected TextView peerUnavailableText;
    private RelativeLayout speakerLayout;
    /**
     * Optional controller looked up by session key in onCreate. Where it supplies a listener or
     * callback (floating view, end or leave, add files, 2FA, invite, custom audio or speaker
     * button), that replaces the built-in behavior of this fragment.
     */
    protected MeetSessionControllerImpl sessionController;
    private TextView chatBadge;
    private View callLayout;
    private View headerBar;
    /**
     * Meet link delivered by showMeetingTitle; the copy-link and SMS actions do nothing while it
     * is null or empty.
     */
    String mMeetLink;
    /**
     * Index of the displayed flipper child, captured in onSaveInstanceState right before Icepick
     * saves the instance state.
     */
    int mPanelId;
    private View footerBar;
    /**
     * Service bound for Android Q screen capture; set in onServiceConnected and cleared on
     * disconnect or unbind.
     */
    private ScreenShareService screenShareService;
    /**
     * Result of bindService. onDestroyView unbinds only while this is true and then clears it, so
     * the service is never unbound twice.
     */
    private boolean screenShareBound;
    private ViewFlipper viewFlipper;
    /**
     * Retained SharingFragment child that hosts shared pages and annotation tools; it is found or
     * added in onViewCreated, and its listeners are detached in onDestroyView.
     */
    private SharingFragment sharingPresenter;
    /**
     * Files the user saved at meet end. onDestroy broadcasts them once, only when the activity is
     * finishing after the meet ended, and then drops them.
     */
    private PendingMeetFiles pendingMeetFiles;
    private ScreenSharePauseFragment pausePanel;
    private VideoContainerFragment videoFragment;
    private ImageButton moreButton;
    private View liveChatHolder;
    private ChatFragment chatFragment;
    private View recIndicator;
    private View recBanner;
    private View lockIndicator;
    private Button bringToFrontButton;
    /**
     * Meet id fetched lazily by fetchRoomId; quitMeet2 reports the meet end to the feature flags
     * only when this is known.
     */
    private String meetId = null;
    /**
     * Set when recording starts; sendMeetEndedBroadcast reports it and resets it, so a second
     * broadcast reports false.
     */
    private boolean recordingStarted = false;
    /**
     * Set by the first quitMeet2 so later calls return early; onDestroy uses it to choose between
     * switching to a floating window and saving pending files.
     */
    private boolean meetEnded = false;

    // what: 2 = finish the activity, 1002 = call state changed, 1004 = meet connected
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after detach are dropped, including a delayed finish (what 2)
            // posted by finishWithResult.
            if (getActivity() == null) {
                return;
            }
            // Every delivered message, including unknown ones passed to super, first refreshes the
            // audio-not-joined alert.
            refreshParticipantAlert();
            switch (msg.what) {
                case 2:
                    finishActivity();
                    break;
                case 1002:
                    onCallStateUpdated((CallState) msg.obj);
                    break;
                case 1004:
                    onMeetConnected();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * Set when the user dismisses the recording banner. buildFloatingBundle carries it and
     * onCreate reads it back from the arguments, so the banner stays hidden once dismissed.
     */
    private boolean recordingMsgDismissed = false;
    /**
     * Receives the ScreenShareService binding made after the Android Q capture consent in
     * onActivityResult.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected");
            // When the binding completes after the fragment detached, the service reference is not
            // kept and no projection is forwarded.
            if (getActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            // The cast works only for the in-process LocalBinder that ScreenShareService returns.
            ScreenShareService.LocalBinder binder = (ScreenShareService.LocalBinder) iBinder;
            screenShareService = binder.getService();
            if (meetView != null) {
                // Hands the service's projection to the presenter, the same call the pre-Q path
                // makes directly with its own projection.
                meetView.onEvent(screenShareService.getMediaProjection());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected");
            // Cleared because the service is gone; the binding itself is released in onDestroyView.
            screenShareService = null;
        }
    };

    /**
     * Opens the meet detail screen for the meet's binder, copying the binder into a UserBinderVO
     * and wrapping it with Parceler; nothing opens when the presenter has no meet binder.
     */
    private void showMeetBinderInfo(View anchor) {
        UserBinder binder = meetView.getMeetBinder();
        if (binder != null) {
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            UiUtils.startFragment(BinderAppManager.getAppContext(), ActivityNavigator.getActivityClass(8),
                    MeetDetailFragment.class.getName(), args, MeetDetailFragment.TAG);
        }
    }

    /**
     * Leaves sharing by first letting handleSessionStateChange pick the video or control panel,
     * then removing any page fragment from the pager holder and resetting the share button icon.
     */
    private void onSharingLeft() {
        handleSessionStateChange(SessionStateChange.KSessionStateChangeSharingLeft);
        if (DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
            DialogUtils.removeFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
        }
        setRecordingButton(false);
    }

    /**
     * Single tap on the sharing panel toggles the controls unless an annotation or edit is in
     * progress, so drawing taps do not hide the toolbars.
     */
    private void onSharingSingleTap() {
        if (annotationInProgress) {
            Log.d(TAG, "onSharingUISingleTapped, annotaion is in progress!");
            return;
        }
        setControlsVisible(!controlsVisible);
    }

    /**
     * Opens the participant list screen; the logged action name is what the analytics log records.
     */
    private void clickOnParticipants() {
        LiveMeetManager.logUserAction("User Action", "clickOnParticipants");
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                ParticipantListFragment.class.getName(), null);
    }

    /**
     * Decides from the header view's actual visibility rather than from controlsVisible, then asks
     * setControlsVisible for the opposite state.
     */
    private void toggleHeaderVisibility() {
        setControlsVisible(!isActionBarShown());
    }

    private void clickOnResumeRec() {
        LiveMeetManager.logUserAction("User Action", "clickOnResumeRec");
        startRecording();
    }

    /**
     * Handles the video menu ids: 101 selects the front camera, 102 the back camera and 103 closes
     * the camera. Nothing happens before onViewCreated has set videoFragment.
     */
    private void onVideoOptionSelected(int id) {
        if (videoFragment == null) {
            return;
        }
        switch (id) {
            case 101: {
                LiveMeetManager.logUserAction("User Action", "onVideoOptionItemClick, frontCamera");
                // getFrontCameraId returns -1 when no front camera is found; for example, on a
                // device with only a back camera, id -1 makes the back camera id be used instead.
                int frontCameraId = MXCamerasUtil.getFrontCameraId();
                switchCamera(frontCameraId == -1 ? MXCamerasUtil.getBackCameraId() : frontCameraId);
                break;
            }
            case 102:
                LiveMeetManager.logUserAction("User Action", "onVideoOptionItemClick, backCamera");
                switchCamera(MXCamerasUtil.getBackCameraId());
                break;
            case 103:
                LiveMeetManager.logUserAction("User Action", "onVideoOptionItemClick, closeCamera");
                closeCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the meet link by SMS; nothing happens until showMeetingTitle has delivered a non-empty
     * link.
     */
    private void sendSmsLink() {
        LiveMeetManager.logUserAction("User Action", "clickOnSMSLink");
        if (!TextUtils.isEmpty(mMeetLink)) {
            SmsUtils.sendSms(getContext(), mMeetLink);
        }
    }

    /**
     * Handles the voice option chooser: 101 joins audio over the internet through startVoIP2 and
     * 102 opens the dial pad screen; other ids are ignored.
     */
    private void onVoiceOptionSelected(int id) {
        if (id == 101) {
            LiveMeetManager.logUserAction("User Action", "onVoiceMenuItemClick callUsingInternet");
            startVoIP2();
        } else if (id == 102) {
            LiveMeetManager.logUserAction("User Action", "onVoiceMenuItemClick callUsingTelephony");
            showDialInDialog2();
        }
    }

    private void clickOnStartRec() {
        LiveMeetManager.logUserAction("User Action", "clickOnStartRec");
        startRecording();
    }

    private void clickOnStopRec() {
        LiveMeetManager.logUserAction("User Action", "clickOnStopRec");
        stopRecordingAction();
    }

    /**
     * Saves the displayed flipper child and the banner-dismissed flag under the keys panel_id and
     * rec_msg_dismiss, which are the keys that hasPanelArgument and onCreate read from the
     * fragment arguments.
     */
    private Bundle buildFloatingBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt("panel_id", viewFlipper.getDisplayedChild());
        bundle.putBoolean("rec_msg_dismiss", recordingMsgDismissed);
        return bundle;
    }

    /**
     * Syncs the header indicators and the audio and video buttons with the presenter. Each header
     * view is null-checked because the header layout may lack it.
     */
    private void refreshControls() {
        if (callIdText != null) {
            if (!MeetFeatureFlags.isMeetIdAllowed()) {
                callIdText.setVisibility(View.INVISIBLE);
            } else {
                callIdText.setVisibility(View.VISIBLE);
            }
        }
        if (recIndicator != null) {
            // The recording indicator shows only for RESUMED or STARTED; a null state, which
            // occurs without a presenter, hides it like any other state.
            MeetSessionModel.RecordingState state = getRecordingState();
            if (state != MeetSessionModel.RecordingState.RESUMED && state != MeetSessionModel.RecordingState.STARTED) {
                recIndicator.setVisibility(View.INVISIBLE);
                recBanner.setVisibility(View.GONE);
            } else {
                recIndicator.setVisibility(View.VISIBLE);
                recBanner.setVisibility(isRecordingBannerVisible() ? View.VISIBLE : View.GONE);
                // Recording is live, so the meet id is fetched (once) for the meet-ended
                // notification in quitMeet2.
                fetchRoomId();
            }
        }
        if (lockIndicator != null) {
            lockIndicator.setVisibility(isMeetLocked() ? View.VISIBLE : View.INVISIBLE);
        }
        // Here the voice and video buttons are only switched to their muted icons; the icons that
        // show them unmuted come from showPresenter and refreshVideoButton.
        if (meetView != null && !meetView.isAudioAllowed()) {
            voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
        }
        if (meetView != null && !meetView.isVideoAllowed()) {
            videoButton.setImageResource(R.drawable.meet_video_muted);
        }
    }

    /**
     * Lifts the main video and the sharing panel above the footer by its height plus 10 px; for
     * example, a 144 px footer gives an offset of 154, and 0 (controls hidden) gives 10. Nothing
     * changes while no main video controller exists.
     */
    private void adjustPanelOffset(int footerHeight) {
        if (LiveMeetManager.getInstance().getMainVideoController() != null) {
            VideoView controller = LiveMeetManager.getInstance().getVideoView();
            int offset = footerHeight + 10;
            controller.setBottomOffset(offset);
            if (sharingPresenter != null) {
                sharingPresenter.setBottomOffset(offset);
            }
        }
    }

    /**
     * Lists the voice choices keyed by option id: 101 when VoIP is enabled and 102 when telephony
     * is enabled and available. The adapter can be empty, in which case showVoiceOptionDialog
     * shows nothing.
     */
    private ArrayAdapter<String> buildVoiceAdapter(View v, AlertDialog.Builder builder) {
        SparseIntArray items = new SparseIntArray();
        if (MeetFeatureFlags.isVoipEnabled()) {
            items.put(101, R.string.Call_using_Internet_Audio);
        }
        if (MeetFeatureFlags.isTelephonyEnabled2() && LiveMeetManager.getInstance().hasTelephony()) {
            items.put(102, R.string.Dial_in);
        }
        return AppUtils.createSelectableAdapter(getActivity(), items, 0);
    }

    /**
     * Starts a save of meet files through the tracker singleton, which is reset first so no state
     * from an earlier run remains. The presenter is passed as the FileListSource, so the cast
     * fails unless meetView implements that interface.
     */
    private void saveMeetFiles(EntityBase entity) {
        TrackerManager.getInstance().reset();
        TrackerManager.getInstance().setSource((FileListSource) meetView);
        TrackerManager.getInstance().setActivity(getActivity());
        TrackerManager.getInstance().setEntity(entity);
        TrackerManager.getInstance().start();
    }

    /**
     * Ends without any save prompt, stopping the ringback first when the meet runs in call mode.
     */
    private void endMeetDirectly() {
        Log.i(TAG, "endDirectly: ");
        if (LiveMeetManager.getInstance().isCallMode()) {
            releaseRingback();
        }
        finishMeet();
    }

    /**
     * Used by the force-stop chain in onClickPositive; it hands the caller's callback to the
     * presenter's startRecording and does nothing without a presenter.
     */
    private void forceStopShare(MeetCallback<Void> callback) {
        if (meetView != null) {
            meetView.startRecording(callback);
        }
    }

    /**
     * The button shows enabled video only when video is joined and on. In the other case it is
     * also disabled when the presenter disallows video; the enabled branch leaves the enabled flag
     * as it was.
     */
    private void refreshVideoButton() {
        if (LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().isVideoOn()) {
            videoButton.setImageResource(R.drawable.meet_video_enabled);
            videoButton.setContentDescription("unmuted");
        } else {
            videoButton.setImageResource(R.drawable.meet_video_muted);
            videoButton.setEnabled(meetView != null && meetView.isVideoAllowed());
            videoButton.setContentDescription("muted");
        }
    }

    /**
     * First step of the force-stop chain in onClickPositive; it passes the callback to the
     * presenter's stopRecording.
     */
    private void stopShare(MeetCallback<Void> callback) {
        if (meetView != null) {
            meetView.stopRecording(callback);
        }
    }

    /**
     * Switches to the sharing panel and, when a co-browse session exists, replaces the pager
     * content with a new CobrowseFragment. Any old pager fragment is removed first.
     */
    private void onSharingJoined() {
        handleSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
        if (LiveMeetManager.getInstance().getCoBrowseSession() != null) {
            if (DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
                DialogUtils.removeFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
            }
            DialogUtils.replaceFragment(getRetainedChildFragmentManager(),
                    new CobrowseFragment(), R.id.fl_pager_holder);
            refreshSharing();
        }
    }

    /**
     * Fetches the meet id at most until it succeeds. Errors are ignored and leave meetId null, so
     * the next recording refresh tries again.
     */
    private void fetchRoomId() {
        if (meetId == null) {
            LiveMeetManager.getInstance().retrieveMeetInfo(new MeetInfoCallback() {
                @Override
                public void onCompleted(String meetId, String binderId, String token) {
                    AbsMeetFragment.this.meetId = meetId;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Voice button action. When telephony is joined, it toggles mute from the telephony mute
     * state; when VoIP is joined, from the VoIP mute state. When no audio is joined, it starts
     * VoIP directly if VoIP is the only option and otherwise opens the voice option chooser.
     */
    private void showAudioMenu(View v) {
        RosterParticipant self = getLocalRoster();
        if (self == null) {
            return;
        }
        ArrayList<ActionItem> items = new ArrayList<>();
        if (self.isTelephonyJoined()) {
            toggleSelfMute(self, self.isTelephonyMuted());
        } else if (self.isVoipJoined()) {
            toggleSelfMute(self, self.isVoipMuted());
        } else {
            boolean voipEnabled = MeetFeatureFlags.isVoipEnabled();
            boolean dialInEnabled = MeetFeatureFlags.isTelephonyEnabled2() && LiveMeetManager.getInstance().hasTelephony();
            // For example, with VoIP enabled and dial-in unavailable, the chooser is skipped; with
            // both enabled, or with neither, showVoiceOptionDialog decides what to show.
            if (voipEnabled && !dialInEnabled) {
                startVoIP2();
            } else {
                showVoiceOptionDialog(false);
            }
        }
        if (items.size() > 0) {
            if (!AppUtils.isTablet(getContext()) && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
                actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
                actionSheet.setCancelableOnTouchOutside(true);
                actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onActionItemClick(ActionSheet sheet, int id) {
                        onAudioOptionSelected(id);
                    }

                    @Override
                    public void onDismiss(ActionSheet sheet, boolean canceled) {
                    }
                });
                actionSheet.setActionItems(items);
                actionSheet.setTag("action_sheet");
                actionSheet.show();
            } else {
                final PopupMenu popup = new PopupMenu(getContext(), v);
                for (int i = 0; i < items.size(); i++) {
                    ActionItem item = items.get(i);
                    popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onAudioOptionSelected(item.getItemId());
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Offers one item, Stop Co-Browsing (114), and any selection asks the presenter to refresh. As
     * in the other menus here, phones with the action-sheet flag get an ActionSheet, and tablets
     * or phones without the flag get a PopupMenu anchored to the sharing button.
     */
    private void showStopCoBrowseMenu() {
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(114, R.string.Stop_Co_Browsing));
        if (!AppUtils.isTablet(BinderAppManager.getAppContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
            actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionItemClick(ActionSheet sheet, int id) {
                    if (meetView != null) {
                        meetView.onRefresh();
                    }
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean canceled) {
                }
            });
            actionSheet.setActionItems(items);
            actionSheet.setTag("action_sheet");
            actionSheet.show();
        } else {
            final PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (meetView != null) {
                        meetView.onRefresh();
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Alert shown after co-browsing failed; it is skipped when the fragment is detached.
     */
    private void showCoBrowseError() {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        AppUtils.showAlertDialog(a, R.string.Co_browsing_session_ended,
                R.string.We_encountered_an_error_during_co_browsing_Please_try_again, R.string.Dismiss, null, 0, null,
                false);
    }

    /**
     * Non-cancelable notice shown when another participant starts co-browsing or the local user
     * cannot present it.
     */
    private void showCoBrowseUnsupported() {
        new TintedAlertDialogBuilder(getContext())
                .setTitle(R.string.Co_Browsing_Unsupported)
                .setMessage(R.string.Please_open_the_meeting_on_web_to_join_the_co_browsing_session)
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens the dial pad screen in a separate activity; it is skipped when the fragment is
     * detached.
     */
    private void showDialInDialog2() {
        if (getActivity() == null) {
            Log.w(TAG, "showDialInDialog(), the current fragment is detached!");
            return;
        }
        Bundle args = new Bundle();
        UiUtils.startFragment(BinderAppManager.getAppContext(), ActivityNavigator.getActivityClass(8),
                DialPadFragment.class.getName(), args);
    }

    /**
     * Chat counts as enabled unless the session controller supplies a config that turns it off.
     */
    private boolean isChatEnabled2() {
        if (sessionController != null && sessionController.getMeetSessionConfig() != null) {
            return sessionController.getMeetSessionConfig().isChatEnabled();
        }
        return true;
    }

    /**
     * Warning that someone else is sharing. The fragment is the button listener, and the dialog
     * tag lets onClickPositive tell it apart; no branch there handles this tag.
     */
    private void showSharingBusyWarning() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(R.string.Warning_Failed_Since_Others_Is_Sharing);
        builder.setPositiveButton(R.string.OK, this);
        showDialog(builder.build(), "start_sharing_warning_dlg");
    }

    /**
     * True while the presenter reports that the local user is screen sharing; this gates the
     * save-files prompt and the previously-shared-files item.
     */
    private boolean isSharingByMe() {
        return meetView != null && meetView.isScreenSharing();
    }

    /**
     * Builds the end dialog for hosts, which includes the save-files flow, or the leave dialog for
     * other users. Button colors and caps are applied after show() because AlertDialog creates its
     * buttons only when shown.
     */
    private void showEndOptions(View v) {
        if (getActivity() != null) {
            TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getActivity(), R.style.MXAlertDialog);
            if (isHost2()) {
                buildEndOptionsWithSave(builder);
            } else {
                buildLeaveOptions(builder);
            }
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BinderAppManager.getColor(R.color.mxRed));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(true);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeManager.getInstance().getPrimaryColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(true);
        } else {
            Log.w(TAG, "showEndOptions: cannot get current activity!");
        }
    }

    /**
     * Hides the system bars in sticky immersive mode while the controls are hidden; this needs an
     * attached activity.
     */
    private void enterImmersiveMode() {
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setFitsSystemWindows(false);
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Presenter's share menu: Stop Sharing (104) is always present, and Add File (105) is added
     * when upload is allowed. Selections go to onFileShareOption.
     */
    private void showShareMenu() {
        ArrayList<ActionItem> items = new ArrayList<>();
        if (MeetFeatureFlags.isFileUploadAllowed()) {
            items.add(new ActionItem(105, R.string.Add_File));
        }
        items.add(new ActionItem(104, R.string.Stop_Sharing));
        // With no items, no menu appears.
        if (items.size() <= 0) {
            return;
        }
        if (!AppUtils.isTablet(BinderAppManager.getAppContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
            actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionItemClick(ActionSheet sheet, int id) {
                    onFileShareOption(sharingButton, id);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean canceled) {
                }
            });
            actionSheet.setActionItems(items);
            actionSheet.setTag("action_sheet");
            actionSheet.show();
        } else {
            final PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onFileShareOption(sharingButton, item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Toasts the new presenter's name, built from first name, last name, email and display name; a
     * null presenter shows nothing.
     */
    private void showPresenterNotice(RosterParticipant presenter) {
        if (presenter != null) {
            String presenterName = NameFormatter.joinName(presenter.getFirstName(), presenter.getLastName(),
                    presenter.getEmail(), presenter.getName());
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    BinderAppManager.getString(R.string.is_presenter_now, presenterName));
        }
    }

    /**
     * True while the presenter reports the local user joined to the co-browse session.
     */
    private boolean isJoined() {
        return meetView != null && meetView.isJoined();
    }

    /**
     * Tells the user that screen sharing is blocked by policy. The dialog's tag makes
     * onClickPositive start the capture request when its button is tapped.
     */
    private void showScreenShareBlocked() {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(a);
        builder.setTitle(R.string.Screen_share_blocked);
        builder.setMessage(R.string.For_security_purposes_sharing_your_screen);
        builder.setPositiveButton(R.string.Dismiss, this);
        showDialog(builder.build(), "screen_sharing_blocked_dlg");
    }

    /**
     * True when the presenter says the local user is the presenter.
     */
    private boolean isPresenter() {
        return meetView != null && meetView.isPresenter();
    }

    /**
     * Offers a single Stop Sharing item (106), which onScreenShareOption turns into a forced stop
     * that also ends the Q+ capture service.
     */
    private void showStopSharingMenu() {
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(106, R.string.Stop_Sharing));
        if (!AppUtils.isTablet(BinderAppManager.getAppContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
            actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionItemClick(ActionSheet sheet, int id) {
                    onScreenShareOption(sharingButton, id);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean canceled) {
                }
            });
            actionSheet.setActionItems(items);
            actionSheet.setTag("action_sheet");
            actionSheet.show();
        } else {
            final PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onScreenShareOption(sharingButton, item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Menu for a user who is not sharing. Document sharing needs both the group setting and the
     * upload flag, screen sharing needs both the group setting and the screen-sharing flag, and
     * co-browse needs the current user's setting.
     */
    private void showSharingMenu(View v) {
        CoreSdk core = CoreSdk.getInstance();
        boolean enableDocShare = core.getGroupManager().getGroup().isMeetingFileSharingAllowed() && MeetFeatureFlags.isFileUploadAllowed();
        boolean enableScreenShare = core.getGroupManager().getGroup().isShowMeetShareScreen() && MeetFeatureFlags.isScreenSharingAllowed();
        boolean enableCoBrowse = SessionManager.getInstance().getCurrentUser().isCoBrowseEnabled();

        if (!AppUtils.isTablet(BinderAppManager.getAppContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            ArrayList<ActionItem> items = new ArrayList<>();
            // The action sheet lists Previously Shared Files only while the user is screen
            // sharing, whereas the popup below always lists it and greys it out and disables it
            // otherwise.
            if (enableDocShare && isSharingByMe()) {
                items.add(new ActionItem(2020, R.string.Previously_Shared_Files));
            }
            if (enableCoBrowse) {
                items.add(new ActionItem(5, R.string.Co_Browse));
            }
            if (enableDocShare) {
                items.add(new ActionItem(3, R.string.Share_Pages));
            }
            if (enableScreenShare) {
                items.add(new ActionItem(4, R.string.Share_Screen));
            }
            ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
            actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
            actionSheet.setCancelableOnTouchOutside(true);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionItemClick(ActionSheet sheet, int id) {
                    onShareOptionSelected(id);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean canceled) {
                }
            });
            actionSheet.setActionItems(items);
            actionSheet.setTag("action_sheet");
            actionSheet.show();
        } else {
            final PopupMenu popup = new PopupMenu(getContext(), v);
            Menu menu = popup.getMenu();
            if (enableDocShare) {
                MenuItem item = menu.add(0, 2020, 0, R.string.Previously_Shared_Files);
                if (!isSharingByMe()) {
                    item.setEnabled(false);
                    SpannableString title = new SpannableString(item.getTitle());
                    // The grey foreground span covers the whole title, from 0 to its length, so
                    // the disabled item also looks disabled.
                    title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mxCommon3_40)), 0, title.length(), 0);
                    item.setTitle(title);
                }
            }
            if (enableCoBrowse) {
                menu.add(0, 5, 0, R.string.Co_Browse);
            }
            if (enableDocShare) {
                menu.add(0, 3, 0, R.string.Share_Pages);
            }
            if (enableScreenShare) {
                menu.add(0, 4, 0, R.string.Share_Screen);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onShareOptionSelected(item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Picks the menu for a share-button tap while something is shared. The presenter gets the
     * share menu, document sharing gets stop sharing, a co-browse participant gets stop
     * co-browsing, and in any other case nothing is shown.
     */
    private void handleSharingTap() {
        if (isPresenter()) {
            showShareMenu();
        } else if (isDocumentSharing()) {
            showStopSharingMenu();
        } else if (isJoined()) {
            showStopCoBrowseMenu();
        }
    }

    /**
     * Chat goes in the header when either the user or the client chat-in-header setting is on;
     * this assumes a current user exists.
     */
    private static boolean isHeaderChatEnabled() {
        com.belrazo.binder.model.entity.OrgMember profile = SessionManager.getInstance().getCurrentUser();
        return profile.isChatInHeader() || profile.isClientChatInHeader();
    }

    /**
     * Restores the system bars and normal insets while keeping the stable fullscreen layout, so
     * content does not jump when the bars return.
     */
    private void exitImmersiveMode() {
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setFitsSystemWindows(true);
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Gate used by every share entry point. It is true when the local user is not the presenter
     * and the presenter reports recording enabled, a presenter, or a co-browse join, and callers
     * then show the busy warning instead.
     */
    private boolean hasBlockingPrompt() {
        return meetView != null && !meetView.isMyselfPresenter()
                && (meetView.isRecordingEnabled() || meetView.isPresenter() || meetView.isJoined());
    }

    /**
     * Shows or hides the header and footer and moves the panels to match. During co-browse a
     * request is forced to true, and it returns at once when the controls are already showing.
     */
    private void setControlsVisible(boolean show) {
        if (isJoined()) {
            // always visible during the co-browse session
            if (controlsVisible) {
                return;
            }
            show = true;
        }
        controlsVisible = show;
        if (callLayout != null) {
            // The title call layout appears only with the controls shown and outside call mode,
            // where showCallPanel hides it.
            callLayout.setVisibility(show && !LiveMeetManager.getInstance().isCallMode() ? View.VISIBLE : View.GONE);
        }
        if (show) {
            exitImmersiveMode();
            ViewAnimator.animateVisibility(headerBar, 0, View.VISIBLE);
            ViewAnimator.animateVisibility(footerBar, 0, View.VISIBLE);
            // Posted so the footer's height is read after layout; a footer that has not been
            // measured yet reports 0, and the 72dp dimension is used instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int height = footerBar.getHeight() == 0
                            ? BinderAppManager.getDimensionPixelSize(R.dimen.dimen_72) : footerBar.getHeight();
                    adjustPanelOffset(height);
                    refreshSpeakerButton();
                }
            });
        } else {
            enterImmersiveMode();
            // The heights are read before animating, so the header slides up by its own height and
            // the footer down by its own height.
            int headerHeight = headerBar.getHeight();
            int footerHeight = footerBar.getHeight();
            ViewAnimator.animateVisibility(headerBar, -headerHeight, View.GONE);
            ViewAnimator.animateVisibility(footerBar, footerHeight, View.GONE);
            adjustPanelOffset(0);
        }
    }

    private boolean isDocumentSharing() {
        return meetView != null && meetView.isRecordingEnabled();
    }

    /**
     * Video button action. With video on, it lists the camera switch (101 or 102, only when more
     * than one camera exists and the current facing is known) and Stop My Video (103). With video
     * off, it goes straight to option 101 to start the front camera.
     */
    private void showVideoMenu(View v) {
        ArrayList<ActionItem> items = new ArrayList<>();
        if (LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().isVideoOn()) {
            if (MXCamerasUtil.getCameraCount() > 1) {
                CameraManager.CameraFacing camera = LiveMeetManager.getInstance().getCurrentCamera();
                if (camera != null) {
                    if (camera == CameraManager.CameraFacing.Front) {
                        items.add(new ActionItem(102, R.string.Back_Camera));
                    } else {
                        items.add(new ActionItem(101, R.string.Front_Camera));
                    }
                }
            }
            items.add(new ActionItem(103, R.string.stop_my_video));

            if (!AppUtils.isTablet(getContext()) && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                ActionSheet.Builder actionSheet = ActionSheet.createBuilder(getContext(), getFragmentManager());
                actionSheet.setCancelButtonTitle(BinderAppManager.getString(R.string.Cancel));
                actionSheet.setCancelableOnTouchOutside(true);
                actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onActionItemClick(ActionSheet sheet, int id) {
                        onVideoOptionSelected(id);
                    }

                    @Override
                    public void onDismiss(ActionSheet sheet, boolean canceled) {
                    }
                });
                actionSheet.setActionItems(items);
                actionSheet.setTag("action_sheet");
                actionSheet.show();
            } else {
                final PopupMenu popup = new PopupMenu(getContext(), v);
                for (int i = 0; i < items.size(); i++) {
                    ActionItem item = items.get(i);
                    popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onVideoOptionSelected(item.getItemId());
                        return false;
                    }
                });
                popup.show();
            }
            return;
        }
        onVideoOptionSelected(101);
    }

    /**
     * True only when the header exists and is VISIBLE; a missing header counts as hidden.
     */
    private boolean isActionBarShown() {
        return headerBar != null && headerBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Passes the flag to the presenter's setMuted; startVoIP2 and the audio retry prompt are its
     * callers.
     */
    private void setVoipActive(boolean active) {
        if (meetView != null) {
            meetView.setMuted(active);
        }
    }

    /**
     * Asks a host to confirm stopping someone else's sharing; Continue is routed by the
     * force_stop_sharing_dlg tag in onClickPositive.
     */
    private void confirmForceStopSharing() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(R.string.Warning_Stop_Others_Sharing);
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.build(), "force_stop_sharing_dlg");
    }

    /**
     * Audio menu option 110 and more-menu option 10 end up here, passing the action to the
     * presenter's onBrowseStart.
     */
    private void leaveAudio() {
        if (meetView != null) {
            meetView.onBrowseStart();
        }
    }

    private void openFileBrowser() {
        UiUtils.startFragment(getActivity(), MXStackActivity.class, CoBrowseStartFragment.class.getName(), null);
    }

    /**
     * More-menu option 3; it passes the action to the presenter's onStopMeet.
     */
    private void lockMeet() {
        if (meetView != null) {
            meetView.onStopMeet();
        }
    }

    /**
     * Used by the start and resume recording options (5 and 7), which both call the presenter's
     * onStartMeet.
     */
    private void startRecording() {
        if (meetView != null) {
            meetView.onStartMeet();
        }
    }

    /**
     * Called by toggleChat whenever the chat opens, before the chat panel becomes visible.
     */
    private void pauseSharing() {
        if (meetView != null) {
            meetView.onLeaveMeet();
        }
    }

    private void muteAll() {
        if (meetView != null) {
            meetView.onHandRaise();
        }
    }

    /**
     * Reached from share option 2020, only while the user is screen sharing.
     */
    private void openPreviousSharedFiles() {
        if (meetView != null) {
            meetView.onVideoToggle();
        }
    }

    private void muteSelf() {
        if (meetView != null) {
            meetView.onShareStart();
        }
    }

    /**
     * Saves what is on the share panel to the gallery after the permission request returns. The
     * current entity comes from the pager fragment, and when there is none the tracker save runs
     * with a null entity.
     */
    private void snapScreenshot() {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        mPermissionHelper.request(a, 20220, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionMask) {
                ShareFragment shareFragment = (ShareFragment) DialogUtils.findFragment(getRetainedChildFragmentManager(),
                        R.id.fl_pager_holder);
                EntityBase tag;
                if (shareFragment != null) {
                    tag = shareFragment.getCurrentEntity();
                } else {
                    tag = null;
                }
                boolean isPage = tag instanceof Page;
                // A page of type 80 saves the manager's screen bitmap named from its update time;
                // for example, an update time of 1234 gives IMG_Screen_1234.
                if (isPage && ((Page) tag).getPageType() == 80) {
                    GalleryLauncher.saveToGallery(getActivity(), LiveMeetManager.getInstance().getScreenBitmap(),
                            String.format("IMG_Screen_%s", Long.valueOf(((Page) tag).getUpdatedTime())));
                    return;
                }
                if (isPage) {
                    Page page = (Page) tag;
                    // Pages of type 20 or 90, while a share session exists, save the bitmap of the
                    // visible page view, named IMG_<entity name>_<update time>.
                    if ((page.getPageType() == 20 || page.getPageType() == 90)
                            && LiveMeetManager.getInstance().getShareSession() != null) {
                        Fragment f = DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
                        if (f != null && f instanceof ShareFragment) {
                            ShareFragment pageFragment = (ShareFragment) f;
                            // Image page views provide a bitmap directly; any other page view is
                            // cast to SnapshotPageView and its snapshot is saved.
                            if (pageFragment.getPageContainer().getCurrentPageView() instanceof ImagePageView) {
                                Bitmap bitmap = ((ImagePageView) pageFragment.getPageContainer().getCurrentPageView()).getBitmap();
                                GalleryLauncher.saveToGallery(getActivity(), bitmap, String.format("IMG_%s_%s",
                                        EntityNames.getName(tag), Long.valueOf(page.getUpdatedTime())));
                                return;
                            }
                            Bitmap bitmap = ((SnapshotPageView) pageFragment.getPageContainer().getCurrentPageView()).getSnapshot();
                            GalleryLauncher.saveToGallery(getActivity(), bitmap, String.format("IMG_%s_%s",
                                    EntityNames.getName(tag), Long.valueOf(page.getUpdatedTime())));
                            return;
                        }
                    }
                }
                // Any other entity, or no entity, falls through to the tracker-based save of meet
                // files.
                saveMeetFiles(tag);
            }
        });
    }

    /**
     * Broadcasts locally that meet files were saved, adding a binder and a folder extra only for
     * the arguments that are non-null; PendingMeetFiles calls it from onDestroy.
     */
    private void notifyMeetFilesSaved(UserBinder binder, BinderFolder parent) {
        Log.i(TAG, "notifyMeetFilesSaved: target={}, parent={}", binder, parent);
        final Intent intent = new Intent(IntentActions.MEET_FILES_SAVED);
        if (binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            intent.putExtra("UserBinderVO", Parcels.wrap(vo));
        }
        if (parent != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(parent);
            intent.putExtra("BinderFolderVO", Parcels.wrap(vo));
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Requests the camera permission, then selects the camera with the given id once the request
     * returns.
     */
    private void switchCamera(final int cameraId) {
        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
        mPermissionHelper.request(a, 20210, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionMask) {
                selectCamera(cameraId);
            }
        });
    }

    /**
     * Host end dialog. End checks whether files should be saved, which requires the user's own
     * screen share, download allowed now and a non-anonymous roster. If so, it fetches the user's
     * binders before prompting; otherwise the meet ends directly. Cancel only dismisses.
     */
    private void buildEndOptionsWithSave(AlertDialog.Builder builder) {
        builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LiveMeetManager.logUserAction("User Action", "EndOrLeave button clicked");
                    RosterParticipant self = LiveMeetManager.getInstance().getMyRoster();
                    boolean anonymous = self != null && self.isAnonymous();
                    boolean saveBinder = isSharingByMe() && MeetFeatureFlags.isDownloadAllowedNow();
                    Log.i(TAG, "buildEndOptions: saveBinder={}, isAnonymous={}", saveBinder, anonymous);
                    if (saveBinder && !anonymous) {
                        Log.i(TAG, "buildEndOptions: prompt to save files");
                        SelectBinderPresenterImpl presenter = new SelectBinderPresenterImpl();
                        presenter.initialize(null);
                        presenter.fetchBinders(new ResultCallback<List<UserBinder>>() {
                            @Override
                            public void onCompleted(List<UserBinder> binders) {
                                // The fetched list is stored statically for the binder picker
                                // before deciding. A non-empty list leads to the save prompt, and
                                // an empty or null list ends the meet without asking.
                                SelectBinderPresenterImpl.setBinders(binders);
                                if (binders != null && !binders.isEmpty()) {
                                    Log.i(TAG, "buildEndOptions: save files");
                                    promptSavingFiles();
                                } else {
                                    endMeetDirectly();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "retrieveBinders: errorCode={}, message={}", errorCode, errorMsg);
                                // A failed fetch still shows the save prompt, so the user is not
                                // denied the choice to save.
                                promptSavingFiles();
                            }
                        });
                    } else {
                        Log.i(TAG, "buildEndOptions: end directly");
                        endMeetDirectly();
                    }
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.End, onClickListener);
        builder.setNegativeButton(R.string.Cancel, onClickListener);
    }

    /**
     * Reports the meet end locally with the recording flag and org id; the flag is reset after it
     * is read, so only the first broadcast reports a recording.
     */
    private void sendMeetEndedBroadcast() {
        final Intent intent = new Intent(IntentActions.MEET_ENDED);
        intent.putExtra("key_is_recording", recordingStarted);
        recordingStarted = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Leave dialog for non-hosts: Leave finishes the meet without a save prompt and Cancel only
     * dismisses.
     */
    private void buildLeaveOptions(AlertDialog.Builder builder) {
        builder.setMessage(R.string.Do_you_want_to_leave_meet_room);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LiveMeetManager.logUserAction("User Action", "EndOrLeave button clicked");
                    finishMeet();
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.Leave, onClickListener);
        builder.setNegativeButton(R.string.Cancel, onClickListener);
    }

    /**
     * Audio action ids: 107 unmutes, 108 mutes, 109 mutes all and 110 leaves audio; other ids are
     * only logged.
     */
    private void onAudioOptionSelected(int id) {
        Log.d(TAG, "onAudioOptionItemClick(), actionId={}", id);
        switch (id) {
            case 107:
                LiveMeetManager.logUserAction("User Action", "onAudioOptionItemClick unmuteSelf");
                unmuteSelf();
                break;
            case 108:
                LiveMeetManager.logUserAction("User Action", "onAudioOptionItemClick muteSelf");
                muteSelf();
                break;
            case 109:
                LiveMeetManager.logUserAction("User Action", "onAudioOptionItemClick muteAll");
                clickOnMuteAll();
                break;
            case 110:
                LiveMeetManager.logUserAction("User Action", "onAudioOptionItemClick leaveAudio");
                leaveAudio();
                break;
            default:
                break;
        }
    }

    /**
     * Stop-recording option 6 ends here, calling the presenter's onResume.
     */
    private void stopRecordingAction() {
        if (meetView != null) {
            meetView.onResume();
        }
    }

    /**
     * Save opens the folder picker, whose result arrives as request 1000. Don't Save continues the
     * end through onPostSaveFiles. Either way the dialog is dismissed.
     */
    private void buildSaveFilesDialog(TintedAlertDialogBuilder builder) {
        builder.setTitle(R.string.title_save_files);
        builder.setMessage(R.string.save_meeting_files);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LiveMeetManager.logUserAction("User Action", "Save button clicked");
                    openSaveFolderPicker();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    LiveMeetManager.logUserAction("User Action", "EndOrLeave button clicked");
                    onPostSaveFiles();
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.Save, onClickListener);
        builder.setNegativeButton(R.string.dont_save, onClickListener);
    }

    /**
     * The recording banner shows until the user dismisses it, and only when the group enables the
     * recording message.
     */
    private boolean isRecordingBannerVisible() {
        return !recordingMsgDismissed && CoreSdk.getInstance().getGroupManager().getGroup().isShowMeetingRecordingMsg();
    }

    /**
     * Stops the user's sharing through the presenter with the force flag. A forced stop on Android
     * Q and later also stops the ScreenShareService that was started for capture.
     */
    private void stopSharing2(boolean forceStop) {
        Log.d(TAG, "stopSharing()");
        if (meetView != null) {
            meetView.setVideoEnabled(forceStop);
        }
        if (forceStop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(getContext(), ScreenShareService.class);
            getContext().stopService(intent);
        }
    }

    /**
     * Chooses the panel from the manager's state, restores the video or sharing toolbar state, and
     * then shows the chosen panel.
     */
    private void restorePanel(Bundle savedInstanceState) {
        int panel;
        // In sharing, or when sharing started and the user is not the presenter, the result is 2.
        // Otherwise it is 1 without joined video and 3 with it; for example, a presenter with
        // sharing started and no video gets 1.
        if (!LiveMeetManager.getInstance().isInSharing()) {
            if (LiveMeetManager.getInstance().isSharingStarted()) {
                if (!LiveMeetManager.getInstance().isPresenter()) {
                    panel = 2;
                } else if (!LiveMeetManager.getInstance().isVideoJoined()) {
                    panel = 1;
                } else {
                    panel = 3;
                }
            } else if (!LiveMeetManager.getInstance().isVideoJoined()) {
                panel = 1;
            } else {
                panel = 3;
            }
        } else {
            panel = 2;
        }
        // Panel 2 itself falls back to the control panel when there is no sharing content.
        setParticipantCount(panel);
        if (viewFlipper.getDisplayedChild() == 3) {
            videoFragment.setActive(true);
        }
        if (viewFlipper.getDisplayedChild() == 2 && LiveMeetManager.getInstance().isVideoJoined()) {
            sharingPresenter.setToolbarVisible(true);
        }
    }

    /**
     * Share-menu actions: 104 stops file sharing without force. 105 adds a file, preferring a
     * custom add-files listener, then a 2FA listener that continues only on success, and then the
     * built-in picker. 2FA errors are only logged.
     */
    private void onFileShareOption(View v, int id) {
        if (id == 104) {
            LiveMeetManager.logUserAction("User Action", "onFileShareItemClick stopFileSharing");
            stopSharing2(false);
        } else if (id == 105) {
            LiveMeetManager.logUserAction("User Action", "onFileShareItemClick addFile");
            if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
            } else if (sessionController != null && sessionController.get2FAActionListener() != null) {
                sessionController.get2FAActionListener().onAction(sharingButton, new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", result);
                        showAddFileFlow();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}",
                                errorCode, errorMsg);
                    }
                });
            } else {
                Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                showAddFileFlow();
            }
        }
    }

    /**
     * Share button tap while something is being shared: the presenter gets the share menus, a host
     * is asked to confirm a force stop, and any other user gets the busy warning.
     */
    private void onShareButtonTapped(View sharingButton) {
        if (LiveMeetManager.getInstance().isPresenter()) {
            handleSharingTap();
        } else if (LiveMeetManager.getInstance().isHost()) {
            confirmForceStopSharing();
        } else {
            showSharingBusyWarning();
        }
    }

    /**
     * Shows the audio-not-joined alert when any other participant has JOINED but is in neither the
     * VoIP channel nor a telephony session. Every participant is cast to RosterParticipant.
     */
    private void refreshParticipantAlert() {
        int alertVisibility = View.GONE;
        for (MeetingParticipant participant : LiveMeetManager.getInstance().getParticipants()) {
            RosterParticipant roster = (RosterParticipant) participant;
            if (!roster.isMyself() && roster.getInviteState() == RosterParticipant.InviteState.JOINED
                    && !roster.isInVoipChannel() && !roster.isInTelephonySession()) {
                alertVisibility = View.VISIBLE;
            }
        }
        if (audioNotJoinedIcon != null) {
            audioNotJoinedIcon.setVisibility(alertVisibility);
        }
    }

    /**
     * Finds and wires the footer buttons. It must run before onViewCreated's other setup, because
     * refreshControls and the panel switches that follow use these buttons.
     */
    private void onFooterBarCreated(View view) {
        footerBar = view.findViewById(R.id.action_bar_footer);
        voiceButton = (ImageButton) view.findViewById(R.id.btn_voice);
        voiceProgress = (ProgressBar) view.findViewById(R.id.progress_voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioMenu(v);
            }
        });
        speakerLayout = (RelativeLayout) view.findViewById(R.id.layout_speaker);
        speakerButton = (ImageButton) view.findViewById(R.id.btn_speaker);
        // The audio router is started only when an audio session already exists; onResume starts
        // it again each time the fragment resumes.
        if (LiveMeetManager.getInstance().getAudioSession() != null) {
            LiveMeetManager.getInstance().getAudioRouter().start();
        }
        refreshSpeakerButton();
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logUserAction("User Action", "SpeakerToggleBtn clicked");
                CoreSession session = LiveMeetManager.getInstance().getAudioRouter();
                if (session != null) {
                    // Flips the router's current speaker state instead of trusting the button
                    // icon; updateControls later shows the resulting route.
                    boolean speakerOn = !session.isSpeakerOn();
                    Log.i(TAG, "onClick: changed to {}", speakerOn);
                    session.setSpeakerOn(speakerOn);
                }
            }
        });
        endButton = (ImageButton) view.findViewById(R.id.btn_end_meet);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked(v);
            }
        });
        videoButton = (ImageButton) view.findViewById(R.id.btn_video);
        videoButton.setImageResource(R.drawable.meet_video_muted);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoMenu(videoButton);
            }
        });
        sharingButton = (ImageButton) view.findViewById(R.id.btn_sharing);
        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logUserAction("User Action", "Share button clicked");
                // With no presenter role, no document sharing and no co-browse join, the tap opens
                // the share menu; otherwise it goes through onShareButtonTapped.
                if (!isPresenter() && !isDocumentSharing() && !isJoined()) {
                    showSharingMenu(sharingButton);
                } else {
                    onShareButtonTapped(v);
                }
            }
        });
        View footChat = view.findViewById(R.id.layout_foot_chat);
        View sharingLayout = view.findViewById(R.id.layout_sharing);
        // Footer chat and the footer sharing layout are mutually exclusive, depending on whether
        // chat lives in the header.
        boolean headerChat = isHeaderChatEnabled();
        footChat.setVisibility(headerChat ? View.GONE : View.VISIBLE);
        sharingLayout.setVisibility(headerChat ? View.VISIBLE : View.GONE);
        if (!headerChat) {
            chatButton = (ImageButton) view.findViewById(R.id.btn_foot_chat);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChat();
                }
            });
            chatBadge = (TextView) view.findViewById(R.id.tv_foot_badge);
        }
        // Custom button callbacks receive the created buttons, and refreshSpeakerButton and
        // showPresenter then leave those buttons to the embedder.
        if (sessionController != null && sessionController.getOnAudioButtonCreatedCallback() != null) {
            sessionController.getOnAudioButtonCreatedCallback().onCompleted(voiceButton);
        }
        if (sessionController != null && sessionController.getOnSpeakerButtonCreatedCallback() != null) {
            sessionController.getOnSpeakerButtonCreatedCallback().onCompleted(speakerButton);
        }
    }

    /**
     * Shows flipper child 2 and refreshes the sharing content and toolbar, then shows the
     * controls; the presenter also gets the active share icon. sharingPresenter must already
     * exist.
     */
    private void switchToSharingPanel() {
        if (LiveMeetManager.getInstance().isPresenter()) {
            setRecordingButton(true);
        }
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != 2) {
            viewFlipper.setDisplayedChild(2);
        }
        sharingPresenter.refresh();
        sharingPresenter.refreshToolbar();
        setControlsVisible(true);
    }

    /**
     * Finds and wires the header. The more-options dialog is rebuilt on each tap, so its items
     * reflect the current role and recording state.
     */
    private void onHeaderBarCreated(View view) {
        headerBar = view.findViewById(R.id.action_bar_header);
        headerBar.setBackgroundColor(ThemeManager.getInstance().getHeaderColor());
        moreButton = (ImageButton) view.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
                final ArrayAdapter<String> adapter = buildMoreOptions(v, builder);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter's item id is the option id stored in the SparseIntArray, not
                        // the list position; onMoreOptionSelected switches on that id.
                        int id = (int) adapter.getItemId(which);
                        onMoreOptionSelected(id);
                    }
                });
                moreOptionsDialog = builder.create();
                moreOptionsDialog.show();
            }
        });
        ImageButton floatingButton = (ImageButton) view.findViewById(R.id.btn_switch_to_floating);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logUserAction("User Action", "Floating window button clicked");
                // With a custom floating-view listener, the listener is told first and then the
                // meet moves to a floating window; without one the activity just finishes.
                if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
                    sessionController.getSwitchToFloatingViewActionListener().onAction(v, null);
                    FloatingMeetController.getInstance().switchToFloating(buildFloatingBundle(), getActivity());
                } else {
                    getActivity().finish();
                }
            }
        });
        if (sessionController != null && !sessionController.getMeetSessionConfig().isMinimizeViewEnabled()) {
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift.
            floatingButton.setVisibility(View.INVISIBLE);
        }
        titleLayout = view.findViewById(R.id.title_layout);
        ViewStub stub = (ViewStub) view.findViewById(R.id.vsTitle);
        if (stub != null) {
            stub.setLayoutResource(R.layout.layout_meet_title);
            // The stub inflate is guarded because a missing title layout throws; the header then
            // works without the call title.
            try {
                callLayout = stub.inflate();
            } catch (RuntimeException e) {
                Log.w(TAG, "onHeaderBarCreated: <layout_meet_title> not found!");
            }
        }
        if (callLayout != null) {
            callLayout.setVisibility(View.GONE);
        }
        callIdText = (TextView) view.findViewById(R.id.tv_call_id);
        if (callIdText != null) {
            callIdText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMeetBinderInfo(v);
                }
            });
        }
        recIndicator = view.findViewById(R.id.iv_rec_indication);
        if (recIndicator != null) {
            recIndicator.setVisibility(View.INVISIBLE);
        }
        lockIndicator = view.findViewById(R.id.iv_lock_indication);
        if (lockIndicator != null) {
            lockIndicator.setVisibility(View.INVISIBLE);
        }
        meetInfoTimeText = (TextView) view.findViewById(R.id.meet_info_time);
        View chatContainer = view.findViewById(R.id.chat_btn_container);
        if (chatContainer != null) {
            boolean headerChat = isHeaderChatEnabled();
            // The header chat container needs both chat-in-header and chat enabled; the button is
            // still wired when chat is in the header but disabled.
            chatContainer.setVisibility(headerChat && isChatEnabled2() ? View.VISIBLE : View.GONE);
            if (headerChat) {
                chatButton = (ImageButton) view.findViewById(R.id.btn_livechat);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    chatButton.setForceDarkAllowed(false);
                }
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleChat();
                    }
                });
                chatBadge = (TextView) view.findViewById(R.id.tv_badge);
            }
        }
        recBanner = view.findViewById(R.id.recording_banner);
        Context context = getContext();
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(context)) {
            // In dark mode on Android Q and later, the recording message gets a fixed dark
            // background.
            view.findViewById(R.id.recording_msg_group).setBackgroundColor(Color.parseColor("#232527"));
        }
        view.findViewById(R.id.recording_msg_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingMsgDismissed = true;
                recBanner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When muted, it unmutes (107) for hosts, or for others when unmuting is allowed; when
     * unmuted, it mutes (108). A muted non-host without unmute permission stays muted.
     */
    private void toggleSelfMute(RosterParticipant self, boolean muted) {
        if (muted) {
            if (self.isHost() || MeetFeatureFlags.isUnmuteAllowed() && !self.isHost()) {
                onAudioOptionSelected(107);
            }
        } else {
            onAudioOptionSelected(108);
        }
    }

    /**
     * More-menu actions: 0 is invite, 1 participants, 2 mute all, 3 lock, 4 unlock, 5 start
     * recording, 6 stop recording, 7 resume recording, 8 copy link, 9 SMS link and 10 leave audio.
     */
    private void onMoreOptionSelected(int id) {
        switch (id) {
            case 0: {
                String sessionKey = LiveMeetManager.getInstance().getSessionKey();
                MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                        .getObject(sessionKey, "MeetSessionController");
                // Invite precedence: a custom invite listener first, then the manager's invite
                // callback (given the meet, or null when fetching it fails), and only then the
                // built-in invite broadcast.
                if (controller != null && controller.getInviteMemberActionListener() != null) {
                    controller.getInviteMemberActionListener().onAction(null, null);
                    return;
                }
                if (LiveMeetManager.getInviteCallback() != null) {
                    Log.i(TAG, "click invite: notify callback");
                    LiveMeetManager.getInstance().getMeet(new ResultCallback<Meet>() {
                        @Override
                        public void onCompleted(Meet meet) {
                            LiveMeetManager.getInviteCallback().onAction(null, meet);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LiveMeetManager.getInviteCallback().onAction(null, null);
                        }
                    });
                    return;
                }
                Bundle args = new Bundle();
                boolean privateMeeting = CoreSdk.getInstance().getGroupManager().getGroup().isPrivateMeetEnabled();
                List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
                // Pre-fills the invite screen with current non-guest roster members so they are
                // not offered again; an empty or null list adds no extra.
                if (participants != null && !participants.isEmpty()) {
                    List<EntityVO> invited = new ArrayList<>();
                    for (MeetingParticipant participant : participants) {
                        if (participant instanceof RosterParticipant) {
                            RosterParticipant roster = (RosterParticipant) participant;
                            if (!roster.isGuest()) {
                                EntityVO vo = new UserObjectVO();
                                vo.setItemId(roster.getId());
                                vo.setObjectId(roster.getObjectId());
                                invited.add(vo);
                            }
                        }
                    }
                    args.putParcelable("extra_invited_members", Parcels.wrap(invited));
                }
                args.putBoolean("invite_support_email", true);
                args.putBoolean("invite_enable_private_meeting", privateMeeting);
                Intent intent = new Intent(IntentActions.INVITE);
                intent.putExtra("invite_type", 5);
                intent.putExtras(args);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 1:
                clickOnParticipants();
                break;
            case 2:
                clickOnMuteAll();
                break;
            case 3:
                lockMeet();
                break;
            case 4:
                unlockMeet();
                break;
            case 5:
                clickOnStartRec();
                break;
            case 6:
                clickOnStopRec();
                break;
            case 7:
                clickOnResumeRec();
                break;
            case 8:
                clickOnCopyLink();
                break;
            case 9:
                sendSmsLink();
                break;
            case 10:
                onAudioOptionSelected(110);
                break;
            default:
                break;
        }
    }

    /**
     * Shows flipper child 3 with the controls hidden and resets the main video to normal window
     * mode. Nothing happens when video is disallowed.
     */
    private void switchToVideoPanel2() {
        Log.d(TAG, "switchToVideoPanel()");
        if (!MeetFeatureFlags.isVideoAllowed()) {
            return;
        }
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != 3) {
            viewFlipper.setDisplayedChild(3);
        }
        setControlsVisible(false);
        if (videoFragment != null) {
            videoFragment.refreshLayout();
        }
        if (LiveMeetManager.getInstance().getMainVideoController() != null) {
            LiveMeetManager.getInstance().getMainVideoController()
                    .setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    /**
     * Opening chat first calls pauseSharing, then shows the chat, refreshes it and marks messages
     * read; closing hides it and the keyboard.
     */
    private void toggleChat() {
        LiveMeetManager.logUserAction("User Action", "clickOnChat");
        chatShown = !chatShown;
        if (chatShown) {
            pauseSharing();
            liveChatHolder.setVisibility(View.VISIBLE);
            chatFragment.refresh();
            chatFragment.markAsRead();
        } else {
            liveChatHolder.setVisibility(View.GONE);
            AppUtils.hideKeyboard(getContext(), liveChatHolder);
        }
    }

    /**
     * Forwards the chosen camera id to the presenter's setLayoutMode; switchCamera calls it only
     * after the permission request returns.
     */
    private void selectCamera(int cameraId) {
        if (meetView != null) {
            meetView.setLayoutMode(cameraId);
        }
    }

    /**
     * Copies the meet link and confirms with a toast; nothing happens while the link is empty.
     */
    private void clickOnCopyLink() {
        LiveMeetManager.logUserAction("User Action", "clickOnCopyLink");
        if (!TextUtils.isEmpty(mMeetLink)) {
            ClipboardUtils.copyText(BinderAppManager.getAppContext(), mMeetLink);
            UiUtils.showSuccessToast(BinderAppManager.getAppContext(), R.string.Copied_Successfully);
        }
    }

    /**
     * Called from Don't Save and 500 ms after the files-saved snackbar.
     */
    private void onPostSaveFiles() {
        Log.i(TAG, "onPostSaveFiles: ");
        // An end held for saving (the save-files listener) goes on now. A meet ended by others is
        // finished through the manager. Otherwise this user ends or leaves it.
        LiveMeetManager.getInstance().notifySaveMeetFiles(true);
        if (LiveMeetManager.getInstance().isEndedPassively()) {
            Log.i(TAG, "onPostSaveFiles: ended passively");
            LiveMeetManager.getInstance().finishEndedMeet(true);
        } else if (meetView != null) {
            Log.i(TAG, "onPostSaveFiles: end directly");
            meetView.onPause();
        }
    }

    private void closeCamera() {
        if (meetView != null) {
            meetView.onReconnect();
        }
    }

    /**
     * Exit precedence: a custom end or leave listener handles it alone. In a call, the end dialog
     * appears only when the user's own screen share may be saved, and otherwise the call ends at
     * once. Outside a call, the end or leave dialog is always shown.
     */
    private void onExitClicked(View v) {
        LiveMeetManager.logUserAction("User Action", "Exit button clicked");
        if (sessionController != null && sessionController.getEndOrLeaveMeetActionListener() != null) {
            sessionController.getEndOrLeaveMeetActionListener().onAction(v, null);
            return;
        }
        if (LiveMeetManager.getInstance().isInCall()) {
            if (isSharingByMe() && MeetFeatureFlags.isDownloadAllowedNow()) {
                showEndOptions(v);
            } else {
                releaseRingback();
                finishMeet();
            }
        } else {
            showEndOptions(v);
        }
    }

    /**
     * Opens the binder folder picker for saving; its result returns as request 1000. It returns
     * early when the activity is already finishing.
     */
    private void openSaveFolderPicker() {
        if (getActivity().isFinishing()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("action_id", 139);
        args.putString("action_type", "action_save");
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        UiUtils.startFragmentForResult(getActivity(), this, 1000, ActivityNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    private void unlockMeet() {
        if (meetView != null) {
            meetView.onBackPressed();
        }
    }

    /**
     * Call flipper child 0 is the call view and child 1 is the keypad that showCallPanel takes
     * from it; hiding the keypad also shows the controls.
     */
    private void hideKeypad() {
        setControlsVisible(true);
        if (callFlipper != null && callFlipper.getDisplayedChild() != 0) {
            callFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Only id 106 acts, stopping screen sharing with force so the Q+ capture service stops too.
     */
    private void onScreenShareOption(View v, int id) {
        if (id == 106) {
            LiveMeetManager.logUserAction("User Action", "onScreenShareItemClick stopScreenSharing");
            stopSharing2(true);
        }
    }

    /**
     * Audio option 107 ends here, calling the presenter's onJoin.
     */
    private void unmuteSelf() {
        if (meetView != null) {
            meetView.onJoin();
        }
    }

    /**
     * Hides the meet controls so the keypad, call flipper child 1, has the screen.
     */
    private void showKeypad() {
        setControlsVisible(false);
        if (callFlipper != null) {
            callFlipper.setDisplayedChild(1);
        }
    }

    /**
     * Refreshes chat only while it is open, and the sharing panel whenever it exists.
     */
    private void refreshVideoAndAnnotation() {
        if (chatShown && chatFragment != null) {
            chatFragment.refresh();
        }
        if (sharingPresenter != null) {
            sharingPresenter.refresh();
        }
    }

    /**
     * Treated as video having left: the panel moves off video unless sharing is shown, and the
     * video button is refreshed.
     */
    @Override
    public void hideLoading() {
        handleSessionStateChange(SessionStateChange.kSessionStateChangeVideoLeft);
        refreshVideoButton();
    }

    @Override
    public void setAudioMuted(boolean mute) {
        // Forwards the flag to the manager's proximity setting.
        LiveMeetManager.getInstance().setProximityEnabled(mute);
    }

    protected void clickOnMuteAll() {
        LiveMeetManager.logUserAction("User Action", "clickOnMuteAll");
        muteAll();
    }

    /**
     * CONNECTING shows the connecting text. CONNECTED stamps the connect time once, both here and
     * in the manager, runs the connected hook and enables the keypad. Other states and null are
     * ignored.
     */
    protected void onCallStateUpdated(CallState state) {
        if (state != null) {
            switch (state) {
                case CONNECTING:
                    if (statusText != null) {
                        statusText.setText(R.string.Connecting);
                    }
                    break;
                case CONNECTED:
                    if (connectedTime == 0L) {
                        long now = System.currentTimeMillis();
                        LiveMeetManager.getInstance().setConnectedTime(now);
                        connectedTime = now;
                    }
                    onMeetConnected();
                    // the keypad serves a connected call
                    if (keypadButton != null) {
                        keypadButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Icon precedence is speaker, then bluetooth, then headset, then speaker off; for example,
     * speaker and headset both on shows the speaker icon.
     */
    @Override
    public void updateControls(boolean speakerOn, boolean bluetoothOn, boolean headsetOn) {
        if (speakerButton != null) {
            if (speakerOn) {
                speakerButton.setImageResource(R.drawable.speak_on);
            } else if (bluetoothOn) {
                speakerButton.setImageResource(R.drawable.meet_bluetooth);
            } else if (headsetOn) {
                speakerButton.setImageResource(R.drawable.meet_headphones);
            } else {
                speakerButton.setImageResource(R.drawable.speak_off);
            }
        }
    }

    @Override
    public boolean isControlsVisible() {
        return controlsVisible;
    }

    @Override
    public void showMeetingEnded() {
        quitMeet2();
    }

    /**
     * Shares a picked binder page through the presenter unless another user's sharing blocks it.
     */
    @Override
    public void onBinderPageSelected(AgentDevice device, FileEntry page) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onSessionUpdate(device, page);
        }
    }

    /**
     * Plays the looping ringback and starts the ripple; calling it again restarts the existing
     * player rather than creating a new one.
     */
    protected void startRingback() {
        if (ringbackPlayer == null) {
            ringbackPlayer = MediaPlayer.create(getContext(), R.raw.ringback_tone);
            ringbackPlayer.setLooping(true);
        }
        ringbackPlayer.start();
        if (rippleView != null) {
            rippleView.startRipple();
        }
    }

    /**
     * Shows the missing-conversation alert; its dismiss callback opens the save folder picker.
     */
    @Override
    public void showJoining() {
        MXAlertDialog.showAlertWithTitle(getActivity(),
                getString(R.string.Conversation_Doesnt_Exist),
                getString(R.string.This_conversation_was_likely_deleted_by_the_owner),
                R.string.Dismiss, new MXAlertDialog.PositiveCallback() {
                    @Override
                    public void onDismiss() {
                        LiveMeetManager.logUserAction("User Action", "Save button clicked");
                        openSaveFolderPicker();
                    }

                    @Override
                    public void onPositive() {
                    }
                });
    }

    /**
     * Starts a whiteboard named "Whiteboard_" plus the current time formatted by TimeUtils, unless
     * another user's sharing blocks it.
     */
    @Override
    public void onShowNotes() {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            String name = BinderAppManager.getString(R.string.Whiteboard) + "_" + TimeUtils.formatCurrentTime(getActivity());
            meetView.onTitleChange(name);
        }
    }

    /**
     * Hides the voice progress spinner after an audio join attempt fails.
     */
    @Override
    public void onJoinFailed() {
        if (voiceProgress != null) {
            voiceProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the meet UI once. It reports the meet id to the feature flags when known, dismisses
     * open option dialogs, and, only when hosted by LiveMeetActivity, tells the manager, runs the
     * subclass hook and broadcasts the meet end.
     */
    protected void quitMeet2() {
        if (meetEnded) {
            Log.w(TAG, "quitMeet: already ended!");
            return;
        }
        if (!meetEnded && BinderSettings.getFeatureFlags() != null && meetId != null) {
            BinderSettings.getFeatureFlags().notifyMeetEnded(meetId);
        }
        // Set before the activity check, so a host activity of another type also suppresses any
        // later call.
        meetEnded = true;
        Dialog dialog = moreOptionsDialog;
        if (dialog != null && dialog.isShowing()) {
            moreOptionsDialog.dismiss();
        }
        Dialog voiceDialog = voiceOptionDialog;
        if (voiceDialog != null && voiceDialog.isShowing()) {
            voiceOptionDialog.dismiss();
        }
        if (getActivity() instanceof LiveMeetActivity) {
            Log.i(TAG, "quitMeet(), finishing...");
            LiveMeetManager.getInstance().onMeetQuit();
            onMeetFinishing();
            sendMeetEndedBroadcast();
        }
    }

    @Override
    public void onWebUrlSelected(String first, String second) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onUserAction(first, second);
        }
    }

    @Override
    public void showRecordingStopped() {
        // Recording stopped is handled as sharing ended, which returns to the video or control
        // panel.
        Log.d(TAG, "onFileShareEnded");
        onSharingEnded();
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        // Enables or disables only the sharing button; the other controls are untouched.
        if (sharingButton != null) {
            sharingButton.setEnabled(enabled);
        }
    }

    @Override
    public void showNetworkError() {
        Log.i(TAG, "showMeetFilesSaveError: ");
        // Network errors here lead straight to the save-files prompt so the user can still keep
        // the meet files.
        promptSavingFiles();
    }

    /**
     * Builds the more-options list keyed by option id; SparseIntArray keeps its keys in ascending
     * order.
     */
    protected ArrayAdapter<String> buildMoreOptions(View v, AlertDialog.Builder builder) {
        SparseIntArray items = new SparseIntArray();
        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean hostInviteEnabled = MeetFeatureFlags.isInviteAllowed() && isHost;
        boolean inviteEnabled = MeetFeatureFlags.isAttendeeShareAllowed() && !isHost;
        boolean enableCopyLink = true;
        // The provider name decides two rules below: the SDK provider needs an invite callback for
        // Invite, and the Android provider ignores kiosk mode for recording.
        boolean isSdkProvider = "Belrazo SDK".equals(BinderAppManager.getInstance().getBizServerFactory().getProvider().getName());
        // Invite is offered only in call mode and when the invite flag for this user's role is on.
        // Under the "Belrazo SDK" provider it also needs an invite callback.
        if (LiveMeetManager.getInstance().isCallMode() && (hostInviteEnabled || inviteEnabled)
                && (!isSdkProvider || LiveMeetManager.getInviteCallback() != null)) {
            items.put(0, R.string.Invite);
        }
        if (MeetFeatureFlags.isParticipantsEnabled()) {
            items.put(1, R.string.Participants);
        }
        RosterParticipant self = getLocalRoster();
        if (self != null) {
            // Mute All needs the presenter or host role and joined audio, whether telephony or
            // VoIP; Leave Audio is offered only for VoIP.
            if (self.isTelephonyJoined()) {
                if (self.isPresenter() || self.isHost()) {
                    items.put(2, R.string.Mute_All);
                }
            } else if (self.isVoipJoined()) {
                if (self.isPresenter() || self.isHost()) {
                    items.put(2, R.string.Mute_All);
                }
                items.put(10, R.string.Leave_Audio);
            }
        } else {
            Log.i(TAG, "createMoreOptions(), <SessionRoster> me cannot be null!!");
        }
        if (isHost2()) {
            Board board = LiveMeetManager.getInstance().getBinder();
            // Lock and unlock appear only when the binder supports locking; the current lock state
            // picks which one.
            if (board != null && board.isLockEnabled()) {
                if (isMeetLocked()) {
                    items.put(4, R.string.UnLock_meet_access);
                } else {
                    items.put(3, R.string.Lock_meet_access);
                }
            }
            boolean recordingDisabled = board != null && board.isRecordingDisabled();
            // Outside the "Belrazo Android" provider, demo mode also hides recording.
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording)
                    && MeetFeatureFlags.isRecordingAllowedNow()
                    && FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording_control)
                    && !recordingDisabled
                    && ("Belrazo Android".equals(BinderAppManager.getInstance().getBizServerFactory().getProvider().getName())
                    || !MeetFeatureFlags.isKioskMode())) {
                // Recording state picks one option: PAUSED offers resume (7), RESUMED or STARTED
                // offers stop (6), and any other state, including null, offers start (5).
                MeetSessionModel.RecordingState recordingState = getRecordingState();
                if (recordingState == MeetSessionModel.RecordingState.PAUSED) {
                    items.put(7, R.string.Resume_Record);
                } else if (recordingState != MeetSessionModel.RecordingState.RESUMED
                        && recordingState != MeetSessionModel.RecordingState.STARTED) {
                    items.put(5, R.string.Start_Record);
                } else {
                    items.put(6, R.string.stop_record);
                }
            }
        }
        // Copy link defaults to allowed when no group is available.
        if (CoreSdk.getInstance().getGroupManager().getGroup() != null) {
            enableCopyLink = CoreSdk.getInstance().getGroupManager().getGroup().isShowMeetLink();
        }
        if (enableCopyLink && MeetFeatureFlags.isMeetLinkEnabled2()) {
            items.put(8, R.string.Copy_Meet_Link);
        }
        if (enableCopyLink && MeetFeatureFlags.isMeetLinkEnabled2()) {
            items.put(9, R.string.SMS_Meet_Link);
        }
        return AppUtils.createSelectableAdapter(getActivity(), items, 10);
    }

    @Override
    public void setScreenShareEnabled(boolean enabled) {
        // Re-evaluates the host role and refreshes the indicators and the sharing and chat views;
        // the enabled argument is not used for the button.
        onHostChanged(isHost2());
        refreshControls();
        refreshVideoAndAnnotation();
    }

    @Override
    public void hideChatPanel() {
        // Treated as video having joined: unless sharing is shown, the video panel becomes
        // current.
        handleSessionStateChange(SessionStateChange.kSessionStateChangeVideoJoined);
        refreshVideoButton();
    }

    /**
     * Enables or disables whichever chat button, header or footer, was wired.
     */
    protected void setChatEnabled(boolean enable) {
        if (chatButton != null) {
            chatButton.setEnabled(enable);
        }
    }

    /**
     * The speaker button is usable only while the user is joined to VoIP. With a custom speaker
     * button, this method leaves that button alone.
     */
    protected void refreshSpeakerButton() {
        if (sessionController != null && sessionController.getOnSpeakerButtonCreatedCallback() != null) {
            // a customized speaker button is used instead
            return;
        }
        RosterParticipant self = LiveMeetManager.getInstance().getMyRoster();
        if (self != null && self.isVoipJoined()) {
            Log.i(TAG, "mBtnSpeaker.setEnabled: true");
            speakerButton.setEnabled(true);
        } else {
            Log.i(TAG, "mBtnSpeaker.setEnabled: false");
            speakerButton.setEnabled(false);
        }
    }

    @Override
    public void onKeypadInput(String numberToDial) {
        // Every keypad input throws here; the keypad built by showCallPanel reports its digits to
        // this method.
        throw new UnsupportedOperationException("DTMF only support PBX");
    }

    /**
     * Ends or leaves the meet by calling the presenter's onPause.
     */
    protected void finishMeet() {
        if (meetView != null) {
            meetView.onPause();
        }
    }

    @Override
    public void onToggleControls() {
        // Toggles from the tracked flag, unlike toggleHeaderVisibility, which reads the header
        // view.
        setControlsVisible(!controlsVisible);
    }

    @Override
    public void showRecordingStarted() {
        // Recording started is handled as sharing joined, which may swap in the co-browse view.
        onSharingJoined();
    }

    /**
     * Shares a picked video through the presenter unless another user's sharing blocks it.
     */
    @Override
    public void onVideoReady(MediaPickResult.VideoItem video) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onPageChange(video);
        }
    }

    @Override
    public void showMeetingTitle(String mMeetLink) {
        // The link is kept for copy and SMS, while the header text comes from the manager's meet
        // id.
        this.mMeetLink = mMeetLink;
        // The header shows the meet id; tapping it opens the meet details.
        if (callIdText != null) {
            callIdText.setText(LiveMeetManager.getInstance().getMeetId());
        }
    }

    @Override
    public void showParticipantList() {
        // Passes true to onHostChanged without asking the presenter, then refreshes the indicators
        // and the views.
        onHostChanged(true);
        refreshControls();
        refreshVideoAndAnnotation();
    }

    /**
     * Sets the activity result, then finishes either now or after the delay through handler
     * message 2. A delayed finish is dropped if the fragment detaches in the meantime.
     */
    protected void finishWithResult(int resultCode, long delay) {
        Log.i(TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (getActivity() == null) {
            Log.w(TAG, "finish: activity finished");
            return;
        }
        Log.i(TAG, "finish");
        getActivity().setResult(resultCode);
        if (delay > 0L) {
            handler.sendEmptyMessageDelayed(2, delay);
        } else {
            finishActivity();
        }
    }

    /**
     * Shows the callee name in the call layout, or Unknown when the name is empty.
     */
    @Override
    public void showPasscode(String name) {
        if (calleeName != null) {
            if (!TextUtils.isEmpty(name)) {
                calleeName.setText(name);
            } else {
                calleeName.setText(R.string.Unknown);
            }
        }
    }

    /**
     * Same action as the header's floating button: minimize through the custom listener, or finish
     * the activity when none exists.
     */
    @Override
    public void showShareScreen() {
        if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
            sessionController.getSwitchToFloatingViewActionListener().onAction(null, null);
            FloatingMeetController.getInstance().switchToFloating(buildFloatingBundle(), getActivity());
        } else {
            getActivity().finish();
        }
    }

    /**
     * Finishes all tracked LiveMeetActivity instances. When this activity is its task's root, the
     * app's launch intent is started before finishing.
     */
    protected void finishActivity() {
        if (getActivity() instanceof LiveMeetActivity) {
            ActivityTracker.getInstance().finishAllOf(LiveMeetActivity.class);
        }
        if (getActivity().isTaskRoot()) {
            startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName()));
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The local user's roster as reported by the presenter, or null without one.
     */
    protected RosterParticipant getLocalRoster() {
        if (meetView != null) {
            return meetView.getCurrentUser();
        }
        return null;
    }

    /**
     * Maps meet error codes 3, 1030, 1031, 1033 and 1034 to alerts; other codes and errors after a
     * passive end are ignored.
     */
    @Override
    public void onParticipantJoined(MeetError error) {
        if (LiveMeetManager.getInstance().isEndedPassively()) {
            Log.w(TAG, "onSessionError: meet end passively, ignored!");
            return;
        }
        int errorCode = error.getErrorCode();
        switch (errorCode) {
            case 3:
                MXAlertDialog.showAlert(getActivity(), getString(R.string.Proxy_Error_Please_contact_your_admin), null);
                break;
            case 1030:
                MXAlertDialog.showAlert(getActivity(),
                        getString(R.string.Action_failed_as_another_operation_is_in_progress), null);
                break;
            case 1031:
                MXAlertDialog.showPositiveDialog(getActivity(), "",
                        getString(R.string.Unlabel_to_join_the_audio_Please_check_your_network), R.string.Retry,
                        new MXAlertDialog.PositiveCallback() {
                            @Override
                            public void onPositive() {
                                // The Retry button of the audio-join failure calls
                                // setVoipActive(false) to try the audio again.
                                setVoipActive(false);
                            }

                            @Override
                            public void onDismiss() {
                            }
                        });
                break;
            case 1033:
            case 1034:
                MXAlertDialog.showAlert(getActivity(),
                        getString(R.string.Unlabel_to_join_the_audio_Please_rejoin_the_audio), null);
                break;
            default:
                break;
        }
    }

    /**
     * Co-browse ended: leaves the sharing panel like onSharingLeft, and shows the co-browse error
     * only when an error is given.
     */
    @Override
    public void onParticipantLeft(MeetError error) {
        handleSessionStateChange(SessionStateChange.KSessionStateChangeSharingLeft);
        if (DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
            DialogUtils.removeFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
        }
        setRecordingButton(false);
        if (error != null) {
            showCoBrowseError();
        }
    }

    /**
     * The presenter's meet recording state, or null without a presenter; the null case hides the
     * indicator and offers Start Record.
     */
    protected MeetSessionModel.RecordingState getRecordingState() {
        if (meetView != null) {
            return meetView.getMeetState();
        }
        return null;
    }

    @Override
    public void showChatMessage(int count, String message) {
        UiUtils.showToast(BinderAppManager.getAppContext(), message);
    }

    @Override
    public void setLocalVideoVisible(boolean enabled) {
        if (enabled && !MeetFeatureFlags.isVoipEnabled()) {
            MeetFeatureFlags.isTelephonyEnabled2();
        }
    }

    /**
     * A guest knocks (waits in the waiting room): one dialog over the guests waiting. One guest is
     * approved (let in) or denied (the roster removed); two are named, more counted, and a tap on
     * the message takes them one by one.
     */
    @Override
    public void showKnockIn(final RosterParticipant guest) {
        // Collects everyone else still waiting in the waiting room, so one knock refreshes the
        // dialog for all waiting guests.
        List<RosterParticipant> waiting = new ArrayList<>();
        for (MeetingParticipant participant : LiveMeetManager.getInstance().getParticipants()) {
            RosterParticipant part = (RosterParticipant) participant;
            if (!part.isMyself() && part.getWaitingRoomStatus().isWaiting()) {
                waiting.add(part);
            }
        }
        // When the roster has not yet marked anyone waiting, the knocking guest alone is shown.
        if (waiting.isEmpty()) {
            waiting.add(guest);
        }
        // Approve and deny buttons are shown directly only for a single guest; a group first shows
        // a summary whose bottom tap shows them.
        showKnockIn(waiting, waiting.size() == 1);
    }

    /**
     * Shows one knock-in dialog and replaces any existing one tagged knock_in. The message names
     * the first guest and then either names the second or counts the rest.
     */
    private void showKnockIn(final List<RosterParticipant> waiting, final boolean approve) {
        Fragment shown = getFragmentManager().findFragmentByTag("knock_in");
        if (shown != null) {
            ((KnockInDialog) shown).dismissAllowingStateLoss();
        }
        final RosterParticipant guest = waiting.get(0);
        KnockInDialog.Builder builder = new KnockInDialog.Builder().setShowApprove(approve).setMessage(guest.getName());
        // For example, 2 waiting name both guests, 4 waiting name the first with a count of 3, and
        // 1 waiting gives a count of 0.
        if (waiting.size() == 2) {
            builder.setMessage2(waiting.get(1).getName());
        } else {
            builder.setCount(waiting.size() - 1);
        }
        final KnockInDialog dialog = builder.build(null, null);
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Tapping the bottom area reopens the same list with the approve buttons visible.
                if (v.getId() == R.id.bottom) {
                    showKnockIn(waiting, true);
                    return;
                }
                if (v.getId() == R.id.btn_approve) {
                    // Approve invites the guest by user id. Deny calls setMeetObject with the
                    // guest and null.
                    LiveMeetManager.getInstance().inviteToMeet3(null, null, Collections.singletonList(guest.getUserId()), null, null, null, null, null);
                } else if (v.getId() == R.id.btn_deny) {
                    LiveMeetManager.getInstance().setMeetObject(guest, null);
                }
                // After approving or denying, the next dialog shows the remaining guests, for
                // example the last 2 of 3.
                if (waiting.size() > 1) {
                    showKnockIn(waiting.subList(1, waiting.size()), true);
                }
            }
        });
        dialog.show(getFragmentManager(), "knock_in");
    }

    /**
     * New host or presenter: the sharing button follows the presenter's sharing flag, and the
     * share icon turns off when the user is not presenting or on while sharing continues. The new
     * presenter's name is then toasted.
     */
    @Override
    public void showHost(RosterParticipant host) {
        if (sharingButton != null) {
            sharingButton.setEnabled(meetView.isSharing());
            if (!meetView.isMyselfPresenter()) {
                setRecordingButton(false);
            } else if (isPresenter() || isDocumentSharing() || isJoined()) {
                setRecordingButton(true);
            }
        }
        refreshVideoAndAnnotation();
        showPresenterNotice(host);
    }

    /**
     * The lock indicator follows the flag: visible when true and invisible when false.
     */
    @Override
    public void setMicrophoneMuted(boolean mute) {
        if (mute) {
            if (lockIndicator != null) {
                lockIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (lockIndicator != null) {
                lockIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shares a picked file through the presenter unless another user's sharing blocks it.
     */
    @Override
    public void onFileSelected(Uri uri) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onFileSelected(uri);
        }
    }

    @Override
    public void onSharingEnded() {
        // Same handling as sharing left: a panel change, removal of the pager fragment and an icon
        // reset.
        onSharingLeft();
    }

    /**
     * Passes both strings to the presenter's onMessageReceived unless another user's sharing
     * blocks it.
     */
    @Override
    public void onWebNoteCreated(String first, String second) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onMessageReceived(first, second);
        }
    }

    /**
     * Shows or hides the animated play indicator centered on an audio bubble. The popup and its
     * image are created once, sized to the indicator dimension.
     */
    @Override
    public void setAnnotationMode(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        int size = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
        if (playIndicatorWindow == null) {
            playIndicatorView = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            playIndicatorView.setLayoutParams(params);
            playIndicatorView.getLayoutParams().height = size;
            playIndicatorView.getLayoutParams().width = size;
            playIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            playIndicatorWindow = new PopupWindow(playIndicatorView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // The indicator drawable is cast to AnimationDrawable, so the resource must be an
        // animation list.
        AnimationDrawable animationDrawable = (AnimationDrawable) playIndicatorView.getDrawable();
        if (isShow) {
            // The rect is moved into screen space first. For example, a 48 px indicator centered
            // on (200,300) with the sharing panel at y=100 is placed at (176,376).
            int halfSize = size / 2;
            rectF = offsetToSharing(rectF);
            playIndicatorWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP,
                    (int) rectF.centerX() - halfSize, (int) rectF.centerY() - halfSize);
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            playIndicatorWindow.dismiss();
        }
    }

    /**
     * True when the arguments carry panel_id, the key buildFloatingBundle writes; an automatic
     * voice prompt is skipped then.
     */
    protected boolean hasPanelArgument() {
        Bundle args = getArguments();
        if (args != null) {
            return args.containsKey("panel_id");
        }
        return false;
    }

    /**
     * Opens the file selector through the attachment controller; nothing happens before onCreate
     * has created it.
     */
    protected void showAddFileFlow() {
        if (shareController != null) {
            shareController.showFileSelector(getRetainedChildFragmentManager());
        }
    }

    /**
     * Taps toggle the controls only on the sharing panel (flipper child 2), not on the video or
     * control panels.
     */
    @Override
    public void onSingleTap() {
        if (viewFlipper == null) {
            return;
        }
        if (viewFlipper.getDisplayedChild() == 2) {
            onSharingSingleTap();
        }
    }

    /**
     * True while the call container is attached to a parent; showParticipantCount removes it only
     * in that case.
     */
    protected boolean isControlContainerAttached() {
        return callContainer != null && callContainer.getParent() != null;
    }

    /**
     * Shows the context menu for selected annotations. Its content is built once with four buttons
     * that act on the sharing panel's selection, so nothing acts before the sharing panel exists.
     */
    @Override
    public void drawAnnotation(RectF rectF, AnnotationType shapeType, boolean isMultipleSelect) {
        if (annotationContextView == null) {
            annotationContextView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.popup_annotation_select_context_control, null);
            annotationContextView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingPresenter != null) {
                        sharingPresenter.deleteSelected();
                    }
                }
            });
            annotationContextView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingPresenter != null) {
                        sharingPresenter.finishEditing();
                    }
                }
            });
            bringToFrontSplit = annotationContextView.findViewById(R.id.btnBringToFrontSplit);
            editSplit = annotationContextView.findViewById(R.id.btnEditSplit);

            bringToFrontButton = (Button) annotationContextView.findViewById(R.id.btnBringToFront);
            editButton = (Button) annotationContextView.findViewById(R.id.btnEdit);

            bringToFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sharingPresenter != null) {
                        sharingPresenter.bringToFront();
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sharingPresenter != null) {
                        sharingPresenter.editSelected();
                    }
                }
            });
        }

        PopupWindow window = annotationTooltip;
        // A tooltip already showing keeps its anchor, and the new selection is ignored until
        // hideToolbar dismisses it.
        if (window != null && window.isShowing()) {
            return;
        }

        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rectF, shapeType, isMultipleSelect);

        // Plain shapes get bring-to-front only for a single selection and never get edit.
        // Signature, text and audio bubbles get both buttons, even when several are selected.
        if (shapeType != AnnotationType.Signature && shapeType != AnnotationType.Text
                && shapeType != AnnotationType.AudioBubble) {
            bringToFrontButton.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            bringToFrontSplit.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            editButton.setVisibility(View.GONE);
            editSplit.setVisibility(View.GONE);
        } else {
            bringToFrontButton.setVisibility(View.VISIBLE);
            bringToFrontSplit.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editSplit.setVisibility(View.VISIBLE);
        }
        // The anchor rect is set only when the tooltip is created; later selections reuse it until
        // hideToolbar nulls the tooltip.
        if (annotationTooltip == null) {
            com.coderhour.tooltip.Tooltip tooltip = new com.coderhour.tooltip.Tooltip(annotationContextView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tooltip.setSide(4);
            tooltip.setAnchorRect(offsetToSharing(rectF));
            tooltip.setBackgroundColor(Color.BLACK);
            annotationTooltip = tooltip;
        }
        annotationTooltip.show(getActivity().getWindow().getDecorView());
    }

    /**
     * Sets the share icon to on or off. A toast tells the user the host stopped their sharing when
     * the button was selected, sharing goes off and the user is not the presenter.
     */
    @Override
    public void setRecordingButton(boolean isRecording) {
        boolean selected;
        if (sharingButton != null) {
            selected = sharingButton.isSelected();
            sharingButton.setImageResource(isRecording ? R.drawable.liveshare_screenshare_on : R.drawable.liveshare_screenshare);
        } else {
            selected = false;
        }
        if (selected && !isRecording && !LiveMeetManager.getInstance().isPresenter()) {
            UiUtils.showToast(BinderAppManager.getAppContext(), BinderAppManager.getString(R.string.Msg_host_stop_your_sharing));
        }
    }

    @Override
    public void hideRecordingIndicator() {
        refreshVideoButton();
    }

    /**
     * Opens the audio bubble creator with the bubble tag; its result returns as request 203 and
     * updates the tag in the sharing panel.
     */
    @Override
    public void showShareContent(Object object) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("BubbleTagData", (BubbleTagData) object);
        UiUtils.startFragmentForResult(getActivity(), this, 203, ActivityNavigator.getActivityClass(8),
                AudioBubbleCreator.class.getName(), arguments, AudioBubbleCreator.class.getName());
    }

    /**
     * Host test used by the end options, the more menu and host refreshes; it answers with the
     * presenter's isRecording.
     */
    protected boolean isHost2() {
        return meetView != null && meetView.isRecording();
    }

    /**
     * Shows the file error dialog for the given code and message.
     */
    @Override
    public void showWarning(int code, String message) {
        AppUtils.showFileErrorDialog(getContext(), code, message);
    }

    @Override
    public void showLeaveDialog() {
        refreshVideoButton();
    }

    /**
     * Replaces the call layout with the participant view. It removes the call container, enables
     * chat, finds or adds the ParticipantFragment, shows the title and hides the peer-unavailable
     * note.
     */
    @Override
    public void showParticipantCount() {
        if (getActivity() == null) {
            return;
        }
        if (controlContainer != null && isControlContainerAttached()) {
            controlContainer.removeView(callContainer);
        }
        setChatEnabled(true);

        FragmentManager fm = getRetainedChildFragmentManager();
        ParticipantFragment fragment = (ParticipantFragment) DialogUtils.findFragment(fm, R.id.meet_control_container);
        if (fragment == null) {
            fragment = new ParticipantFragment();
            DialogUtils.addFragment(fm, fragment, null, R.id.meet_control_container);
        }
        fragment.setListener(this);

        if (callLayout != null) {
            callLayout.setVisibility(View.VISIBLE);
        }
        showMeetingId();
    }

    protected boolean isMeetLocked() {
        return meetView != null && meetView.isMeetLocked();
    }

    /**
     * Sets the audio button from the roster: the VoIP mute state, then the telephony mute state,
     * then a disabled muted icon when the presenter disallows audio, else the no-audio icon. A
     * custom audio button stops this after the speaker refresh.
     */
    @Override
    public void showPresenter(RosterParticipant user) {
        Log.d(TAG, "setAudioButtonStatus roster=" + user);
        if (voiceButton == null || user == null) {
            return;
        }
        refreshSpeakerButton();
        if (sessionController != null && sessionController.getOnAudioButtonCreatedCallback() != null) {
            // a customized audio button is used instead
            return;
        }

        if (user.isVoipJoined()) {
            // Only the Mute and Unmute states change the icon; any other state leaves it as it
            // was.
            MeetingParticipant.VideoState audioState = user.getVideoState();
            if (audioState == MeetingParticipant.VideoState.Mute) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                voiceButton.setContentDescription("muted");
            } else if (audioState == MeetingParticipant.VideoState.Unmute) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_on);
                voiceButton.setContentDescription("unmuted");
            }
        } else if (user.isTelephonyJoined()) {
            if (user.isTelephonyMuted()) {
                voiceButton.setImageResource(R.drawable.liveshare_phone_muted);
                voiceButton.setContentDescription("muted");
            } else {
                voiceButton.setImageResource(R.drawable.liveshare_phone_on);
                voiceButton.setContentDescription("unmuted");
            }
        } else {
            if (meetView != null && !meetView.isAudioAllowed()) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                Log.i(TAG, "mBtnAudio.setEnabled(false)");
                voiceButton.setEnabled(false);
            } else {
                voiceButton.setImageResource(R.drawable.audio_state_none);
                voiceButton.setContentDescription("audio_off");
            }
        }
    }

    @Override
    public void onVideoPanelTapped() {
        toggleHeaderVisibility();
    }

    @Override
    public void setChatBadgeCount(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showInviteLink(String text, String name) {
        if (calleeAvatar != null) {
            calleeAvatar.setAvatar(text, name);
        }
    }

    /**
     * Shows the non-cancelable save-files dialog, stopping the ringback in call mode. Nothing is
     * shown while the meet is reconnecting.
     */
    public void promptSavingFiles() {
        if (LiveMeetManager.getInstance().isReconnecting()) {
            Log.w(TAG, "promptSavingFiles: reconnecting...cannot save!");
            return;
        }

        Log.i(TAG, "promptSavingFiles: ");

        if (LiveMeetManager.getInstance().isCallMode()) {
            releaseRingback();
        }

        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getActivity(), R.style.MXAlertDialog);
        builder.setCancelable(false);
        buildSaveFilesDialog(builder);
        builder.show().show();
    }

    /**
     * Audio bubbles open the audio editor and other bubbles the text editor; both results return
     * as request 203.
     */
    @Override
    public void showAttachment(Object object) {
        Bundle arguments = new Bundle();
        BubbleTagData bubbleTagData = (BubbleTagData) object;
        arguments.putParcelable("BubbleTagData", bubbleTagData);
        Class clz;
        if (bubbleTagData.audio) {
            clz = AudioBubbleEditor.class;
        } else {
            clz = BubbleEditor.class;
        }
        UiUtils.startFragmentForResult(getActivity(), this, 203, ActivityNavigator.getActivityClass(8),
                clz.getName(), arguments, clz.getName());
    }

    /**
     * Lets the user choose internet or dial-in audio. Nothing is shown when neither is enabled,
     * when an automatic prompt finds panel_id in the arguments, or when the adapter ends up empty.
     */
    public void showVoiceOptionDialog(boolean isAutoShow) {
        Log.i(TAG, "showVoiceOptionDialog begin");
        if (getActivity() == null) {
            Log.w(TAG, "showVoiceOptionDialog: activity destroyed!");
            return;
        }
        if (!MeetFeatureFlags.isTelephonyEnabled2() && !MeetFeatureFlags.isVoipEnabled()) {
            return;
        }
        if (isAutoShow && hasPanelArgument()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        final ArrayAdapter<String> adapter = buildVoiceAdapter(voiceButton, builder);
        if (adapter.getCount() > 0) {
            builder.setTitle(R.string.Title_Select_Audio_Option);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int id = (int) adapter.getItemId(which);
                    onVoiceOptionSelected(id);
                }
            });
            voiceOptionDialog = builder.create();
            voiceOptionDialog.show();
        }
        Log.i(TAG, "showVoiceOptionDialog end");
    }

    @Override
    public void showRetryButton() {
        // Confirms a successful save with a toast.
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Saved_successfully);
    }

    /**
     * Refreshes the sharing panel when it exists.
     */
    @Override
    public void refreshSharing() {
        if (sharingPresenter != null) {
            sharingPresenter.refresh();
        }
    }

    @Override
    public void showVideoGrid() {
        // Shows a Saving snackbar on the footer while files are saved.
        SnackbarUtils.showSnackbar(footerBar, R.string.Saving, 0);
    }

    @Override
    public void showMeetingId() {
        // Hides the peer-unavailable note, if it exists.
        if (peerUnavailableText != null) {
            peerUnavailableText.setVisibility(View.GONE);
        }
    }

    /**
     * Shares the picked photo and URI through the presenter unless another user's sharing blocks
     * it.
     */
    @Override
    public void onLocationSelected(MediaPickResult.PhotoItem photo, String imageUri) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onDocumentOpen(photo, imageUri);
        }
    }

    /**
     * Starts the image picker for an image annotation after the permission request, unless the
     * sharing panel is importing files or a picker is already pending. The result returns as
     * request 201.
     */
    @Override
    public void dismissProgress() {
        if (sharingPresenter != null && sharingPresenter.getSharePresenter().isImportingFiles()) {
            // busy importing files, ignored.
            return;
        }

        if (imagePickerPending) {
            // already showing.
            return;
        }

        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }

        mPermissionHelper.request(a, 20151, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionMask) {
                imagePickerPending = true;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 201);
            }
        });
    }

    @Override
    public void showInfo(int code, String message) {
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Failed);
    }

    /**
     * On Lollipop and later, it asks for screen-capture consent with request 8210. Earlier
     * versions go to the presenter with a null projection. Nothing happens without a presenter.
     */
    protected void startScreenCapture2() {
        if (meetView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context c = getActivity();
            if (c == null) {
                Log.d(TAG, "Failed to start screen share, activity context removed.");
                return;
            }
            MediaProjectionManager manager = (MediaProjectionManager) c.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 8210);
        } else {
            meetView.onEvent(null);
        }
    }

    @Override
    public void showEndMeetingButton() {
        // Starts VoIP audio through startVoIP2.
        startVoIP2();
    }

    /**
     * Panel 1 is meet control, 2 is sharing (or meet control when there is no sharing content) and
     * 3 is video; other values change nothing except the video button refresh.
     */
    @Override
    public void setParticipantCount(int panel) {
        switch (panel) {
            case 1:
                switchToMeetControl2();
                break;
            case 2:
                if (LiveMeetManager.getInstance().hasSharingContent()) {
                    switchToSharingPanel();
                } else {
                    switchToMeetControl2();
                }
                break;
            case 3:
                switchToVideoPanel2();
                break;
            default:
                break;
        }
        refreshVideoButton();
    }

    /**
     * Switches to the sharing panel and, when a share session exists, replaces the pager content
     * with a new ShareFragment.
     */
    @Override
    public void showMenu() {
        handleSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
        if (LiveMeetManager.getInstance().getShareSession() != null) {
            if (DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder) != null) {
                DialogUtils.removeFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
            }
            DialogUtils.replaceFragment(getRetainedChildFragmentManager(),
                    new ShareFragment(), R.id.fl_pager_holder);
            refreshSharing();
        }
    }

    /**
     * Moves a rect from sharing-panel coordinates to screen coordinates, vertically only. For
     * example, top 10 with the panel at y=120 becomes 130; without the panel the offset stays 0.
     */
    protected RectF offsetToSharing(RectF original) {
        RectF rectF = new RectF(original);
        int[] location = new int[2];
        if (sharingPresenter != null) {
            sharingPresenter.getSharingLocation(location);
        }
        rectF.top += location[1];
        rectF.bottom += location[1];
        return rectF;
    }

    /**
     * Shares imported files through the presenter unless another user's sharing blocks it.
     */
    @Override
    public void onPagesImported(String where, List<BinderFile> files) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.shareFiles(where, files);
        }
    }

    @Override
    public void showJoinResult(String name, int status) {
        boolean peerStatusEnabled = MeetFeatureFlags.isUserPresenceEnabled();
        boolean presenceEnabled = MeetFeatureFlags.isShowOooOnly();
        // && binds tighter than ||. Presence alone shows the note for any status; with OOO-only
        // also on, it needs status 400. For example, presence on and OOO-only off with status 200
        // shows the note.
        if (peerStatusEnabled && !presenceEnabled
                || peerStatusEnabled && presenceEnabled && status == 400 && peerUnavailableText != null) {
            String message = BinderAppManager.getString(R.string.x_is_offline_right_now, name,
                    BinderAppManager.getString(PresenceUtils.getPresenceLabel(status)).toLowerCase());
            peerUnavailableText.setText(message);
            peerUnavailableText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins VoIP audio after the permission request returns, setting the presenter's muted state
     * from whether attendee mute is allowed.
     */
    protected void startVoIP2() {
        LiveMeetManager.logUserAction("User Action", "startVoIP()");
        FragmentActivity a = getActivity();
        if (a == null) {
            Log.w(TAG, "startVoIP(), the current fragment is detached!");
            return;
        }
        mPermissionHelper.request(a, 20190, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionMask) {
                setVoipActive(MeetFeatureFlags.isAttendeeMuteAllowed());
            }
        });
    }

    /**
     * Tells the manager the view exists and requests the permissions for request 20200. On first
     * creation only, it runs the automatic sharing and audio steps.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LiveMeetManager.getInstance().onMeetViewCreated();

        AppUtils.trackFragment(this);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mPermissionHelper.request(activity, 20200, null);
        }

        if (savedInstanceState == null && meetView != null) {
            // A host with nothing shared and auto location sharing configured shares the location.
            // Otherwise the automatic screen share, document share (option 3) and whiteboard each
            // run when their flag is on.
            if (LiveMeetManager.getInstance().isHost() && !LiveMeetManager.getInstance().hasSharingContent()
                    && (LiveMeetManager.getInstance().getSharedFiles() == null
                    || LiveMeetManager.getInstance().getSharedFiles().isEmpty())
                    && sessionController != null
                    && sessionController.getMeetSessionConfig().isAutoShareHostLocation()) {
                shareController.shareCurrentLocation();
            } else {
                if (LiveMeetManager.getInstance().isAutoScreenShare()
                        && FeatureFlags.getInstance().isEnabled(R.bool.enable_screenshot)) {
                    Log.i(TAG, "auto start screen sharing.");
                    startScreenCapture2();
                }
                if (MeetFeatureFlags.isAutoShareDoc()) {
                    onShareOptionSelected(3);
                }
                if (MeetFeatureFlags.isAutoWhiteboard()) {
                    onShowNotes();
                }
            }

            if ("Belrazo Android".equals(BinderAppManager.getInstance().getBizServerFactory().getProvider().getName())) {
                // On the Android provider, the voice chooser opens only without joined audio,
                // without audio muted and without any call session, checking the UC session when
                // the call manager has none.
                CallSession callSession = CallSessionManager.getInstance().getSession();
                if (callSession == null) {
                    callSession = UcCallManager.getInstance().getCurrentSession();
                }
                Log.i(TAG, "onActivityCreated: callsession={}", callSession);
                if (!LiveMeetManager.getInstance().isAudioJoined() && !meetView.isAudioMuted() && callSession == null) {
                    showVoiceOptionDialog(true);
                }
            } else {
                CallSession callSession = CallSessionManager.getInstance().getSession();
                // Other providers, with audio not muted and no call session, auto-join VoIP when
                // allowed, else prompt unless audio is connected. They also auto-start the front
                // camera (back when there is none) and notify a host entry.
                if (!meetView.isAudioMuted() && callSession == null) {
                    if (MeetFeatureFlags.isVoipAutoJoinAllowed()) {
                        startVoIP2();
                    } else if (!LiveMeetManager.getInstance().isAudioConnected()) {
                        showVoiceOptionDialog(true);
                    }
                }
                if (!LiveMeetManager.getInstance().isVideoActive() && MeetFeatureFlags.isAutoStartVideoAllowed()) {
                    int frontCameraId = MXCamerasUtil.getFrontCameraId();
                    switchCamera(frontCameraId == -1 ? MXCamerasUtil.getBackCameraId() : frontCameraId);
                }
                if (LiveMeetManager.getInstance().isHost()) {
                    LiveMeetManager.getInstance().onHostEntered();
                }
            }
        }
    }

    /**
     * Routes results by request code: 109 overlay permission, 201 image picker, 203 bubble
     * editors, 1000 folder picker and 8210 capture consent. Unknown codes go to super, and then
     * shareController also sees every result that did not return early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 109) {
            if (AppUtils.isOverlayPermissionSupported()) {
                if (Settings.canDrawOverlays(getContext())) {
                    Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                } else {
                    Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                }
            }
        } else if (requestCode == 201) {
            // Cleared whatever the result, so a canceled picker can be opened again.
            imagePickerPending = false;
            if (resultCode == Activity.RESULT_OK && sharingPresenter != null) {
                String path = AppUtils.saveAnnotationImage(getContext(), data);
                if (path != null) {
                    sharingPresenter.addImageAnnotation(path);
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 203) {
            if (resultCode == Activity.RESULT_OK) {
                if (sharingPresenter != null) {
                    sharingPresenter.updateBubbleTag((BubbleTagData) data.getParcelableExtra("BubbleTagData"));
                }
            }
        } else if (requestCode == 1000) {
            // Canceling the folder picker still completes the end. A passive end finishes through
            // the manager, and otherwise a call session with no state, no answer or declined is
            // hung up.
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "onActivityResult: REQUEST_CODE_SELECT_FOLDER, user canceled");
                LiveMeetManager.getInstance().notifySaveMeetFiles(true);
                if (LiveMeetManager.getInstance().isEndedPassively()) {
                    Log.i(TAG, "onActivityResult: ended passively");
                    LiveMeetManager.getInstance().finishEndedMeet(true);
                } else {
                    CallSession cs = CallSessionManager.getInstance().getSession();
                    if (cs != null && (cs.getCallState() == null
                            || cs.getCallState() == CallState.NO_ANSWER
                            || cs.getCallState() == CallState.DECLINED)) {
                        Log.i(TAG, "onActivityResult: hangup call");
                        cs.hangup(null);
                    }
                }
            }
        } else if (requestCode == 8210) {
            // Returns before shareController sees the result when consent is denied or the
            // fragment is detached.
            if (resultCode != Activity.RESULT_OK) {
                Log.d(TAG, "Failed to start screen share, request denied by user.");
                return;
            }
            Context c = getActivity();
            if (c == null) {
                Log.d(TAG, "Failed to start screen share, activity context removed.");
                return;
            }
            int sdkInt = Build.VERSION.SDK_INT;
            // Android Q and later start the capture service in the foreground with the consent
            // data and bind to it; the projection arrives through serviceConnection.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(getContext(), ScreenShareService.class);
                intent.putExtra("result_code", resultCode);
                intent.putExtra("data", data);
                Log.d(TAG, "startForegroundService()");
                getContext().startForegroundService(intent);
                screenShareBound = getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                // Before Q the projection is created here and passed straight to the presenter.
                MediaProjection mediaProjection = ((MediaProjectionManager) c.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                        .getMediaProjection(resultCode, data);
                if (meetView != null) {
                    meetView.onEvent(mediaProjection);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (shareController != null) {
            shareController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts the new state as message 1002 so onCallStateUpdated runs through the handler, and is
     * skipped once the fragment has detached.
     */
    @Override
    public void onCallStateChanged(CallState state) {
        Message msg = Message.obtain(handler, 1002);
        msg.obj = state;
        msg.sendToTarget();
    }

    /**
     * Handles taps from the call layout: the keypad button shows the keypad, the hide button
     * returns to the call view and the keypad's end button exits.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_keypad) {
            showKeypad();
        } else if (id == R.id.hideKeypadButton) {
            hideKeypad();
        } else if (id == R.id.dialpad_floating_action_button) {
            onExitClicked(view);
        }
    }

    /**
     * Dispatches dialog confirmations by tag. A force stop first stops the document sharing and
     * then the presenter's share, each step waiting for success, before opening the share menu;
     * any failure ends the chain silently.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("force_stop_sharing_dlg".equals(tag)) {
            LiveMeetManager.logUserAction("User Action", "ForceStopSharing button cliked");
            if (isDocumentSharing()) {
                stopShare(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void unused) {
                        if (isPresenter()) {
                            forceStopShare(new MeetCallback<Void>() {
                                @Override
                                public void onCompleted(Void unused) {
                                    showSharingMenu(sharingButton);
                                }

                                @Override
                                public void onFailed(MeetError error) {
                                }
                            });
                        } else {
                            showSharingMenu(sharingButton);
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {
                    }
                });
            } else if (isPresenter()) {
                forceStopShare(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void unused) {
                        showSharingMenu(sharingButton);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                    }
                });
            } else {
                showSharingMenu(sharingButton);
            }
        } else if ("start_sharing_confirm_dlg".equals(tag)) {
            LiveMeetManager.logUserAction("User Action", "StartSharingConfirm button cliked");
            // Confirming a start runs the capture request when screenshots are enabled, and
            // otherwise shows the blocked notice.
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_screenshot)) {
                startScreenCapture2();
            } else {
                showScreenShareBlocked();
            }
        } else if ("screen_sharing_blocked_dlg".equals(tag)) {
            LiveMeetManager.logUserAction("User Action", "ScreenSharingBlocked button cliked");
            // The blocked notice's button also runs the capture request.
            startScreenCapture2();
        }
    }

    /**
     * Returns early when the app manager is not initialized, leaving both controllers null for the
     * rest of the lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!BinderAppManager.isInitialized()) {
            return;
        }

        // Restores Icepick state before the controllers are created.
        Icepick.restoreInstanceState(this, savedInstanceState);

        shareController = new MeetAttachmentController(this, mPermissionHelper, this);
        sessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");

        // Retained, so fields such as meetView, the dialogs and the pending files survive
        // configuration changes while views are recreated.
        setRetainInstance(true);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Restores the banner-dismissed flag carried by buildFloatingBundle, keeping the
            // current value when the key is absent.
            recordingMsgDismissed = arguments.getBoolean("rec_msg_dismiss", recordingMsgDismissed);
        }

        // A failure to start the app-state monitor is printed and ignored; onDestroy still asks it
        // whether the app is in the background.
        try {
            AppStateMonitor.getInstance().init(BinderAppManager.getInstance().getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated root in mRootView.
        return mRootView = inflater.inflate(R.layout.fragment_live_meet, container, false);
    }

    /**
     * When the activity is finishing and the meet is still running, it switches to a floating
     * window if the app is in the foreground. When the meet has ended, it broadcasts any pending
     * saved files. In every case it then releases the ringback, cleans up the presenter and
     * releases the attachment controller.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        if (getActivity().isFinishing()) {
            LiveMeetManager.getInstance().setScreenShareHidden(true);
            Log.i(TAG, "onDestroy: mIsMeetEnded={}", meetEnded);
            if (!meetEnded) {
                boolean inBackground = AppStateMonitor.getInstance().isAppBackground();
                if (!inBackground) {
                    Log.i(TAG, "onDestroy: switchToFloating -----");
                    FloatingMeetController.getInstance().switchToFloating(buildFloatingBundle(), getActivity());
                } else {
                    Log.i(TAG, "onDestroy: MxAppStateMonitor.getInstance().isAppBackground() =" + inBackground);
                }
            } else if (pendingMeetFiles != null) {
                Log.i(TAG, "onDestroy: saving meet files...");
                pendingMeetFiles.save();
                pendingMeetFiles = null;
            }
        }

        releaseRingback();

        if (meetView != null) {
            meetView.cleanup();
            meetView = null;
        }

        if (shareController != null) {
            shareController.release();
            shareController = null;
        }

        super.onDestroy();
    }

    /**
     * Detaches the presenter's view and clears the retained sharing fragment's listeners so they
     * no longer point at this destroyed view.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView: ");
        if (meetView != null) {
            meetView.detachView();
        }

        if (sharingPresenter != null) {
            sharingPresenter.setMotionEventListener(null);
            sharingPresenter.setPageCallback(null);
            sharingPresenter.setViewListener(null);
        }

        // Unbinds whenever a bind is held. The bound flag is cleared afterwards, so it cannot be
        // unbound a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && screenShareBound) {
            Log.d(TAG, "unbindService()");
            getContext().unbindService(serviceConnection);
            screenShareBound = false;
            screenShareService = null;
        }

        super.onDestroyView();
    }

    /**
     * The keep-screen-on flag is held only while resumed; onResume adds it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * On each resume it refreshes participants, shows screen share again, resets the floating
     * controller, keeps the screen on and restarts the audio router.
     */
    @Override
    public void onResume() {
        if (meetView != null) {
            meetView.onShowParticipants();
        }

        LiveMeetManager.getInstance().setScreenShareHidden(false);
        FloatingMeetController.getInstance().reset();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CoreSession session = LiveMeetManager.getInstance().getAudioRouter();
        if (session != null) {
            session.start();
        }

        super.onResume();
    }

    /**
     * Saves the displayed panel index into mPanelId just before Icepick writes the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPanelId = viewFlipper.getDisplayedChild();
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Wires the header and footer, then finds or adds the retained child fragments. restorePanel
     * runs after them because it uses the video and sharing fragments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onHeaderBarCreated(view);
        onFooterBarCreated(view);
        refreshControls();
        controlsVisible = true;
        viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper);
        final FragmentManager fm = super.getRetainedChildFragmentManager();
        controlContainer = (ViewGroup) view.findViewById(R.id.meet_control_container);
        sharingPresenter = (SharingFragment) DialogUtils.findFragment(fm, R.id.sharing_container);
        if (sharingPresenter == null) {
            sharingPresenter = new SharingFragment();
            DialogUtils.addFragment(fm, sharingPresenter, null, R.id.sharing_container);
        }
        sharingPresenter.setViewListener(this);
        sharingPresenter.setMotionEventListener(this);
        // Page callbacks from the sharing panel: the current page comes from the pager's
        // ShareFragment (null otherwise). Snap saves a screenshot. Annotation or edit start hides
        // the controls and blocks tap toggling, and annotation end reverses both.
        sharingPresenter.setPageCallback(new SharingPresenter.PageCallback() {
            @Override
            public Page getCurrentPage() {
                Fragment fragment = DialogUtils.findFragment(fm, R.id.fl_pager_holder);
                if (fragment instanceof ShareFragment) {
                    return ((ShareFragment) fragment).getCurrentPage();
                }
                return null;
            }

            @Override
            public void onSnapClick() {
                Log.d(TAG, "onSnapClick");
                snapScreenshot();
            }

            @Override
            public void onAnnotationEnded() {
                setControlsVisible(true);
                annotationInProgress = false;
            }

            @Override
            public void onAnnotationStarted() {
                setControlsVisible(false);
                annotationInProgress = true;
            }

            @Override
            public void onEditStarted() {
                setControlsVisible(false);
                annotationInProgress = true;
            }
        });
        pausePanel = (ScreenSharePauseFragment) DialogUtils.findFragment(fm, R.id.meet_sharing_pause);
        if (pausePanel == null) {
            pausePanel = new ScreenSharePauseFragment();
            DialogUtils.addFragment(fm, pausePanel, null, R.id.meet_sharing_pause);
        }
        videoFragment = (VideoContainerFragment) DialogUtils.findFragment(fm, R.id.video_container);
        if (videoFragment == null) {
            videoFragment = new VideoContainerFragment();
            DialogUtils.addFragment(fm, videoFragment, null, R.id.video_container);
        }
        chatFragment = (ChatFragment) DialogUtils.findFragment(fm, R.id.livechat_container);
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            // The chat fragment is created with the meet binder id in its arguments; a retained
            // one keeps its arguments.
            args.putString("binder_id", LiveMeetManager.getInstance().getBinderId());
            DialogUtils.addFragment(fm, chatFragment, args, R.id.livechat_container);
        }
        chatFragment.setInteractionListener(this);
        liveChatHolder = view.findViewById(R.id.livechat_holder);
        liveChatHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLivechatHolderClick(v);
            }
        });
        restorePanel(savedInstanceState);
        // Dismisses an action sheet left over from before the view was recreated, since its
        // listener pointed at the old views.
        Fragment actionSheet = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheet instanceof ActionSheet) {
            ((ActionSheet) actionSheet).dismissSheet();
        }
        peerUnavailableText = (TextView) view.findViewById(R.id.tv_peer_unavailable);
        // Turns on meet-file saving in the manager only when downloads are allowed now.
        if (MeetFeatureFlags.isDownloadAllowedNow()) {
            Log.i(TAG, "onViewCreated: enable saving meet files");
            LiveMeetManager.getInstance().enableSavingFiles();
        }
    }

    /**
     * Shows a preview-not-available toast.
     */
    @Override
    public void showSettings() {
        UiUtils.showToast(getContext(), R.string.Preview_not_available);
    }

    /**
     * Shows the voice progress spinner while audio is connecting.
     */
    @Override
    public void showLoadingIndicator() {
        if (voiceProgress != null) {
            voiceProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the call layout (keypad, callee, status and duration) and adds it to the control
     * container. The title layout is hidden while it shows, and the keypad button stays disabled
     * until the call connects.
     */
    protected void showCallPanel() {
        if (callLayout != null) {
            callLayout.setVisibility(View.GONE);
        }
        callContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_uc_call, null);
        callFlipper = (ViewFlipper) callContainer.findViewById(R.id.call_flipper);
        // The keypad is expected as child 1 of the call flipper, which matches showKeypad and
        // hideKeypad.
        KeypadView keypad = (KeypadView) callFlipper.getChildAt(1);
        keypadView = keypad;
        if (keypad != null) {
            keypad.setOnKeypadListener(this);
            keypadView.getHideButton().setOnClickListener(this);
            keypadView.getEndButton().setOnClickListener(this);
        }
        MeetBgCallButton button = (MeetBgCallButton) callContainer.findViewById(R.id.btn_keypad);
        keypadButton = button;
        if (button != null) {
            button.setEnabled(false);
            keypadButton.setIcon(R.drawable.selector_tel_keypad_line);
            keypadButton.setText(R.string.UC_keypad);
            keypadButton.setTextColor(BinderAppManager.getColor(R.color.color_black));
            keypadButton.setOnClickListener(this);
        }
        Log.d(TAG, "onViewCreated====");
        rippleView = (MXRippleView) callContainer.findViewById(R.id.ripple_view);
        rippleView.setColor(ThemeManager.getInstance().getPrimaryColor());
        calleeName = (TextView) callContainer.findViewById(R.id.tv_callee_name);
        statusText = (TextView) callContainer.findViewById(R.id.tv_status);
        View avatarBackground = callContainer.findViewById(R.id.audio_call_avatar_bg);
        Drawable background = avatarBackground.getBackground();
        // LightingColorFilter multiplies by black, which zeroes the original color, then adds the
        // avatar color, so the background becomes solid avatar color.
        background.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeManager.getInstance().getAvatarColor()));
        avatarBackground.setBackground(background);
        calleeAvatar = (MXAvatarImageView) callContainer.findViewById(R.id.iv_avatar);
        calleeAvatar.setBorder((int) getResources().getDimension(R.dimen.dimen_2), ThemeManager.getInstance().getAvatarColor());
        audioNotJoinedIcon = (ImageView) callContainer.findViewById(R.id.iv_audio_not_joined);
        audioNotJoinedIcon.setColorFilter(ThemeManager.getInstance().getIconColor());
        durationText = (TextView) callContainer.findViewById(R.id.tv_duration);
        // Elapsed time 0 formats as 00:00; the text stays hidden until shown elsewhere.
        durationText.setText(DateUtils.formatElapsedTime(0L));
        durationText.setVisibility(View.GONE);
        controlContainer.addView(callContainer);
    }

    /**
     * Frees the ringback player so the next start creates a new one, and stops the ripple.
     */
    protected void releaseRingback() {
        if (ringbackPlayer != null) {
            ringbackPlayer.release();
            ringbackPlayer = null;
        }
        if (rippleView != null) {
            rippleView.stopRipple();
        }
    }

    /**
     * Tapping outside the chat closes it and hides the keyboard, like the closing half of
     * toggleChat.
     */
    public void onLivechatHolderClick(View view) {
        chatShown = false;
        if (liveChatHolder != null) {
            liveChatHolder.setVisibility(View.GONE);
            AppUtils.hideKeyboard(getContext(), liveChatHolder);
        }
    }

    /**
     * Only participant updates that carry an error are handled, using the same alerts as
     * onParticipantJoined.
     */
    @Override
    public void onParticipantUpdated(MeetError error) {
        if (error == null) {
            return;
        }
        onParticipantJoined(error);
    }

    /**
     * Passes the image URI to the presenter's onNameChange unless another user's sharing blocks
     * it.
     */
    @Override
    public void onPathSelected(String imageUri) {
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }
        if (meetView != null) {
            meetView.onNameChange(imageUri);
        }
    }

    /**
     * Dismisses and drops the annotation tooltip only while it shows, so the next selection builds
     * a new tooltip at its own anchor.
     */
    @Override
    public void hideToolbar() {
        PopupWindow window = annotationTooltip;
        if (window != null && window.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            annotationTooltip.dismiss();
            annotationTooltip = null;
        }
    }

    /**
     * Throws while chat is open and the count is positive. Otherwise 0 hides the badge, 1 to 99
     * show the number and larger counts show "..."; for example, 150 shows "...".
     */
    @Override
    public void setChatBadge(int count) throws LiveMeetView.ChatBadgeException {
        if (chatShown && count > 0) {
            throw new LiveMeetView.ChatBadgeException("The chat window is already shown!");
        }
        if (chatBadge != null) {
            chatBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (count > 99) {
                chatBadge.setText("...");
            } else {
                chatBadge.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Stores the org id for the meet-ended broadcast.
     */
    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Started shows the indicator (and the banner unless dismissed), marks recording for the end
     * broadcast and fetches the meet id. Paused and None hide both, and other states change
     * nothing.
     */
    @Override
    public void setRecordingState(MeetingSdk.SessionState status) {
        Log.d(TAG, "setRecordingStatus(), status={}", status);
        if (recIndicator == null) {
            return;
        }
        if (status == MeetingSdk.SessionState.Started) {
            recIndicator.setVisibility(View.VISIBLE);
            recBanner.setVisibility(!isRecordingBannerVisible() ? View.GONE : View.VISIBLE);
            recordingStarted = true;
            fetchRoomId();
        } else if (status == MeetingSdk.SessionState.Paused || status == MeetingSdk.SessionState.None) {
            recIndicator.setVisibility(View.INVISIBLE);
            recBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a spinner over the activity.
     */
    @Override
    public void showProgress() {
        ProgressHud.showSpinner(getActivity(), false);
    }

    /**
     * Maps session changes to panels. Video joined goes to video and video left goes to control,
     * except while sharing is shown, where only the toolbar refreshes. Sharing joined goes to
     * sharing, unless a co-browse the user does not present shows the unsupported notice. Sharing
     * left goes to video with video joined, else to control.
     */
    protected void handleSessionStateChange(SessionStateChange stateChange) {
        if (stateChange == null) {
            return;
        }
        switch (stateChange) {
            case kSessionStateChangeVideoJoined:
                if (viewFlipper.getDisplayedChild() == 2) {
                    sharingPresenter.refreshToolbar();
                    break;
                }
                setParticipantCount(3);
                break;
            case kSessionStateChangeVideoLeft:
                if (viewFlipper.getDisplayedChild() == 2) {
                    sharingPresenter.refreshToolbar();
                    break;
                }
                // Video left changes the panel only when the video panel is current; the control
                // panel stays as it is.
                if (viewFlipper.getDisplayedChild() == 3) {
                    setParticipantCount(1);
                }
                break;
            case KSessionStateChangeSharingJoined:
                if (LiveMeetManager.getInstance().isCoBrowseSharing() && !meetView.isMyselfPresenter()) {
                    showCoBrowseUnsupported();
                    break;
                }
                setParticipantCount(2);
                break;
            case KSessionStateChangeSharingLeft:
                if (LiveMeetManager.getInstance().isVideoJoined()) {
                    setParticipantCount(3);
                    break;
                }
                setParticipantCount(1);
                break;
            default:
                break;
        }
    }

    /**
     * Shows flipper child 0 only while sharing started and the user is the presenter; otherwise
     * child 1. Either way the controls are shown.
     */
    protected void switchToMeetControl2() {
        Log.d(TAG, "switchToMeetControl()");
        if (!LiveMeetManager.getInstance().isSharingStarted() || !LiveMeetManager.getInstance().isPresenter()) {
            if (viewFlipper != null && viewFlipper.getDisplayedChild() != 1) {
                viewFlipper.setDisplayedChild(1);
            }
        } else {
            if (viewFlipper != null && viewFlipper.getDisplayedChild() != 0) {
                viewFlipper.setDisplayedChild(0);
            }
        }
        setControlsVisible(true);
    }

    @Override
    public void showRecordingPanel() {
        // Opens the dial pad screen.
        showDialInDialog2();
    }

    /**
     * Enables or disables the sharing panel's undo and redo buttons.
     */
    @Override
    public void setVideoAndAudio(boolean undo, boolean redo) {
        if (sharingPresenter != null) {
            sharingPresenter.setUndoEnabled(undo);
            sharingPresenter.setRedoEnabled(redo);
        }
    }

    /**
     * Confirms the save, keeps the target for the broadcast in onDestroy, and continues the end
     * 500 ms later so the snackbar is seen first.
     */
    @Override
    public void showMeetingDetails(UserBinder binder, BinderFolder folder) {
        Log.i(TAG, "showMeetFilesSaved: ");
        SnackbarUtils.showSnackbar(footerBar, getString(R.string.Files_saved), -1);

        pendingMeetFiles = new PendingMeetFiles(binder, folder);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPostSaveFiles();
            }
        }, 500L);
    }

    @Override
    public void showMeetingClosed() {
        // As presenter with co-browse info, it swaps in a CobrowseFragment, executing the
        // transaction immediately so the refresh sees it, and shows the sharing panel and
        // controls. Without co-browse info it does nothing, and a non-presenter gets the
        // unsupported notice.
        if (meetView.isMyselfPresenter()) {
            if (LiveMeetManager.getInstance().getCoBrowseInfo() == null) {
                return;
            }
            DialogUtils.findFragment(getRetainedChildFragmentManager(), R.id.fl_pager_holder);
            CobrowseFragment fragment = new CobrowseFragment();
            FragmentTransaction transaction = getRetainedChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_pager_holder, fragment);
            transaction.commitAllowingStateLoss();
            getRetainedChildFragmentManager().executePendingTransactions();

            refreshSharing();
            handleSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
            setControlsVisible(true);
        } else {
            showCoBrowseUnsupported();
        }
    }

    @Override
    public void showChatPanel() {
        // Quits the meet through quitMeet2, which runs only once.
        quitMeet2();
    }

    /**
     * Share actions, all gated by a blocking share: 3 adds documents (custom listener, then 2FA,
     * then the built-in picker), 4 starts screen capture or shows the blocked notice, 5 opens
     * co-browse start, and 2020 opens previously shared files while the user is screen sharing.
     */
    protected void onShareOptionSelected(int id) {
        Log.d(TAG, "onShareOptionItemClick(), actionId = {}", id);
        if (hasBlockingPrompt()) {
            showSharingBusyWarning();
            return;
        }

        switch (id) {
            case 3:
                LiveMeetManager.logUserAction("User Action", "onShareOptionItemClick shareDocument");
                if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                    sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
                } else if (sessionController != null && sessionController.get2FAActionListener() != null) {
                    sessionController.get2FAActionListener().onAction(sharingButton, new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", result);
                            showAddFileFlow();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}",
                                    errorCode, errorMsg);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                    showAddFileFlow();
                }
                break;
            case 4:
                LiveMeetManager.logUserAction("User Action", "onShareOptionItemClick shareScreen");
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_screenshot)) {
                    startScreenCapture2();
                } else {
                    showScreenShareBlocked();
                }
                break;
            case 5:
                openFileBrowser();
                break;
            case 2020:
                if (isSharingByMe()) {
                    openPreviousSharedFiles();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hook called on the CONNECTED call state and on handler message 1004; empty here.
     */
    protected void onMeetConnected() {
    }

    @Override
    public void showTitle(int code, String message) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void showConnecting() {
    }

    @Override
    public void showStatusText(String text) {
    }

    @Override
    public void showCameraPreview() {
    }

    /**
     * Timer hook with the connected duration and times; empty here.
     */
    @Override
    public void onTick(long connectedDuration, long startTime, long endTime) {
    }

    /**
     * Called from quitMeet2 when the host activity is LiveMeetActivity, after the manager is told
     * of the quit and before the meet-ended broadcast.
     */
    protected abstract void onMeetFinishing();

    /**
     * Host-change hook called by setScreenShareEnabled and showParticipantList; empty here.
     */
    @Override
    public void onHostChanged(boolean isHost) {
    }

    @Override
    public void showErrorCode(int code, String message) {
    }

    /**
     * Session transitions handled by handleSessionStateChange; the int passed to each constant is
     * not kept.
     */
    protected enum SessionStateChange {
        kSessionStateChangeVideoJoined(0),
        kSessionStateChangeVideoLeft(1),
        KSessionStateChangeSharingJoined(2),
        KSessionStateChangeSharingLeft(3);

        SessionStateChange(int value) {
        }
    }

    /**
     * Binder and folder the user saved into, held until onDestroy broadcasts them once through
     * notifyMeetFilesSaved.
     */
    private class PendingMeetFiles {
        private final UserBinder target;
        private final BinderFolder parent;

        PendingMeetFiles(UserBinder target, BinderFolder parent) {
            this.target = target;
            this.parent = parent;
        }

        void save() {
            notifyMeetFilesSaved(target, parent);
        }
    }
}
