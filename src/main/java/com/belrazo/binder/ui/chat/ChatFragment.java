package com.belrazo.binder.ui.chat;

import android.os.Handler;
import android.support.design.card.MaterialCardView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.app.AppHelper;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.observer.ChatObserver;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.ContentFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.conversation.TodoConversationListener;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EncryptionUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.FeedPermissionChecker;
import com.belrazo.binder.util.FileNameUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.VoiceRecordPopup;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment. Besides the view and presenter callbacks it implements, it owns the
 * per-row context menu, whose choices depend on feed type, permissions and chatConfig.
 */
public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListHelper.ChatListListener, View.OnTouchListener, FlowController.FlowChangeListener, EmojiListener.EmojiSelectionListener,
        EmojiPicker.EmojiPickerListener,
        ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.AcdStatusListener {
    private static int DEFAULT_PAGE_SIZE = 20;
    private TextView unreadBadge;
    private LinearLayout unreadBadgeLayout;
    private TextView newMessageBadge;
    private LinearLayout newMessageBadgeLayout;
    private View listOverlayView;
    private LinearLayout attachPanel2;
    private View bannerView;
    private RelativeLayout toolbarLayout;
    private View noticeView;
    private ChatViewHelper chatViewHelper;
    private View bottomView;
    private View headerView;
    private FlexibleRichTextView richTextView;
    private boolean keyboardShown;
    private FlexibleRichTextView pendingInvitesText;
    private TextView dateText;
    private ProgressBar loadingProgress;
    private CommonDialog commonDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppHelper appHelper;
    private float touchDownX;
    private TodoConversationListener todoConversationListener;
    private float touchDownY;
    private Button sendButton;
    private boolean hasMoved;
    private View pendingDocumentsHolder;
    private AlphaAnimation fadeAnimation;
    private VoiceRecordPopup recordingControl;
    private FlowController flowController;
    private ImageView closeNotificationButton;
    private TextView titleText;
    private TextView inactiveText;
    private BrandingImageView brandingLogo;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private TextView inactivePendingText;
    private LinearLayout bottomLayout;
    private TextView transactionText;
    private LinearLayout typingIndicatorLayout;
    private ImageView emptyImage;
    private LinearLayout inputLayout;
    private RelativeLayout contentLayout;
    private EmojiPicker emojiFragment;
    private BrandingImageButton addButton;
    private CheckableImageButton emojiButton;
    private TextView typingIndicatorText;
    private View emptyStateView;
    private View attachLayout;
    private View editChatLayout;
    private View headerEmptyView;
    private View chatControlLayout;
    private MaterialCardView headerCard;
    private ImageView closeTransactionButton;
    private FlexibleRichTextView noticeText;
    private ImageView pendingIcon;
    private View inputDivider;
    private View pendingView;
    private BrandingImageButton recordButton;
    private ChatClientPendingHolder pendingHolder;
    private ImageButton cancelButton;
    private ChatClientPendingViewModel pendingViewModel;
    private LinearLayout chatLayout;
    private View pendingDocumentsView;
    private EmojiconAutoMentionedTextView messageInput;
    private ChatObserver chatObserver;
    private AcdStatusHelper acdStatusHelper;
    private ListView listView;
    private UserBinder chat;
    private LinearLayout attachPanel;
    private TextView saveText;
    private DecoratedFeed selectedFeed;
    private boolean loadingMore;
    private Handler handler;
    private int inputMode = 2;
    private Map<Member, Long> memberTimestamps = new HashMap<>();
    private long pendingTime = 0L;
    private DecoratedFeed editingFeed = null;
    private BinderFile currentBinder = null;
    private Page currentUser = null;
    private Feed pendingFeed = null;
    private String currentText = null;
    private boolean isRecording = false;
    private float buttonStartX = 0.0F;
    private float lastInputX = 0.0F;
    private int[] buttonLocation = new int[2];
    private int currentPadding = 0;
    private int currentCount = 0;
    private boolean isRecordLocked = false;
    private boolean addFileEnabled = true;
    private boolean isTapHandled = false;

    /**
     * Builds the long-press menu for one list row. Items are chosen by feed type, then filtered by
     * FeedPermissionChecker, the time limits and encryption. All items go in group 1 with order 0,
     * so the id alone tells the actions apart; a label such as Delete carries a different id per
     * feed type (101, 105, 108, 119, 124, 126, 127, 134, 135, 136).
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // A press that has moved gets an empty menu: this returns before the superclass adds
            // its own items.
            if (hasMoved) {
                return;
            }
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            // The cast requires this listener to be registered on an AdapterView such as listView,
            // since only those supply AdapterContextMenuInfo; a null menuInfo would fail on the
            // next line.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            DecoratedFeed vo = (DecoratedFeed) listView.getItemAtPosition(info.position);
            // A null row leaves the menu empty, and reply state stays as it was because clearReply
            // runs only after this check.
            if (vo == null) return;
            // Any open reply is cleared whenever a menu opens on a real row, even if no item is
            // then added.
            clearReply();
            int feedType = vo.getType();
            Feed feed = vo.getFeed();
            int originalFeedType = feed.getOriginalFeedType();
            boolean isFeedInFlow = false;
            BinderFlow flow = feed.getFlow();
            if (flow != null) {
                isFeedInFlow = flow.isInFlow();
            }
            boolean favorite = feed.isFavorite();
            FeedPermissionChecker feedPermissions = new FeedPermissionChecker(feed.getBinderObject(),
                    view.isFinishing());
            // Three separate limits apply: the edit limit gates Edit, the delete limit gates
            // message Delete, and the file-delete limit gates file and signature Delete.
            boolean isFeedEditable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getEditTimeLimit(chatConfig));
            boolean isFeedDeletable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getDeleteTimeLimit(chatConfig));
            boolean isFileDeletable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getFileDeleteTimeLimit(chatConfig));
            // The feature flag is only the default; when chatConfig is present its setting wins in
            // both directions, enabling or disabling the menu for feed types 1 and 0.
            boolean isContextMenuEnabledforTextAudioMessage = FeatureFlags.getInstance()
                    .isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            if (chatConfig != null) {
                isContextMenuEnabledforTextAudioMessage = chatConfig.isMessageFeedMenuEnabled();
            }
            if (feedType == 1) {
                if (isContextMenuEnabledforTextAudioMessage) {
                    if (flow != null) {
                        if (feedPermissions.canReplyText()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (feedPermissions.canAddToFlow()) {
                            if (isFeedInFlow) {
                                menu.add(1, 116,
                                        0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112,
                                        0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (feedPermissions.canFavorite()) {
                        // This favorite toggle (110) is separate from the flow bookmark (112/116)
                        // above; both can be added and may show the same label.
                        menu.add(1, 110, 0,
                                getString(favorite ? R.string.Remove_bookmark
                                        : R.string.Bookmark));
                    }
                    if (feedPermissions.canCopyTextTo()) {
                        menu.add(1, 103, 0,
                                getString(R.string.Copy_to));
                    }
                    if (feedPermissions.canCopy()) {
                        menu.add(1, 100, 0,
                                getString(R.string.Copy));
                    }
                    if (isFeedEditable && FeedItemUtil.isEditable(feed)
                            && feedPermissions.canEdit()) {
                        menu.add(1, 111,
                                0, getString(R.string.Edit));
                    }
                    if (feedPermissions.canAddTodo()) {
                        menu.add(1, 104, 0,
                                getString(R.string.Add_a_To_Do));
                    }
                    if (isFeedDeletable && FeedItemUtil.isDeletable(feed)
                            && feedPermissions.canDelete()) {
                        // The recall flag changes only the label; the id stays 101 either way.
                        menu.add(1, 101, 0,
                                getString(FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                }
            } else if (feedType == 0) {
                if (isContextMenuEnabledforTextAudioMessage) {
                    if (flow != null) {
                        if (feedPermissions.canReplyText()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (feedPermissions.canAddToFlow()) {
                            if (isFeedInFlow) {
                                menu.add(1, 116,
                                        0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112,
                                        0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (feedPermissions.canFavorite()) {
                        menu.add(1, 110, 0,
                                getString(favorite ? R.string.Remove_bookmark
                                        : R.string.Bookmark));
                    }
                    if (isFeedDeletable && FeedItemUtil.isDeletable(feed)
                            && feedPermissions.canDelete()) {
                        // Feed type 0 offers no Copy, Edit or To-Do, and its delete id is 105
                        // rather than the 101 used for feed type 1.
                        menu.add(1, 105, 0,
                                getString(FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                }
            } else if (feedType == 24) {
                // Encryption removes only Copy and Edit; Favorite and Delete are still offered.
                boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getPostEntity(feed));
                if (originalFeedType == 102) {
                    if (feedPermissions.canFavorite() && flow.getType() != 80) {
                        menu.add(1, 110, 0,
                                getString(favorite ? R.string.Remove_bookmark
                                        : R.string.Bookmark));
                    }
                    if (!encrypted && feedPermissions.canCopy()) {
                        menu.add(1, 100, 0,
                                getString(R.string.Copy));
                    }
                    if (!encrypted && isFeedEditable && FeedItemUtil.isEditable(feed)
                            && feedPermissions.canEdit()) {
                        menu.add(1, 121,
                                0, getString(R.string.Edit));
                    }
                    if (isFeedDeletable && FeedItemUtil.isDeletable(feed)
                            && feedPermissions.canDelete()) {
                        menu.add(1, 119, 0,
                                getString(R.string.Delete));
                    }
                } else if (originalFeedType == 260) {
                    // A deleted feed of original type 260 gets no items, but unlike other branches
                    // it does not return early.
                    if (!vo.isFeedDeleted()) {
                        if (feedPermissions.canFavorite()) {
                            menu.add(1, 110, 0,
                                    getString(favorite ? R.string.Remove_bookmark
                                            : R.string.Bookmark));
                        }
                        if (!encrypted && feedPermissions.canCopy()) {
                            menu.add(1, 100,
                                    0, getString(R.string.Copy));
                        }
                        if (!encrypted && isFeedEditable && FeedItemUtil.isEditable(feed)
                                && feedPermissions.canEdit()) {
                            menu.add(1, 121,
                                    0, getString(R.string.Edit));
                        }
                        if (isFeedDeletable && FeedItemUtil.isDeletable(feed)
                                && feedPermissions.canDelete()) {
                            menu.add(1, 124,
                                    0, getString(R.string.Delete));
                        }
                    }
                }
            } else if (feedType == 11) {
                // A deleted to-do feed gets an empty menu.
                if (vo.isFeedDeleted()) {
                    return;
                }
                TodoItem item = feed.getTodoItem();
                if (item != null) {
                    if (feedPermissions.canReply()) {
                        menu.add(1, 138, 0, getString(R.string.Reply));
                    }
                    // Favorite is offered only for original feed types 600 and 601; Reply does not
                    // depend on the original type.
                    if (originalFeedType == 600 || originalFeedType == 601) {
                        if (feedPermissions.canFavorite()) {
                            menu.add(1, 110, 0,
                                    getString(favorite ? R.string.Remove_bookmark
                                            : R.string.Bookmark));
                        }
                    }
                    // A completed to-do keeps Reply and Favorite but loses Copy to and Delete.
                    if (!item.isCompleted()) {
                        if (feedPermissions.canCopyTo()) {
                            menu.add(1, 107,
                                    0, getString(R.string.Copy_to));
                        }
                        if (feedPermissions.canDelete()) {
                            menu.add(1, 108,
                                    0, getString(R.string.Delete));
                        }
                    }
                }
            } else if (feedType == 8
                    || feedType == 5
                    || feedType == 10
                    || feedType == 7
                    || feedType == 12
                    || feedType == 28) {
                // File feeds whose file is unavailable get an empty menu, before even Favorite is
                // considered.
                if (!feed.isFileAvailable()) {
                    return;
                }
                Page firstPage = null;
                // Reply and the flow bookmark need a flow and are skipped whenever
                // isTypeTwentyOrTen is true.
                if (!vo.isTypeTwentyOrTen() && flow != null) {
                    boolean isNonPreviewFile = feed.getFirstPage() == null;
                    Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", feedType, isNonPreviewFile);
                    // A file with no first page counts as non-preview; Reply is offered for it
                    // only when the flag is on.
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile) {
                        if (feedPermissions.canReply()) {
                            menu.add(1, 102,
                                    0, getString(R.string.Reply));
                        }
                    }
                    if (feedPermissions.canAddToFlow()) {
                        if (isFeedInFlow) {
                            menu.add(1, 116,
                                    0, getString(R.string.Remove_bookmark));
                        } else {
                            menu.add(1, 112,
                                    0, getString(R.string.Bookmark));
                        }
                    }
                }
                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(favorite ? R.string.Remove_bookmark
                                    : R.string.Bookmark));
                }

                // firstPage stays null when the feed has no pages, and the two link-page checks
                // below then receive null.
                if (feed.getPages().size() > 0) {
                    firstPage = (Page) feed.getPages().get(0);
                }
                // Support copy link feature for the file.
                if (FileUtils.isLinkPage(firstPage)
                        && feedPermissions.canCopyLink()) {
                    menu.add(
                            1,
                            115,
                            0,
                            getString(R.string.copy_address));
                }
                // Within this group of file feed types, only type 7 offers Copy.
                if (feedType == 7
                        && feedPermissions.canCopy()) {
                    menu.add(1, 100, 0,
                            getString(R.string.Copy));
                }
                if (feedPermissions.canMoveTo()) {
                    menu.add(1, 140, 0,
                            getString(R.string.Move_to));
                }

                if (feedPermissions.canCopyTo()) {
                    menu.add(1, 117, 0,
                            getString(R.string.Copy_to));
                }
                if (feedPermissions.canShare()) {
                    menu.add(1, 113, 0,
                            getString(R.string.Share));
                }
                if (feedPermissions.canAddTodo()) {
                    menu.add(1, 139, 0,
                            getString(R.string.Add_a_To_Do));
                }

                if (!FileUtils.isLinkPage(firstPage) && feedPermissions.canDownload()) {
                    menu.add(1, 114, 0,
                            getString(R.string.Download));
                }

                // File deletion uses the file-delete limit, not the message delete limit used for
                // text feeds.
                if (isFileDeletable && FeedItemUtil.isDeletable(feed) && feedPermissions.canDeleteFile()) {
                    menu.add(1, 136, 0,
                            getString(R.string.Delete));
                }
            } else if (feedType == 9) {
                // Pending feeds of type 9 get an empty menu.
                if (feed.isPending()) {
                    return;
                }
                if (flow != null && feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
                // Original feed type 804 never gets Share, whatever the permissions.
                if (feed.getOriginalFeedType() == 804) {
                    Log.w("chat_fragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (feedPermissions.canShareMeet()) {
                    menu.add(1, 113, 0,
                            getString(R.string.Share));
                }
                if (ConversationUtils.isMeetEditable(feed.getMeetObject()) && feedPermissions.canEdit()) {
                    menu.add(1, 118,
                            0, getString(R.string.Edit));
                }
            } else if (feedType == 22) {
                SignatureFile sf = feed.getSignatureFile();
                if (sf == null) {
                    return;
                }
                int signStatus = sf.getStatus();
                // Status 40 with a flow gets Reply here; 40 is not among the statuses below, so
                // Reply is never added twice.
                if (signStatus == 40 && flow != null) {
                    if (feedPermissions.canReplySignature()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }
                // Statuses 0 and 20 qualify for anyone; status 30 only when the current user
                // created the feed.
                if (signStatus == 0 ||
                        signStatus == 20 ||
                        (signStatus == 30 && feed.isCreatedByMe())) {

                    if (flow != null) {
                        if (feedPermissions.canReplySignature()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (feedPermissions.canAddToFlow()) {
                            if (isFeedInFlow) {
                                menu.add(1, 116,
                                        0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112,
                                        0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    // Favorite is skipped for status 0, so within this block it is offered only
                    // for 20 and the creator's own 30.
                    if (signStatus != 0) {
                        if (feedPermissions.canFavorite()) {
                            menu.add(1, 110, 0,
                                    getString(favorite ? R.string.Remove_bookmark : R.string.Bookmark));
                        }
                    }
                    // Only the signature owner may delete, and only within the file-delete limit.
                    if (EntityNames.isSignatureOwner(feed.getFeedOriginalSignatureFile())
                            && feedPermissions.canDeleteSignature() && isFileDeletable) {
                        menu.add(1, 135, 0,
                                getString(R.string.Delete));
                    }
                }
            } else if (feedType == 15) {
                if (feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(favorite ? R.string.Remove_bookmark
                                    : R.string.Bookmark));
                }
                // Edit needs a flow whose post is not encrypted; Delete below does not depend on
                // the flow.
                if (flow != null && !EncryptionUtils.isEncrypted((PostEntity) flow.getPostObject())) {
                    if (FeedItemUtil.isEditable(feed) && feedPermissions.canEdit() && isFeedEditable) {
                        menu.add(1, 122,
                                0, getString(R.string.Edit));
                    }
                }
                if (FeedItemUtil.isDeletable(feed) && feedPermissions.canDelete() && isFeedDeletable) {
                    menu.add(1, 134, 0,
                            getString(R.string.Delete));
                }
            } else if (feedType == 2) {
                // A deleted feed of type 2 gets an empty menu.
                if (vo.isFeedDeleted()) {
                    return;
                }
                boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getPostEntity(feed));
                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(favorite ? R.string.Remove_bookmark
                                    : R.string.Bookmark));
                }
                if (!encrypted && feedPermissions.canCopy()) {
                    menu.add(1, 100, 0,
                            getString(R.string.Copy));
                }
                if (!encrypted && FeedItemUtil.isEditable(feed) && feedPermissions.canEdit() && isFeedEditable) {
                    menu.add(1, 123,
                            0, getString(R.string.Edit));
                }
                if (FeedItemUtil.isDeletable(feed)) {
                    if (feedPermissions.canDelete() && isFeedDeletable) {
                        menu.add(1, 124,
                                0, getString(R.string.Delete));
                    }
                }
            } else if (feedType == 25) {
                // A deleted feed of type 25 gets an empty menu, checked before Favorite is added.
                if (vo.isFeedDeleted()) {
                    return;
                }

                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(vo.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                }

                // Original type 605 is treated as a message (copy, edit, delete by message
                // limits); every other original type is treated as a file reference.
                if (feed.getOriginalFeedType() == 605) {
                    boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getPostEntity(feed));

                    if (!encrypted && feedPermissions.canCopy()) {
                        menu.add(1, 100, 0,
                                getString(R.string.Copy));
                    }
                    if (!encrypted && FeedItemUtil.isEditable(feed) && feedPermissions.canEdit() && isFeedEditable) {
                        menu.add(1, 125,
                                0, getString(R.string.Edit));
                    }
                    if (FeedItemUtil.isDeletable(feed)) {
                        if (feedPermissions.canDelete() && isFeedDeletable) {
                            menu.add(1, 126,
                                    0, getString(R.string.Delete));
                        }
                    }
                } else {
                    ContentFile contentFile = feed.getTodoReference();
                    if (contentFile.isDeleted()) {
                        return;
                    }

                    if (feedPermissions.canCopyTo()) {
                        menu.add(1, 128, 0,
                                getString(R.string.Copy_to));
                    }
                    if (feedPermissions.canShare()) {
                        menu.add(1, 130, 0,
                                getString(R.string.Share));
                    }
                    if (FileNameUtils.isDownloadable(contentFile) && feedPermissions.canDownload()) {
                        menu.add(1, 132, 0,
                                getString(R.string.Download));
                    }

                    // A null reference list leaves hasAllowDeletion true, so deletion then rests
                    // only on the to-do state and the file's own check.
                    List<EntityBase> refFiles = contentFile.retrieveReferences();

                    long deleteTimeRef = ConversationUtils.getFileDeleteTimeLimit(chatConfig);
                    // deletion is allowed only when every referenced file may still be deleted
                    boolean hasAllowDeletion = true;
                    if (refFiles != null) {
                        // The first reference that fails ends the loop: with three references
                        // where the second is past the file-delete limit, the third is never
                        // checked and Delete is not offered.
                        for (EntityBase file : refFiles) {
                            boolean isBinderFile = file instanceof BinderFile;
                            BinderFile binderFile = isBinderFile ? (BinderFile) file : null;

                            // A Page reference is checked through its owning file; any other
                            // entity type is checked as null.
                            if (!isBinderFile) {
                                boolean isBinderPage = file instanceof Page;
                                binderFile = isBinderPage ? ((Page) file).getFile() : null;
                            }
                            if (!EntityNames.canDelete(binderFile, deleteTimeRef)) {
                                hasAllowDeletion = false;
                                break;
                            }
                        }
                    }

                    // A completed to-do never offers Delete, even when every referenced file could
                    // be deleted.
                    if (!feed.getTodoItem().isCompleted() && hasAllowDeletion && FileNameUtils.isDeletable(contentFile)) {
                        if (feedPermissions.canDelete()) {
                            menu.add(1, 127, 0,
                                    getString(R.string.Delete));
                        }
                    }
                }
            } else if (feedType == 29 ||
                    feedType == 31) {
                if (feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
            }
        }
    };

    private boolean editing = false;
    private boolean needsScrollToSelection = false;
    private boolean mentionShown = false;
    private Feed currentFeed = null;
    private long lastUpdateTime = 0L;
    private boolean hasMore = false;
    private int unreadCount = 0;
    private boolean headerAdded = false;
}
