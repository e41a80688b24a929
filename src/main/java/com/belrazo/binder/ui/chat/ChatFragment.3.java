package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.meet.MeetLinkHelper;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.selectbinder.ForwardBinderFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Meet;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.app.AppIntents;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.BinderObjectUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BasePresenterFragment<ChatFeedView>
        implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListHelper.Listener, View.OnTouchListener, FlowController.Listener, EmojiListener.Callback, EmojiPicker.Listener, ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.Listener {

    private DecoratedFeed recordingVO;
    private DecoratedFeed quotedVO = null;
    private BinderFile currentBinder = null;
    private Page currentUser = null;
    private Feed currentFeed = null;
    private String currentText = null;
    private float buttonStartX = 0;
    private float lastInputX = 0;

    private int unreadCount = 0;
    private boolean unreadBadgeDismissed = false;
    private EmojiconAutoMentionedTextView messageInput;
    private ImageButton recordButton;
    private TextView titleText;
    private ImageView avatarView;
    private RelativeLayout contentLayout;
    private ListView listView;
    private ImageView emptyImage;

    private ChatFeedAdapter messageAdapter;
    private MentionListAdapter binderSession;

    private LinearLayout unreadBadgeLayout;
    private TextView unreadBadge;

    private TodoConversationListener conversationListener;
    //flow view
    private FlowController flowController;
    private View overlayView;

    private void updateUnreadIndicator() {
        if (presenter != null && !presenter.canReply()) {
            return;
        }

        if (listView == null || unreadBadgeLayout == null || messageAdapter == null) {
            Log.e("chat_fragment", "updateUnreadIndicator(), no instances");
            return;
        }

        int dividerPosition = messageAdapter.findDividerPosition();
        boolean unreadVisible = dividerPosition >= listView.getFirstVisiblePosition() && dividerPosition <= listView.getLastVisiblePosition();

        if (!unreadVisible && listView.getFirstVisiblePosition() != 0) {
            int count = messageAdapter.findDividerIndexInFeeds();
            if (count < 0)
                count = unreadCount;
            if (count > 0 && !unreadBadgeDismissed) {
                unreadBadgeLayout.setVisibility(View.VISIBLE);
                unreadBadge.setText(getString(R.string._Unread_Messages, count));
                unreadBadge.setTag(count);
            } else
                unreadBadgeLayout.setVisibility(View.GONE);
        } else {
            unreadBadgeLayout.setVisibility(View.GONE);
        }
    }

    private void notifyTodoDetail(Object r) {
        if (conversationListener != null) {
            conversationListener.openTodoDetail((TodoItem) r, true);
        }
    }

    private void uploadRecording() {
        String recordPath = VoiceRecorder.getInstance().getRecordPath();
        if (TextUtils.isEmpty(recordPath))
            return;

        if (recordingVO != null && getActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration = 0;
            FileInputStream in = null;
            try {
                in = new FileInputStream(recordPath);
                retriever.setDataSource(in.getFD());
                String timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!b.a.a.a.a.e_2.d(timeStr))
                    duration = Long.parseLong(timeStr);
            } catch (Throwable t) {
                Log.e("chat_fragment", "uploadRecording()", t);
                return;
            } finally {
                i.a.b.b.e_2.b(in);
                retriever.release();
            }

            if (duration / 1000d > 0.8) {
                if (presenter != null) {
                    presenter.showFeedTime(recordingVO.getFeed(), recordPath, duration, getActivity().getString(R.string.Audio));
                }
                applyItemUpdate(recordingVO, PlayState.NORMAL);
            } else {
                resetRecording();
            }
        }
    }

    private void resetRecordButton() {
        float buttonDistance = recordButton.getX() - buttonStartX;
        float barDistance = contentLayout.getX() - lastInputX;
        slideContainers(buttonDistance, barDistance);

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(recordButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(recordButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorX, animatorY);
        set.setDuration(500);
        set.start();
        alignRecordOverlay();
        emptyImage.setVisibility(View.GONE);
    }

    private void openAttachment(Feed f) {
        if (f == null)
            return;

        if (!hasPlayableMedia(f))
            return;

        if (f.getType() != 200)
            return;

        Page page = findAttachment(f);
        if (page == null)
            return;

        String mediaPath = page.getVectorPath();
        Uri mediaUri = null;
        if (TextUtils.isEmpty(mediaPath)) {
            mediaPath = page.getVectorUrl();
            mediaUri = Uri.parse(mediaPath);
        } else {
            File mediaFile = new File(mediaPath);
            if (mediaFile.exists()) {
                mediaUri = FilePathUtils.getFileUri(BinderAppManager.getAppContext(), mediaFile);
            }
        }

        if (TextUtils.isEmpty(mediaPath))
            return;

        dismissFlowAndKeyboard();
        switch (page.getPageType()) {
            case 30:
            case 70:
                UiUtils.playVideo(BinderAppManager.getAppContext(), mediaUri);
                break;
            case 40:
                UiUtils.openMediaFile(BinderAppManager.getAppContext(), mediaUri);
                break;
            default:
                break;
        }
    }

    private boolean isPresenterActive() {
        if (presenter != null) {
            return presenter.isActive();
        } else {
            return false;
        }
    }

    private void openMemberProfile(DecoratedFeed vo) {
        if (vo == null) return;

        Member member = vo.getFeed().getActor2();
        if (member == null || member.isDisabled() || member.isMyself()) {
            Log.w("chat_fragment", "openMemberProfile: invalid member!");
            return;
        }

        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        if (presenter != null && presenter.isSelected(member)) {
            return;
        }
        Intent intent = new Intent(AppIntents.USER_PROFILE_ACTION);
        BinderMemberVO binderMemberVO = new BinderMemberVO();
        binderMemberVO.copyFrom(member);
        intent.putExtra("BinderMemberVO", Parcels.wrap(binderMemberVO));
        android.support.v4.a.g_2.b(getContext()).d(intent);
    }

    private void clearReply() {
        if (currentFeed == null) return;
        setToolbarVisible(false);
        setInputVisible(false);
        currentFeed = null;
        currentText = null;
        if (messageInput != null) {
            messageInput.setText("");
        }
        //close the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void startRecording() {
        Log.d("chat_fragment", "preStartRecording");
        VoiceRecorder.getInstance().prepare();
        String prepareFileName = VoiceRecorder.getInstance().getRecordPath();
        if (prepareFileName == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }
        setInactiveVisibility(true);
        if (presenter != null) {
            presenter.startRecord(prepareFileName);
        }
    }

    private void handleMessageAction(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.position < 0 || info.position >= getItemCount()) {
            Log.i("chat_fragment", "java.lang.IndexOutOfBoundsException  return");
            return;
        }

        DecoratedFeed vo = (DecoratedFeed) listView.getItemAtPosition(info.position);
        if (vo == null)
            return;
        Feed feed = vo.getFeed();
        switch (item.getItemId()) {
            case 100: {
                if (vo.getType() == 7) {
                    String url = FeedItemUtil.getLinkUrl(feed);
                    ClipboardUtils.copyToClipboard(getActivity(), url);
                } else {
                    String text = CommentUtils.getCommentText(FeedItemUtil.getRelatedItem(feed));
                    ClipboardUtils.copyToClipboard(getActivity(), text);
                }
            }
            break;
            case 101:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (FeedItemUtil.getPageIndex(feed) > 0) {
                    this.showDeleteItemDialog(feed);
                } else if (presenter != null) {
                    presenter.setFeedRead(feed, false);
                }
                break;
            case 102://open
                this.openFeedDetail(vo, true);
                break;
            case 103: {
                PostEntity postEntity = feed.getBoardComment();
                if (postEntity == null) {
                    break;
                }
                String message;
                if (!TextUtils.isEmpty(postEntity.getRichText())) {
                    message = postEntity.getRichText();
                } else {
                    message = postEntity.getText();
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_create_binder",
                        FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                bundle.putBoolean("show_current_binder", false);
                bundle.putString("data", message);
                bundle.putInt("action_id", 114);
                UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                        ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
            }
            break;
            case 104: {
                PostEntity postEntity = feed.getBoardComment();
                if (postEntity == null) {
                    break;
                }
                String message = postEntity.getText();

                if (!TextUtils.isEmpty(message) && presenter != null) {
                    presenter.showNotifyDialog(message, null, MemberListHelper.getMentionedMemberIds(message, binderSession.getItems()));
                }
            }
            break;
            case 105:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.setFeedRead(feed, false);
                }
                if (flowController != null && flowController.isItemInFlow(vo)) {
                    dismissFlowAndKeyboard();
                }
                break;
            case 106: {//copy to-do
                if (feed == null) {
                    break;
                }
                TodoItem todoItem = feed.getTodo();
                if (todoItem == null) {
                    break;
                }
                String todoName = todoItem.getName();
                ClipboardUtils.copyToClipboard(getActivity(), todoName);
            }
            break;
            case 107: {
                if (feed == null) {
                    break;
                }
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                showTodo(todo);
            }
            break;
            case 108:
                showDeleteTodoDialog(feed, "delete_todo_dlg");
                break;
            case 110:
                if (feed == null) {
                    break;
                }
                showDeleteConversationDialog(feed);
                break;
            case 111:
                showEditPage(vo, feed.getBoardComment());
                break;
            case 112://mark task as completed
                if (presenter != null) {
                    presenter.setTaskState(feed.getFlow(), true);
                }
                break;
            case 113: {
                if (vo.getType() == 9) {
                    Meet meet = feed.getMeet();
                    if (vo.getFeed().getType() == 804) {
                        presenter.onMeetFeedAction(vo.getFeed(), meet, feed.getMeetInfo());
                        break;
                    }
                    if (meet != null) {
                        String meetUrl = meet.getMeetUrl();
                        if (!TextUtils.isEmpty(meetUrl)) {
                            MeetLinkHelper.openMeetUrl(meetUrl);
                        }
                    }
                    break;
                }
                if (vo.isValidBinder()) {
                    openResource(feed, feed.getResource());
                    break;
                }
                openFileDetails(feed.getFile());
            }
            break;
            case 114://link to
                quotedVO = vo;
                currentBinder = null;
                currentUser = null;
                showAttachmentOptions();
                break;
            case 115:
                BinderObjectUtils.openBinderObject(feed.getBinderObject());
                break;
            case 116://mark task as to-do
                if (presenter != null) {
                    presenter.setTaskState(feed.getFlow(), false);
                }
                break;
            case 117: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<Page> pages = feed.getPages();
                if (CollectionUtils.isEmpty(pages)) {
                    PageResource resource = feed.getResource();
                    if (resource != null) {
                        pageSets.add(resource.getResourceFile());
                    } else {
                        pageSets.addAll(feed.getFiles());
                    }
                } else {
                    pageSets.add(pages.get(0).getFile());
                }

                showCopyToFolderPicker(feed, pageSets, pages);
            }
            break;
            case 118:
                showAddTodoDialog(feed);
                break;
            case 119:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(feed, "delete_chat_reply_dlg");
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.showFeedReply(feed);
                }
                break;
            case 120:
                showDeleteFileDialog(feed, "delete_flow_attachment_dlg");
                break;
            case 121:
                showEditPage(vo, FeedItemUtil.getRelatedItem(feed));
                break;
            case 122:
                showEditPage(vo, feed.getPageComment());
                break;
            case 123:
                showEditPage(vo, feed.getFlowComment());
                break;
            case 124:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(feed, "delete_page_reply_dlg");
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.deletePageReply(feed);
                }
                break;
            case 125:
                showEditPage(vo, feed.getTodoComment());
                break;
            case 126:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(feed, "delete_todo_reply_dlg");
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.showFeedError(feed);
                }
                break;
            case 127:
                showDeleteFileDialog(feed, "delete_todo_attachment_dlg");
                break;
            case 128: {
                List<BinderFile> pageSets = new ArrayList<>();
                ArrayList<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    } else if (folder instanceof Page) {
                        pageSets.add(((Page) folder).getFile());
                    }
                }

                showCopyToFolderPicker(feed, pageSets, pages);
            }
            break;
            case 129: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getFlowReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    } else if (folder instanceof Page) {
                        pages.add((Page) folder);
                    }
                }

                showCopyToFolderPicker(feed, pageSets, pages);
            }
            break;
            case 130: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    } else if (folder instanceof Page) {
                        pageSets.add(((Page) folder).getFile());
                    }
                }

                openFileDetails(pageSets.get(0));
            }
            break;
            case 131: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<EntityBase> folders = feed.getFlowReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    }
                }

                openFileDetails(pageSets.get(0));
            }
            break;
            case 132: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    } else if (folder instanceof Page) {
                        pages.add((Page) folder);
                    }
                }

                if (!pageSets.isEmpty()) {
                    currentBinder = pageSets.get(0);
                } else if (!pages.isEmpty()) {
                    currentUser = pages.get(0);
                }
                quotedVO = null;
                showAttachmentOptions();
            }
            break;
            case 133: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getFlowReference().getEntities();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    } else if (folder instanceof Page) {
                        pages.add((Page) folder);
                    }
                }

                if (!pageSets.isEmpty()) {
                    currentBinder = pageSets.get(0);
                } else if (!pages.isEmpty()) {
                    currentUser = pages.get(0);
                }
                quotedVO = null;
                showAttachmentOptions();
            }
            break;
            case 134:
                this.onEditMeet(feed);
                break;
            case 135:
                this.onEditMeetRecording(feed);
                break;
            case 136:
                showDeleteFileDialog(feed, "delete_pages_dlg");
                break;
            case 137:
                showDeleteTodoDialog(feed, "delete_pure_todo_dlg");
                break;
            case 138:
                notifyTodoDetail(feed.getTodo());
                break;
            case 139:
                this.showDeleteMeetMessageDialog(feed);
                break;
            case 140: {
                List<Page> pages = feed.getPages();
                BinderFile binderFile;
                if (CollectionUtils.isEmpty(pages)) {
                    PageResource resource = feed.getResource();
                    if (resource != null) {
                        binderFile = resource.getResourceFile();
                    } else {
                        binderFile = (BinderFile) feed.getFiles().get(0);
                    }
                } else {
                    binderFile = pages.get(0).getFile();
                }

                showMoveFilePicker(binderFile);
            }
            break;
            default:
                break;
        }
    }
}
