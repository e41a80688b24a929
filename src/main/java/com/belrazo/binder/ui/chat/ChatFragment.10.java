package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.contact.ContactDetailsFragment;
import com.belrazo.binder.activity.ActivityItem;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardMemberInteractor;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.AudioRowController;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.ContactVcardUtil;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;
import com.belrazo.binder.ui.util.AppUtils;

/**
 * Chat screen fragment. It shows the feed list and input bar of one chat and routes row taps,
 * emoji, flow and pending-client callbacks to the presenter or to the chat controller's listeners.
 */
public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.Listener, View.OnTouchListener, FlowController.Callback, EmojiListener.Callback, EmojiPicker.Listener, ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.Listener {
    private View headerEmptyView;
    private UserBinder chat;
    private ListView listView;
    private ChatFeedAdapter messageAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private EmojiconAutoMentionedTextView messageInput;
    private Handler handler;
    private ImageView voiceNoteInput;
    private RelativeLayout contentLayout;
    private ImageView emptyImage;
    private LinearLayout attachPanel;
    private LinearLayout attachPanelSub;
    private View emptyStateView;
    private View bottomView;
    private View topBarView;
    private View pendingClientLayout;

    private TodoConversationListener conversationListener;
    private ChatControllerImpl chatController;
    private ChatClientPendingHolder chatPresenter;
    private ChatClientPendingViewModel pendingViewModel;

    private TextView titleText;
    private BrandingImageButton addButton;
    private CheckableImageButton emojiButton;
    private View pendingDocumentsHolder;
    private TextView pendingDocumentsText;
    private View overlayView;
    private FlexibleRichTextView richTextView;

    /**
     * Default input mode. resetAndReload() puts it back to this same value, so change both
     * together.
     */
    private int inputMode = 2;

    /**
     * The next three fields pick the source for the next attachment pick, checked in this order.
     * Each is cleared once a file is uploaded or pages are selected from it.
     */
    private DecoratedFeed quotedVO = null;
    private BinderFile currentBinder = null;
    private Page currentUser = null;
    /**
     * Guards listView.addHeaderView() so headerEmptyView is added at most once. It is cleared when
     * the header is removed.
     */
    private boolean headerAdded = false;
    /**
     * When set, setListItems() scrolls to this feed and ignores hasMore.
     */
    private Feed pendingFeed = null;
    /**
     * Consumed by setListItems(): one scroll to the bottom, then reset to false. It stays set
     * while pendingFeed is non-null.
     */
    private boolean hasMore = false;

    /**
     * EventBus subscriber. Each posted ActivityItem switches the fragment to the item it carries.
     */
    @Subscribe
    public void processEvents(ActivityItem item) {
        switchBinder(item.getItem());
    }

    @Override
    public void showPendingDocuments(int pendingDocumentsCount) {
        Log.i("chat_fragment", "showPendingDocuments() called with: pendingDocumentsCount = {}", pendingDocumentsCount);
        if (pendingDocumentsHolder != null) {
            pendingDocumentsHolder.setVisibility(pendingDocumentsCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingDocumentsText != null && pendingDocumentsCount > 0) {
            if (pendingDocumentsCount == 1) {
                pendingDocumentsText.setText(getResources().getString(R.string.one_Document_to_Sign));
            } else {
                String text = String.format(getResources().getString(R.string.x_Documents_to_Sign), pendingDocumentsCount);
                pendingDocumentsText.setText(text);
            }
        }
    }

    @Override
    public void updateFeedItem(DecoratedFeed decoratedFeed) {
        AudioRowController controller = null;
        if (listView != null && messageAdapter != null && decoratedFeed.getFeed() != null) {
            int pos = messageAdapter.findPositionById(decoratedFeed.getFeed().getId());
            // Any position outside the visible range, including a negative one, is skipped.
            if (pos >= listView.getFirstVisiblePosition() && pos <= listView.getLastVisiblePosition()) {
                // Child views are indexed from the first visible row, e.g. position 12 with first
                // visible 10 is child 2.
                View v = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                ChatListHelper.ViewHolder holder = (ChatListHelper.ViewHolder) v.getTag(R.id.tag_key_2);
                if (holder != null) {
                    controller = holder.audioRow;
                }
            }
        }
        // Identity check on the row's tag. A recycled row now showing another DecoratedFeed is not
        // rebound.
        if (controller != null && controller.containerView.getTag() == decoratedFeed) {
            if (decoratedFeed.getFeed() != null) {
                controller.bind(decoratedFeed);
            }
        }
    }

    @Override
    public void showBanner() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFeedAction(ChatListHelper.FeedAction action,
                             DecoratedFeed feed,
                             View view,
                             Object extra) {
        boolean handled = false;
        switch (action) {
            case AVATAR:
                openMemberProfile(feed);
                break;
            case AVATAR_LONG:
                showFeedActions(feed, view);
                break;
            case VIDEO:
                Feed oFeed = feed.getFeed();
                openAttachment(oFeed);
                break;
            case PAGE: {
                Feed oFeed2 = feed.getFeed();
                openItemTarget(oFeed2, PageType.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                Feed oFeed2 = feed.getFeed();
                openItemTarget(oFeed2, PageType.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                // For both email-resource actions, extra must be an Integer index into the feed's
                // resources.
                Integer index = (Integer) extra;
                openResourceDetail(feed.getFeed(), index);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                Integer index = (Integer) extra;
                onEmailResourceShare(feed.getFeed(), index);
                break;
            }
            case AUDIO:
                forwardToFlow(feed);
                break;
            case TODO:
                notifyTodoDetail(extra);
                break;
            case TODO_ACTIVITIES:
                notifyEntityChanged(extra);
                break;
            case ALL_PINNED_ITEMS:
                showAllPinnedItems();
                break;
            case NOTE:
                openNote(feed.getFeed());
                break;
            case CONTAINER_LONG:
                showContextMenu(feed, view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (conversationListener != null) {
                    Bundle bundle = super.getArguments();
                    // Needs the "UserBinderVO" parcel in the fragment arguments.
                    Parcelable p = bundle.getParcelable("UserBinderVO");
                    UserBinderVO vo = (UserBinderVO) Parcels.unwrap(p);
                    conversationListener.addMembers(vo.toUserBinder().getInnerBoard());
                }
                break;
            case BEGINNING_ADD_SERVICE:
                URL url = null;
                try {
                    url = new URL("http://www.chatvendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UiUtils.openUrl(BinderAppManager.getAppContext(), url);
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.clearInput();
                }
                break;
            case BEGINNING_EDIT:
                // extra must be a String here.
                String email = (String) extra;
                showDescriptionEditor(email);
                break;
            case PLAY_MEET_RECORDING: {
                String recordingUri = feed.getFeed().getSessionRecordingUrl();
                if (recordingUri == null) {
                    Log.e("chat_fragment", "PLAY_MEET_RECORDING, uri is null");
                } else {
                    UiUtils.playVideo(BinderAppManager.getAppContext(), recordingUri);
                }
                break;
            }
            case JOIN_MEET: {
                if (feed == null) {
                    Log.e("chat_fragment", "JOIN_MEET, feed is null");
                    break;
                }
                Feed originalFeed = feed.getFeed();
                if (originalFeed == null) {
                    Log.e("chat_fragment", "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder binder = originalFeed.getMeet();
                // A registered join-meet listener takes over fully, and the keyboard is left as
                // is.
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(binder));
                    return;
                }
                break;
            }
            case INITIATE_AUDIO_CALL: {
                // Missed-call taps in ACD chats are ignored.
                if (feed.getFeed().getViewer().isAcd()) {
                    return;
                }
                Member trigger = feed.getFeed().getMeet().getHost();
                // Order of precedence: the missed-call listener, then the call-button listener.
                // The in-app dialog appears only when calls are enabled and the listener did not
                // handle the tap or is absent.
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(trigger));
                } else {
                    if (chatController != null && chatController.getCallButtonListener() != null) {
                        Log.i("chat_fragment", "click miss call button: notify callback");
                        handled = chatController.getCallButtonListener().onCallTapped(view, new ChatImpl(chat));
                    }
                    if (CoreSdk.getInstance().getSession().isCallEnabled() && !handled) {
                        showMissedCallDialog(trigger);
                    }
                }
                break;
            }
            case CANCEL_UPLOADING: {
                if (feed == null) {
                    break;
                }
                Feed originalFeed = feed.getFeed();
                showCancelUploadDialog(originalFeed);
                break;
            }
            case MXBUTTON: {
                if (feed == null) {
                    break;
                }
                Log.e("chat_fragment", "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                // The button's action, primary value, args and meta are read from the view's tags.
                // The first two tags are also logged just above.
                String action2 = (String) view.getTag(R.id.tag_key_1);
                String primary = (String) view.getTag(R.id.tag_key_2);
                String args = (String) view.getTag(R.id.tag_key_3);
                String meta = (String) view.getTag(R.id.tag_key_4);
                if ("bot_account_link".equals(action2)) {
                    if (presenter != null) presenter.linkBotAccount(feed.getFeed());
                } else if ("bot_postback".equals(action2)) {
                    if (presenter != null) presenter.sendBotPostback(feed.getFeed(), args, primary, meta, BinderAppManager.getInstance().getDomainUrl());
                } else if ("callback".equals(action2)) {
                }
                break;
            }
            case SIGN:
                SignatureFile signatureFile = feed.getFeed().getFeedOriginalSignatureFile();
                // A deleted signature file is not opened, and the keyboard is not hidden.
                if (signatureFile.isDeleted()) return;
                Board binder = feed.getFeed().getViewer();
                ActivityNavigator.openSignatureFile(getContext(), binder, signatureFile, false);
                break;
            case FLOW:
                openFeedDetail(feed, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                openFeedDetail(feed, true);
                break;
            case FLOW_ATTACHMENT:
                openFirstFeedItem(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                openFirstSubItem(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openFeedEntityItem(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            case SHOW_CONTACT_DETAILS:
                BinderFile file = feed.getFeed().getFile();
                if (file != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(file);
                    bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                    UiUtils.startFragment(getContext(),
                            MXStackActivity.class,
                            ContactDetailsFragment.class.getName(),
                            bundle);
                }
                break;
            case SAVE_CONTACT:
                // The row view must carry its VCard under tag_key_2.
                VCard vcard = (VCard) view.getTag(R.id.tag_key_2);
                ContactVcardUtil.saveContact(getActivity(), vcard);
                break;
            default:
                break;
        }
        // Runs after every action that reaches the end of the switch, including unhandled ones.
        AppUtils.hideKeyboard(getActivity(), messageInput);
    }

    @Override
    public void setListItems(List<Feed> items) {
        // The refresh spinner stops even when the adapter is null.
        swipeRefresh.setRefreshing(false);
        if (messageAdapter != null) {
            UserBinder binder = getUserBinder();
            if (binder != null) {
                // The feeds are replaced only when a binder is known, but the adapter is notified
                // either way.
                messageAdapter.setFeeds(items, binder.getAccessedTime());
            }
            messageAdapter.notifyDataSetChanged();
        }
        // The unread indicator is refreshed 1000 ms after the list update, not at once.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000);
        // A pending target feed wins over the scroll to the bottom.
        if (pendingFeed != null) {
            scrollToFeed(pendingFeed, false);
        } else {
            if (hasMore) {
                scrollToBottom();
                hasMore = false;
            }
        }
        checkOpenInBinder();
    }

    /**
     * Closes at most one panel per call by clicking its toggle button, checking the attach panel
     * first. Returns true only when a click was performed.
     */
    public boolean collapsePanels() {
        if (attachPanel != null &&
                attachPanel.getVisibility() == View.VISIBLE) {
            if (addButton != null && addButton.isSelected()) {
                addButton.performClick();
                return true;
            }
        }
        if (attachPanelSub != null &&
                attachPanelSub.getVisibility() == View.VISIBLE) {
            if (emojiButton != null && emojiButton.isChecked()) {
                emojiButton.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * No-op when detached from an activity. Once the permission callback fires, the file picker
     * opens for the first non-null source of quotedVO, currentBinder or currentUser. If none is
     * set, nothing opens. presenter must implement FileListSource.
     */
    public void showAttachmentOptions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionType) {
                if (quotedVO != null) {
                    FileActions.pickFileFromFeed(getActivity(), (FileListSource) presenter, quotedVO.getFeed(),
                            new FileActions.Callback() {
                                @Override
                                public void onFileUploaded(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    // Cleared only after a result, so a cancelled pick keeps the
                                    // quoted feed for the next try.
                                    quotedVO = null;
                                }

                                @Override
                                public void onPagesSelected(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    quotedVO = null;
                                }
                            });
                } else if (currentBinder != null) {
                    FileActions.pickFileFromBinderFile(getActivity(), (FileListSource) presenter, currentBinder,
                            new FileActions.Callback() {
                                @Override
                                public void onFileUploaded(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    currentBinder = null;
                                }

                                @Override
                                public void onPagesSelected(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    currentBinder = null;
                                }
                            });
                } else if (currentUser != null) {
                    FileActions.pickFileFromPage(getActivity(), (FileListSource) presenter, currentUser,
                            new FileActions.Callback() {
                                @Override
                                public void onFileUploaded(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    currentUser = null;
                                }

                                @Override
                                public void onPagesSelected(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    currentUser = null;
                                }
                            });
                }
            }
        };

        // 20160 is the request code passed to the permission helper.
        mPermissionHelper.requestPermission(activity, 20160,
                callback);
    }

    /**
     * Acts only when the feed's flow targets a UserBinder and an edit-meet listener is registered.
     * A null feed or flow is ignored.
     */
    public void onEditMeet(Feed feed) {
        if (feed == null) return;
        BinderFlow binderFlow = feed.getFlow();
        if (binderFlow == null) return;
        EntityBase eb = binderFlow.getTarget();
        if (eb instanceof UserBinder) {
            UserBinder binder = (UserBinder) eb;
            if (chatController != null && chatController.getEditMeetActionListener() != null) {
                chatController.getEditMeetActionListener().onAction(null, new MeetImpl(binder));
            }
        }
    }

    /**
     * Only the input mode and its hint are reset here.
     */
    public void resetAndReload() {
        inputMode = 2;
        updateInputHint();
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private void showAllPinnedItems() {
    }

    @Override
    public void onMemberChanged(BoardMemberInteractor.MemberEntry member) {
        if (messageAdapter != null) {
            messageAdapter.updateMember(member);
        }
    }

    @Override
    public void onUserRelationPending(boolean isPending) {
        if (pendingClientLayout != null) {
            boolean canShow = presenter.isLoading();
            Log.i("chat_fragment", "onUserRelationPending: canShow={}", canShow);
            // Shown only while both pending and loading.
            pendingClientLayout.setVisibility(isPending && canShow ? View.VISIBLE : View.GONE);
        }
        if (isPending) {
            if (!presenter.canEdit()) {
                // Inflated once and reused each time the pending state returns.
                if (headerEmptyView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    headerEmptyView = layoutInflater.inflate(R.layout.layout_chat_header_empty_view, null);
                }
                // addHeaderView() would add a second copy without this guard.
                if (!headerAdded) {
                    listView.addHeaderView(headerEmptyView);
                    headerAdded = true;
                }
            } else {
                if (emptyStateView != null) {
                    emptyStateView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!presenter.canEdit()) {
                if (headerEmptyView != null) {
                    // Reset so that a later pending state adds the header again.
                    listView.removeHeaderView(headerEmptyView);
                    headerAdded = false;
                }
            } else {
                if (emptyStateView != null) {
                    // In ACD chats the empty state stays visible after pending ends.
                    if (!chat.isAcd()) {
                        emptyStateView.setVisibility(View.GONE);
                    }
                }
            }
        }
        if (isPending) {
            if (chatPresenter != null) {
                chatPresenter.refreshStatus();
            }
        } else {
            // Leaving the pending state zeroes the shown count rather than asking for a refresh.
            pendingViewModel.getState().setCount(0);
        }
    }

    @Override
    public void onFailure(int errorCode, String msg) {
    }
}
