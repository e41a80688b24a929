package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.card.MaterialCardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.emoji.Emojicon;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.parceler.Parcels;

public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.ItemListener,
        View.OnTouchListener, FlowController.Callback, EmojiListener.OnEmojiconClickedListener,
        EmojiPicker.OnEmojiconBackspaceClickedListener,
        ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.Listener {

    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private ChatFeedAdapter messageAdapter;
    private View headerView;
    private View footerView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView transactionText;
    private BrandingImageButton addButton;
    private EmojiconAutoMentionedTextView messageInput;
    private View bottomView;
    private View overlayView;
    private View noticeView;
    private FlexibleRichTextView pendingInvitesText;
    private LinearLayout attachPanelSub;
    private LinearLayout attachPanel;
    private CheckableImageButton emojiButton;
    private MentionListAdapter binderSession;
    private CommonDialog commonDialog;
    private ChatConfig chatConfig;
    private FlowController flowController;
    private MaterialCardView headerCard;
    private ChatClientPendingHolder chatPresenter;

    private View emptyStateView;
    private ImageView avatarView;
    private TextView titleText;
    private boolean isRecordLocked = false;
    private int inputMode = 2;
    private long lastTimestamp = 0;
    private Handler handler;
    private BinderFile currentBinder = null;
    private Feed currentFeed = null;
    private String currentText = null;
    private boolean isRecording;
    private boolean addFileEnabled = true;
    private Feed pendingFeed = null;
    private long pendingTime = 0;
    private boolean needsScrollToSelection = false;
    private DecoratedFeed recordingVO;
    private TodoConversationListener conversationListener;
    private boolean isRecordingStarted;
    private float touchDownY;

    @Override
    public void refreshAdapter() {
        if (messageAdapter != null) {
            // In read-only mode, hidden items are removed before the list is redrawn.
            if (presenter.isReadOnly()) {
                messageAdapter.removeHiddenItems();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showBinderHeader(Board binder) {
        if (presenter.shouldShowHeader()) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_chat_header_view, null);
            listView.addHeaderView(headerView);
            emptyStateView = headerView.findViewById(R.id.pending_space);
            headerCard = (MaterialCardView) headerView.findViewById(R.id.card_mx_chat_header);
            richTextView = (FlexibleRichTextView) headerView.findViewById(R.id.tv_chat_header_description);
            // A configured color of 0 means none is set. The header then falls back to the theme
            // bubble color, and the text color is left as it is.
            headerCard.setCardBackgroundColor(
                    chatConfig.getIncomingChatMessageBackgroundColor() == 0 ? ThemeManager.getInstance().getDefaultBubbleColor() :
                            chatConfig.getIncomingChatMessageBackgroundColor());
            if (chatConfig.getIncomingChatMessageTextColor() != 0) {
                richTextView.setTextColor(chatConfig.getIncomingChatMessageTextColor());
            }

            richTextView.setText(binder.getDescription());
        }
    }

    public void updateRecordingProgress(Feed feed) {
        ProgressBar progressBar = null;
        if (listView != null && messageAdapter != null) {
            int position = messageAdapter.findPositionById(feed.getId());
            // Only rows currently on screen have a view to update. Off-screen rows pick up the
            // progress when they are next bound.
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                // Child views are indexed from the first visible row. For example, position 12
                // with the first visible row at 10 is child 2.
                ChatListHelper.ViewHolder holder = (ChatListHelper.ViewHolder) listView.getChildAt(position - listView.getFirstVisiblePosition()).getTag(R.id.tag_key_2);
                if (holder != null) {
                    progressBar = holder.progressBar;
                }
            }
        }
        if (progressBar != null) {
            final DecoratedFeed holder = (DecoratedFeed) progressBar.getTag();
            // The compare is by reference, so a recycled row now showing a different feed is left
            // untouched.
            if (holder.getFeed() == feed) {
                progressBar.setProgress((int) feed.getSignProgress());
            }
        }
    }

    @Override
    public void onTransferDone(UserBinder binder, boolean success) {
        if (chatPresenter != null) {
            // 200 stands for success and 0 for failure, the same mapping used for request 141 in
            // onActivityResult.
            chatPresenter.setStatusCode((success ? 200 : 0));
            chatPresenter.updateView();
        }
    }

    @Override
    public void scrollToBottom() {
        if (listView != null && messageAdapter != null) {
            // Scrolls to the last item index, so an empty list asks for -1.
            listView.smoothScrollToPosition(getItemCount() - 1);
        }
    }

    @Override
    public void startRecording(Feed recordingFeed) {
        Log.d("chat_fragment", "startRecording");
        if (recordingFeed == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }
        // The steps below run only when a DecoratedFeed could be built. pendingTime is reset
        // before the first tick is posted on recordingHandler.
        recordingVO = DecoratedFeed.of(recordingFeed);
        if (recordingVO != null) {
            isRecordingStarted = true;
            if (flowController != null) {
                flowController.hide();
            }
            // Orientation is locked and any playing audio is stopped for the duration of the
            // recording.
            AppUtils.lockOrientation(true, getActivity());
            AudioPlayer.getInstance().stop();
            pendingTime = 0;
            recordingHandler.sendEmptyMessage(0);
            // The blinking indicator is used only with the default input style.
            if (isDefaultInputStyle()) {
                startBlinking();
            }
        }
    }

    @Override
    public void checkPagesReady(int type, String binders) {
        // A false result from checkAction is what triggers the toast; a null presenter shows
        // nothing.
        if (null != presenter && !((ChatFeedView) presenter).checkAction(type, binders)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onResendClick(View view) {
        // While messages are still pending, the click is only logged, and the holder stays
        // visible.
        if (null != presenter && ((ChatFeedView) presenter).hasPendingMessages()) {
            Log.i("chat_fragment", "onSendInvitation: notify callback");
        } else {
            if (null != chatPresenter) {
                chatPresenter.hide();
            }
            if (null != presenter) {
                ((ChatFeedView) presenter).onViewClicked(view);
            }
        }
    }

    @Override
    public boolean isAtBottom() {
        if (listView == null || messageAdapter == null) {
            return true;
        }
        // check last visible item of listview
        final int lastItem = listView.getChildCount();
        // With no child views laid out yet, the list counts as being at the bottom.
        if (lastItem <= 0) {
            return true;
        }
        int lastIndex = lastItem - 1;
        final View bottomMessage = listView.getChildAt(lastIndex);
        // The list is at the bottom only when its last laid-out child is the footer view, so a
        // partly visible footer still counts.
        return bottomMessage == footerView;
    }

    public void checkOpenInBinder() {
        if (isDetached()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.requestPermission(activity,
                20150, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        UserBinder openInBinder = null;
                        if (getArguments().containsKey("extra_open_in_binder")) {
                            openInBinder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"))).toUserBinder();
                            // clear the arguments to avoid handling the openInBinder again
                            getArguments().remove("extra_open_in_binder");
                        }
                        if (null != presenter && null != openInBinder) {
                            ((ChatFeedView) presenter).showPendingClient(openInBinder);
                        }
                    }
                });
    }

    @Override
    public void insertEmoji(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiPicker.input(messageInput, emojicon);
        }
    }

    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The tag "descriptionEditor" is shared with onActivityCreated.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DescriptionEditorDialog newFragment = DescriptionEditorDialog.newInstance(description);
        newFragment.setPresenter(presenter);
        newFragment.show(ft, "descriptionEditor");
    }

    @Override
    public void onFeedsLoaded(List<Feed> feeds, boolean refresh, boolean hasPendingMessage) {
        // An empty or null batch still has to stop the refresh spinner, so this check comes before
        // the adapter check.
        if (feeds == null || feeds.isEmpty()) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (null == messageAdapter) {
            return;
        }
        // A refresh inserts older feeds above the current ones, so the scroll position has to be
        // corrected afterwards.
        if (refresh) {
            // Taken before the insert so the growth can be measured. getCount includes header and
            // footer views, but they cancel out in the difference.
            int oldLen = listView.getCount();
            messageAdapter.insertFeedsAtTop(feeds);
            messageAdapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
            if (needsScrollToSelection) {
                needsScrollToSelection = false;
                int position = messageAdapter.findDividerPosition();
                if (position != -1) {
                    final int p = position;
                    // Posted so the selection runs after the list has laid out the rows added by
                    // notifyDataSetChanged. The divider row is placed 50 px below the top.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(p, 50);
                        }
                    });
                }
            } else {
                // Keeps the row that was at the top before the insert in place. For example, 20
                // rows before and 30 after selects index 10.
                listView.setSelection(listView.getCount() - oldLen);
            }
        } else {
            // scrollListBy exists only from KITKAT on, and this nudge is skipped while a message
            // is still pending.
            if (!hasPendingMessage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listView.scrollListBy(-1);
            }
            messageAdapter.loadMoreFeeds(feeds);
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void checkResourcesReady(int type, String binders) {
        if (null != presenter && !((ChatFeedView) presenter).checkAction(type, binders)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onEmojiBackspace(View view) {
        if (messageInput != null) {
            EmojiPicker.backspace(messageInput);
        }
    }

    @Override
    public void showCopyFailed() {
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Failed_to_copy);
    }

    @Override
    public void updateTransactionCount(int count) {
        if (overlayView != null) {
            // The overlay hides at zero, but the text keeps its last value. One transaction uses
            // the singular string. The branding color goes in as "#" plus Integer.toHexString,
            // which for an opaque color such as 0xFF2196F3 gives "#ff2196f3".
            overlayView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        if (transactionText != null && count > 0) {
            if (count == 1) {
                transactionText.setText(String.format(getResources().getString(R.string.you_have_one_active_transaction), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor())));
            } else {
                String text = String.format(getResources().getString(R.string.you_have_number_active_transaction), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor()), count);
                transactionText.setText(text);
            }
        }
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        if (null == messageAdapter) {
            return;
        }

        boolean shouldNotify = false;
        for (Feed feed : feeds) {
            // A dialog opened for a feed is dismissed once a server feed with the same objectId
            // and itemId arrives.
            if (commonDialog != null && commonDialog.isAdded()) {
                Bundle b = commonDialog.getArguments();
                String objectId = b.getString("objectId");
                String itemId = b.getString("itemId");
                if (feed.isServerFeed() && feed.getObjectId().equals(objectId) && feed.getId().equals(itemId)) {
                    commonDialog.dismiss();
                    commonDialog = null;
                }
            }
            // Only a local feed whose signature status is 10 takes the progress-only path. Any
            // other feed in the batch makes the whole batch reset and redraw.
            if (feed.isServerFeed() || feed.getSignatureStatus() != 10) {
                shouldNotify = true;
            } else {
                updateRecordingProgress(feed);
            }
        }
        if (shouldNotify) {
            messageAdapter.resetDecoratedFeeds(feeds);
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePendingInvites(int count) {
        if (noticeView != null) {
            // Works the same way as updateTransactionCount: hidden at zero, singular string for
            // one, branding color as a hex string.
            noticeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingInvitesText != null && count > 0) {
            if (count == 1) {
                pendingInvitesText.setText(String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor())));
            } else {
                String text = String.format(getResources().getString(R.string.you_have_number_pending_invites_to_approve), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor()), count);
                pendingInvitesText.setText(text);
            }
        }
    }

    public void setDelegate(TodoConversationListener delegate) {
        Log.i("chat_fragment", "setDelegate delegate={}", delegate);
        this.conversationListener = delegate;
    }

    @Override
    public void onBinderSelected(int binderAction, UserBinder binder) {
        handleBinderAction(binder, binderAction);
    }

    @Override
    public void openEmailBinder(String binderId) {
        Bundle b = new Bundle();
        b.putString("binder_email", binderId);
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), BinderEmailFragment.class.getName(), b);
    }

    public void setInputButtonVisible(boolean visible) {
        addFileEnabled = visible;
        if (null != addButton) {
            // The button follows canAddFile, so passing true does not by itself make it visible.
            addButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateMembers(List<Bot> bots) {
        MemberListHelper.setBots(binderSession, bots);
    }

    @Override
    public void updateUsers(List<Member> members) {
        MemberListHelper.setMembers(binderSession, members);
    }

    @Override
    public void onRefreshComplete() {
        swipeRefresh.setRefreshing(false);
        // The unread indicator is updated one second later rather than straight away.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000L);
        // Retries a scroll that was waiting for this load. loadMore is false, so a missing feed
        // does not trigger another range load.
        scrollToFeed(pendingFeed, false);
    }

    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            URL uRL = null;
            try {
                uRL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            UiUtils.openUrl(getActivity(), uRL);
        }
    }

    @Override
    public void onInputClosed() {
        addButton.setSelected(false);
        toggleAttachPanel();
    }

    @Override
    public void onMessagesSent(List<Feed> feeds, boolean autoScroll) {
        if (null == messageAdapter) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        for (Feed feed : feeds) {
            // When the sent feed is the recording placeholder, recording resumes on
            // recordingHandler if the user is still holding or has locked it. recordingVO is
            // cleared either way.
            if (null != recordingVO && recordingVO.getFeed() == feed) {
                Handler mHandler = recordingHandler;
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording || isRecordLocked) {
                                continueRecording();
                            }
                        }
                    });
                }
                recordingVO = null;
            }
        }
        if (autoScroll) {
            // Online, sent feeds are appended at the end. Offline, they go through loadMoreFeeds
            // instead. Without autoScroll the adapter is not touched.
            if (presenter == null || presenter.isNetworkAvailable()) {
                messageAdapter.appendFeeds(feeds);
            } else {
                messageAdapter.loadMoreFeeds(feeds);
            }
            messageAdapter.notifyDataSetChanged();
        }
        List<Member> members = new ArrayList<>();
        for (Feed feed : feeds) {
            members.add(feed.getActor());
        }
        if (!members.isEmpty() && (presenter == null || !presenter.isReadOnly())) {
            // arg1 of 1 marks actors of sent messages. onMemberAdded uses 2 and adds a timestamp.
            // Nothing is sent in read-only mode.
            Message message = handler.obtainMessage(1, 1, 0, members);
            Bundle bundle = new Bundle();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    public void openFile(String url, String binderId, BinderFile binder) {
        FileActions.viewFile(getActivity(), Uri.parse(url.toString()), binderId);
        ActivityLogHelper.logFileOpened(binder);
    }

    @Override
    public void scrollToFeed(EntityBase feed, boolean loadMore) {
        // A feed that is not shown yet is remembered in pendingFeed. Its range is then loaded, and
        // onRefreshComplete retries the scroll with loadMore off, so at most one range load is
        // started per request.
        if (feed == null) {
            return;
        }
        int position = 0;
        String feedBinderId = "";
        if (feed instanceof Feed) {
            feedBinderId = ((Feed) feed).getBoardId();
            position = messageAdapter.findReversePositionById(((Feed) feed).getId());
        }

        // A feed from another binder is ignored, and pendingFeed stays as it was.
        if (!feedBinderId.equals(getUserBinder().getBoardId())) {
            Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
            return;
        }

        if (position != -1) {
            if (messageAdapter != null) {
                messageAdapter.highlightItem(feed);
            }
            scrollToPosition(position);

            // feed is scrolled, now reset it to null
            pendingFeed = null;
            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (loadMore) {
            pendingFeed = (Feed) feed;
            // The range is loaded up to the target feed's sequence so that the feed becomes part
            // of the adapter.
            presenter.setFeedRange(null, ((Feed) feed).getFeedSequence());
            presenter.loadFeedRange();
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed> deletedFeeds) {
        if (messageAdapter == null) {
            return;
        }
        if (deletedFeeds == null || deletedFeeds.isEmpty()) {
            return;
        }
        // A flow view that shows a deleted feed is closed before the feed is removed. The list is
        // redrawn once after all removals.
        for (Feed deletedFeed : deletedFeeds) {
            // dismiss flow controller
            if (flowController != null && flowController.isShowingFeed(deletedFeed)) {
                dismissFlowAndKeyboard();
            }
            messageAdapter.removeFeed(deletedFeed);
        }
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMemberAdded(Member actor, long timestamp) {
        if (actor == null || actor.isMyself()) {
            return;
        }
        if (presenter == null || !presenter.isReadOnly()) {
            List<Member> members = new ArrayList<>();
            members.add(actor);
            Message message = handler.obtainMessage(1, 2, 0, members);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", timestamp);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog restored by the FragmentManager does not carry the presenter set in
        // showDescriptionEditor, so it is set again here under the same tag.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null && prev instanceof DescriptionEditorDialog) {
            ((DescriptionEditorDialog) prev).setPresenter(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The status shown comes from the "isSuccess" extra and defaults to failure. Results
            // other than RESULT_OK change nothing.
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    if (chatPresenter != null) {
                        chatPresenter.setStatusCode((data.getBooleanExtra("isSuccess", false) ? 200 : 0));
                        chatPresenter.updateView();
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_cancel) {
            clearReply();

        } else if (id == R.id.tv_save) {
            String input = "";
            if (messageInput != null) {
                input = messageInput.getText().toString();
            }

            // Input that is blank after trimming is ignored, and edit mode stays open.
            if (TextUtils.isEmpty(input.trim())) {
                return;
            }

            // When this check against currentText holds, the reply is cleared instead of sent.
            if (messageInput != null && b.a.a.a.a.e_2.c(input, currentText)) {
                clearReply();
                return;
            }

            sendMessage(true);

            setToolbarVisible(false);
            setInputVisible(false);
            // The edit state is reset only after the message has been sent.
            currentFeed = null;
            currentText = null;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed using the token of the activity's content view.
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);

        } else if (id == R.id.btn_close_notification) {
            hideNoticeView();

        } else if (id == R.id.pending_invites_holder) {
            openMembersPage();

        } else if (id == R.id.pending_documents_holder) {
            openFilesPage();

        } else if (id == R.id.et_input) {
            // Tapping the input closes the emoji panel and the attach panel so they don't sit
            // under the keyboard.
            if (attachPanelSub != null) {
                if (emojiButton != null && emojiButton.isChecked()) {
                    emojiButton.setChecked(false);
                    attachPanelSub.setVisibility(View.GONE);
                }
            }
            if (addButton.isSelected()) {
                addButton.setSelected(false);
                attachPanel.setVisibility(View.GONE);
            }

        } else if (id == R.id.btn_close_transaction) {
            hideOverlayView();

        } else if (id == R.id.transaction_holder) {
            openBinderPicker();

        } else if (id == R.id.iv_pending_icon) {
            showInactiveDialog();
        }
    }

}
