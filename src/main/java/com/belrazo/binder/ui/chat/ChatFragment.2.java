package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FeedTarget;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.transaction.TransactionListFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.VoiceRecordPopup;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.parceler.Parcels;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.ListListener, View.OnTouchListener, FlowController.FlowListener, EmojiListener.Callback, EmojiPicker.PickerListener, ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.AcdStatusListener {
    private static final String TAG = "chat_fragment";

    /**
     * Maximum recording length in milliseconds (59.8 s), checked on each timer tick against the
     * time since pendingTime.
     */
    private static final long RECORDING_ALERT_LIMIT = 59800;
    private EmojiconAutoMentionedTextView messageInput;
    private FlexibleRichTextView richTextView;
    private Button sendButton;

    private ListView listView;

    private LinearLayout bottomLayout;
    private LinearLayout actionLayout;

    private ChatFeedAdapter messageAdapter;

    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private FlowController flowController;

    private ImageButton recordButton;
    private BrandingImageButton sendButton2;
    private ImageView emptyImage;

    private TextView titleText;
    private RelativeLayout contentLayout;
    private LinearLayout attachPanel;
    private TextView inactiveText;
    private View inputDivider;
    private CheckableImageButton emojiButton;
    private LinearLayout attachPanelSub;

    private VoiceRecordPopup recordingControl;

    private BrandingImageButton addButton;

    private ImageView avatarView;

    private ChatClientPendingViewModel pendingViewModel;
    private TodoConversationListener conversationListener;

    private Map<Member, Long> entityTimestamps = new HashMap<>();

    private View overlayView;

    private boolean isRecording;
    private boolean isRecording2;
    /**
     * Input mode read by updateInputHint; see that method for the values.
     */
    private int inputMode = 2;

    private AlphaAnimation blinkAnimation;

    private boolean isRecordLocked = false;
    private boolean isTapHandled = false;
    private boolean editing = false;

    private boolean hasMore = false;

    /**
     * Start time of the current recording in milliseconds; 0 means it is not set yet.
     */
    private long pendingTime = 0;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    // 0: recording timer tick, 2: reload feeds, 3 and 4: reset the voice input state
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    long currentTime = System.currentTimeMillis();
                    // A pendingTime of 0 means no start has been taken yet, so the first tick
                    // records the current time as the start.
                    if (pendingTime == 0) {
                        pendingTime = currentTime;
                    }

                    long executeTime = currentTime - pendingTime;
                    // Once the elapsed time reaches the limit, recording ends on this tick. For
                    // example, pendingTime 1000 and now 60800 gives 59800, which stops it. The
                    // non-default input style also has its recording control finish before the
                    // shared stop.
                    if (executeTime >= RECORDING_ALERT_LIMIT) {
                        if (!isDefaultInputStyle()) {
                            recordingControl.dismiss();
                        }
                        stopRecording();
                    } else {
                        // The tick re-posts itself every 200 ms only while isRecording2 is set.
                        // stopRecording clears that flag, which ends the loop.
                        if (isRecording2) {
                            if (isDefaultInputStyle()) {
                                if (titleText != null) {
                                    titleText.setText(DurationFormatUtils.formatDuration(executeTime, "m:ss"));
                                }
                            }
                            sendMessageDelayed(obtainMessage(0), 200);
                        }
                    }
                    break;
                case 2: {
                    ((ChatFeedView) presenter).reloadFeeds(true);
                    break;
                }
                // Clears the voice state and goes back to text input. Also removes any other
                // pending copies of this message.
                case 3: {
                    timerHandler.removeMessages(3);
                    isRecording = false;
                    isRecordLocked = false;
                    isTapHandled = false;
                    boolean editing = (isRecording || isRecordLocked);
                    if (!editing) {
                        onTextOrVoiceToggled(false);
                    }
                    break;
                }
                // If the recording is locked, the state is left alone. Otherwise any active
                // recording is stopped and input goes back to text.
                case 4:
                    timerHandler.removeMessages(4);
                    if (isRecordLocked) {
                        return;
                    }
                    if (isRecording2) {
                        stopRecording();
                    }
                    isRecording = false;
                    isRecordLocked = false;
                    isTapHandled = false;

                    onTextOrVoiceToggled(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void stopRecording() {
        Log.d(TAG, "stopRecording");
        ChatRecordingStatus.getInstance().setRecording(false);
        // The orientation stays locked while a flow is active. It is released here only when there
        // is no active flow.
        if (flowController != null && !flowController.isActive()) {
            AppUtils.lockOrientation(false, getActivity());
        }
        // Cleared before the upload so that any tick already queued stops re-posting and doesn't
        // call stopRecording a second time.
        isRecording2 = false;
        uploadRecording2();
        setInactiveVisibility(false);

        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }

        // Posted so the scroll runs after the list has handled the current changes, landing on the
        // last item.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }
        });
    }

    private void onTextOrVoiceToggled(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (recordButton == null) {
            return;
        }
        if (!isClicked) {
            editing = false;

            if (isDefaultInputStyle()) {
                bottomLayout.setVisibility(View.VISIBLE);
                // Drops any queued revert so it can't fire after text input is already back.
                timerHandler.removeMessages(3);
                updateRecordButton(101);
            } else {
                inputDivider.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                recordButton.setImageResource(R.drawable.chat_action_record);
            }
        } else {
            // Voice input is refused while a meeting is using audio. isTapHandled is reset so the
            // next tap starts fresh.
            if (LiveMeetManager.isMeetStarted() && LiveMeetManager.getInstance().isAudioInUse()) {
                MXAlertDialog.showAlert(BinderAppManager.getTopActivity(), BinderAppManager.getString(R.string.Concurrent_Audio_Device), null);
                isTapHandled = false;
                return;
            }

            editing = true;

            if (isDefaultInputStyle()) {
                bottomLayout.setVisibility(View.INVISIBLE);
                updateRecordButton(102);
                // For a handled tap, message 3 brings the input back to text after 3 s unless it
                // is removed first.
                if (isTapHandled) {
                    timerHandler.sendEmptyMessageDelayed(3, 3000);
                }
            } else {
                inputDivider.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                recordButton.setImageResource(R.drawable.keyboard_emoji);
            }
            if (inactiveText != null) {
                inactiveText.setVisibility(isTapHandled ? View.VISIBLE : View.GONE);
            }

            // hide attach sub panel
            if (attachPanelSub != null) {
                // Simulating a click lets the button's own handling uncheck it and hide the emoji
                // panel.
                if (emojiButton != null && emojiButton.isChecked()) {
                    emojiButton.performClick();
                }
            }
        }
    }

    private void updateInputHint() {
        // Modes: 0 is a to-do item, 1 is a silent message, and 2 is a plain message (the initial
        // value). Any other value leaves the hint unchanged.
        switch (inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Add_a_To_Do_item_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppManager.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_a_silent_message_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppManager.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_message);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    private void resetRecordSlide(float xDif) {
        // Both containers move back by the same offset before the overlay is realigned.
        slideContainers(xDif, xDif);

        //re-align the overlay view
        alignRecordOverlay();

        emptyImage.setVisibility(View.VISIBLE);
    }

    private void slideContainers(float recordTempDif, float messageTempDif) {
        float newX = recordButton.getX() - recordTempDif;
        // The record button's x is clamped to [0, screen width - button width]. For example, a
        // 1080 px screen and a 120 px button allow x up to 960. The message container is not
        // clamped.
        if (newX < 0f) {
            newX = 0f;
        } else if (newX > (AppUtils.getScreenSize(getActivity())[0] - recordButton.getWidth())) {
            newX = AppUtils.getScreenSize(getActivity())[0] - recordButton.getWidth();
        }

        float newX2 = contentLayout.getX() - messageTempDif;

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat((Object) contentLayout, "x", contentLayout.getX(), newX2);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat((Object) recordButton, "x", recordButton.getX(), newX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator, objectAnimator2);
        // A duration of 0 applies the new positions at once while still going through the
        // animator.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void slideMessageContainer(float tempDif) {
        float newX = contentLayout.getX() - tempDif;

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat((Object) contentLayout, "x", contentLayout.getX(), newX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator2);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void switchBinder(UserBinder binder) {
        // The old presenter is detached and cleaned up before being replaced, so it stops
        // delivering to this view.
        if (presenter != null) {
            ((ChatFeedView) presenter).detachView();
            presenter.cleanup();
            presenter = null;
        }
        // The pickers read "UserBinderVO" from the arguments, so it must describe the new binder.
        if (getArguments() != null) {
            // update user binder
            UserBinderVO userBinderVO = UserBinderVO.fromUserBinder(binder);
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        presenter = new ChatPresenter2();
        ((ChatFeedView) presenter).bindBinder(binder);
        presenter.setActive(true);

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(), "ChatController");
        // When no controller is registered under this binder id, chatConfig keeps its previous
        // value.
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        PendingViewModelFactory viewModelFactory = new PendingViewModelFactory(ChatClientPendingViewModel.forBinder(binder.getBoardId()));
        // The ViewModel is scoped to the activity. If one of this class already exists there, get
        // returns it and the factory is not used.
        pendingViewModel = ViewModelProviders.of(getActivity(), viewModelFactory).get(ChatClientPendingViewModel.class);
        pendingViewModel.load();

        // The view is attached last, once the presenter, controller and pending model all refer to
        // the new binder.
        if (presenter != null) {
            ((ChatFeedView) presenter).attachView(this);
        }
    }

    private void openFileDetails(final BinderFile file) {
        if (presenter != null) {
            ((ChatFeedView) presenter).openFile(file, null);
        }
    }

    private void dismissFlowAndKeyboard() {
        if (flowController != null) {
            flowController.dismiss();
        }
        // Unlike stopRecording, this releases the orientation lock whatever the flow state.
        AppUtils.lockOrientation(false, getActivity());
    }

    private void onEntityAction(Feed feed, FeedTarget target) {
        if (presenter != null) {
            ((ChatFeedView) presenter).handleEntityAction(feed, target);
        }
    }

    private void toggleEmojiPanel() {
        if (attachPanelSub == null || emojiButton == null) {
            return;
        }

        // The emoji panel and the keyboard are exclusive. Showing the panel also closes the attach
        // panel, and unchecking brings the keyboard back.
        if (emojiButton.isChecked()) {
            AppUtils.hideKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            attachPanelSub.setVisibility(View.VISIBLE);
            // hide attach panel if is showing
            if (attachPanel != null && addButton != null && addButton.isSelected()) {
                addButton.setSelected(false);
                attachPanel.setVisibility(View.GONE);
            }
        } else {
            AppUtils.showKeyboard(messageInput.getContext(), messageInput);
            attachPanelSub.setVisibility(View.GONE);
        }
    }

    private void showCopyToFolderPicker(Feed feedItem, List<BinderFile> files, List<Page> pages) {
        if (feedItem == null) {
            return;
        }

        Bundle arg = new Bundle();
        arg.putString("sourceBoardId", getBinderId());
        arg.putInt("action_module", 2);
        String tag;
        // The copy action and the files are set only when there are files. Otherwise the picker
        // opens without them.
        if (files != null && !files.isEmpty()) {
            arg.putString("action_type", "action_copy_feed_resource");
            arg.putInt("action_id", 124);
            if (presenter != null) {
                ((ChatFeedView) presenter).setCopyFiles(files);
            }
        }
        arg.putBoolean("only_show_folders", true);
        arg.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        arg.putBoolean("show_current_binder", isPresenterActive());
        arg.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // When the presenter allows choosing a binder, the binder picker opens. Otherwise it jumps
        // straight to folder selection.
        if (presenter != null && ((ChatFeedView) presenter).canSelectBinder()) {
            tag = SelectBinderFragment.class.getName();
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                    tag, arg, "select_binder_fragment");
        } else {
            arg.putBoolean("arg_jump_to_select_folder_fragment", true);
            tag = SelectFilesFragment.class.getName();
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                    tag, arg, SelectFilesFragment.TAG);
        }
    }

    private void openBinderPicker() {
        Bundle args = new Bundle();
        args.putString("binderId", getBinderId());
        UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), TransactionListFragment.class.getName(), args);
    }

    private void showMoveFilePicker(final BinderFile file) {
        if (file == null) {
            return;
        }
        Bundle arg = new Bundle();
        arg.putString("sourceBoardId", getBinderId());
        arg.putBoolean("only_show_folders", true);
        arg.putInt("action_module", 2);
        arg.putString("action_type", "action_move_files");
        arg.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // Only the file's item id and object id are passed to the picker.
        EntityVO entityVO = new BinderFileVO();
        entityVO.setItemId(file.getId());
        entityVO.setObjectId(file.getObjectId());
        arg.putParcelable("entity", Parcels.wrap(entityVO));
        arg.putInt("action_id", 126);
        arg.putBoolean("arg_jump_to_select_folder_fragment", true);
        final String tag = SelectFilesFragment.class.getName();
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                tag, arg, SelectFilesFragment.TAG);
    }

    private void showChatMode() {
        if (messageAdapter != null) {
            messageAdapter.setMode(ChatListHelper.Mode.CHAT);
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void hideChatMode() {
        if (messageAdapter != null) {
            messageAdapter.setMode(ChatListHelper.Mode.NONE);
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void openFirstFeedItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        FileReferences pageList = feed.getFileReferences();
        if (pageList == null || pageList.isDeleted()) {
            return;
        }

        List<EntityBase> files = pageList.getEntities();
        if (files == null || files.isEmpty()) {
            return;
        }

        // Only one item is opened: the first page that isn't deleted, or the first BinderFile,
        // whichever comes first. Other entity types are skipped, and BinderFiles aren't checked
        // for deletion.
        for (EntityBase entity : files) {
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (page.isDeleted()) {
                    continue;
                }
                openPageByType(feed, pageType, page);
                break;
            } else {
                if (entity instanceof BinderFile) {
                    openPageByType(feed, pageType, (BinderFile) entity);
                    break;
                }
            }
        }
    }

    private void openFeedEntityItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }

        EntityBase entity = flow.getEntity();
        if (entity == null) {
            return;
        }

        if (entity instanceof Page) {
            Page page = (Page) entity;
            if (page.isDeleted()) {
                return;
            }
            openPageByType(feed, pageType, page);
        } else if (entity instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) entity;
            if (signatureFile.isDeleted()) {
                return;
            }
            Board board = feed.getBoard();
            ActivityNavigator.openSignatureFile(getContext(), board, signatureFile, false);
        } else if (entity instanceof BinderFile) {
            openPageByType(feed, pageType, (BinderFile) entity);
        }
    }

    private void openFirstSubItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        ReferencingFile pageList = feed.getReferencingFile();
        if (pageList == null || pageList.isDeleted()) {
            return;
        }

        List<EntityBase> files = pageList.getEntities();
        if (files == null || files.isEmpty()) {
            return;
        }

        // Uses the same selection rule as openFirstFeedItem, but over the referencing file's
        // entities.
        for (EntityBase entity : files) {
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (page.isDeleted()) {
                    continue;
                }
                openPageByType(feed, pageType, page);
                break;
            } else {
                if (entity instanceof BinderFile) {
                    openPageByType(feed, pageType, (BinderFile) entity);
                    break;
                }
            }
        }
    }

    private void openItemTarget(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        // Targets are tried in order: page position, then a comment position on the flow, then the
        // target entity when there is no page group, and last the first undeleted page.
        if (feed.getPagePosition() != null) {
            Page page = feed.getPagePosition().getPage();
            if (page != null) {
                openPageByType(feed, pageType, page);
                return;
            }
        }
        // then check the comment position attached to the flow
        if (feed.getFlow() != null && feed.getFlow().getEntity() != null &&
                feed.getFlow().getEntity() instanceof CommentPosition) {
            Page page = ((CommentPosition) feed.getFlow().getEntity()).getPage();
            if (page != null) {
                openPageByType(feed, pageType, page);
                return;
            }
        }
        if (feed.getPageGroup() == null) {
            openPageByType(feed, pageType, feed.getTargetEntity());
            return;
        }
        // otherwise open the first page of the feed that is not deleted
        List<Page> pages = feed.getPages();
        Page entityPage = null;
        if (pages != null) {
            // When no undeleted page exists, entityPage ends as the last element examined, which
            // may be deleted or null. It is null when pages is null or empty.
            for (int i = 0; i < pages.size(); i++) {
                entityPage = pages.get(i);
                if (entityPage == null) {
                    continue;
                }
                if (!entityPage.isDeleted()) {
                    break;
                }
            }
        }
        openPageByType(feed, pageType, entityPage);
    }

    private void toggleFavorite(Feed feed) {
        if (presenter != null) {
            ((ChatFeedView) presenter).setFavorite(feed, !feed.isFavorite());
        }
    }

    private void notifyEntityChanged(Object entity) {
        if (conversationListener != null) {
            conversationListener.onTodoChanged((TodoItem2) entity);
        }
    }

    private void applyItemUpdate(final DecoratedFeed item, PlayState status) {
        // Ignored when the item or its playback is null.
        if (item != null && item.getPlayback() != null) {
            item.getPlayback().setState(status);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshSelectedItem(final DecoratedFeed param) {
        DecoratedFeed feedData = messageAdapter.findItem(param);
        // The flow opens only when the item is still in the adapter with the same feed id.
        // Otherwise the orientation is unlocked unless a recording is running. messageAdapter must
        // be non-null here.
        if (feedData != null && param != null) {
            Feed feed = feedData.getFeed();
            Feed paramFeed = param.getFeed();
            if (TextUtils.equals(feed.getFeedId(), paramFeed.getFeedId())) {
                forwardToFlow(feedData);
                return;
            }
        }
        if (!isRecording2) {
            AppUtils.lockOrientation(false, getActivity());
        }
    }

}
