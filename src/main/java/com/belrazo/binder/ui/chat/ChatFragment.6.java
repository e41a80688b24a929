package com.belrazo.binder.ui.chat;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.belrazo.binder.selectbinder.ForwardBinderFragment;
import com.belrazo.binder.framework.branding.BrandingColorManager;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.framework.mvp.MvpPresenter;
import com.belrazo.binder.framework.share.ResourceShareManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FeedResource;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.common.dialog.AlertDialogFragmentBuilder;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.files.FilesPresenter;
import com.belrazo.binder.ui.files.browse.BinderFilesFragment;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.FileShareUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreManager;
import com.belrazo.core.UserCapabilities;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;
import org.parceler.Parcels;
import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.Callback,
        View.OnTouchListener, FlowController.FlowListener, EmojiPanel.OnEmojiClickListener,
        EmojiPicker.OnEmojiPickerListener, ChatRetryHelper.OnResendClickListener, AcdStatusHelper.StatusListener {
    private TextView newMessageBadge;
    private LinearLayout newMessageBadgeLayout;
    private LinearLayout bottomLayout;
    private View headerView;
    private View chatControlLayout;
    private TodoConversationListener conversationListener;
    private Button sendButton;
    private View recordLayout;
    private AlphaAnimation blinkAnimation;
    private FlowController flowController;
    private TextView inactiveText;
    private BrandingImageView brandingLogo;
    private ChatControllerImpl chatController;
    private TextView placeholderText;
    private TextView titleText;
    private LinearLayout attachPanelSub;
    private ImageView avatarView;
    private RelativeLayout contentLayout;
    private CheckableImageButton emojiButton;
    private View emptyStateView;
    private View emptyPlaceholderView;
    private View tipView;
    private View inactiveView;
    private BrandingImageButton addButton;
    private ChatRetryHelper retryHelper;
    private ImageButton recordButton;
    private LinearLayout attachPanel;
    private View headerEmptyView;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment chatButtonsFragment;
    private AcdStatusHelper acdStatusHelper;
    private ListView listView;
    private boolean isRecording;

    private int inputMode = 2;

    private BinderFile currentBinder = null;
    private Page currentUser = null;
    private Feed currentFeed = null;
    private String currentText = null;

    private Feed pendingFeed = null;

    /**
     * This is the running total shown on the new-message badge.
     */
    private int currentCount = 0;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private void showDeleteSignFileDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Dlg_title_delete_file);
        String message = ApplicationDelegate.getString(R.string.Msg_delete_sign_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        // The object and item ids travel in the dialog extras, so the click callback on this
        // fragment can find which file to delete. The dialog tag tells the callers apart.
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.build(), "delete_sign_file_dlg");
    }

    private void toggleAttachPanel() {
        if(attachPanel == null || addButton == null) {
            return;
        }

        // The keyboard is hidden in both directions, because both panels take its place.
        AppUtils.hideKeyboard(messageInput.getContext(), messageInput);
        // A selected add button means the panel is being opened. Opening it unchecks the emoji
        // button and closes the emoji sub-panel, so only one panel shows at a time.
        if(addButton.isSelected()) {
            messageInput.requestFocus();
            attachPanel.setVisibility(View.VISIBLE);
            if(attachPanelSub != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                attachPanelSub.setVisibility(View.GONE);
            }
        } else {
            attachPanel.setVisibility(View.GONE);
            // This lets the import buttons react to the panel closing.
            if(chatButtonsFragment != null) {
                chatButtonsFragment.onPanelHidden();
            }
        }
    }

    private void showCallBackDialog(Member member) {
        if (member == null) {
            return;
        }
        // There is no call-back dialog for your own missed call.
        if (member.isMyself()) {
            return;
        }
        AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder(getActivity());
        String title = ApplicationDelegate.getString(R.string.You_are_about_to_make_a_call);
        String message = ApplicationDelegate.formatString(R.string.You_are_about_to_call_back,
                ContactNameUtils.getDisplayName(member));
        builder.setTitle(title);
        builder.setMessage(message);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", member.getObjectId());
        bundle.putString("itemId", member.getId());
        builder.setExtras(bundle);
        builder.setPositiveButton(R.string.Call, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }

    private void showBinderFiles() {
        UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), BinderFilesFragment.class,
                super.getArguments());
    }

    private void forwardToFlow(DecoratedFeed decoratedFeed) {
        // The flow controller is created lazily. The second check covers initialization that
        // leaves it null.
        if(flowController == null) {
            initFlowHelper();
        }
        if(flowController != null) {
            flowController.showFlow(decoratedFeed);
        }
    }

    private void showRetryDialog(UserBinder userBinder, int errorCode) {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        // Code 3000 gets the no-connection wording, and every other code gets the generic one.
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChatFeedView) ChatFragment.this.presenter).retry(ChatFragment.this.retryHelper.retryTarget);
                    }
                }).show();
    }

    private void onAvatarLongClick(DecoratedFeed decoratedFeed, View view) {
        // Long-clicks are ignored while recording.
        if (decoratedFeed != null && !isRecording) {
            ChatControllerImpl controller = chatController;
            // A listener registered on the chat controller takes over the long-click entirely. The
            // default mention and record-layout handling is then skipped.
            if (controller != null && controller.getMemberAvatarLongClickedActionListener() != null) {
                Member member = decoratedFeed.getFeed().getCreator();
                chatController.getMemberAvatarLongClickedActionListener().onAction(view, new UserImpl(member));
                return;
            }
            // Long-clicking someone else's avatar mentions them. Your own avatar only reveals the
            // input area.
            if (!decoratedFeed.isMine()) {
                mentionFeedCreator(decoratedFeed.getFeed());
            }
            bottomLayout.setVisibility(View.VISIBLE);
            // The record control replaces the send button only outside edit mode and when voice is
            // enabled.
            if (!isInEditMode() && isVoiceEnabled()) {
                recordLayout.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                recordButton.setImageResource(R.drawable.chat_action_record);
            }
        }
    }

    private void showChatDetails() {
        UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), ChatDetailsFragment.class,
                super.getArguments());
    }

    private void showMessagingInactiveDialog() {
        new TintedAlertDialogBuilder(getContext())
                .setTitle(ApplicationDelegate.getString(R.string.Messaging_Inactive))
                .setMessage(ApplicationDelegate.getString(R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation))
                .setNegativeButton(ApplicationDelegate.getString(R.string.Dismiss), null)
                .show();
    }

    private void openRecordingPage(Feed feed) {
        if (feed == null) {
            return;
        }
        openFeedPage(feed, PageType.RECORDING_PAGE);
    }

    // States 101..104 select the record button's look: 101/102 idle, 103 highlighted, 104 recording.
    private void updateRecordButton(int state) {
        if (recordButton == null) {
            return;
        }
        switch (state) {
            case 101:
            case 102:
                recordButton.setBackgroundDrawable(null);
                // When idle, the tint follows the enabled state: primary color if enabled,
                // disabled color otherwise.
                if (recordButton.isEnabled()) {
                    recordButton.setColorFilter(BrandingColorManager.getInstance().getPrimaryColorFilter());
                } else {
                    recordButton.setColorFilter(BrandingColorManager.getInstance().getDisabledColorFilter());
                }
                recordButton.setImageResource(R.drawable.chat_action_record);
                break;
            case 103: {
                recordButton.setImageResource(R.drawable.chat_action_record);
                // Highlight draws a primary-tinted circle behind the icon and switches the icon to
                // the contrast tint so it stays visible.
                Drawable background = getResources().getDrawable(R.drawable.blue_circle_bg);
                background.setColorFilter(BrandingColorManager.getInstance().getPrimaryColorFilter());
                recordButton.setBackgroundDrawable(background);
                recordButton.setColorFilter(BrandingColorManager.getInstance().getContrastColorFilter());
                break;
            }
            case 104:
                recordButton.setImageResource(R.drawable.chat_record_stop);
                recordButton.setBackgroundDrawable(null);
                // While recording, tint and background are cleared and the stop icon shows.
                recordButton.setColorFilter(null);
                break;
            default:
                break;
        }
    }

    private void startBlinkAnimation() {
        // The avatar fades from opaque to clear over 500 ms and then reverses, repeating forever:
        // one full blink every second. Each call replaces the stored animation.
        blinkAnimation = new AlphaAnimation(1.0F, 0.0F);
        blinkAnimation.setDuration(500L);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(blinkAnimation);
    }

    private void startEditComment(DecoratedFeed decoratedFeed, Comment comment) {
        // An edit cannot coexist with a pending reply, so the reply is cleared first.
        clearReply();
        Feed feed = currentFeed = decoratedFeed.getFeed();
        // Editing needs the text input, so mode 0 is switched away from before the input is made
        // visible.
        if (inputMode == 0) {
            toggleInputMode();
        }
        setInputVisible(true);
        if (feed != null && messageInput != null && comment != null) {
            currentText = CommentUtils.getCommentText(comment);
            updateSendButton(true);
            messageInput.setText(currentText);
            // This puts the caret at the end of the existing comment text.
            messageInput.setSelection(currentText.length());
            // Focus and keyboard are requested 200 ms later, so they run after the input has been
            // made visible above.
            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.messageInput.requestFocus();
                    AppUtils.showKeyboard(ChatFragment.this.messageInput.getContext(), ChatFragment.this.messageInput);
                }
            }, 200L);
        }
    }

    private void showContentLayout(boolean show) {
        if (placeholderText != null) {
            placeholderText.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void openResourceFile(Feed feed, Integer index) {
        FeedResource resource = getResource(feed, index);
        // A missing resource is logged and nothing opens. A resource without a file is ignored
        // silently.
        if (resource == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }
        BinderFile file = resource.getFile();
        if (file != null) {
            ActivityNavigator.openBinderFile(getActivity(), feed.getBinderObject(), file);
        }
    }

    private void showShareTipsBubble(View anchor) {
        try {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_share_content, null);
            FteBubble bubble = (FteBubble) contentView.findViewById(R.id.bubble_layout);
            BubblePopupWindow popup = new BubblePopupWindow(contentView, bubble);
            popup.setCancelOnTouch(true);
            popup.setCancelOnTouchOutside(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The tip is shown only once
                    SharedPrefsUtils.putPreference(ApplicationDelegate.getAppContext(), "sharing_content_tips", Boolean.FALSE);
                }
            });
            // The arrow is pulled 15 dp left and 30 dp up from the anchor.
            popup.showArrowTo(anchor, new RelativePos(2, 1),
                    -UiUtils.dpToPx(ApplicationDelegate.getAppContext(), 15.0F),
                    -UiUtils.dpToPx(ApplicationDelegate.getAppContext(), 30.0F));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEmailResourceShare(Feed feed, int index) {
        if (feed == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        // Email sharing needs the related object, and feeds without one are ignored silently.
        if (feed.getRelatedObject() == null) {
            return;
        }
        shareResourceByEmail(feed, getResource(feed, index));
    }

    private void showDeleteTodoDialog(Feed feed, String tag) {
        if (feed == null) {
            return;
        }
        AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Confirm);
        String message = ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        // Same extras as the other delete dialog; the caller's tag decides how the click is
        // handled.
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.build(), tag);
    }

    @Override
    public void onMoveFailed() {
        UiUtils.showToast(ApplicationDelegate.getAppContext(), R.string.Failed_to_move);
    }

    @Override
    public void onResendInvitation(View v) {
        if(chatController != null && chatController.getResendInvitationActionListener() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The view is tagged with this fragment before it is handed to the listener. The
            // arguments must contain a "UserBinderVO" parcel.
            v.setTag(this);
            chatController.getResendInvitationActionListener().onAction(v, userBinderVO.toUserBinder());
        }
    }

    @Override
    public void updateMessagingState(boolean enabled, boolean deactivated, boolean suspended) {
        if (!deactivated && !suspended) {
            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
            if (chatControlLayout != null) {
                UserCapabilities capabilities = CoreManager.getInstance().getUserCapabilities();
                // Meet/call controls appear only when messaging is enabled and the user has meet
                // or call capability. Deactivated or suspended states always hide them.
                boolean showControls = enabled && (capabilities.isMeetEnabled() || capabilities.isCallEnabled());
                chatControlLayout.setVisibility(showControls ? View.VISIBLE : View.GONE);
            }
        } else {
            if (inactiveView != null) {
                inactiveView.setVisibility(View.VISIBLE);
            }
            if (deactivated) {
                if (inactiveText != null) {
                    inactiveText.setGravity(Gravity.CENTER);
                    inactiveText.setText(ApplicationDelegate.getString(R.string.This_conversation_was_deactivated));
                }
                if (brandingLogo != null) {
                    brandingLogo.setVisibility(View.GONE);
                }
            } else {
                if (inactiveText != null) {
                    inactiveText.setGravity(Gravity.CENTER_VERTICAL);
                    inactiveText.setText(ApplicationDelegate.getString(R.string.Messaging_temporarily_inactive));
                }
                if (brandingLogo != null) {
                    brandingLogo.setVisibility(View.VISIBLE);
                }
            }
            if (chatControlLayout != null) {
                chatControlLayout.setVisibility(View.GONE);
            }
        }
        // This records whether the attach panel was visible before this call, and the add button's
        // selected state is set from that value. A hidden panel is never shown here, and a visible
        // one is hidden when messaging is disabled.
        boolean attachPanelVisible;
        if (attachPanel != null) {
            attachPanelVisible = attachPanel.getVisibility() == View.VISIBLE;
            if (attachPanelVisible) {
                attachPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        } else {
            attachPanelVisible = false;
        }
        if (addButton != null) {
            addButton.setEnabled(true);
            addButton.setSelected(attachPanelVisible);
        }
        if (!enabled) {
            clearReply();
        }
        updateSendButton(false);
    }

    @Override
    public void hideTipView() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void shareFeed(Feed feed, String type, String label, String extra) {
        // The presenter gets the first chance to handle the share. The shared manager is used only
        // if interceptShare returns false.
        MvpPresenter presenter = this.presenter;
        if (presenter != null && !((ChatFeedView) presenter).interceptShare(type, label, extra)) {
            // ResourceShareManager is a singleton, so it is reset before being configured.
            // Otherwise state from an earlier share would leak into this one.
            ResourceShareManager.getInstance().reset();
            // This cast requires the presenter to also implement FilesPresenter.
            ResourceShareManager.getInstance().setFilesPresenter((FilesPresenter) this.presenter);
            ResourceShareManager.getInstance().setActivity(getActivity());
            ResourceShareManager.getInstance().setTarget(feed.getShareTarget());
            // Restricted feeds start the share with the first flag false.
            ResourceShareManager.getInstance().start(!feed.isRestricted(), false, type, 2);
        }
    }

    @Override
    public void showReloadFailedDialog(int errorCode) {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        // Only error code 3000 gets a title and message. Any other code shows a dialog with just
        // Dismiss and Retry.
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the presenter, so Retry checks it for null first.
                        if (ChatFragment.this.presenter != null) {
                            ((ChatFeedView) ChatFragment.this.presenter).reload();
                        }
                    }
                }).show();
    }

    @Override
    public void shareFile(BinderFile file, List<Page> pages, String type, String label, String extra) {
        MvpPresenter presenter = this.presenter;
        if (presenter != null && !((ChatFeedView) presenter).interceptShare(type, label, extra)) {
            ResourceShareManager.getInstance().reset();
            ResourceShareManager.getInstance().setFilesPresenter((FilesPresenter) this.presenter);
            ResourceShareManager.getInstance().setActivity(getActivity());
            FileShareUtils.shareFile((FilesPresenter) this.presenter, file, type);
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed decoratedFeed) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        playNext(decoratedFeed);
    }

    @Override
    public void updateBoard(Board board, boolean blank) {
        if (board != null) {
            if (emptyStateView != null) {
                emptyStateView.setVisibility(board.isEmpty() ? View.VISIBLE : View.GONE);
            }
            // A non-empty board returns here, so the ACD status helper below is notified only for
            // empty or null boards.
            if (!board.isEmpty()) {
                return;
            }
            if (!presenter.isFullyLoaded()) {
                // The header count check keeps the empty header from being added twice. The header
                // view is inflated once and reused after that.
                if (listView != null && listView.getHeaderViewsCount() < 1) {
                    if (headerEmptyView == null) {
                        headerEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_chat_header_empty_view, null);
                    }
                    listView.addHeaderView(headerEmptyView);
                }
            }
            else {
                if (emptyPlaceholderView != null && emptyPlaceholderView.getVisibility() != View.VISIBLE) {
                    emptyPlaceholderView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (acdStatusHelper != null) {
            acdStatusHelper.onAcdStatusChanged(board, blank);
        }
    }

    public void toggleAttachButton() {
        if(addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    @Override
    public void onMoveSuccess(UserBinder binder) {
        UiUtils.showToast(ApplicationDelegate.getAppContext(), R.string.Move_successfully);
    }

    @Override
    public void updateNewMessageCount(boolean isShow, int count) {
        if (newMessageBadgeLayout != null) {
            newMessageBadgeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        if (newMessageBadge != null) {
            if (isShow) {
                // The badge shows a running total: each call with isShow adds count, so calls with
                // 2 and then 3 display 5 new messages. The total resets only when the badge is
                // hidden, and only if the badge view exists.
                currentCount += count;
                String text = getString(R.string._New_Messages, currentCount);
                newMessageBadge.setText(text);
            } else {
                currentCount = 0;
            }
        }
    }

    @Override
    public void setPendingFeed(Feed feed) {
        pendingFeed = feed;
    }

    @Override
    public void onCopyFinished(UserBinder binder, boolean inBackground) {
        // The toast is shown for every copy. Follow-up navigation happens only for foreground
        // copies.
        UiUtils.showToast(ApplicationDelegate.getAppContext(), R.string.Copied_Successfully);
        if(!inBackground) {
            // A host copy listener takes precedence and stops the built-in jump.
            if(chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
                return;
            }
            // Jumping to the copy target also requires the feature flag.
            if(conversationListener != null && FeatureFlags.getInstance().getBoolean(R.bool.enable_jump_after_copy_resource)) {
                conversationListener.onCopyTarget(binder);
            }
        }
    }

    public void openForwardBinder(TodoItem2 todoItem) {
        if (todoItem != null && presenter != null) {
            ((ChatFeedView) presenter).setForwardTodo(todoItem);
            Bundle bundle = new Bundle();
            // These arguments open the binder picker to choose a forward target. The current
            // binder is hidden, and creating a binder depends on the feature flag.
            bundle.putInt("page_choice_mode", 1);
            bundle.putBoolean("show_create_binder", FeatureFlags.getInstance().getBoolean(R.bool.enable_create_binder));
            bundle.putBoolean("show_current_binder", false);
            bundle.putInt("action_id", 115);
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
        }
    }

    @Override
    public void scrollToTime(long time) {
        if (presenter != null) {
            ((ChatFeedView) presenter).scrollToTime(time);
        }
    }
}
