/*
 * Runs a single conversation screen. It shows feed rows in a ListView through ChatFeedAdapter, and
 * has a text input with @-mention suggestions, an emoji panel, an attachment panel and a
 * voice-message recorder. The fragment is the view side of a presenter pair: user actions become
 * presenter calls, and results come back through the overridden view and listener methods such as
 * setListItems, onFeedsLoaded, onMessagesSent, onFeedsUpdated and onFeedsDeleted. A long press
 * builds a context menu from the row's type and FeedPermissionChecker, handleMessageAction runs
 * the chosen id, and destructive ids go through CommonDialog confirmations that onClickPositive
 * routes by tag. Voice input is driven by touch and gesture listeners plus timerHandler, and a
 * second Handler keeps the typing indicator.
 */
package com.belrazo.binder.ui.chat;

import android.content.pm.PackageManager;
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
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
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
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.transaction.TransactionListFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.parceler.Parcels;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.meet.MeetLinkHelper;
import com.belrazo.binder.selectbinder.ForwardBinderFragment;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.util.BinderObjectUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.util.ArrayList;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.ViewTreeObserver;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.common.ApiCallback;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.belrazo.binder.common.tracker.TrackerManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.files.sign.SignatureFileListFragment;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.meetedit.MeetEditFragment;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.bluetooth.AudioPlayer;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.ui.emoji.Emojicon;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.FileActions;
import java.net.MalformedURLException;
import java.net.URL;
import org.greenrobot.eventbus.EventBus;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.BbcodeNode;
import com.belrazo.binder.ui.util.DateLabels;
import android.os.Parcelable;
import com.belrazo.binder.core.contact.ContactDetailsFragment;
import com.belrazo.binder.activity.ActivityItem;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.AudioRowController;
import com.belrazo.binder.ui.util.ContactVcardUtil;
import com.belrazo.sdk.meet.impl.MeetImpl;
import ezvcard.VCard;
import org.greenrobot.eventbus.Subscribe;

public class ChatFragment extends BasePresenterFragment<ChatContract> implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListHelper.ChatListListener, View.OnTouchListener, FlowController.FlowChangeListener, EmojiListener.EmojiSelectionListener,
        EmojiPicker.EmojiPickerListener,
        ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.AcdStatusListener {
    /**
     * Used only by onTouch, as a movement threshold in pixels: once a touch travels more than 20
     * px on either axis from its ACTION_DOWN point, it counts as a drag (hasMoved).
     */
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
    private View bottomView;
    private View headerView;
    private FlexibleRichTextView richTextView;
    private boolean keyboardShown;
    private FlexibleRichTextView pendingInvitesText;
    private TextView dateText;
    private ProgressBar loadingProgress;
    private CommonDialog commonDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private float touchDownX;
    private TodoConversationListener todoConversationListener;
    private float touchDownY;
    private Button sendButton;
    /**
     * Set by onTouch when the current touch on the list has travelled past the 20 px threshold.
     * While it is true, contextMenuListener adds nothing, so a drag that turns into a long press
     * opens no menu. It is reset on every ACTION_DOWN and ACTION_UP.
     */
    private boolean hasMoved;
    private View pendingDocumentsHolder;
    private AlphaAnimation fadeAnimation;
    /**
     * Popup shown while the hold-to-talk button (sendButton) is pressed. It is dismissed on
     * release, and by the timer tick when a non-default-style recording reaches
     * RECORDING_ALERT_LIMIT.
     */
    private VoiceRecordPopup recordingControl;
    private FlowController flowController;
    private ImageView closeNotificationButton;
    private TextView titleText;
    private TextView inactiveText;
    private BrandingImageView brandingLogo;
    /**
     * Host hooks registered in ActionListenerManager under the key "ChatController" for this
     * binder id. It is looked up in onCreate, again in onCreateView if still missing, and in
     * switchBinder. It may be null, so callers test it before asking for a listener; a registered
     * listener replaces the fragment's own handling of that action.
     */
    private ChatControllerImpl chatController;
    /**
     * Configuration taken from chatController, or null when there is no controller. Every getter
     * that reads it falls back to a default when it is null: default input style, add-file and
     * voice allowed, and feature flags for emoji and the message menu.
     */
    private ChatConfig chatConfig;
    private TextView inactivePendingText;
    private LinearLayout bottomLayout;
    private FlexibleRichTextView transactionText;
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
    private ImageButton recordButton;
    private ChatClientPendingHolder pendingHolder;
    private ImageButton cancelButton;
    /**
     * Supplies the state of the pending-client panel. It is created in onCreate, recreated per
     * binder in switchBinder, and handed to chatPresenter in onViewCreated; onUserRelationPending
     * resets its count to 0 once the relation is no longer pending.
     */
    private ChatClientPendingViewModel pendingViewModel;
    private LinearLayout chatLayout;
    private View pendingDocumentsView;
    private EmojiconAutoMentionedTextView messageInput;
    private AcdStatusHelper acdStatusHelper;
    private ListView listView;
    /**
     * The conversation this fragment shows, read from the required UserBinderVO argument in
     * onCreate. It is used for the presenter binding, the call button callback and the ACD check
     * in onUserRelationPending.
     */
    private UserBinder chat;
    private LinearLayout attachPanel;
    private TextView saveText;
    private DecoratedFeed selectedFeed;
    private boolean loadingMore;
    private Handler handler;
    /**
     * Input mode 0, 1 or 2, where 2 is the normal mode. updateInputHint shows the to-do hint for 0
     * and the silent-message hint for 1. sendMessage calls showMemberPicker for 0 and
     * showInviteDialog for 1 or 2, and every send or resetAndReload puts the mode back to 2. It is
     * saved and restored under "chat_option".
     */
    private int inputMode = 2;
    private Map<Member, Long> memberTimestamps = new HashMap<>();
    /**
     * Wall-clock start of the current recording in ms. startRecording(Feed) sets it to 0 and the
     * first timer tick stamps it, so elapsed time is measured from that first tick.
     */
    private long pendingTime = 0L;
    private DecoratedFeed editingFeed = null;
    /**
     * currentBinder (a file) and currentUser (a page) are the targets chosen by menu ids 132 and
     * 133, and quotedVO is the row chosen by 114. showAttachmentOptions checks quotedVO, then
     * currentBinder, then currentUser, and clears the one it used once FileActions reports a URL.
     */
    private BinderFile currentBinder = null;
    private Page currentUser = null;
    /**
     * The feed to scroll to once it is in the adapter. It comes from the BinderFeedVO argument or
     * from scrollToFeed when the feed is not yet loaded. It is retried in setListItems and
     * onRefreshComplete, and cleared after a successful scroll and in onDestroy.
     */
    private Feed pendingFeed = null;
    /**
     * Text of the comment when editing started. tv_save compares the input with it and only leaves
     * edit mode, without sending, when nothing changed.
     */
    private String currentText = null;
    /**
     * True while a held-record gesture is active: a long press on recordButton or a press on
     * hold-to-talk. It differs from isRecording2, which is true only while a recording feed exists
     * after startRecording(Feed). The timer and onMessagesSent read both flags.
     */
    private boolean isRecording = false;
    /**
     * buttonStartX and lastInputX hold the resting X of the record button and of the recording
     * bar, captured on the first touch of recordButton. resetRecordButton slides both back to them
     * after a drag.
     */
    private float buttonStartX = 0.0F;
    private float lastInputX = 0.0F;
    /**
     * Reused output array for getLocationInWindow in alignRecordOverlay, so no new array is made
     * on each touch move.
     */
    private int[] buttonLocation = new int[2];
    /**
     * Side padding last applied by the list's layout listener. Comparing against it stops the
     * listener from resetting the same padding, and refreshing the adapter, on every layout pass.
     */
    private int currentPadding = 0;
    /**
     * Running total shown on the new-message badge. updateNewMessageCount adds each count while
     * the badge is shown and resets the total to 0 when it is hidden.
     */
    private int currentCount = 0;
    /**
     * True after a double tap on the record button starts a recording that continues without
     * holding. Timer message 4 and a new long press do nothing while it is set; a single or double
     * tap stops the recording and clears it.
     */
    private boolean isRecordLocked = false;
    /**
     * Host switch set by setInputButtonVisible. canAddFile combines it with the presenter and
     * config checks, so the host can only hide the attach button, never force it on.
     */
    private boolean addFileEnabled = true;
    /**
     * Set when a single tap switches the default-style input to voice mode. While it is set,
     * further single taps are ignored, the hold hint is shown and timer message 3 returns to text
     * after 3 s. Every path that ends a recording gesture clears it.
     */
    private boolean isTapHandled = false;

    /**
     * Builds the long-press menu for a list row. Every item uses group 1, which
     * onContextItemSelected requires before handing the id to handleMessageAction. Which ids
     * appear depends on the row's DecoratedFeed type, the underlying Feed type,
     * FeedPermissionChecker and the edit and delete time windows from chatConfig.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // A touch that was already a drag must not pop up a menu; onTouch on the list sets
            // hasMoved.
            if (hasMoved) {
                return;
            }
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu info position counts header views, so getItemAtPosition, not the adapter,
            // maps it to the row. Header and footer views are added without data, so they give
            // null and no menu is built.
            DecoratedFeed vo = (DecoratedFeed) listView.getItemAtPosition(info.position);
            if (vo == null) return;
            // Opening a menu cancels any comment edit in progress; clearReply does nothing when
            // none is active.
            clearReply();
            int feedType = vo.getType();
            Feed feed = vo.getFeed();
            int originalFeedType = feed.getType();
            boolean isFeedInFlow = false;
            BinderFlow flow = feed.getFlow();
            if (flow != null) {
                isFeedInFlow = flow.isInFlow();
            }
            boolean favorite = feed.isFavorite();
            // Permissions come from the feed's viewer board together with the presenter's
            // read-only state; every item below also asks it for the specific right.
            FeedPermissionChecker feedPermissions = new FeedPermissionChecker(feed.getViewer(),
                    presenter.isReadOnly());
            // Three separate age limits from chatConfig: one for modifying, one for deleting
            // messages and one for deleting files. isWithinTimeLimit decides whether this feed is
            // still inside each window.
            boolean isFeedEditable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getModifyExpireTime(chatConfig));
            boolean isFeedDeletable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getDeleteExpireTime(chatConfig));
            boolean isFileDeletable = FeedItemUtil.isWithinTimeLimit(feed,
                    ConversationUtils.getFileDeleteTime(chatConfig));
            // The menu switch for types 1 and 0 starts from a feature flag, but a present
            // chatConfig overrides it. When it is false, those rows get no items at all.
            boolean isContextMenuEnabledforTextAudioMessage = FeatureFlags.getInstance()
                    .isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            if (chatConfig != null) {
                isContextMenuEnabledforTextAudioMessage = chatConfig.isMessageFeedMenuEnabled();
            }
            // Type 1 rows. Reply (102) and the flow bookmark toggle need a flow. 110 toggles
            // favorite, 103 forwards the text, 100 copies it, 141 opens read receipts, 111 starts
            // an inline edit, 104 passes the text to presenter.showNotifyDialog and 101 deletes.
            if (feedType == 1) {
                if (isContextMenuEnabledforTextAudioMessage) {
                    if (flow != null) {
                        if (feedPermissions.canReplyText()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (feedPermissions.canAddToFlow()) {
                            // Ids 116 and 112 form a pair, and only the one matching the flow's
                            // isInFlow state is added. handleMessageAction passes false for 116
                            // and true for 112 to presenter.setTaskState.
                            if (isFeedInFlow) {
                                menu.add(1, 116,
                                        0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112,
                                        0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    // One id, 110, covers both directions. Its label follows feed.isFavorite(),
                    // and toggleFavorite sends the negated value.
                    if (feedPermissions.canFavorite()) {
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
                    // Info (141) has no permission check, so it is added whenever the type-1 items
                    // are built.
                    menu.add(1, 141, 0, getString(R.string.Info));
                    // Edit needs three things: the feed is still inside the modify window,
                    // FeedItemUtil says its kind is editable, and the viewer has the edit right.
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
                        // The label reads Recall when enable_recall is on, but either way the id
                        // is 101 and the action is the same.
                        menu.add(1, 101, 0,
                                getString(FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                }
            } else if (feedType == 0) {
                // Type 0 rows get the same reply, bookmark and favorite items as type 1, but no
                // copy, info, edit or to-do. Their delete is id 105, which also closes the flow
                // player when it shows this feed.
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
                        menu.add(1, 105, 0,
                                getString(FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                }
            } else if (feedType == 24) {
                // Type 24 rows. An encrypted related item can be neither copied nor edited. Feed
                // type 102 uses 121 for edit and 119 for delete; feed type 260 uses 121 and 124
                // and gets nothing once the row is marked deleted. Favorite for type 102 is
                // skipped when the flow's base object type is 80.
                boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getRelatedItem(feed));
                if (originalFeedType == 102) {
                    if (feedPermissions.canFavorite() && flow.getBaseObjectType() != 80) {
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
                // Type 11 rows: deleted rows get no menu. 138 opens the to-do through
                // conversationListener. Favorite is offered only for feed types 600 and 601, and
                // copy-to (107) and delete (108) only while the to-do is not completed.
                if (vo.isFeedDeleted()) {
                    return;
                }
                TodoItem item = feed.getTodoItem();
                if (item != null) {
                    if (feedPermissions.canReply()) {
                        menu.add(1, 138, 0, getString(R.string.Reply));
                    }
                    if (originalFeedType == 600 || originalFeedType == 601) {
                        if (feedPermissions.canFavorite()) {
                            menu.add(1, 110, 0,
                                    getString(favorite ? R.string.Remove_bookmark
                                            : R.string.Bookmark));
                        }
                    }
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
                // Rows of types 8, 5, 10, 7, 12 and 28 get a menu only while the file is
                // available.
                if (!feed.isFileAvailable()) {
                    return;
                }
                Page firstPage = null;
                // Reply and the bookmark toggle need a flow and a row that isTypeTwentyOrTen does
                // not match. A file with no first page can take a reply only when
                // enable_comment_on_non_preview_file is on.
                if (!vo.isTypeTwentyOrTen() && flow != null) {
                    boolean isNonPreviewFile = feed.getFirstPage() == null;
                    Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", feedType, isNonPreviewFile);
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

                // firstPage stays null for a feed without pages. It decides both the copy-address
                // item (115) and whether Download (114) is left out.
                if (feed.getPages().size() > 0) {
                    firstPage = feed.getPages().get(0);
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
                // Only type 7 rows get plain Copy; handleMessageAction copies the link URL for
                // them instead of comment text.
                if (feedType == 7
                        && feedPermissions.canCopy()) {
                    menu.add(1, 100, 0,
                            getString(R.string.Copy));
                }
                // Move (140) and copy-to (117) act on the first page's file, or else the resource
                // file, or else the feed's files; see handleMessageAction.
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

                // File deletion uses the file-delete window and canDeleteFile, not the message
                // delete window.
                if (isFileDeletable && FeedItemUtil.isDeletable(feed) && feedPermissions.canDeleteFile()) {
                    menu.add(1, 136, 0,
                            getString(R.string.Delete));
                }
            } else if (feedType == 9) {
                // Type 9 rows: pending feeds get no menu. Share (113) is left out for feed type
                // 804, and Edit (118) is offered only for an upcoming meet.
                if (feed.isPending()) {
                    return;
                }
                if (flow != null && feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
                if (feed.getType() == 804) {
                    Log.w("chat_fragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (feedPermissions.canShareMeet()) {
                    menu.add(1, 113, 0,
                            getString(R.string.Share));
                }
                if (ConversationUtils.isUpcomingMeeting(feed.getMeet()) && feedPermissions.canEdit()) {
                    menu.add(1, 118,
                            0, getString(R.string.Edit));
                }
            } else if (feedType == 22) {
                // Type 22 rows: a missing signature file means no menu.
                SignatureFile sf = feed.getFeedSignatureFile();
                if (sf == null) {
                    return;
                }
                int signStatus = sf.getStatus();
                // Status 40 with a flow allows only a reply. Statuses 0 and 20, and 30 when the
                // viewer is the actor, get reply and bookmark, favorite (except at status 0), and
                // delete (135) for the signature owner within the file-delete window.
                if (signStatus == 40 && flow != null) {
                    if (feedPermissions.canReplySignature()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }
                if (signStatus == 0 ||
                        signStatus == 20 ||
                        (signStatus == 30 && feed.isActorMyself())) {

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
                    if (signStatus != 0) {
                        if (feedPermissions.canFavorite()) {
                            menu.add(1, 110, 0,
                                    getString(favorite ? R.string.Remove_bookmark : R.string.Bookmark));
                        }
                    }
                    if (EntityNames.isSignatureOwner(feed.getFeedOriginalSignatureFile())
                            && feedPermissions.canDeleteSignature() && isFileDeletable) {
                        menu.add(1, 135, 0,
                                getString(R.string.Delete));
                    }
                }
            } else if (feedType == 15) {
                // Type 15 rows. Edit (122) uses the page comment and needs a flow whose post
                // object is not encrypted. Delete is 134, which opens the message delete dialog.
                if (feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(favorite ? R.string.Remove_bookmark
                                    : R.string.Bookmark));
                }
                if (flow != null && !EncryptionUtils.isEncrypted(flow.getPostObject())) {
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
                // Type 2 rows: deleted rows get no menu. Edit is 123 on the flow comment and
                // delete is 124, the page-reply delete.
                if (vo.isFeedDeleted()) {
                    return;
                }
                boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getRelatedItem(feed));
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
                // Type 25 rows. Feed type 605 behaves as a comment: copy, edit (125) and delete
                // (126). Other type-25 feeds carry a to-do reference file: copy-to (128), share
                // (130), download (132) and delete (127).
                if (vo.isFeedDeleted()) {
                    return;
                }

                if (feedPermissions.canFavorite()) {
                    menu.add(1, 110, 0,
                            getString(vo.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                }

                if (feed.getType() == 605) {
                    boolean encrypted = EncryptionUtils.isEncrypted(FeedItemUtil.getRelatedItem(feed));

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
                    ReferencingFile contentFile = feed.getTodoReference();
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

                    // The references may be BinderFile or Page entries; each is reduced to a file
                    // for the delete-window test below.
                    List<EntityBase> refFiles = contentFile.retrieveReferences();

                    long deleteTimeRef = ConversationUtils.getFileDeleteTime(chatConfig);
                    // deletion is allowed only when every referenced file may still be deleted
                    boolean hasAllowDeletion = true;
                    if (refFiles != null) {
                        // A Page counts through its file, and any other entry kind is checked with
                        // a null file. The first entry that fails ends the loop. A null reference
                        // list leaves deletion allowed.
                        for (EntityBase file : refFiles) {
                            boolean isBinderFile = file instanceof BinderFile;
                            BinderFile binderFile = isBinderFile ? (BinderFile) file : null;

                            if (!isBinderFile) {
                                boolean isBinderPage = file instanceof Page;
                                binderFile = isBinderPage ? ((Page) file).getFile() : null;
                            }
                            if (!EntityNames.isFileDeletable(binderFile, deleteTimeRef)) {
                                hasAllowDeletion = false;
                                break;
                            }
                        }
                    }

                    // Besides its references, the to-do must still be open and the reference file
                    // itself deletable.
                    if (!feed.getTodoItem().isCompleted() && hasAllowDeletion && FileNameUtils.isDeletable(contentFile)) {
                        if (feedPermissions.canDelete()) {
                            menu.add(1, 127, 0,
                                    getString(R.string.Delete));
                        }
                    }
                }
            } else if (feedType == 29 ||
                    feedType == 31) {
                // Types 29 and 31 offer only Reply.
                if (feedPermissions.canReply()) {
                    menu.add(1, 102, 0,
                            getString(R.string.Reply));
                }
            }
        }
    };

    /**
     * True while the input shows its voice side. onTextOrVoiceToggled sets and clears it, and the
     * non-default style's record button flips it on each click.
     */
    private boolean editing = false;
    /**
     * Set when the unread badge is tapped but the divider row is not loaded yet. The next refresh
     * in onFeedsLoaded then jumps to the divider and clears it.
     */
    private boolean needsScrollToSelection = false;
    /**
     * Limits presenter.dismissKeyboard to the first '@' typed. It is reset whenever the input
     * becomes empty.
     */
    private boolean mentionShown = false;
    /**
     * The feed whose comment is being edited. While it is non-null, sendMessage(true) edits it,
     * the send and attach buttons stay hidden and saveDraft stores nothing.
     */
    private Feed currentFeed = null;
    private long lastUpdateTime = 0L;
    /**
     * Set by tapping the new-message badge. The next setListItems then scrolls to the bottom once
     * and clears it.
     */
    private boolean hasMore = false;
    /**
     * Unread count taken from the user binder in onCreate when no anchor argument was given. The
     * badge uses it when the divider's index is unknown, and the badge tap uses it to work out how
     * many older rows are missing.
     */
    private int unreadCount = 0;
    /**
     * Records whether headerEmptyView was added by onUserRelationPending, so that method adds it
     * only once.
     */
    private boolean headerAdded = false;

    private static final String TAG = "chat_fragment";

    /**
     * 59 800 ms. The timer tick stops and sends the recording once this much time has passed, so a
     * voice message stays just under one minute.
     */
    private static final long RECORDING_ALERT_LIMIT = 59800;

    private LinearLayout actionLayout;

    /**
     * Created in onViewCreated and released and set to null in onDestroy; callbacks check it for
     * null before use.
     */
    private ChatFeedAdapter messageAdapter;

    /**
     * The send button (btn_send). sendButton is the separate hold-to-talk button of the
     * non-default input style.
     */
    private BrandingImageButton sendButton2;

    private LinearLayout attachPanelSub;

    private ImageView avatarView;

    /**
     * Host delegate set through setDelegate. It opens to-dos and their comments, adds members, and
     * opens the target binder after a copy.
     */
    private TodoConversationListener conversationListener;

    /**
     * Members shown as typing, mapped to the time of their last activity. The typing handler reads
     * and writes it under synchronized(ChatFragment.this), and onDestroy clears it under the same
     * lock.
     */
    private Map<Member, Long> entityTimestamps = new HashMap<>();

    private View overlayView;

    /**
     * True from startRecording(Feed) until stopRecording or resetRecording. The timer tick
     * reschedules itself only while it is set.
     */
    private boolean isRecording2;

    /**
     * The blinking recording indicator, started only for the default input style and cancelled
     * when a recording stops or is discarded.
     */
    private AlphaAnimation blinkAnimation;

    /**
     * Chooses which ActivityNavigator screen openPageByType opens for a page or file.
     */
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
                    // Elapsed time counts from the first tick. startRecording(Feed) sets
                    // pendingTime to 0 and sends message 0 at once, so that tick stamps the start.
                    long currentTime = System.currentTimeMillis();
                    if (pendingTime == 0) {
                        pendingTime = currentTime;
                    }

                    long executeTime = currentTime - pendingTime;
                    // At 59 800 ms or more the recording is stopped and uploaded, not discarded.
                    // The non-default style also closes its hold-to-talk popup first.
                    if (executeTime >= RECORDING_ALERT_LIMIT) {
                        if (!isDefaultInputStyle()) {
                            recordingControl.dismiss();
                        }
                        stopRecording();
                    } else {
                        // The tick re-arms itself every 200 ms only while isRecording2 is set, so
                        // it dies out after a stop or reset. Only the default style shows the
                        // timer, in m:ss form; for example 12 340 ms reads "0:12".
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
                    presenter.reloadFeeds(true);
                    break;
                }
                case 3: {
                    // Message 3, posted 3 s after a single tap, clears the tap and record flags
                    // and returns the input from voice to text mode.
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
                case 4:
                    // Message 4, posted 300 ms after a held record button is released. If a double
                    // tap locked a recording in the meantime it leaves everything as it is;
                    // otherwise it stops and sends any running recording and returns to text mode.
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

    /**
     * Ends a recording and keeps it. VoiceRecorder.stop(false) finishes the file, then
     * uploadRecording sends it if it is longer than 0.8 s. Orientation is unlocked only when
     * flowController exists and is not playing.
     */
    private void stopRecording() {
        Log.d(TAG, "stopRecording");
        VoiceRecorder.getInstance().stop(false);
        if (flowController != null && !flowController.isActive()) {
            AppUtils.lockOrientation(false, getActivity());
        }
        isRecording2 = false;
        uploadRecording();
        setInactiveVisibility(false);

        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }

        // Posted to the list so the jump to the last row happens after the current layout pass.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * Switches the input between text (false) and voice (true). The default style hides or shows
     * the text row and restyles the record button; other styles swap the divider, the hold-to-talk
     * button and the record icon. Voice is refused with an alert while a live meet has audio
     * joined.
     */
    private void onTextOrVoiceToggled(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (recordButton == null) {
            return;
        }
        if (!isClicked) {
            editing = false;

            if (isDefaultInputStyle()) {
                bottomLayout.setVisibility(View.VISIBLE);
                timerHandler.removeMessages(3);
                updateRecordButton(101);
            } else {
                inputDivider.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                recordButton.setImageResource(R.drawable.chat_action_record);
            }
        } else {
            if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isAudioJoined()) {
                MXAlertDialog.showAlert(BinderAppManager.getCurrentActivity(), BinderAppManager.getString(R.string.Concurrent_Audio_Device), null);
                isTapHandled = false;
                return;
            }

            editing = true;

            if (isDefaultInputStyle()) {
                bottomLayout.setVisibility(View.INVISIBLE);
                updateRecordButton(102);
                // Only the single-tap path sets isTapHandled, so only it schedules the 3 s return
                // to text through message 3; long press and double tap do not.
                if (isTapHandled) {
                    timerHandler.sendEmptyMessageDelayed(3, 3000);
                }
            } else {
                inputDivider.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                recordButton.setImageResource(R.drawable.keyboard_emoji);
            }
            // The hold hint is visible only in the tap case and hidden for long press or double
            // tap.
            if (inactiveText != null) {
                inactiveText.setVisibility(isTapHandled ? View.VISIBLE : View.GONE);
            }

            // hide attach sub panel
            if (attachPanelSub != null) {
                if (emojiButton != null && emojiButton.isChecked()) {
                    emojiButton.performClick();
                }
            }
        }
    }

    /**
     * Mode 0 shows the to-do hint with its indicator icon and 4 dp padding. Mode 1 shows the
     * silent-message hint with its icon and leaves the padding as it was. Mode 2 shows the plain
     * hint with no icon and zero padding. Any other value changes nothing.
     */
    private void updateInputHint() {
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

    /**
     * Slides the record button and the recording bar by the same delta, then re-centres the
     * floating record image on the button's new place. A positive delta moves them left.
     */
    private void resetRecordSlide(float xDif) {
        slideContainers(xDif, xDif);

        //re-align the overlay view
        alignRecordOverlay();

        emptyImage.setVisibility(View.VISIBLE);
    }

    /**
     * Subtracts each delta from the current X: the button moves by recordTempDif and the bar by
     * messageTempDif. Only the button is clamped, to the range 0 to screenWidth minus its width;
     * for example, on a 1080 px screen a 120 px button aimed at 1000 stops at 960. The zero-length
     * AnimatorSet applies both moves at once.
     */
    private void slideContainers(float recordTempDif, float messageTempDif) {
        float newX = recordButton.getX() - recordTempDif;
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
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Moves only the recording bar, without clamping. The slide-to-cancel label uses it while a
     * locked recording runs.
     */
    private void slideMessageContainer(float tempDif) {
        float newX = contentLayout.getX() - tempDif;

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat((Object) contentLayout, "x", contentLayout.getX(), newX);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator2);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Rebinds the screen to another conversation. The old presenter is detached and cleaned up,
     * and the UserBinderVO argument is replaced so that getBinderId and getUserBinder report the
     * new binder. Then a new presenter, controller, config and pending view model are created
     * before the view is attached again.
     */
    private void switchBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        // Arguments are updated first, because many later calls read the binder id from them
        // rather than from the presenter.
        if (getArguments() != null) {
            // update user binder
            UserBinderVO userBinderVO = UserBinderVO.fromUserBinder(binder);
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        presenter = new ChatPresenter();
        presenter.bindBinder(binder);
        presenter.setActive(true);

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        ChatClientPendingViewModelFactory viewModelFactory = new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(binder.getInnerBoard()));
        // The ViewModel is scoped to the activity and keyed by the binder id, so each binder gets
        // its own instance built by this factory.
        pendingViewModel = ViewModelProviders.of(getActivity(), viewModelFactory).get(binder.getBoardId(), ChatClientPendingViewModel.class);
        pendingViewModel.load();

        if (presenter != null) {
            // attachView comes last, so callbacks into the view arrive only after the controller,
            // config and view model for the new binder are set.
            presenter.attachView(this);
        }
    }

    private void openFileDetails(final BinderFile file) {
        if (presenter != null) {
            presenter.openFile(file, null);
        }
    }

    /**
     * Stops the flow player and releases the orientation lock; the soft keyboard is not touched
     * here.
     */
    private void dismissFlowAndKeyboard() {
        if (flowController != null) {
            flowController.stop();
        }
        AppUtils.lockOrientation(false, getActivity());
    }

    private void onEntityAction(Feed feed, EntityBase target) {
        if (presenter != null) {
            presenter.handleEntityAction(feed, target);
        }
    }

    /**
     * Reads the emoji button's checked state after it has toggled. Checked hides the keyboard,
     * shows the emoji panel and closes the attach panel if it is open; unchecked hides the emoji
     * panel and brings the keyboard back.
     */
    private void toggleEmojiPanel() {
        if (attachPanelSub == null || emojiButton == null) {
            return;
        }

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

    /**
     * Opens a destination picker for copying feed files. The files are handed to the presenter
     * through setCopyFiles before the picker opens. The copy action type and id 124 are set only
     * when there are files. When the presenter allows choosing a binder, SelectBinderFragment
     * opens; otherwise SelectFilesFragment opens straight at folder selection.
     */
    private void showCopyToFolderPicker(Feed feedItem, List<BinderFile> files, List<Page> pages) {
        if (feedItem == null) {
            return;
        }

        Bundle arg = new Bundle();
        arg.putString("sourceBoardId", getBinderId());
        arg.putInt("action_module", 2);
        String tag;
        if (files != null && !files.isEmpty()) {
            arg.putString("action_type", "action_copy_feed_resource");
            arg.putInt("action_id", 124);
            if (presenter != null) {
                presenter.setCopyFiles(files);
            }
        }
        arg.putBoolean("only_show_folders", true);
        arg.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        arg.putBoolean("show_current_binder", isPresenterActive());
        arg.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if (presenter != null && presenter.canSelectBinder()) {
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

    /**
     * Opens the transaction list of this binder; the transaction banner and its text call it.
     */
    private void openBinderPicker() {
        Bundle args = new Bundle();
        args.putString("binderId", getBinderId());
        UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), TransactionListFragment.class.getName(), args);
    }

    /**
     * Opens the picker for moving one file. It uses action_move_files and action_id 126 and
     * describes the file with a BinderFileVO. It always opens SelectFilesFragment at folder
     * selection, after giving the file to the presenter.
     */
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
        EntityVO entityVO = new BinderFileVO();
        entityVO.setItemId(file.getId());
        entityVO.setObjectId(file.getObjectId());
        arg.putParcelable("entity", Parcels.wrap(entityVO));
        arg.putInt("action_id", 126);
        if (presenter != null) {
            presenter.setCopyFiles(java.util.Collections.singletonList(file));
        }
        arg.putBoolean("arg_jump_to_select_folder_fragment", true);
        final String tag = SelectFilesFragment.class.getName();
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                tag, arg, SelectFilesFragment.TAG);
    }

    /**
     * showChatMode and hideChatMode switch the adapter between CHAT and NONE modes for the
     * show_chat checkbox, which onViewCreated hides.
     */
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

    /**
     * Opens the first usable entry of the feed's flow reference: the first Page that is not
     * deleted, or the first BinderFile met before one. Deleted pages are skipped, and a missing,
     * deleted or empty reference does nothing.
     */
    private void openFirstFeedItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        FileReferences pageList = feed.getFlowReference();
        if (pageList == null || pageList.isDeleted()) {
            return;
        }

        List<EntityBase> files = pageList.getReferenceFiles();
        if (files == null || files.isEmpty()) {
            return;
        }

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

    /**
     * Opens the flow's base object. Pages and files go through openPageByType, and signature files
     * open in the signature viewer. Deleted objects and other kinds do nothing.
     */
    private void openFeedEntityItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        BinderFlow flow = feed.getFlow();
        if (flow == null) {
            return;
        }

        EntityBase entity = flow.getBaseObject();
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
            Board board = feed.getViewer();
            ActivityNavigator.openSignatureFile(getContext(), board, signatureFile, false);
        } else if (entity instanceof BinderFile) {
            openPageByType(feed, pageType, (BinderFile) entity);
        }
    }

    /**
     * Works like openFirstFeedItem, but over the feed's to-do reference.
     */
    private void openFirstSubItem(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        ReferencingFile pageList = feed.getTodoReference();
        if (pageList == null || pageList.isDeleted()) {
            return;
        }

        List<EntityBase> files = pageList.retrieveReferences();
        if (files == null || files.isEmpty()) {
            return;
        }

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

    /**
     * Chooses the page to open in this order: the feed's page position, then a CommentPosition
     * base object on the flow, then the feed's file when there is no page group, and finally the
     * feed's pages.
     */
    private void openItemTarget(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        if (feed.getPagePosition() != null) {
            Page page = feed.getPagePosition().getPage();
            if (page != null) {
                openPageByType(feed, pageType, page);
                return;
            }
        }
        // then check the comment position attached to the flow
        if (feed.getFlow() != null && feed.getFlow().getBaseObject() != null &&
                feed.getFlow().getBaseObject() instanceof CommentPosition) {
            Page page = ((CommentPosition) feed.getFlow().getBaseObject()).getPage();
            if (page != null) {
                openPageByType(feed, pageType, page);
                return;
            }
        }
        // Without a page group the feed's file is opened as a whole.
        if (feed.getPageGroup() == null) {
            openPageByType(feed, pageType, feed.getFile());
            return;
        }
        // otherwise open the first page of the feed that is not deleted
        List<Page> pages = feed.getPages();
        Page entityPage = null;
        if (pages != null) {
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
            presenter.setFavorite(feed, !feed.isFavorite());
        }
    }

    private void notifyEntityChanged(Object entity) {
        if (conversationListener != null) {
            conversationListener.openTodoComments((TodoItem2) entity);
        }
    }

    /**
     * Sets the play state on the row's file info and redraws the list. Rows without file info are
     * left as they are.
     */
    private void applyItemUpdate(final DecoratedFeed item, PlayState status) {
        if (item != null && item.getFileInfo() != null) {
            item.getFileInfo().setPlayState(status);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshSelectedItem(final DecoratedFeed param) {
        DecoratedFeed feedData = messageAdapter.findItem(param);
        if (feedData != null && param != null) {
            Feed feed = feedData.getFeed();
            Feed paramFeed = param.getFeed();
            if (TextUtils.equals(feed.getId(), paramFeed.getId())) {
                forwardToFlow(feedData);
                return;
            }
        }
        if (!isRecording2) {
            AppUtils.lockOrientation(false, getActivity());
        }
    }

    /**
     * The feed created for the current recording. startRecording(Feed) sets it; it is cleared when
     * that feed is sent, when the recording is discarded and when the view is rebuilt.
     */
    private DecoratedFeed recordingVO;
    private DecoratedFeed quotedVO = null;

    /**
     * Once the user taps the unread badge or scrolls the divider into view, the badge stays hidden
     * for the rest of the fragment's life.
     */
    private boolean unreadBadgeDismissed = false;

    private MentionListAdapter binderSession;

    /**
     * Shows the unread badge only when the unread divider is off screen and the list is not
     * scrolled to its top. Users who cannot reply never get it.
     */
    private void updateUnreadIndicator() {
        if (presenter != null && !presenter.canReply()) {
            return;
        }

        if (listView == null || unreadBadgeLayout == null || messageAdapter == null) {
            Log.e("chat_fragment", "updateUnreadIndicator(), no instances");
            return;
        }

        int dividerPosition = messageAdapter.findDividerPosition();
        // The divider counts as visible when its list position lies between the first and last
        // visible positions.
        boolean unreadVisible = dividerPosition >= listView.getFirstVisiblePosition() && dividerPosition <= listView.getLastVisiblePosition();

        if (!unreadVisible && listView.getFirstVisiblePosition() != 0) {
            // The count prefers the divider's index within the feeds and falls back to unreadCount
            // when that index is negative. For example, an index of 12 shows "12 unread" and
            // stores 12 in the tag.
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
            conversationListener.openTodo((TodoItem) r, true);
        }
    }

    /**
     * Reads the finished recording's length with MediaMetadataRetriever. Longer than 0.8 s is sent
     * through presenter.showFeedTime with the Audio label, and shorter is discarded through
     * resetRecording. Without recordingVO or an activity nothing happens; a read failure is logged
     * and returns without sending or resetting.
     */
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
                if (!StringUtils.isEmpty(timeStr))
                    duration = Long.parseLong(timeStr);
            } catch (Throwable t) {
                Log.e("chat_fragment", "uploadRecording()", t);
                return;
            } finally {
                IOUtils.closeQuietly(in);
                try { retriever.release(); } catch (IOException e) { Log.w("chat_fragment", "uploadRecording: release", e); }
            }

            // The limit is strict: 800 ms gives 0.8, which is not greater than 0.8, so it is
            // discarded, while 1 200 ms gives 1.2 and is sent.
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

    /**
     * Slides the record button and bar back to the resting X captured on first touch, re-centres
     * the floating image on the button and hides it.
     */
    private void resetRecordButton() {
        float buttonDistance = recordButton.getX() - buttonStartX;
        float barDistance = contentLayout.getX() - lastInputX;
        slideContainers(buttonDistance, barDistance);

        // The scale animation runs from 1.0 to 1.0 for 500 ms, so the button ends at normal size.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(recordButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(recordButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorX, animatorY);
        set.setDuration(500);
        set.start();
        alignRecordOverlay();
        emptyImage.setVisibility(View.GONE);
    }

    /**
     * Opens the media of a type-200 feed. hasPlayableMedia and findAttachment both look for the
     * first editable page. A local vector path is used when its file exists; otherwise the vector
     * URL is parsed. Page types 30 and 70 go to the video player and 40 to the media opener; other
     * types do nothing.
     */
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
        // The flow player is stopped before an external player is launched.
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

    /**
     * Broadcasts USER_PROFILE_ACTION with a BinderMemberVO for the row's actor. It is skipped for
     * a missing, disabled or own member, when the profile feature flag is off, or when the
     * presenter reports the member as selected.
     */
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
        Intent intent = new Intent(IntentActions.USER_PROFILE_ACTION);
        BinderMemberVO binderMemberVO = new BinderMemberVO();
        binderMemberVO.copyFrom(member);
        intent.putExtra("BinderMemberVO", Parcels.wrap(binderMemberVO));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Leaves comment-edit mode. It acts only when currentFeed is set: the toolbar and input return
     * to normal, the edited feed, its original text and the input are cleared, and the soft
     * keyboard is hidden.
     */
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

    /**
     * Prepares VoiceRecorder and asks the presenter to create a recording feed for its file path.
     * The timer and flags start later, in startRecording(Feed); the recording bar is shown before
     * that.
     */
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

    /**
     * Runs the context-menu choice for the row under the menu. Each id matches one added by
     * contextMenuListener. Several delete ids open a confirmation dialog when
     * enable_show_delete_message is on and otherwise call the presenter directly.
     */
    private void handleMessageAction(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // getItemCount is the adapter count plus headers, the same range as ListView positions;
        // any position outside it is logged and ignored.
        if (info.position < 0 || info.position >= getItemCount()) {
            Log.i("chat_fragment", "java.lang.IndexOutOfBoundsException  return");
            return;
        }

        DecoratedFeed vo = (DecoratedFeed) listView.getItemAtPosition(info.position);
        if (vo == null)
            return;
        Feed feed = vo.getFeed();
        switch (item.getItemId()) {
            // Copy: type-7 rows copy the link URL, and others copy the text of the related
            // comment.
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
            // Delete. With the confirm flag the message dialog opens. Otherwise a feed with a page
            // index above 0 still gets a confirmation, while others go straight to
            // presenter.setFeedRead(feed, false).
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
            // Copy to: forwards the comment text, rich text first and plain text if there is none,
            // through ForwardBinderFragment with action 114, leaving the current binder out of the
            // choices.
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
                bundle.putString("sourceBoardId", getBinderId());
                bundle.putInt("action_id", 114);
                UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                        ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
            }
            break;
            // Add a To-Do: the comment text and the ids of members mentioned in it go to
            // presenter.showNotifyDialog; an empty text is skipped.
            case 104: {
                PostEntity postEntity = feed.getBoardComment();
                if (postEntity == null) {
                    break;
                }
                String message = postEntity.getText();

                if (!TextUtils.isEmpty(message) && presenter != null) {
                    presenter.showNotifyDialog(message, null, MemberListHelper.getMentionedMemberIds(message, (ArrayList) binderSession.getItems()));
                }
            }
            break;
            // Type-0 delete. Without the confirm flag it deletes at once and also closes the flow
            // player if it is showing this feed.
            case 105:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.setFeedRead(feed, false);
                }
                if (flowController != null && flowController.isShowingFeed(vo.getFeed())) {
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
            // To-do Copy to opens the forward picker for the to-do (see showTodo).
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
                toggleFavorite(feed);
                break;
            // Edit ids 111 and 121 to 125 all call startEditComment, each with the comment object
            // that fits the row: board comment, related item, page comment, flow comment or to-do
            // comment.
            case 111:
                startEditComment(vo, feed.getBoardComment());
                break;
            case 112://mark task as completed
                if (presenter != null) {
                    presenter.setTaskState(feed.getFlow(), true);
                }
                break;
            // Share. Meet rows (type 9) with feed type 804 go to presenter.onMeetFeedAction, and
            // other meets open their meet URL when one is set. Valid-binder rows open their
            // resource file; all others open the feed's file.
            case 113: {
                if (vo.getType() == 9) {
                    UserBinder meet = feed.getMeet();
                    if (vo.getFeed().getType() == 804) {
                        presenter.onMeetFeedAction(vo.getFeed(), meet);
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
                    openFileDetails(feed.getResource().getResourceFile());
                    break;
                }
                openFileDetails(feed.getFile());
            }
            break;
            // Download: this row becomes quotedVO and the file and page targets are cleared, so
            // showAttachmentOptions acts on this feed.
            case 114://link to
                quotedVO = vo;
                currentBinder = null;
                currentUser = null;
                showAttachmentOptions();
                break;
            // Copy address: opens the feed's viewer board through BinderObjectUtils.
            case 115:
                BinderObjectUtils.openBinderObject(feed.getViewer());
                break;
            case 116://mark task as to-do
                if (presenter != null) {
                    presenter.setTaskState(feed.getFlow(), false);
                }
                break;
            // Picks what to copy: the first page's file when the feed has pages, else the resource
            // file, else all of getFiles.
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
            case 139:
                showAddTodoDialog(feed);
                break;
            // Reply deletes 119, 124 and 126 open a delete-reply dialog, each with its own tag,
            // when the confirm flag is on; otherwise each calls its presenter method at once.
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
                startEditComment(vo, FeedItemUtil.getRelatedItem(feed));
                break;
            case 122:
                startEditComment(vo, feed.getPageComment());
                break;
            case 123:
                startEditComment(vo, feed.getFlowComment());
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
                startEditComment(vo, feed.getTodoComment());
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
            // Collects the to-do reference's entries as files, mapping each page to its file; a
            // null list counts as empty. The pages list is passed on empty.
            case 128: {
                List<BinderFile> pageSets = new ArrayList<>();
                ArrayList<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().retrieveReferences();
                if (folders == null) {
                    folders = new ArrayList<>();
                }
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
                List<EntityBase> folders = feed.getFlowReference().getReferenceFiles();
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
            // Share of a to-do reference opens the first referenced file, with pages mapped to
            // their files.
            case 130: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().retrieveReferences();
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
                List<EntityBase> folders = feed.getFlowReference().getReferenceFiles();
                for (EntityBase folder : folders) {
                    if (folder instanceof BinderFile) {
                        pageSets.add((BinderFile) folder);
                    }
                }

                openFileDetails(pageSets.get(0));
            }
            break;
            // Download of a to-do reference: the first file, or else the first page, becomes the
            // target of showAttachmentOptions, and quotedVO is cleared so it is not chosen first.
            case 132: {
                List<BinderFile> pageSets = new ArrayList<>();
                List<Page> pages = new ArrayList<>();
                List<EntityBase> folders = feed.getTodoReference().retrieveReferences();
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
                List<EntityBase> folders = feed.getFlowReference().getReferenceFiles();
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
            case 118:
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
            case 134:
                this.showDeleteMeetMessageDialog(feed);
                break;
            // Move to: the file is the first page's file, or else the resource file, or else the
            // first of getFiles.
            case 140: {
                List<Page> pages = feed.getPages();
                BinderFile binderFile;
                if (CollectionUtils.isEmpty(pages)) {
                    PageResource resource = feed.getResource();
                    if (resource != null) {
                        binderFile = resource.getResourceFile();
                    } else {
                        binderFile = feed.getFiles().get(0);
                    }
                } else {
                    binderFile = pages.get(0).getFile();
                }

                showMoveFilePicker(binderFile);
            }
            break;
            // Info: opens the read receipts screen with a BinderFeedVO copy of the feed.
            case 141: {
                BinderFeedVO feedVO = new BinderFeedVO();
                feedVO.copyFrom(feed);
                Bundle args = new Bundle();
                args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                        ReadReceiptsFragment.class.getName(), args);
            }
            break;
            default:
                break;
        }
    }

    private TextView subtitleText;
    private FileImportFragment chatButtonsFragment;
    private long lastTimestamp = 0;

    private void insertMention(final Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(FeedItemUtil.getActorDisplayName(feed))) {
            return;
        }
        clearReply();
        String mention = String.format("@%s", FeedItemUtil.getActorDisplayName(feed).trim());
        int selStart = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added when the cursor is not at the start. For example, with the
        // cursor at 5 in "Hello" the text becomes "Hello @Ann ", and the cursor then moves to the
        // end.
        String str = selStart > 0 ? String.format(" %s ", mention) : String.format("%s ", mention);
        editable.insert(selStart, str);
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        // The 200 ms delay lets the insert settle before focus and the keyboard are requested.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                AppUtils.showKeyboard(messageInput.getContext(),
                        messageInput);
            }
        }, 200);
    }

    /**
     * Opens the row's context menu. When the host registered a 2FA listener and the feed type is
     * 200, 201 or 606, the menu opens only after the check returns true; errors are just logged. A
     * null row opens the menu directly.
     */
    private void showContextMenu(DecoratedFeed vo, View view) {
        Log.i("chat_fragment",
                "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", vo, view);
        if (vo == null) {
            getActivity().openContextMenu(view);
            return;
        }
        String binderId = vo.getFeed().getBoardId();
        // The controller is looked up by the feed's own board id, not taken from the field.
        ChatControllerImpl chatController =
                (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                        binderId, "ChatController");
        if (chatController == null || chatController.get2FAActionListener() == null
                || !isSuccessOrPending(vo)) {
            Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
            getActivity().openContextMenu(view);
            return;
        }
        chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                Log.i("chat_fragment",
                        "check2FABeforeShowContextMenu: onCompleted() called with: result = {}",
                        result);
                if (result) {
                    getActivity().openContextMenu(view);
                }
            }

            @Override
            public void onError(int errCode, String message) {
                Log.e("chat_fragment",
                        "check2FABeforeShowContextMenu: onError() called with:"
                                + " errorCode = {}, errorMsg = {}", errCode, message);
            }
        });
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        AppUtils.hideKeyboard(getActivity(),
                messageInput);
    }

    /**
     * Asks for the permissions of request 20190 and returns whether RECORD_AUDIO is granted at
     * this moment. Callers drop the recording gesture when it returns false.
     */
    private boolean checkRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        mPermissionHelper.requestPermissions(activity, 20190, null);
        return PermissionHelper.hasPermissions(activity, "android.permission.RECORD_AUDIO");
    }

    /**
     * Drafts are stored in preferences under "C_<binderId>". The key is removed after reading, so
     * a draft is restored only once.
     */
    private void restoreDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            String key = String.format("C_%s", binderId);
            String draft = PrefsHelper.getString(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            PrefsHelper.remove(key);
        }
    }

    /**
     * true forces the input row visible. false applies conversation permissions: the text input
     * and divider follow isChatInputEnabled, and the record button follows isVoiceMessageEnabled
     * together with MeetFeatureFlags.isDefaultOn(). Without a presenter the false branch does
     * nothing.
     */
    private void setInputVisible(boolean visible) {
        if (visible) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }
        } else if (presenter != null) {
            boolean inputEnabled = true;
            boolean recordEnabled = true;
            if (CoreSdk.getInstance().getConversationPermissions() != null) {
                inputEnabled = CoreSdk.getInstance().getConversationPermissions().isChatInputEnabled();
                recordEnabled = CoreSdk.getInstance().getConversationPermissions().isVoiceMessageEnabled()
                        && MeetFeatureFlags.isDefaultOn();
            }
            if (messageInput != null) {
                messageInput.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            if (inputDivider != null) {
                inputDivider.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            if (recordButton != null) {
                recordButton.setVisibility(recordEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Stores the unsent text under the same key as restoreDraft. Nothing is stored in edit mode,
     * so edited comment text never becomes a draft.
     */
    private void saveDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId) && messageInput != null
                && !TextUtils.isEmpty(messageInput.getText()) && currentFeed == null) {
            PrefsHelper.putString(String.format("C_%s", binderId), messageInput.getText().toString());
        }
    }

    /**
     * itemPosition counts from the bottom, as returned by findReversePositionById. Negative values
     * are ignored.
     */
    private void scrollToPosition(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        // Turns it into a list position: for example, 50 rows with reverse position 3 selects row
        // 47. The jump waits for the next layout after notifyDataSetChanged plus 600 ms, and the
        // one-shot listener removes itself.
        final int position = getItemCount() - itemPosition;
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter != null) {
                            listView.setSelection(position);
                        }
                    }
                }, 600);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Discards the recording through VoiceRecorder.stop(true), clears recordingVO and every
     * recording flag, returns to text mode and hides the recording bar; nothing is uploaded.
     */
    private void resetRecording() {
        Log.d("chat_fragment", "discardRecording");
        VoiceRecorder.getInstance().stop(true);
        if (flowController != null && !flowController.isActive()) {
            AppUtils.lockOrientation(false, getActivity());
        }
        isRecording2 = false;
        recordingVO = null;
        isRecording = false;
        isRecordLocked = false;
        isTapHandled = false;
        onTextOrVoiceToggled(false);
        setInactiveVisibility(false);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    /**
     * Sends the input as a new message, or with action=true as an edit of currentFeed. Blank input
     * does nothing, and the host's message filter, if any, may rewrite the text first. Callers
     * pass true only while currentFeed is set, because its type picks the edit call.
     */
    private void sendMessage(boolean action) {
        if (messageInput == null) {
            return;
        }
        String message = messageInput.getText().toString();
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }
        // Filter the message if needed
        if (chatController != null
                && chatController.getChatMessageFilter() != null) {
            // The filtered text is what the presenter receives and what mention ids are taken
            // from.
            message = chatController.getChatMessageFilter().filter(message);
        }
        if (presenter != null) {
            // Edits: type 260 goes to showReplyDialog, 605 to showAssignees, and all others to
            // showEditDialog, each with the ids of members mentioned in the text.
            if (action) {
                int type = currentFeed.getType();
                if (type == 260) {
                    presenter.showReplyDialog(currentFeed, message,
                            MemberListHelper.getMentionedMemberIds(message,
                                    (ArrayList) binderSession.getItems()));
                } else if (type == 605) {
                    presenter.showAssignees(currentFeed, message,
                            MemberListHelper.getMentionedMemberIds(message,
                                    (ArrayList) binderSession.getItems()));
                } else {
                    presenter.showEditDialog(currentFeed, message,
                            MemberListHelper.getMentionedMemberIds(message,
                                    (ArrayList) binderSession.getItems()));
                }
            } else {
                // New messages: mode 0 goes to showMemberPicker, modes 1 and 2 to
                // showInviteDialog.
                if (inputMode == 0) {
                    presenter.showMemberPicker(message,
                            MemberListHelper.getMentionedMemberIds(message, (ArrayList) binderSession.getItems()));
                } else if (inputMode == 1 || inputMode == 2) {
                    presenter.showInviteDialog(message, null, 0L, null,
                            MemberListHelper.getMentionedMemberIds(message,
                                    (ArrayList) binderSession.getItems()));
                }
                // After a new message the presenter is told the attach input is not enabled.
                setAddFileVisible(false);
            }
        }
        if (messageInput != null) {
            messageInput.setText("");
        }
        inputMode = 2;
        updateInputHint();
        // Resetting the throttle lets the next keystroke notify the presenter at once.
        lastTimestamp = 0;
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * Sets up the attach button. It stays disabled until updateMessagingState enables it, its
     * selection comes from saved state, and it is shown only when canAddFile is true. The
     * share-tip bubble appears 100 ms later while the tip preference is still true.
     */
    private void initAddButton(View root, boolean pannelVisibility) {
        addButton = (BrandingImageButton) root.findViewById(R.id.iv_addbutton);
        addButton.setEnabled(false);
        addButton.setSelected(pannelVisibility);
        addButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        if (FeatureFlags.getInstance().isEnabled(
                R.bool.enable_show_tips_view)
                && canAddFile() && (boolean) SharedPrefsUtils.getPreference(
                BinderAppManager.getAppContext(),
                "sharing_content_tips", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTipsBubble(addButton);
                }
            }, 100);
        }
        View.OnClickListener onClickListener;
        // When the presenter reports the input as visible, a click goes to the host's add-files
        // listener. Otherwise a click toggles the attach panel, after a 2FA check when a 2FA
        // listener exists.
        if (presenter.isInputVisible()) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chatController != null
                            && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(view, null);
                    }
                }
            };
        } else {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 2FA is asked only when opening the panel; closing it needs no check.
                    if (chatController != null
                            && chatController.get2FAActionListener() != null
                            && !addButton.isSelected()) {
                        chatController.get2FAActionListener().onAction(addButton,
                                new ApiCallback<Boolean>() {
                                    @Override
                                    public void onCompleted(Boolean result) {
                                        Log.i("chat_fragment",
                                                "ChatFragment add file 2FA:"
                                                        + " onCompleted() called with: result = {}",
                                                result);
                                        if (result) {
                                            toggleAttachButton();
                                            toggleAttachPanel();
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String message) {
                                        Log.e("chat_fragment",
                                                "ChatFragment add file 2FA: onError() called with:"
                                                        + " errorCode = {}, errorMsg = {}",
                                                errCode, message);
                                    }
                                });
                    } else {
                        Log.i("chat_fragment", "ChatFragment add file 2FA: no 2FA required");
                        toggleAttachButton();
                        toggleAttachPanel();
                    }
                }
            };
            // Applies the restored selection to the panel at once.
            toggleAttachPanel();
        }
        addButton.setOnClickListener(onClickListener);
    }

    /**
     * Reads the binder id from the UserBinderVO argument on every call, so switchBinder's
     * replacement takes effect; it returns null without arguments.
     */
    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable(
                "UserBinderVO"));
        if (userBinderVO != null) {
            UserBinder userBinder = userBinderVO.toUserBinder();
            return userBinder.getBoardId();
        }
        return null;
    }

    /**
     * After recreation the restored child fragment is removed and a new FileImportFragment is
     * added, so it holds the current parent callback. On a fresh start one is added once; a later
     * call without state only re-binds the callback on the existing fragment.
     */
    private void initChatButtons(Bundle bundle) {
        if (bundle != null) {
            chatButtonsFragment = (FileImportFragment) DialogUtils.findFragment(getChildFragmentManager(),
                    R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                DialogUtils.removeFragment(getChildFragmentManager(),
                        R.id.layout_chat_buttons);
            }
            chatButtonsFragment = FileImportFragment.newInstance(
                    (FileImportFragment.Callback) getParentFragment(), getBinderId(), false);
            Bundle args = chatButtonsFragment.getArguments();
            args.putString("REQUEST_FROM", "CHAT");
            DialogUtils.addFragment(getChildFragmentManager(), chatButtonsFragment,
                    args, R.id.layout_chat_buttons);
        } else {
            if (chatButtonsFragment == null) {
                chatButtonsFragment = FileImportFragment.newInstance(
                        (FileImportFragment.Callback) getParentFragment(), getBinderId(), false);
                Bundle args = chatButtonsFragment.getArguments();
                args.putString("REQUEST_FROM", "CHAT");
                DialogUtils.addFragment(getChildFragmentManager(), chatButtonsFragment,
                        args, R.id.layout_chat_buttons);
            } else {
                chatButtonsFragment = (FileImportFragment) DialogUtils.findFragment(getChildFragmentManager(),
                        R.id.layout_chat_buttons);
                if (chatButtonsFragment != null) {
                    chatButtonsFragment.setCallback((FileImportFragment.Callback) getParentFragment());
                }
            }
        }
    }

    /**
     * Adapter count plus header views, with the footer not counted. The value therefore equals the
     * footer's list position; for example 1 header and 30 rows give 31, where the load-more footer
     * sits.
     */
    private int getItemCount() {
        if (messageAdapter != null && listView != null) {
            return messageAdapter.getCount() + listView.getHeaderViewsCount();
        }
        return 0;
    }

    /**
     * true enters edit mode: the input switches to text, the cancel/save bar shows, and send,
     * attach, the record root and the record button are hidden but keep their space.
     */
    private void setToolbarVisible(boolean visible) {
        if (visible) {
            onTextOrVoiceToggled(false);
            editChatLayout.setVisibility(View.VISIBLE);
            sendButton2.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }
            recordButton.setVisibility(View.INVISIBLE);
        } else {
            editChatLayout.setVisibility(View.GONE);
            addButton.setVisibility(canAddFile() ? View.VISIBLE : View.INVISIBLE);

            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            // Leaving edit mode restores the record button by isVoiceEnabled and the attach button
            // by canAddFile.
            recordButton.setVisibility(isVoiceEnabled() ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams bottomParam =
                    (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            // The text row keeps a 44 dp margin on the side where the record button sits: right
            // for the default style, left otherwise.
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                bottomParam.setMargins(0, 0, UiUtils.dipToPixels(getActivity(), 44.0F), 0);
            } else {
                bottomParam.setMargins(UiUtils.dipToPixels(getActivity(), 44.0F), 0, 0, 0);
            }
            bottomLayout.setLayoutParams(bottomParam);
        }
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable(
                "UserBinderVO"));
        if (userBinderVO != null) {
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    private void initInputView(final View root, Bundle savedInstanceState) {
        inputLayout = (LinearLayout) root.findViewById(R.id.layout_et_input);
        messageInput = (EmojiconAutoMentionedTextView) root.findViewById(R.id.et_input);
        // Mention suggestions are attached unless the presenter disables mentions; the listener
        // below still filters the adapter either way.
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(binderSession);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionStart() {
                // If user input @, show the mention list
                if (binderSession != null) {
                    binderSession.filter("");
                }
            }

            @Override
            public void onMentionTextChanged(CharSequence filter) {
                // Filter the mention list by existed filter text
                if (binderSession != null) {
                    binderSession.filter(filter.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit of the input and recomputes the send, record and attach
                // buttons, the margins, mention handling and the save button.
                boolean hasText = !TextUtils.isEmpty(s);
                if (sendButton2 != null) {
                    boolean isEnabled = true;
                    if (CoreSdk.getInstance().getConversationPermissions() != null) {
                        isEnabled = CoreSdk.getInstance().getConversationPermissions().isChatInputEnabled();
                    }
                    // Send shows only outside edit mode, when there is text or no record button to
                    // stand in its place: no voice with a non-classic style, or no voice with the
                    // classic style and no attach button. It is enabled only with text and chat
                    // input permitted.
                    boolean sendVisible = currentFeed == null && (hasText
                            || !isVoiceEnabled()
                            && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC
                            || !isVoiceEnabled()
                            && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC
                            && !canAddFile());
                    sendButton2.setVisibility(sendVisible
                            && isEnabled ? View.VISIBLE : View.GONE);
                    sendButton2.setEnabled(isEnabled && !TextUtils.isEmpty(s));

                    RelativeLayout.LayoutParams bottomParam =
                            (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    // Empty input with voice available shows the record button, so the text row
                    // keeps 44 dp on the button's side (left for classic, right otherwise); with
                    // text the margin goes to zero.
                    if (!hasText && currentFeed == null && isVoiceEnabled()) {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            bottomParam.setMargins(UiUtils.dipToPixels(
                                    getActivity(), 44.0F), 0, 0, 0);
                        } else {
                            bottomParam.setMargins(0, 0, UiUtils.dipToPixels(
                                    getActivity(), 44.0F), 0);
                        }
                    } else {
                        bottomParam.setMargins(0, 0, 0, 0);
                    }
                    bottomLayout.setLayoutParams(bottomParam);
                }
                if (!hasText) {
                    mentionShown = false;
                }

                // If input text is not empty and record button state is available
                if (recordButton != null && isVoiceEnabled()) {
                    recordButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                }
                // The attach button shows only with empty input and outside edit mode.
                if (addButton != null && canAddFile()) {
                    addButton.setVisibility(currentFeed == null && !hasText ? View.VISIBLE
                            : View.GONE);
                }

                // Notify the presenter at most once every 4 seconds
                if (System.currentTimeMillis() - 4000 > lastTimestamp) {
                    // Calls the presenter at most once every 4 s. Keystrokes at 0 s and 2 s give
                    // one call; a keystroke at 4.1 s gives a second.
                    lastTimestamp = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.showEmptyState();
                    }
                }
                // Only the first '@' typed since the input was last empty calls
                // presenter.dismissKeyboard.
                if (!mentionShown && s.toString().contains(
                        "@")) {
                    if (presenter != null) {
                        mentionShown = true;
                        presenter.dismissKeyboard();
                    }
                }
                // Save in edit mode needs non-blank text.
                if (saveText != null) {
                    boolean enabledSave = !TextUtils.isEmpty(s.toString().trim());
                    saveText.setEnabled(enabledSave);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.showKeyboard(messageInput.getContext(),
                        messageInput);
                return false;
            }
        });
        // Backspace on an empty input in to-do mode (0) drops back to the normal mode.
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.DelKeyEventListener() {
            @Override
            public void onDelKeyPressed() {
                if (inputMode == 0 && TextUtils.isEmpty(
                        messageInput.getText().toString())) {
                    resetAndReload();
                }
            }
        });
        // The saved "ToolbarState" restores whether the attach panel was open.
        if (savedInstanceState != null) {
            initAddButton(root, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            initAddButton(root, false);
        }
    }

    private ChatConfig.InputLayout getInputLayoutStyle() {
        ChatConfig.InputLayout style = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            style = chatConfig.getInputLayout();
        }
        return style;
    }

    /**
     * Returns the first editable page of a type-200 feed, or null for any other type or when there
     * is none.
     */
    private Page findAttachment(final Feed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getType() == 200) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isEditablePage()) {
                        return page;
                    }
                }
            }
        }

        return null;
    }

    private View footerView;

    /**
     * The emoji picker is added only on a fresh start; after recreation the restored one is looked
     * up, so no second copy is added.
     */
    private void initEmojiFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && emojiFragment == null) {
            emojiFragment = EmojiPicker.newInstance();
            DialogUtils.addFragment(getChildFragmentManager(), emojiFragment, null, R.id.layout_emojicon);
        } else {
            emojiFragment = (EmojiPicker) DialogUtils.findFragment(getChildFragmentManager(), R.id.layout_emojicon);
        }
    }

    /**
     * Returns the page resource at index, or null for a null feed, a negative index or an index
     * past the end.
     */
    private PageResource getPartAt(Feed item, int index) {
        if (null != item && index >= 0) {
            List<PageResource> links = item.getPageResources();
            if (index < links.size()) {
                return links.get(index);
            }
        }
        return null;
    }

    /**
     * Centres the floating record image over the record button. The image sits at the decor view's
     * origin, so window coordinates can serve as its translation. For example, a 120 px button at
     * (900, 1700) and a 264 px image give a translation of (828, 1628).
     */
    private void alignRecordOverlay() {
        recordButton.getLocationInWindow(buttonLocation);
        int centerAverageX = buttonLocation[0] + recordButton.getWidth() / 2;
        int centerAverageY = buttonLocation[1] + recordButton.getHeight() / 2;
        final float targetX = centerAverageX - emptyImage.getWidth() / 2.0f;
        final float targetY = centerAverageY - emptyImage.getHeight() / 2.0f;
        emptyImage.setTranslationX(targetX);
        emptyImage.setTranslationY(targetY);
    }

    /**
     * All four must hold: a presenter exists, presenter.hasMore() is true, chatConfig allows
     * adding files (true when there is no config), and the host switch addFileEnabled is on.
     */
    private boolean canAddFile() {
        boolean isAddFileEnabled = true;
        if (null != chatConfig) {
            isAddFileEnabled = chatConfig.isAddFileEnabled();
        }
        return presenter != null && presenter.hasMore() && isAddFileEnabled && addFileEnabled;
    }

    private void setAddFileVisible(boolean isVisible) {
        if (null != presenter) {
            presenter.setInputEnabled(isVisible);
        }
    }

    /**
     * Voice needs the conversation permission and the chatConfig switch, each taken as true when
     * absent, plus MeetFeatureFlags.isDefaultOn().
     */
    private boolean isVoiceEnabled() {
        boolean isTelEnabled = true;
        if (null != CoreSdk.getInstance().getConversationPermissions()) {
            isTelEnabled = CoreSdk.getInstance().getConversationPermissions().isVoiceMessageEnabled();
        }
        boolean isVoiceEnabled = true;
        if (null != chatConfig) {
            isVoiceEnabled = chatConfig.isVoiceMessageEnabled();
        }
        return isVoiceEnabled && isTelEnabled && MeetFeatureFlags.isDefaultOn();
    }

    /**
     * Wires the record button. Non-default styles get a plain click that toggles text and voice.
     * The default style gets gestures: long press records while held, a single tap switches to
     * voice mode, a double tap starts a locked recording or stops one, and dragging past a third
     * of the screen cancels. It also creates the floating record image.
     */
    private void setupVoiceButton(View root, boolean isTextMode) {
        recordButton = (ImageButton) root.findViewById(R.id.iv_voice);
        // Without voice the button is hidden, but its listeners are still set.
        if (!isVoiceEnabled()) {
            recordButton.setVisibility(View.GONE);
        }
        if (!isDefaultInputStyle()) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextOrVoiceToggled(!editing);
                }
            });
            return;
        }
        final TextView slideToCancelView = (TextView) root.findViewById(R.id.tv_slide_to_cancel);
        // The default style starts in text mode.
        onTextOrVoiceToggled(false);
        if (null != slideToCancelView) {
            // The slide-to-cancel label acts only while a locked recording runs. Each move slides
            // the recording bar by the finger's delta.
            slideToCancelView.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = event.getRawX();
                        // startX keeps the first touch of the gesture and is reset to 0 after a
                        // cancel or release, so the next gesture measures from its own start.
                        if (startX == 0) {
                            startX = event.getRawX();
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording2 && isRecordLocked) {
                            float offsetX = lastX - event.getRawX();
                            slideMessageContainer(offsetX);
                            lastX = event.getRawX();
                            boolean is;
                            // Classic layout cancels on a slide to the right, others on a slide to the left
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                is = event.getRawX() - startX > AppUtils.getScreenSize(getActivity())[0] / 3f;
                            } else {
                                is = event.getRawX() - startX < -AppUtils.getScreenSize(getActivity())[0] / 3f;
                            }
                            // The cancel threshold is a third of the screen width from the first
                            // touch: rightward for classic, leftward otherwise. On a 1080 px
                            // screen a 361 px drag cancels and a 360 px drag does not.
                            if (is) {
                                resetRecording();
                                if (startX != 0) {
                                    startX = 0;
                                    resetRecordButton();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Releasing the label slides the controls back to rest.
                        if (startX != 0) {
                            startX = 0;
                            resetRecordButton();
                        }
                    }
                    return true;
                }
            });
        }
        if (null != recordButton) {
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                // Long press starts a held recording unless a locked one is running. Permission is
                // checked first, and the pending 3 s return to text is cancelled.
                @Override
                public void onLongPress(MotionEvent e) {
                    if (isRecordLocked) {
                        return;
                    }
                    if (!checkRecordAudioPermission()) {
                        return;
                    }
                    timerHandler.removeMessages(3);
                    isRecording = true;
                    isRecordLocked = false;
                    isTapHandled = false;
                    if (!editing) {
                        onTextOrVoiceToggled(true);
                    }
                    // State 103 shows the highlighted button, and the floating image appears
                    // centred on it.
                    updateRecordButton(103);
                    startRecording();
                    alignRecordOverlay();
                    emptyImage.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The first confirmed tap either stops and sends a locked recording and
                    // returns to text, or switches to voice mode and sets isTapHandled, which
                    // shows the hint and schedules the return. Further taps are ignored until
                    // then.
                    if (isTapHandled) {
                        return false;
                    }
                    isTapHandled = true;
                    if (isRecordLocked) {
                        if (isRecording2) {
                            stopRecording();
                        }
                        isRecording = false;
                        isRecordLocked = false;
                        isTapHandled = false;
                        onTextOrVoiceToggled(false);
                    } else {
                        onTextOrVoiceToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap: a running recording is stopped and sent and the input returns to
                    // text. Otherwise a locked recording starts, shown with the stop icon (104),
                    // after the permission check.
                    if (!checkRecordAudioPermission()) {
                        return false;
                    }
                    if (isRecording2) {
                        stopRecording();
                        isRecording = false;
                        isRecordLocked = false;
                        isTapHandled = false;
                        onTextOrVoiceToggled(false);
                        return true;
                    } else {
                        timerHandler.removeMessages(3);
                        isRecording = false;
                        isRecordLocked = true;
                        isTapHandled = false;
                        if (!editing) {
                            onTextOrVoiceToggled(true);
                        }
                        updateRecordButton(104);
                        startRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            // Handles the raw touches on the record button, then always passes the event to the
            // gesture detector and consumes it.
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first touch ever records the resting X of the button and of the bar for
                    // resetRecordButton.
                    if (buttonStartX == 0) {
                        buttonStartX = recordButton.getX();
                    }
                    if (lastInputX == 0) {
                        lastInputX = contentLayout.getX();
                    }
                    final int action = event.getAction();
                    // ACTION_DOWN outside a recording tells the presenter it is syncing; release
                    // turns this off again unless a recording is running.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording2) {
                        lastX = event.getRawX();
                        if (startX == 0) {
                            startX = event.getRawX();
                        }
                        if (null != presenter) {
                            presenter.setSyncing(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // During a held recording each move slides both the button and the bar,
                        // using the same one-third-of-screen cancel threshold as the label.
                        if (isRecording2 && isRecording) {
                            float offsetX = lastX - event.getRawX();
                            resetRecordSlide(offsetX);
                            lastX = event.getRawX();
                            boolean is;
                            // Classic layout cancels on a slide to the right, others on a slide to the left
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                is = event.getRawX() - startX > AppUtils.getScreenSize(getActivity())[0] / 3f;
                            } else {
                                is = event.getRawX() - startX < -AppUtils.getScreenSize(getActivity())[0] / 3f;
                            }
                            if (is) {
                                resetRecording();
                                if (startX != 0) {
                                    startX = 0;
                                    resetRecordButton();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Releasing a held recording only posts message 4 for 300 ms later. That
                        // message stops and sends the recording unless a double tap locked it in
                        // the meantime.
                        if (isRecording) {
                            timerHandler.sendEmptyMessageDelayed(4, 300);
                            if (startX != 0) {
                                startX = 0;
                                resetRecordButton();
                            }
                        }
                        if (!isRecording2) {
                            if (null != presenter) {
                                presenter.setSyncing(false);
                            }
                        }
                        // The floating image is hidden on every release or cancel.
                        emptyImage.setVisibility(View.GONE);
                    }
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }
        // An 88 dp floating copy of the record icon, tinted like the highlighted button, is added
        // to the window's decor view so it can be drawn over the button anywhere. onDestroyView
        // removes it.
        emptyImage = new ImageView(getContext());
        emptyImage.setImageResource(R.drawable.chat_action_record);
        emptyImage.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(ThemeManager.getInstance().getColorFilter());
        emptyImage.setBackgroundDrawable(drawable);
        emptyImage.setColorFilter(ThemeManager.getInstance().getOnPrimaryColor());
        ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        viewGroup.addView(emptyImage, UiUtils.dpToPx(getActivity(), 88f), UiUtils.dpToPx(getActivity(), 88f));
        emptyImage.setVisibility(View.GONE);
    }

    private void hideNoticeView() {
        if (null != noticeView) {
            noticeView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for to-do text for menu id 139. Done stays disabled until the text is non-blank, and a
     * blank result is ignored anyway. The text and its mentioned member ids go to
     * presenter.showShareDialog with the feed.
     */
    private void showAddTodoDialog(final Feed item) {
        if (item == null) {
            return;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        dlgBuilder.setTitle(R.string.Add_a_To_Do_item);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_edit, null);

        final EditText input = (EditText) view.findViewById(R.id.editText);

        dlgBuilder.setView(view);
        dlgBuilder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideKeyboard(getActivity(), input);
                String content = input.getText().toString();
                if (content.trim().length() <= 0) {
                    return;
                }
                if (presenter != null) {
                    List<String> members = MemberListHelper.getMentionedMemberIds(content, (ArrayList) binderSession.getItems());
                    presenter.showShareDialog(item, content, members);
                }
            }
        });

        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideKeyboard(getActivity(), input);
            }
        });

        // The soft keyboard opens with the dialog.
        AlertDialog dlg = dlgBuilder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();

        // AlertDialog creates its buttons in show(), so the button is fetched and disabled only
        // after showing.
        final Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.trim().length() > 0) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void hideOverlayView() {
        if (null != overlayView) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before cancelling an upload. This is the only dialog kept in commonDialog, so that
     * onFeedsUpdated can close it when the server version of the feed arrives.
     */
    private void showCancelUploadDialog(Feed item) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        dialogBuilder.setMessage(BinderAppManager.getLocalizedString(R.string.Msg_confirm_cancel_upload));
        dialogBuilder.setPositiveButton(R.string.Confirm, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        this.commonDialog = dialog;
        super.showDialog(dialog, "cancel_uploading_dlg");
    }

    private void initFlowHelper() {
        if (flowController == null) {
            flowController = new FlowController(this);
        }
    }

    /**
     * Uses the tag "delete_chat_message_dlg", so a confirmation is handled like a message delete.
     * The objectId and itemId arguments let onClickPositive rebuild the feed.
     */
    private void showDeleteItemDialog(Feed item) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Item_);
        String msg = BinderAppManager.getLocalizedString(R.string.confirm_delete_position_comment);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(R.string.Delete, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);

        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, "delete_chat_message_dlg");
    }

    /**
     * True for feed types 200, 201 and 606, the rows that need the 2FA check in showContextMenu.
     */
    private boolean isSuccessOrPending(DecoratedFeed item) {
        int type = item.getFeed().getType();
        return type == 200 || type == 201 || type == 606;
    }

    /** The Delete of a pin comment's row (134): the message's delete dialog. */
    private void showDeleteMeetMessageDialog(Feed item) {
        showDeleteMessageDialog(item);
    }

    /**
     * The confirmation goes through the "delete_chat_message_dlg" branch of onClickPositive, which
     * also closes the flow player on this feed.
     */
    private void showDeleteMessageDialog(Feed item) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Message);
        String msg = BinderAppManager.getLocalizedString(R.string.Delete_this_message_and_any_associated_replies);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButton(BinderAppManager.getLocalizedString(R.string.Cancel), this);

        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, "delete_chat_message_dlg");
    }

    private boolean isDefaultInputStyle() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayoutStyle();
    }

    /**
     * The caller's tag decides which presenter call onClickPositive makes for the file delete.
     */
    private void showDeleteFileDialog(Feed item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Dlg_title_delete_file);
        String msg = BinderAppManager.getLocalizedString(R.string.Msg_delete_file);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButton(BinderAppManager.getLocalizedString(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, tag);
    }

    /**
     * Type 200 is playable when it has an editable page; type 260 when its page comment has media
     * with a positive duration. Every other type, and a null feed, is not.
     */
    private boolean hasPlayableMedia(Feed item) {
        boolean isPlayable = false;
        if (null != item) {
            int type = item.getType();
            switch (type) {
                case 200:
                    List<Page> pages = item.getPages();
                    if (pages != null) {
                        for (Page feedPage : pages) {
                            if (feedPage == null) {
                                continue;
                            }
                            if (feedPage.isEditablePage()) {
                                isPlayable = true;
                                break;
                            }
                        }
                    }
                    break;
                case 260:
                    PostEntity post = item.getPageComment();
                    if (post.getHasMedia() && post.getMediaDuration() > 0) {
                        isPlayable = true;
                    }
                    break;
            }
        }
        return isPlayable;
    }

    private void showDeleteConversationDialog(Feed item) {
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        dialogBuilder.setTitle(getResources().getString(R.string.Delete_Conversation));
        dialogBuilder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        dialogBuilder.setPositiveButton(R.string.Delete, this);
        dialogBuilder.setNegativeButton(R.string.Cancel);
        Bundle args = new Bundle();
        BinderFeedVO vo = new BinderFeedVO();
        vo.copyFrom(item);
        args.putParcelable("BinderFeedVO", Parcels.wrap(vo));
        dialogBuilder.setArguments(args);
        CommonDialog dlg = dialogBuilder.create();
        super.showDialog(dlg, "tag_delete_position_comment");
    }

    /**
     * Opens a Page or BinderFile in the screen that matches type, within the feed's viewer board.
     * Null arguments, other object kinds or a feed without a viewer do nothing, and the flow
     * player stops before navigating.
     */
    private void openPageByType(Feed item, PageType type, EntityBase obj) {
        if (item == null || type == null || obj == null) {
            return;
        }
        if (!(obj instanceof Page) && !(obj instanceof BinderFile)) {
            return;
        }
        Board binder = item.getViewer();
        if (null != binder) {
            dismissFlowAndKeyboard();
            switch (type) {
                case NORMAL_PAGE:
                    ActivityNavigator.navigateToPageView2(getActivity(), binder, obj);
                    break;
                case COMMENT_PAGE:
                    ActivityNavigator.navigateToCommentAtPageView2(getActivity(), binder, null, obj);
                    break;
                case ANNOTATE_PAGE:
                    ActivityNavigator.navigateToAnnotationAtPageView2(getActivity(), binder, obj, false);
                    break;
                case EDIT_PAGE:
                    ActivityNavigator.navigateToEditAtPageView2(getActivity(), binder, obj, false);
                    break;
                case RECORDING_PAGE:
                    ActivityNavigator.navigateToAutoRecordingAtPageView2(getActivity(), binder, obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Confirmation for reply deletes; the tag chooses the presenter call in onClickPositive.
     */
    private void showDeleteReplyDialog(Feed item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Reply);
        String msg = BinderAppManager.getLocalizedString(R.string.Delete_your_reply);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButton(BinderAppManager.getLocalizedString(R.string.Cancel), this);

        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, tag);
    }

    /**
     * Opens the flow detail, focusing the reply box when focusOnReply is set. Rows matched by
     * isTypeTwentyOrTen have no detail screen.
     */
    private void openFeedDetail(DecoratedFeed dFeed, boolean focusOnReply) {
        if (null != dFeed) {
            if (dFeed.isTypeTwentyOrTen()) {
                return;
            }
            Feed item = dFeed.getFeed();
            ActivityNavigator.navigateToFlowDetailWithFeed(getActivity(), item, focusOnReply);
        }
    }

    private View recordLayout;
    private TextView placeholderText;
    private View emptyPlaceholderView;
    private View tipView;
    private View inactiveView;

    /**
     * Uses the tag "delete_sign_file_dlg"; onClickPositive then calls presenter.showFeedRetry with
     * the rebuilt feed.
     */
    private void showDeleteSignFileDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getString(R.string.Dlg_title_delete_file);
        String message = BinderAppManager.getString(R.string.Msg_delete_sign_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setArguments(bundle);
        super.showDialog(builder.create(), "delete_sign_file_dlg");
    }

    /**
     * Makes the attach panel follow addButton's selected state, so callers flip the selection
     * first. The keyboard is hidden either way.
     */
    private void toggleAttachPanel() {
        if(attachPanel == null || addButton == null) {
            return;
        }

        AppUtils.hideKeyboard(messageInput.getContext(), messageInput);
        // Opening the attach panel also closes the emoji panel, so only one panel shows at a time.
        if(addButton.isSelected()) {
            messageInput.requestFocus();
            attachPanel.setVisibility(View.VISIBLE);
            if(attachPanelSub != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                attachPanelSub.setVisibility(View.GONE);
            }
        } else {
            attachPanel.setVisibility(View.GONE);
            // The import list starts from the top the next time the panel opens.
            if(chatButtonsFragment != null) {
                chatButtonsFragment.scrollToTop();
            }
        }
    }

    /**
     * Confirms a call back to a member, passing its object id and id through the dialog arguments;
     * the user's own member is skipped.
     */
    private void showCallBackDialog(Member member) {
        if (member == null) {
            return;
        }
        if (member.isMyself()) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getString(R.string.You_are_about_to_make_a_call);
        String message = BinderAppManager.getFormattedString(R.string.You_are_about_to_call_back,
                ContactNameUtils.getDisplayName(member));
        builder.setTitle(title);
        builder.setMessage(message);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", member.getObjectId());
        bundle.putString("itemId", member.getId());
        builder.setArguments(bundle);
        builder.setPositiveButton(R.string.Call, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "dial_missed_call_dlg");
    }

    private void showBinderFiles() {
        UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), FilesFragment.class.getName(),
                super.getArguments());
    }

    /**
     * Plays a row's audio in the flow controller, creating the controller on first use.
     */
    private void forwardToFlow(DecoratedFeed decoratedFeed) {
        if(flowController == null) {
            initFlowHelper();
        }
        if(flowController != null) {
            flowController.play(decoratedFeed);
        }
    }

    private void showRetryDialog(UserBinder userBinder, int errorCode) {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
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
                        ChatFragment.this.presenter.reload();
                    }
                }).show();
    }

    /**
     * Ignored while a held recording is active. A host avatar listener, if registered, receives
     * the actor; otherwise another member's name is inserted as a mention and the input is
     * restored to text mode.
     */
    private void onAvatarLongClick(DecoratedFeed decoratedFeed, View view) {
        if (decoratedFeed != null && !isRecording) {
            ChatControllerImpl controller = chatController;
            if (controller != null && controller.getMemberAvatarLongClickedActionListener() != null) {
                Member member = decoratedFeed.getFeed().getActor2();
                chatController.getMemberAvatarLongClickedActionListener().onAction(view, new UserImpl(member));
                return;
            }
            // The user's own avatar inserts no mention, but still restores the text row.
            if (!decoratedFeed.getFeed().isActorMyself()) {
                insertMention(decoratedFeed.getFeed());
            }
            // Restores text-mode controls in case the long press came while the voice side was
            // showing.
            bottomLayout.setVisibility(View.VISIBLE);
            if (currentFeed == null && isVoiceEnabled()) {
                inputDivider.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                recordButton.setImageResource(R.drawable.chat_action_record);
            }
        }
    }

    /**
     * The chat's settings (the chat screen's title bar), in the settings screen the app opens them in.
     */
    public void showChatDetails() {
        // Opens the conversation settings for the binder in the arguments.
        new OpenChatSetting(getActivity(), null).run(getUserBinder());
    }

    /**
     * Shown when the pending icon is tapped, explaining why messaging is inactive.
     */
    private void showMessagingInactiveDialog() {
        new TintedAlertDialogBuilder(getContext())
                .setTitle(BinderAppManager.getString(R.string.Messaging_Inactive))
                .setMessage(BinderAppManager.getString(R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation))
                .setNegativeButton(BinderAppManager.getString(R.string.Dismiss), null)
                .show();
    }

    private void openRecordingPage(Feed feed) {
        if (feed == null) {
            return;
        }
        openItemTarget(feed, PageType.RECORDING_PAGE);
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
                // 101 and 102 look the same; the tint only follows whether the button is enabled.
                if (recordButton.isEnabled()) {
                    recordButton.setColorFilter(ThemeManager.getInstance().getColorFilter());
                } else {
                    recordButton.setColorFilter(ThemeManager.getInstance().getDisabledColorFilter());
                }
                recordButton.setImageResource(R.drawable.chat_action_record);
                break;
            case 103: {
                recordButton.setImageResource(R.drawable.chat_action_record);
                Drawable background = getResources().getDrawable(R.drawable.blue_circle_bg);
                background.setColorFilter(ThemeManager.getInstance().getColorFilter());
                recordButton.setBackgroundDrawable(background);
                recordButton.setColorFilter(ThemeManager.getInstance().getOnPrimaryColor());
                break;
            }
            // 104 is the look of a locked recording: a stop icon with no background or tint.
            case 104:
                recordButton.setImageResource(R.drawable.chat_record_stop);
                recordButton.setBackgroundDrawable(null);
                recordButton.setColorFilter(null);
                break;
            default:
                break;
        }
    }

    /**
     * Fades the record indicator from opaque to transparent and back every 500 ms, without end,
     * until stopRecording or resetRecording cancels it.
     */
    private void startBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(1.0F, 0.0F);
        blinkAnimation.setDuration(500L);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(blinkAnimation);
    }

    /**
     * Enters edit mode for a comment. The previous edit is cleared, currentFeed is set and to-do
     * mode is dropped.
     */
    private void startEditComment(DecoratedFeed decoratedFeed, PostEntity comment) {
        clearReply();
        Feed feed = currentFeed = decoratedFeed.getFeed();
        // To-do mode would send the edit as a new to-do, so the input returns to mode 2 first.
        if (inputMode == 0) {
            resetAndReload();
        }
        setInputVisible(true);
        if (feed != null && messageInput != null && comment != null) {
            currentText = CommentUtils.getCommentText(comment);
            setToolbarVisible(true);
            messageInput.setText(currentText);
            // With comment text available, the save/cancel bar shows with the text and the cursor
            // at its end, and the keyboard opens 200 ms later.
            messageInput.setSelection(currentText.length());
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

    /**
     * Opens the page resource at index from an email feed in the page viewer; a missing index is
     * logged.
     */
    private void openResourceFile(Feed feed, Integer index) {
        PageResource resource = getPartAt(feed, index);
        if (resource == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }
        BinderFile file = resource.getResourceFile();
        if (file != null) {
            ActivityNavigator.navigateToPageView2(getActivity(), feed.getViewer(), file);
        }
    }

    /**
     * A bubble points at the attach button with fixed dp offsets. Dismissing it stores
     * sharing_content_tips=false, so initAddButton does not show it again. Any failure is printed
     * and ignored.
     */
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
                    SharedPrefsUtils.putPreference(BinderAppManager.getAppContext(), "sharing_content_tips", Boolean.FALSE);
                }
            });
            popup.showArrowTo(anchor, new RelativePos(2, 1),
                    -UiUtils.dpToPx(BinderAppManager.getAppContext(), 15.0F),
                    -UiUtils.dpToPx(BinderAppManager.getAppContext(), 30.0F));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares one resource of an email feed; feeds without a file are skipped.
     */
    private void onEmailResourceShare(Feed feed, int index) {
        if (feed == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        if (feed.getFile() == null) {
            return;
        }
        shareResourceByEmail(feed, getPartAt(feed, index));
    }

    /**
     * The tag, "delete_todo_dlg" or "delete_pure_todo_dlg", chooses the presenter call in
     * onClickPositive.
     */
    private void showDeleteTodoDialog(Feed feed, String tag) {
        if (feed == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getString(R.string.Confirm);
        String message = BinderAppManager.getString(R.string.Do_you_want_to_delete_the_to_do_item);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feed.getObjectId());
        bundle.putString("itemId", feed.getId());
        builder.setArguments(bundle);
        super.showDialog(builder.create(), tag);
    }

    @Override
    public void onMoveFailed() {
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Failed_to_move);
    }

    /**
     * Tags the view with this fragment before handing it to the host listener together with the
     * current binder.
     */
    @Override
    public void onResendInvitation(View v) {
        if(chatController != null && chatController.getResendInvitationActionListener() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            v.setTag(this);
            chatController.getResendInvitationActionListener().onAction(v, userBinderVO.toUserBinder());
        }
    }

    /**
     * Applies the conversation's messaging state to the banner, the call and meet controls, and
     * the input.
     */
    @Override
    public void updateMessagingState(boolean enabled, boolean deactivated, boolean suspended) {
        if (!deactivated && !suspended) {
            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
            if (chatControlLayout != null) {
                ConversationPermissions capabilities = CoreSdk.getInstance().getConversationPermissions();
                // Controls show only when messaging is enabled and the permissions allow meet or
                // call, or are not set.
                boolean showControls = enabled && (capabilities == null || capabilities.isMeetEnabled() || capabilities.isCallEnabled());
                chatControlLayout.setVisibility(showControls ? View.VISIBLE : View.GONE);
            }
        } else {
            if (inactiveView != null) {
                inactiveView.setVisibility(View.VISIBLE);
            }
            // Deactivated shows a centred message without the logo; suspended shows a different
            // message with the logo.
            if (deactivated) {
                if (inactivePendingText != null) {
                    inactivePendingText.setGravity(Gravity.CENTER);
                    inactivePendingText.setText(BinderAppManager.getString(R.string.This_conversation_was_deactivated));
                }
                if (brandingLogo != null) {
                    brandingLogo.setVisibility(View.GONE);
                }
            } else {
                if (inactivePendingText != null) {
                    inactivePendingText.setGravity(Gravity.CENTER_VERTICAL);
                    inactivePendingText.setText(BinderAppManager.getString(R.string.Messaging_temporarily_inactive));
                }
                if (brandingLogo != null) {
                    brandingLogo.setVisibility(View.VISIBLE);
                }
            }
            if (chatControlLayout != null) {
                chatControlLayout.setVisibility(View.GONE);
            }
        }
        // An open attach panel stays open only while messaging is enabled.
        boolean attachPanelVisible;
        if (attachPanel != null) {
            attachPanelVisible = attachPanel.getVisibility() == View.VISIBLE;
            if (attachPanelVisible) {
                attachPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        } else {
            attachPanelVisible = false;
        }
        // The attach button, disabled in initAddButton, is enabled from here on and marked
        // selected when the panel is open.
        if (addButton != null) {
            addButton.setEnabled(true);
            addButton.setSelected(attachPanelVisible);
        }
        // Disabled messaging cancels any edit in progress, and the toolbar always returns to
        // normal.
        if (!enabled) {
            clearReply();
        }
        setToolbarVisible(false);
    }

    @Override
    public void hideTipView() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * Unless the presenter intercepts the share, TrackerManager is reset and launched for the
     * feed. Restricted feeds pass false as the first flag.
     */
    @Override
    public void shareFeed(Feed feed, String type, String label, String extra) {
        ChatContract presenter = this.presenter;
        if (presenter != null && !presenter.interceptShare(type, label, extra)) {
            TrackerManager.getInstance().reset();
                        TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(feed);
            TrackerManager.getInstance().launch(!feed.isRestricted(), false, type, 2);
        }
    }

    /**
     * Only error 3000 gets the no-connection title and message; any other code shows just Dismiss
     * and Retry.
     */
    @Override
    public void showReloadFailedDialog(int errorCode) {
        AlertDialog.Builder builder = new TintedAlertDialogBuilder(getActivity());
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ChatFragment.this.presenter != null) {
                            ChatFragment.this.presenter.reload();
                        }
                    }
                }).show();
    }

    /**
     * Like shareFeed, but for a file; the first flag is always true.
     */
    @Override
    public void shareFile(BinderFile file, List<Page> pages, String type, String label, String extra) {
        ChatContract presenter = this.presenter;
        if (presenter != null && !presenter.interceptShare(type, label, extra)) {
            TrackerManager.getInstance().reset();
                        TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(file);
            TrackerManager.getInstance().launch(true, false, type, 3);
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed decoratedFeed) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        playNext(decoratedFeed);
    }

    /**
     * The empty-state view follows board.isEmpty(), and a non-empty board returns right after
     * that.
     */
    @Override
    public void updateBoard(Board board, boolean blank) {
        if (board != null) {
            if (emptyStateView != null) {
                emptyStateView.setVisibility(board.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (!board.isEmpty()) {
                return;
            }
            // For an empty board, while not fully loaded a placeholder header is added if the list
            // has no header. Once fully loaded the empty placeholder shows instead.
            if (!presenter.isFullyLoaded()) {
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
        // The ACD status helper is told about empty or null boards.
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
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Move_successfully);
    }

    /**
     * Counts add up while the badge is shown: 2 then 3 shows "5 new messages". Hiding the badge
     * resets the total to 0.
     */
    @Override
    public void updateNewMessageCount(boolean isShow, int count) {
        if (newMessageBadgeLayout != null) {
            newMessageBadgeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        if (newMessageBadge != null) {
            if (isShow) {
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

    /**
     * Toasts every copy. After a foreground copy, the host's copy listener takes over if set;
     * otherwise the target binder opens when enable_jump_after_copy_resource is on.
     */
    @Override
    public void onCopyFinished(UserBinder binder, boolean inBackground) {
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Copied_Successfully);
        if(!inBackground) {
            if(chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
                return;
            }
            if(conversationListener != null && FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                conversationListener.openTargetBinderAfterCopied(binder);
            }
        }
    }

    /** A to-do's Copy to (107): the conversation picker for the copy. */
    private void showTodo(TodoItem todo) {
        openForwardBinder((TodoItem2) todo);
    }

    /**
     * The presenter stores the to-do before the forward picker opens, with single page choice and
     * action 115, and the current binder hidden.
     */
    public void openForwardBinder(TodoItem2 todoItem) {
        if (todoItem != null && presenter != null) {
            presenter.setForwardTodo(todoItem);
            Bundle bundle = new Bundle();
            bundle.putInt("page_choice_mode", 1);
            bundle.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
            bundle.putBoolean("show_current_binder", false);
            bundle.putInt("action_id", 115);
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
        }
    }

    @Override
    public void scrollToTime(long time) {
        if (presenter != null) {
            presenter.scrollToTime(time);
        }
    }

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holder of the pending-client panel, bound in onViewCreated. Transfer results set its status
     * to 200 for success or 0 otherwise.
     */
    private ChatClientPendingHolder chatPresenter;


    /**
     * Read-only conversations drop hidden items before the list redraws.
     */
    @Override
    public void refreshAdapter() {
        if (messageAdapter != null) {
            if (presenter.isReadOnly()) {
                messageAdapter.removeHiddenItems();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a header card with the board description when the presenter asks for it. It also takes
     * emptyStateView from this header.
     */
    @Override
    public void showBinderHeader(Board binder) {
        if (presenter.shouldShowHeader()) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_chat_header_view, null);
            listView.addHeaderView(headerView);
            emptyStateView = headerView.findViewById(R.id.pending_space);
            headerCard = (MaterialCardView) headerView.findViewById(R.id.card_mx_chat_header);
            richTextView = (FlexibleRichTextView) headerView.findViewById(R.id.tv_chat_header_description);
            // Colours of 0 in chatConfig mean unset: the card then uses the theme bubble colour
            // and the text keeps its own colour.
            headerCard.setCardBackgroundColor(
                    chatConfig == null || chatConfig.getIncomingChatMessageBackgroundColor() == 0 ? ThemeManager.getInstance().getDefaultBubbleColor() :
                            chatConfig.getIncomingChatMessageBackgroundColor());
            if (chatConfig != null && chatConfig.getIncomingChatMessageTextColor() != 0) {
                richTextView.setTextColor(chatConfig.getIncomingChatMessageTextColor());
            }

            richTextView.setText(binder.getDescription());
        }
    }

    /**
     * Updates the progress bar of one visible row in place, without redrawing the list; rows off
     * screen are skipped.
     */
    public void updateRecordingProgress(Feed feed) {
        ProgressBar progressBar = null;
        if (listView != null && messageAdapter != null) {
            int position = messageAdapter.findPositionById(feed.getId());
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                // The child index is the list position minus the first visible position: row 42
                // with 40 first visible is child 2.
                ChatListHelper.ViewHolder holder = (ChatListHelper.ViewHolder) listView.getChildAt(position - listView.getFirstVisiblePosition()).getTag(R.id.tag_key_2);
                if (holder != null) {
                    progressBar = holder.progressBar;
                }
            }
        }
        if (progressBar != null) {
            final DecoratedFeed holder = (DecoratedFeed) progressBar.getTag();
            // Recycled rows may now show another feed, so the bar is updated only when its tag
            // still holds this same Feed instance.
            if (holder.getFeed() == feed) {
                progressBar.setProgress((int) feed.getSignProgress());
            }
        }
    }

    @Override
    public void onTransferDone(UserBinder binder, boolean success) {
        if (chatPresenter != null) {
            chatPresenter.setStatus((success ? 200 : 0));
            chatPresenter.refreshStatus();
        }
    }

    /**
     * Smooth-scrolls to getItemCount() - 1, the last row before the footer.
     */
    @Override
    public void scrollToBottom() {
        if (listView != null && messageAdapter != null) {
            listView.smoothScrollToPosition(getItemCount() - 1);
        }
    }

    /**
     * Callback once the recording feed exists. It becomes recordingVO and isRecording2 turns on;
     * flow playback and the audio player stop, orientation locks, and tick 0 starts the timer. The
     * default style also starts the blink.
     */
    @Override
    public void startRecording(Feed recordingFeed) {
        Log.d("chat_fragment", "startRecording");
        if (recordingFeed == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }
        recordingVO = DecoratedFeed.of(recordingFeed);
        if (recordingVO != null) {
            isRecording2 = true;
            if (flowController != null) {
                flowController.stop();
            }
            AppUtils.lockOrientation(true, getActivity());
            AudioPlayer.getInstance(getActivity()).stop();
            pendingTime = 0;
            timerHandler.sendEmptyMessage(0);
            if (isDefaultInputStyle()) {
                startBlinkAnimation();
            }
        }
    }

    /**
     * Shows a toast when presenter.checkAction rejects the pages for sharing; checkResourcesReady
     * does the same for resources.
     */
    @Override
    public void checkPagesReady(int type, String binders) {
        if (null != presenter && !presenter.checkAction(type, binders)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * With pending messages only a log line is written. Otherwise the pending panel shows progress
     * and the presenter handles the click.
     */
    @Override
    public void onResendClick(View view) {
        if (null != presenter && presenter.hasPendingMessages()) {
            Log.i("chat_fragment", "onSendInvitation: notify callback");
        } else {
            if (null != chatPresenter) {
                chatPresenter.showProgress();
            }
            if (null != presenter) {
                presenter.onViewClicked(view);
            }
        }
    }

    /**
     * The list is at the bottom when its last attached child is the load-more footer. No list, no
     * adapter or no children also count as bottom.
     */
    @Override
    public boolean isAtBottom() {
        if (listView == null || messageAdapter == null) {
            return true;
        }
        // check last visible item of listview
        final int lastItem = listView.getChildCount();
        if (lastItem <= 0) {
            return true;
        }
        int lastIndex = lastItem - 1;
        final View bottomMessage = listView.getChildAt(lastIndex);
        return bottomMessage == footerView;
    }

    /**
     * Once permission request 20150 completes, the "extra_open_in_binder" argument, if present, is
     * handed to presenter.showPendingClient. setListItems calls this after every full load.
     */
    public void checkOpenInBinder() {
        if (isDetached()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        mPermissionHelper.requestPermissions(activity,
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
                            presenter.showPendingClient(openInBinder);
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

    /**
     * Replaces any open description editor, adds it to the back stack and gives it the presenter.
     * onActivityCreated reconnects the presenter to a restored dialog.
     */
    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DescriptionEditorDialog newFragment = DescriptionEditorDialog.newInstance(description);
        newFragment.setPresenter(presenter);
        newFragment.show(ft, "descriptionEditor");
    }

    /**
     * refresh=true means older feeds were loaded above by pull-to-refresh; false means newer feeds
     * to append. An empty result only stops the spinner.
     */
    @Override
    public void onFeedsLoaded(List<Feed> feeds, boolean refresh, boolean hasPendingMessage) {
        if (feeds == null || feeds.isEmpty()) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (null == messageAdapter) {
            return;
        }
        if (refresh) {
            int oldLen = listView.getCount();
            messageAdapter.insertFeedsAtTop(feeds);
            messageAdapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
            // After a badge tap that found no divider, the refresh jumps to the divider, 50 px
            // from the top.
            if (needsScrollToSelection) {
                needsScrollToSelection = false;
                int position = messageAdapter.findDividerPosition();
                if (position != -1) {
                    final int p = position;
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(p, 50);
                        }
                    });
                }
            } else {
                // Otherwise the selection moves by the number of added rows so the same row stays
                // on top: 30 rows before and 50 after selects position 20.
                listView.setSelection(listView.getCount() - oldLen);
            }
        } else {
            // The list is scrolled by one pixel before appending unless a message is pending;
            // scrollListBy needs Android 4.4.
            if (!hasPendingMessage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listView.scrollListBy(-1);
            }
            messageAdapter.loadMoreFeeds(feeds);
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void checkResourcesReady(int type, String binders) {
        if (null != presenter && !presenter.checkAction(type, binders)) {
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

    /**
     * Shows the transaction banner when count > 0, with singular and plural texts.
     */
    @Override
    public void updateTransactionCount(int count) {
        if (overlayView != null) {
            overlayView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        if (transactionText != null && count > 0) {
            if (count == 1) {
                // The colour argument is '#' plus Integer.toHexString of the branding colour,
                // which includes alpha; 0xFF1E88E5 becomes "#ff1e88e5".
                transactionText.setText(String.format(getResources().getString(R.string.you_have_one_active_transaction), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor())));
            } else {
                String text = String.format(getResources().getString(R.string.you_have_number_active_transaction), "#" + Integer.toHexString(ThemeManager.getInstance().getBrandingColor()), count);
                transactionText.setText(text);
            }
        }
    }

    /**
     * Handles feeds changed in place.
     */
    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        if (null == messageAdapter) {
            return;
        }

        boolean shouldNotify = false;
        for (Feed feed : feeds) {
            // A server version of the feed behind the open cancel-upload dialog closes that
            // dialog, matched by object id and item id.
            if (commonDialog != null && commonDialog.isAdded()) {
                Bundle b = commonDialog.getArguments();
                String objectId = b.getString("objectId");
                String itemId = b.getString("itemId");
                if (feed.isServerFeed() && feed.getObjectId().equals(objectId) && feed.getId().equals(itemId)) {
                    commonDialog.dismiss();
                    commonDialog = null;
                }
            }
            // Server feeds, and feeds whose signature status is not 10, trigger a full refresh.
            // Others update only the visible progress bar, so frequent progress reports avoid
            // redrawing the list.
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

    /**
     * Shows the pending-invites banner when count > 0, with the branding colour passed as in
     * updateTransactionCount.
     */
    @Override
    public void updatePendingInvites(int count) {
        if (noticeView != null) {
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

    /**
     * A binder picked in the forward picker; only a success toast follows.
     */
    @Override
    public void onBinderSelected(int binderAction, UserBinder binder) {
        handleBinderAction(binder, binderAction);
    }

    @Override
    public void openEmailBinder(String binderId) {
        Bundle b = new Bundle();
        b.putString("binder_email", binderId);
        UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), BinderEmailFragment.class.getName(), b);
    }

    /**
     * Host switch for the attach button, combined with the other checks in canAddFile.
     */
    public void setInputButtonVisible(boolean visible) {
        addFileEnabled = visible;
        if (null != addButton) {
            addButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * updateMembers and updateUsers reload bots and members into the mention adapter.
     */
    @Override
    public void updateMembers(List<Bot> bots) {
        MemberListHelper.reloadBots2(binderSession, bots);
    }

    @Override
    public void updateUsers(List<Member> members) {
        MemberListHelper.reloadBinderMembers2(binderSession, members);
    }

    /**
     * Stops the spinner, recomputes the unread badge 1 s later once the list has settled, and
     * retries a pending scroll without loading more.
     */
    @Override
    public void onRefreshComplete() {
        swipeRefresh.setRefreshing(false);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000L);
        scrollToFeed(pendingFeed, false);
    }

    /**
     * Only well-formed URLs are opened; malformed ones are printed and dropped.
     */
    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            URL uRL = null;
            try {
                uRL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }

            UiUtils.openUrl(getActivity(), String.valueOf(uRL));
        }
    }

    /**
     * Closing the input closes the attach panel as well.
     */
    @Override
    public void onInputClosed() {
        addButton.setSelected(false);
        toggleAttachPanel();
    }

    /**
     * Handles feeds the user has sent.
     */
    @Override
    public void onMessagesSent(List<Feed> feeds, boolean autoScroll) {
        if (null == messageAdapter) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        for (Feed feed : feeds) {
            // When the recording feed is sent, recordingVO is cleared. If the record button is
            // still held or locked, a new recording starts on the next loop turn.
            if (null != recordingVO && recordingVO.getFeed() == feed) {
                Handler mHandler = timerHandler;
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording || isRecordLocked) {
                                startRecording();
                            }
                        }
                    });
                }
                recordingVO = null;
            }
        }
        // The first message of an empty conversation ends its empty state.
        if (headerEmptyView != null) {
            listView.removeHeaderView(headerEmptyView);
            headerAdded = false;
        }
        // With autoScroll the feeds are appended; when the presenter reports no network they go
        // through loadMoreFeeds instead.
        if (autoScroll) {
            if (presenter == null || presenter.isNetworkAvailable()) {
                messageAdapter.appendFeeds(feeds);
            } else {
                messageAdapter.loadMoreFeeds(feeds);
            }
            messageAdapter.notifyDataSetChanged();
        }
        // The senders go to the typing handler with arg1=1, which removes them from the typing
        // list rather than adding them.
        List<Member> members = new ArrayList<>();
        for (Feed feed : feeds) {
            members.add(feed.getActor2());
        }
        if (!members.isEmpty() && (presenter == null || !presenter.isReadOnly())) {
            Message message = handler.obtainMessage(TYPING_INDICATOR_STAT_SHOW, 1, 0, members);
            Bundle bundle = new Bundle();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Opens the URL with FileActions and logs a download of the file.
     */
    @Override
    public void openFile(String url, String binderId, BinderFile binder) {
        FileActions.openUrl(getActivity(), Uri.parse(url.toString()), binder.getName());
        ActivityLogHelper.logFileDownloaded(binder);
    }

    /**
     * Scrolls to a feed of this binder, highlighting it.
     */
    @Override
    public void scrollToFeed(EntityBase feed, boolean loadMore) {
        if (feed == null) {
            return;
        }
        // Non-Feed entities keep an empty binder id and are skipped by the check below.
        int position = 0;
        String feedBinderId = "";
        if (feed instanceof Feed) {
            feedBinderId = ((Feed) feed).getBoardId();
            position = messageAdapter.findReversePositionById(((Feed) feed).getId());
        }

        if (!feedBinderId.equals(getUserBinder().getBoardId())) {
            Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
            return;
        }

        // A loaded feed is highlighted and scrolled to, pendingFeed is cleared, and
        // action_open_binder_file is broadcast.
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
            // When the feed is not loaded and loadMore is set, it becomes pendingFeed and the
            // presenter loads a range up to its sequence; the load's completion retries the
            // scroll.
            pendingFeed = (Feed) feed;
            presenter.setFeedRange(null, ((Feed) feed).getFeedSequence());
            presenter.loadFeedRange();
        }
    }

    /**
     * Removes deleted feeds; the flow player closes if it shows one of them.
     */
    @Override
    public void onFeedsDeleted(List<Feed> deletedFeeds) {
        if (messageAdapter == null) {
            return;
        }
        if (deletedFeeds == null || deletedFeeds.isEmpty()) {
            return;
        }
        for (Feed deletedFeed : deletedFeeds) {
            // dismiss flow controller
            if (flowController != null && flowController.isShowingFeed(deletedFeed)) {
                dismissFlowAndKeyboard();
            }
            messageAdapter.removeFeed(deletedFeed);
        }
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Marks a member as typing (arg1=2) with the given timestamp, unless it is the user's own
     * member or the conversation is read-only.
     */
    @Override
    public void onMemberAdded(Member actor, long timestamp) {
        if (actor == null || actor.isMyself()) {
            return;
        }
        if (presenter == null || !presenter.isReadOnly()) {
            List<Member> members = new ArrayList<>();
            members.add(actor);
            Message message = handler.obtainMessage(TYPING_INDICATOR_STAT_SHOW, 2, 0, members);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", timestamp);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * A description editor restored with the activity gets the presenter again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null && prev instanceof DescriptionEditorDialog) {
            ((DescriptionEditorDialog) prev).setPresenter(presenter);
        }
    }

    /**
     * Result 141 updates the pending panel's status from the "isSuccess" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    if (chatPresenter != null) {
                        chatPresenter.setStatus((data.getBooleanExtra("isSuccess", false) ? 200 : 0));
                        chatPresenter.refreshStatus();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Click handling for input, banner and pending views, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_cancel) {
            clearReply();

        } else if (id == R.id.tv_save) {
            // Save in edit mode: blank input does nothing, and unchanged text only leaves edit
            // mode.
            String input = "";
            if (messageInput != null) {
                input = messageInput.getText().toString();
            }

            if (TextUtils.isEmpty(input.trim())) {
                return;
            }

            if (messageInput != null && StringUtils.equals(input, currentText)) {
                clearReply();
                return;
            }

            // Changed text is sent as an edit, then the edit state and keyboard are reset.
            sendMessage(true);

            setToolbarVisible(false);
            setInputVisible(false);
            currentFeed = null;
            currentText = null;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);

        } else if (id == R.id.btn_close_notification) {
            hideNoticeView();

        } else if (id == R.id.pending_invites_holder) {
            openMembersPage();

        } else if (id == R.id.pending_documents_holder) {
            openFilesPage();

        } else if (id == R.id.et_input) {
            // Tapping the input closes the emoji and attach panels.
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
            showMessagingInactiveDialog();
        }
    }

    private float downX;
    private float downY;
    private ImageView imageView;

    /**
     * Each delete dialog stored objectId and itemId in its arguments. A Feed carrying just those
     * two fields is rebuilt, and the tag picks the presenter call.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedDetail(feed);
            }
        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.onFeedRemoved(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedOptions(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            // Message and to-do deletes also close the flow player when it shows that feed.
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.setFeedRead(feed, false);
                if (flowController != null && flowController.isShowingFeed(feed)) {
                    dismissFlowAndKeyboard();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedSaved(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedError(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.onFeedUpdated(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                presenter.showFeedMenu(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                // Position-comment deletes carry a full BinderFeedVO instead of ids.
                BinderFeedVO vo = Parcels.unwrap(dialog.getArguments().
                        getParcelable("BinderFeedVO"));
                Feed feed = vo.toBinderFeed();
                presenter.showFeedSaved(feed);
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setId(pageId);
                if (presenter != null) {
                    presenter.showFeedRetry(feed);
                }
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // Call back: a Member is rebuilt from the stored ids, and presenter.showProfile runs
            // after permission request 20190 completes.
            Bundle bundle = dialog.getArguments();
            String num = bundle.getString("objectId");
            String count = bundle.getString("itemId");
            final Member member = new Member();
            member.setObjectId(num);
            member.setId(count);
            if (mPermissionHelper != null) {
                mPermissionHelper.requestPermission(getActivity(), 20190,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionResult(int result) {
                                if (presenter != null) {
                                    presenter.showProfile(member);
                                }
                            }
                        });

            }

        }
    }

    /**
     * Only group 1 items, the feed menu, reach handleMessageAction; every item still goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            handleMessageAction(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the presenter and the conversation from the required UserBinderVO argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        this.presenter = new ChatPresenter();
        this.chat = vo.toUserBinder();
        this.presenter.bindBinder(chat);

        Board board = new Board();
        board.setObjectId(chat.getBoardId());
        ChatClientPendingViewModelFactory modelFactory = new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(board));
        // This view model is fetched by class only, while switchBinder keys it by binder id.
        this.pendingViewModel = ViewModelProviders.of(this.getActivity(), modelFactory).get(ChatClientPendingViewModel.class);
        this.pendingViewModel.load();
        // The saved input mode is restored, defaulting to 2.
        if (savedInstanceState != null) {
            inputMode = savedInstanceState.getInt("chat_option", 2);
        } else {
            inputMode = 2;
        }
        binderSession = new MentionListAdapter<>(getActivity(), new ArrayList<>());
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        // An anchor sets where loading starts: a BinderFeedVO to scroll to, or a sequence type and
        // number. Without an anchor the unread count is read for the badge.
        if (super.getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO vo1 = Parcels.unwrap(super.getArguments().
                    getParcelable("BinderFeedVO"));
            pendingFeed = vo1.toBinderFeed();
            presenter.setAnchorSequence(null, pendingFeed.getFeedSequence());

        } else if (super.getArguments().containsKey("sequence_type") &&
                super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            presenter.setAnchorSequence(sequenceType, sequence);
        } else {
            unreadCount = getUserBinder().getUnreadFeedCount();
        }
        // Registers for ActivityItem events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        Log.d("chat_fragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller is looked up again if onCreate found none.
        if (chatController == null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);

        // The load-more footer is inflated here and added to the list in onViewCreated; its
        // progress view starts hidden.
        footerView = inflater.inflate(R.layout.mx_chat_load_more, null);
        footerContentView = footerView.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    /**
     * Releases the adapter and flow player, clears pending typing messages and state, and
     * unregisters from EventBus.
     */
    @Override
    public void onDestroy() {
        if (messageAdapter != null) {
            messageAdapter.release();
            messageAdapter.destroy();
            messageAdapter = null;
        }
        pendingFeed = null;
        TrackerManager.getInstance().reset();
        if (flowController != null) {
            flowController.release();
            flowController = null;
        }
        // The lock matches the typing handler's access to entityTimestamps.
        synchronized (this) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (entityTimestamps != null) {
                entityTimestamps.clear();
            }
        }
        commonDialog = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Tells the presenter the view is gone, drops pending reload messages, removes the floating
     * record image from the decor view and saves the draft.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroyed();
        }
        super.onDestroyView();
        if (timerHandler != null) {
            timerHandler.removeMessages(2);
        }
        // The floating image lives in the window's decor view, not in this fragment's views, so it
        // has to be removed here.
        if (emptyImage != null && emptyImage.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyImage.getParent()).removeView(emptyImage);
        }
        saveDraft();
    }

    /**
     * When the input gains focus, the list jumps to the latest message.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input && hasFocus) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (messageAdapter != null) {
                        listView.setSelection(messageAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * Going to the background stops the foreground state and the flow player. A running recording
     * is discarded, not sent, and its ticks are removed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.setForeground(false);
        }
        if (flowController != null && flowController.isActive()) {
            dismissFlowAndKeyboard();
        }
        if (isRecording2) {
            resetRecording();
            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming re-syncs the attach panel with the button's state.
        toggleAttachPanel();
        if (presenter != null) {
            presenter.setForeground(true);
        }
        Log.d("chat_fragment", "onResume()");
    }

    /**
     * Saves whether the attach panel was open and the input mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (addButton != null) {
            boolean isSelect = addButton.isSelected();
            outState.putBoolean("ToolbarState", isSelect);
        }
        outState.putInt("chat_option", inputMode);
        super.onSaveInstanceState(outState);
    }

    // Tracks whether the current touch has moved beyond the slop distance.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hasMoved = false;
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!hasMoved) {
                float moveX = Math.abs(event.getX() - downX);
                float moveY = Math.abs(event.getY() - downY);
                // The threshold is DEFAULT_PAGE_SIZE, 20 px: a 25 px sideways move sets hasMoved,
                // and a 15 px move does not.
                if (moveX > DEFAULT_PAGE_SIZE || moveY > DEFAULT_PAGE_SIZE) {
                    hasMoved = true;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hasMoved = false;
        }
        // The list still handles the event itself, so scrolling and long press keep working.
        return v.onTouchEvent(event);
    }

    /**
     * Message codes for the typing handler. SHOW with arg1 2 adds a member and other arg1 values
     * remove; STOP hides the indicator and clears the list.
     */
    private static final int TYPING_INDICATOR_STAT_SHOW = 1;
    private static final int TYPING_INDICATOR_STAT_STOP = 2;
    private View footerContentView;
    private View pendingClientLayout;
    private TextView pendingDocumentsText;

    private View acdStatusLayout;

    /**
     * Builds the screen in order: input stub, list, adapter and menu, panels and child fragments,
     * input, voice controls, badges, typing handler, banners and the pending and ACD helpers. The
     * presenter is attached last, once every view it may call back into exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.chatLayout = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);
        // A background colour of 0 in chatConfig means unset.
        if (!(this.chatConfig == null || this.chatConfig.getChatBackgroundColor() == 0)) {
            this.chatLayout.setBackgroundColor(this.chatConfig.getChatBackgroundColor());
        }
        ViewStub inputViewStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);
        // The stub is inflated once with the classic or default input layout, and input widgets
        // are then looked up in inputView.
        inputViewStub.setLayoutResource(getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC ? R.layout.layout_chat_input_style_classic : R.layout.layout_chat_input_default_style);
        View inputView = inputViewStub.inflate();
        this.inactiveView = view.findViewById(R.id.layout_relation_inactived);
        this.inactivePendingText = (TextView) view.findViewById(R.id.tv_inactived_or_pending);
        this.brandingLogo = (BrandingImageView) view.findViewById(R.id.iv_pending_icon);
        this.brandingLogo.setOnClickListener(this);
        this.toolbarLayout = (RelativeLayout) inputView.findViewById(R.id.layout_voice_record_root);
        this.bottomLayout = (LinearLayout) inputView.findViewById(R.id.layout_send_text);
        this.chatControlLayout = inputView.findViewById(R.id.layout_chat_control);
        this.chatControlLayout.setVisibility(View.GONE);
        this.editChatLayout = inputView.findViewById(R.id.layout_edit_chat);
        this.editChatLayout.setVisibility(View.GONE);
        inputView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        this.saveText = (TextView) inputView.findViewById(R.id.tv_save);
        this.saveText.setOnClickListener(this);

        this.listView = (ListView) view.findViewById(R.id.lv_chat_content_list);
        this.listView.setOnTouchListener(this);
        // Glide requests are cleared when a row goes to the scrap heap, so a recycled image view
        // does not receive a late image from its earlier row.
        this.listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ChatListHelper.ViewHolder holder = (ChatListHelper.ViewHolder) view.getTag();
                if (holder != null && holder.imageView != null) {
                    Glide.with(BinderAppManager.getAppContext()).clear(holder.imageView);
                }
            }
        });
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        this.listView.addFooterView(this.footerView);
        this.footerContentView.setVisibility(View.GONE);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int firstVisibleItem = ChatFragment.this.listView.getFirstVisiblePosition();
                int lastVisibleItem = ChatFragment.this.listView.getLastVisiblePosition();
                // SCROLL_STATE_TOUCH_SCROLL: the user started dragging. The
                // keyboard, attach panel and emoji panel are closed, and the floating date label
                // is shown while the list moves.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    ChatFragment.this.hideKeyboard();
                    if (ChatFragment.this.addButton != null && ChatFragment.this.addButton.isSelected()) {
                        ChatFragment.this.addButton.performClick();
                    }
                    ChatFragment.this.dateText.setVisibility(View.VISIBLE);
                    if (ChatFragment.this.emojiButton != null && ChatFragment.this.emojiButton.isChecked()) {
                        ChatFragment.this.emojiButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // When scrolling stops with the unread divider on screen, the badge is hidden
                    // for good.
                    int dividerPosition = ChatFragment.this.messageAdapter.findDividerPosition();
                    boolean isDividerVisible = !(ChatFragment.this.listView == null || dividerPosition < firstVisibleItem || dividerPosition > lastVisibleItem);
                    if (!(ChatFragment.this.unreadBadgeLayout == null || !isDividerVisible)) {
                        ChatFragment.this.unreadBadgeLayout.setVisibility(View.GONE);
                        ChatFragment.this.unreadBadgeDismissed = true;
                    }
                    ChatFragment.this.dateText.setVisibility(View.GONE);
                    // A last visible position equal to getItemCount() is the footer, so the bottom
                    // was reached: presenter.setRecording(false) is called and the new-message
                    // badge is cleared.
                    if (lastVisibleItem == ChatFragment.this.getItemCount()) {
                        if (ChatFragment.this.presenter != null) {
                            ChatFragment.this.presenter.setRecording(false);
                        }
                        ChatFragment.this.updateNewMessageCount(false, 0);
                    }
                }
                // The floating date label shows the day of the first visible row; it is visible
                // only while dragging.
                DecoratedFeed feed = ChatFragment.this.messageAdapter.getItem(firstVisibleItem);
                if (feed != null) {
                    ChatFragment.this.dateText.setText(DateLabels.formatDayLabel(feed.getFeed().getCreatedTime()));
                }
            }
        });
        this.listView.setDivider(null);
        // Dark rendering is passed to the adapter only on Android 10 or later, with dark mode on
        // and force-dark allowed for the list.
        boolean darkMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(getContext()) && this.listView.isForceDarkAllowed();
        this.messageAdapter = new ChatFeedAdapter(BinderAppManager.getInstance().getApplication(), this.presenter, darkMode);
        this.messageAdapter.setListener(this);
        this.listView.setAdapter(this.messageAdapter);
        this.listView.setOnCreateContextMenuListener(this.contextMenuListener);
        this.attachPanel = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        this.attachPanelSub = (LinearLayout) view.findViewById(R.id.layout_emojicon);
        this.emojiButton = (CheckableImageButton) inputView.findViewById(R.id.iv_emoji);
        // The emoji button starts from the feature flag, and chatConfig overrides it when present.
        boolean emoji_enabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_emoji);
        if (this.chatConfig != null) {
            emoji_enabled = this.chatConfig.isEmojiEnabled();
        }
        if (emoji_enabled) {
            this.emojiButton.setVisibility(View.VISIBLE);
        }
        this.emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.toggleEmojiPanel();
            }
        });
        // The attach panel and emoji views are found before initInputView, because initAddButton
        // may toggle the panel at once.
        initChatButtons(savedInstanceState);
        initEmojiFragment(savedInstanceState);
        initInputView(inputView, savedInstanceState);
        this.isRecording2 = false;
        this.recordingVO = null;

        if (AppUtils.isPhone(getActivity())) {
            this.loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }
        // The chat-mode checkbox is wired but kept hidden.
        CheckBox showChatCB = (CheckBox) view.findViewById(R.id.show_chat);
        showChatCB.setVisibility(View.GONE);
        showChatCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showChatCB.isChecked()) {
                    ChatFragment.this.showChatMode();
                } else {
                    ChatFragment.this.hideChatMode();
                }
            }
        });

        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh posts message 2, which makes the presenter reload feeds.
                ChatFragment.this.timerHandler.sendEmptyMessage(2);
            }
        });
        this.swipeRefresh.setColorSchemeColors(ThemeManager.getInstance().getPrimaryColor());

        this.sendButton2 = (BrandingImageButton) inputView.findViewById(R.id.btn_send);
        this.sendButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.sendMessage(false);
            }
        });

        // Without voice, send keeps the record button's place even with empty input (classic style
        // only when no attach button shows), and the text row loses its margin.
        if (!isVoiceEnabled()) {
            boolean sendable_flag = true;
            if (CoreSdk.getInstance().getConversationPermissions() != null) {
                sendable_flag = CoreSdk.getInstance().getConversationPermissions().isChatInputEnabled();
            }
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !canAddFile())) {
                this.sendButton2.setVisibility(sendable_flag ? View.VISIBLE : View.GONE);
            }
            ((RelativeLayout.LayoutParams) this.bottomLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        setupVoiceButton(inputView, true);
        updateInputHint();

        // The draft is restored only on a fresh start; after recreation the EditText restores its
        // own text.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        this.unreadBadgeLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        GradientDrawable unreadBadgeLayoutBack = (GradientDrawable) this.unreadBadgeLayout.getBackground();
        unreadBadgeLayoutBack.setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? ThemeManager.getInstance().getPrimaryColor() : BinderAppManager.getColor2(R.color.def_primary_color));
        this.unreadBadge = (TextView) view.findViewById(R.id.unread_badge);
        // Jumps to the unread divider when it is loaded.
        this.unreadBadgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatFragment.this.messageAdapter != null) {
                    final int dividerPosition = ChatFragment.this.messageAdapter.findDividerPosition();
                    if (dividerPosition != -1) {
                        ChatFragment.this.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                ChatFragment.this.listView.setSelectionFromTop(dividerPosition, 50);
                            }
                        });
                    } else {
                        ChatFragment.this.needsScrollToSelection = true;
                        // Otherwise the next refresh jumps there. When unread rows exceed the
                        // loaded rows, the presenter loads the difference: 80 unread with 31 rows
                        // asks for 49. When nothing is missing the list goes to the top.
                        final int subPosition = ChatFragment.this.unreadCount - ChatFragment.this.getItemCount();
                        if (subPosition < 0) {
                            ChatFragment.this.listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ChatFragment.this.listView.setSelectionFromTop(0, 50);
                                }
                            });
                        } else if (ChatFragment.this.presenter != null) {
                            ChatFragment.this.presenter.updateHeaderState(true, subPosition, false);
                        }
                    }
                }
                ChatFragment.this.unreadBadgeLayout.setVisibility(View.GONE);
                ChatFragment.this.unreadBadgeDismissed = true;
            }
        });

        this.newMessageBadgeLayout = (LinearLayout) view.findViewById(R.id.new_message_badge_layout);
        GradientDrawable newMessageBadgeLayoutBack = (GradientDrawable) this.newMessageBadgeLayout.getBackground();
        newMessageBadgeLayoutBack.setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? ThemeManager.getInstance().getPrimaryColor() : BinderAppManager.getColor2(R.color.def_primary_color));
        this.newMessageBadge = (TextView) view.findViewById(R.id.new_message_badge);
        this.newMessageBadgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets hasMore so the next full load scrolls to the bottom; the presenter hides
                // the typing user and the keyboard.
                ChatFragment.this.hasMore = true;
                if (ChatFragment.this.presenter != null) {
                    ChatFragment.this.presenter.showTypingUser(null, null);
                    ChatFragment.this.presenter.hideKeyboard();
                }
                ChatFragment.this.updateNewMessageCount(false, 0);
            }
        });

        this.listView.setPadding(0, 0, 0, 48);
        this.listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int padding = 0;
                int width = right - left;
                // Lists wider than 600 dp get 10% side padding: a 2000 px list gets 200 px on each
                // side.
                if (width > UiUtils.dpToPx(ChatFragment.this.getActivity(), 600.0f)) {
                    padding = (width * 10) / 100;
                }
                // Applying padding only when it changed keeps the listener from looping, because
                // setting padding triggers another layout.
                if (ChatFragment.this.currentPadding != padding) {
                    ChatFragment.this.listView.setPadding(padding, ChatFragment.this.listView.getPaddingTop(), padding, ChatFragment.this.listView.getPaddingBottom());
                    ChatFragment.this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ChatFragment.this.messageAdapter != null) {
                                ChatFragment.this.messageAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    ChatFragment.this.currentPadding = padding;
                }
            }
        });

        this.typingIndicatorLayout = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        this.typingIndicatorText = (TextView) view.findViewById(R.id.typing_indicator_text);

        // Shows who is typing; entries expire after 7 seconds without an update.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ChatFragment.TYPING_INDICATOR_STAT_SHOW:
                        List<Member> entities = (ArrayList) msg.obj;
                        long timestamp = System.currentTimeMillis();
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            timestamp = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // arg1 == 2, from onMemberAdded, adds or refreshes members; other values,
                        // from onMessagesSent, only remove.
                        boolean isAddOrRemove = msg.arg1 == 2;
                        for (Member member : entities) {
                            if (!(member == null || member.isMyself())) {
                                synchronized (ChatFragment.this) {
                                    if (isAddOrRemove) {
                                        removeMessages(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                                    }
                                    // Removes at most one entry per member: the same member, or
                                    // the first entry idle for more than 7 s. The break also stops
                                    // iteration right after the map changes.
                                    for (Member member2 : ChatFragment.this.entityTimestamps.keySet()) {
                                        if (member.equals(member2) || System.currentTimeMillis() - ChatFragment.this.entityTimestamps.get(member2).longValue() > 7000) {
                                            ChatFragment.this.entityTimestamps.remove(member2);
                                            break;
                                        }
                                    }
                                    if (isAddOrRemove) {
                                        ChatFragment.this.entityTimestamps.put(member, Long.valueOf(timestamp));
                                    }
                                }
                            }
                        }
                        // The text names at most two members in HashMap order: one gives "A" with
                        // the is-typing string, two give "A, B" with are-typing, and three or more
                        // give "A, B" with and-others.
                        String entityNames = "";
                        int size = ChatFragment.this.entityTimestamps.keySet().size();
                        Object[] entityObjects = ChatFragment.this.entityTimestamps.keySet().toArray();
                        String string = "";
                        if (size == 1) {
                            Member entity = (Member) entityObjects[0];
                            String name = ContactNameUtils.getTeamOrActorName(entity);
                            if (!TextUtils.isEmpty(name)) {
                                string = string + name;
                            }
                        } else if (size >= 2) {
                            for (int i = 0; i < 2; i++) {
                                Member entity2 = (Member) entityObjects[i];
                                if (i != 0) {
                                    string = string + ", ";
                                }
                                String name2 = ContactNameUtils.getTeamOrActorName(entity2);
                                if (!TextUtils.isEmpty(name2)) {
                                    string = string + name2;
                                }
                            }
                        }
                        // With no one left to name, the indicator stops at once.
                        if (size == 0 || TextUtils.isEmpty(string)) {
                            removeMessages(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                            sendEmptyMessage(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                            return;
                        }
                        if (size == 1) {
                            entityNames = BinderAppManager.getFormattedString(R.string.is_typing, string);
                        } else if (size == 2) {
                            entityNames = BinderAppManager.getFormattedString(R.string.are_typing, string);
                        } else {
                            entityNames = BinderAppManager.getFormattedString(R.string.and_others_are_typing, string);
                        }
                        if (ChatFragment.this.typingIndicatorText != null) {
                            ChatFragment.this.typingIndicatorText.setText(entityNames);
                        }
                        if (ChatFragment.this.typingIndicatorLayout != null) {
                            ChatFragment.this.typingIndicatorLayout.setVisibility(View.VISIBLE);
                        }
                        // Each add schedules the stop 7 s later and cancels the earlier pending
                        // stop, so the indicator lasts 7 s after the last typing event.
                        if (isAddOrRemove) {
                            sendEmptyMessageDelayed(ChatFragment.TYPING_INDICATOR_STAT_STOP, 7000);
                            break;
                        }
                        break;
                    case ChatFragment.TYPING_INDICATOR_STAT_STOP:
                        if (ChatFragment.this.typingIndicatorLayout != null) {
                            ChatFragment.this.typingIndicatorLayout.setVisibility(View.GONE);
                        }
                        if (ChatFragment.this.entityTimestamps != null) {
                            synchronized (ChatFragment.this) {
                                ChatFragment.this.entityTimestamps.clear();
                            }
                            break;
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        this.noticeView = view.findViewById(R.id.pending_invites_holder);
        this.noticeView.setOnClickListener(this);
        this.pendingDocumentsHolder = view.findViewById(R.id.pending_documents_holder);
        this.pendingDocumentsHolder.setOnClickListener(this);

        // The document icon's background takes the accent colour.
        ImageView iv_doc_icon = (ImageView) view.findViewById(R.id.iv_doc_icon);
        Drawable background = iv_doc_icon.getBackground();
        background.setColorFilter(ThemeManager.getInstance().getAccentColorFilter());
        this.overlayView = view.findViewById(R.id.transaction_holder);
        this.overlayView.setOnClickListener(this);

        this.pendingInvitesText = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        this.pendingInvitesText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.openMembersPage();
            }

            @Override
            public void onTextClick(View v) {
            }

            @Override
            public void onLinkClick(BbcodeNode node) {
            }

            @Override
            public void onImageClick(ImageView imageView) {
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        this.pendingDocumentsText = (TextView) view.findViewById(R.id.tv_pending_documents);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null) {
            boolean darkModeEnabled = AppUtils.isDarkMode(getContext());
            if(darkModeEnabled)
                this.pendingDocumentsText.setTextColor(Color.WHITE);
        }

        this.transactionText = (FlexibleRichTextView) view.findViewById(R.id.tv_transaction);
        this.transactionText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.openBinderPicker();
            }

            @Override
            public void onTextClick(View v) {
            }

            @Override
            public void onLinkClick(BbcodeNode node) {
            }

            @Override
            public void onImageClick(ImageView imageView) {
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        this.closeNotificationButton = (ImageView) view.findViewById(R.id.btn_close_notification);
        // The close buttons depend on feature flags; INVISIBLE keeps their space in the layout.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_close_invite_approve)) {
            this.closeNotificationButton.setVisibility(View.VISIBLE);
            this.closeNotificationButton.setOnClickListener(this);
        } else {
            closeNotificationButton.setVisibility(View.INVISIBLE);
        }

        this.closeTransactionButton = (ImageView) view.findViewById(R.id.btn_close_transaction);
        if(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_close_transaction)){
            this.closeTransactionButton.setVisibility(View.VISIBLE);
            this.closeTransactionButton.setOnClickListener(this);
        } else {
            this.closeTransactionButton.setVisibility(View.INVISIBLE);
        }

        this.inactiveText = (TextView) inputView.findViewById(R.id.tv_voice_record_hold_info);
        this.titleText = (TextView) inputView.findViewById(R.id.tv_record_timer);
        this.contentLayout = (RelativeLayout) inputView.findViewById(R.id.layout_voice_record);
        this.avatarView = (ImageView) inputView.findViewById(R.id.iv_record_indicator);

        this.dateText = (TextView) view.findViewById(R.id.tv_date);
        this.dateText.setVisibility(View.GONE);

        this.inputDivider = inputView.findViewById(R.id.input_text_layout);

        // The hold-to-talk button of the non-default style, with its popup.
        this.sendButton = (Button) inputView.findViewById(R.id.btn_hold_talk);
        this.recordingControl = VoiceRecordPopup.create(getActivity());
        if (this.sendButton != null) {
            this.sendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // On ACTION_DOWN, recording starts only if none is active and audio
                    // permission is granted. Without permission the event is passed on and the
                    // button stays in its normal state.
                    if (action == MotionEvent.ACTION_DOWN && !ChatFragment.this.isRecording2) {
                        if (ChatFragment.this.checkRecordAudioPermission()) {
                            ChatFragment.this.recordingControl.show();
                            ChatFragment.this.sendButton.setText(R.string.Slide_up_to_cancel);
                            ChatFragment.this.sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                            ChatFragment.this.sendButton.setTextColor(ChatFragment.this.getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                            ChatFragment.this.isRecording = true;
                            ChatFragment.this.startRecording();
                        } else {
                            return false;
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        ChatFragment.this.recordingControl.dismiss();
                        ChatFragment.this.sendButton.setText(R.string.Hold_to_Talk);
                        ChatFragment.this.sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        ChatFragment.this.sendButton.setTextColor(ChatFragment.this.getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        if (ChatFragment.this.isRecording2) {
                            ChatFragment.this.isRecording = false;
                            // Releasing with the finger above the button's top edge, a negative Y,
                            // discards the recording; otherwise it is stopped and sent.
                            if (event.getY() < 0.0f) {
                                ChatFragment.this.resetRecording();
                            } else {
                                ChatFragment.this.stopRecording();
                            }
                        }
                    }
                    // Returning false lets the button's own press handling run as well.
                    return false;
                }
            });
        }

        // The microphone check applies only when conversation permissions exist; otherwise both
        // flags stay true.
        boolean sendable_flag = true;
        boolean voice_flag = true;
        if (CoreSdk.getInstance().getConversationPermissions() != null) {
            sendable_flag = CoreSdk.getInstance().getConversationPermissions().isChatInputEnabled();
            voice_flag = CoreSdk.getInstance().getConversationPermissions().isVoiceMessageEnabled() && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        this.sendButton2.setEnabled(sendable_flag && !TextUtils.isEmpty(this.messageInput.getText().toString()));
        this.recordButton.setEnabled(voice_flag);
        // Missing send or voice permission greys out the record button.
        if (!sendable_flag || !voice_flag) {
            this.recordButton.setColorFilter(ThemeManager.getInstance().getDisabledColor());
        }

        this.pendingClientLayout = view.findViewById(R.id.layout_pending_client);
        this.chatPresenter = new ChatClientPendingHolder();
        this.acdStatusLayout = view.findViewById(R.id.acd_status_layout);
        // The ACD helper is enabled and reports to this fragment.
        this.acdStatusHelper = new AcdStatusHelper();
        this.acdStatusHelper.setEnabled(true);
        this.acdStatusHelper.init(getActivity(), this.acdStatusLayout, this);
        // The pending panel is bound and the presenter attached only when a presenter exists,
        // after every view is ready.
        if (this.presenter != null) {
            this.chatPresenter.bind(getActivity(), this.pendingViewModel, this.pendingClientLayout, this.presenter.getUnreadCount(), this);
            this.presenter.attachView(this);
        }
    }

    private ImageView voiceNoteInput;
    private View topBarView;

    /**
     * Each ActivityItem posted to EventBus, between onCreate and onDestroy, switches the screen to
     * the item's binder.
     */
    @Subscribe
    public void processEvents(ActivityItem item) {
        switchBinder(item.getItem());
    }

    /**
     * Shows the pending-documents banner when the count is above 0, with singular and plural
     * texts.
     */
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

    /**
     * Rebinds a visible audio row in place, only when the row's container is still tagged with
     * this DecoratedFeed.
     */
    @Override
    public void updateFeedItem(DecoratedFeed decoratedFeed) {
        AudioRowController controller = null;
        if (listView != null && messageAdapter != null && decoratedFeed.getFeed() != null) {
            int pos = messageAdapter.findPositionById(decoratedFeed.getFeed().getId());
            if (pos >= listView.getFirstVisiblePosition() && pos <= listView.getLastVisiblePosition()) {
                View v = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                ChatListHelper.ViewHolder holder = (ChatListHelper.ViewHolder) v.getTag(R.id.tag_key_2);
                if (holder != null) {
                    controller = holder.audioRow;
                }
            }
        }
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

    /**
     * Runs a row action reported by the adapter.
     */
    @Override
    public void onFeedAction(ChatListHelper.FeedAction action,
                             DecoratedFeed feed,
                             View view,
                             Object extra) {
        // Set only by the host's call button listener; when it stays false, the call-back dialog
        // may follow.
        boolean handled = false;
        switch (action) {
            case AVATAR:
                openMemberProfile(feed);
                break;
            case AVATAR_LONG:
                onAvatarLongClick(feed, view);
                break;
            // Video plays the first editable page of the feed.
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
                Integer index = (Integer) extra;
                openResourceFile(feed.getFeed(), index);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                Integer index = (Integer) extra;
                onEmailResourceShare(feed.getFeed(), index);
                break;
            }
            // Audio rows play through the flow controller.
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
                openItemTarget(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            // A long press on a row opens its context menu, with the 2FA check when required.
            case CONTAINER_LONG:
                showContextMenu(feed, view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (conversationListener != null) {
                    Bundle bundle = super.getArguments();
                    Parcelable p = bundle.getParcelable("UserBinderVO");
                    UserBinderVO vo = (UserBinderVO) Parcels.unwrap(p);
                    conversationListener.addMembers(vo.toUserBinder().getInnerBoard());
                }
                break;
            // Opens a fixed web page.
            case BEGINNING_ADD_SERVICE:
                URL url = null;
                try {
                    url = new URL("http://www.chatvendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UiUtils.openUrl(BinderAppManager.getAppContext(), String.valueOf(url));
                break;
            // Only clears the input through the presenter.
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.clearInput();
                }
                break;
            // The extra value is the current description text to edit.
            case BEGINNING_EDIT:
                String email = (String) extra;
                showDescriptionEditor(email);
                break;
            case PLAY_MEET_RECORDING: {
                String recordingUri = feed.getFeed().getSessionRecordingUrl();
                if (recordingUri == null) {
                    Log.e("chat_fragment", "PLAY_MEET_RECORDING, uri is null");
                } else {
                    UiUtils.playVideo(BinderAppManager.getAppContext(), Uri.parse(recordingUri));
                }
                break;
            }
            // Joining a meet goes to the host listener when registered; otherwise the meet's
            // details open.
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
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(binder));
                    return;
                }
                // Otherwise the meet's details open; their Join / Start comes back to the binder
                // screen (request 133), which joins or starts the meet.
                MeetRecurrenceUtil.startEditMeet(getContext(), getParentFragment(), binder);
                break;
            }
            // ACD boards ignore the call action. The host's missed-call listener goes first;
            // otherwise the call button listener may handle it, and the call-back dialog shows
            // only when calls are permitted and nothing handled it.
            case INITIATE_AUDIO_CALL: {
                if (feed.getFeed().getViewer().isAcd()) {
                    return;
                }
                Member trigger = feed.getFeed().getMeet().getHost();
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(trigger));
                } else {
                    if (chatController != null && chatController.getCallButtonListener() != null) {
                        Log.i("chat_fragment", "click miss call button: notify callback");
                        handled = chatController.getCallButtonListener().onCallTapped(view, new ChatImpl(chat));
                    }
                    if (CoreSdk.getInstance().getConversationPermissions().isCallEnabled() && !handled) {
                        showCallBackDialog(trigger);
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
            // Button data comes from view tags 1 to 4: action, primary, args and meta.
            // Account-link and postback actions go to the presenter, and "callback" does nothing
            // here.
            case MXBUTTON: {
                if (feed == null) {
                    break;
                }
                Log.e("chat_fragment", "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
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
            // Deleted signature files return before the keyboard is hidden.
            case SIGN:
                SignatureFile signatureFile = feed.getFeed().getFeedOriginalSignatureFile();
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
            // The vCard comes from the view's second tag.
            case SAVE_CONTACT:
                VCard vcard = (VCard) view.getTag(R.id.tag_key_2);
                ContactVcardUtil.saveContact(getActivity(), vcard);
                break;
            default:
                break;
        }
        // The keyboard is hidden after each action, except for the paths that return early.
        AppUtils.hideKeyboard(getActivity(), messageInput);
    }

    /**
     * Replaces the whole list.
     */
    @Override
    public void setListItems(List<Feed> items) {
        swipeRefresh.setRefreshing(false);
        if (messageAdapter != null) {
            UserBinder binder = getUserBinder();
            // The adapter gets the binder's accessed time with the feeds; without a binder only a
            // redraw happens.
            if (binder != null) {
                messageAdapter.setFeeds(items, binder.getAccessedTime());
            }
            messageAdapter.notifyDataSetChanged();
        }
        // The unread badge is recomputed 1 s later, once the list has settled.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000);
        // A pending feed takes priority over the bottom scroll requested by the new-message badge.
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
     * Closes the attach panel, else the emoji panel, by clicking its button, and returns whether
     * one was closed.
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
     * After permission request 20160 completes, shows file actions for the chosen row, file or
     * page.
     */
    public void showAttachmentOptions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionType) {
                // Priority is quotedVO, then currentBinder, then currentUser. The one used is
                // cleared when an action returns a URL, which goes to presenter.showAvatar or
                // showMentionList.
                if (quotedVO != null) {
                    FileActions.showActions(getActivity(), (FileListSource) presenter, quotedVO.getFeed(),
                            new FileActions.Listener() {
                                @Override
                                public void onPublicViewUrl(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    quotedVO = null;
                                }

                                @Override
                                public void onPagesPublicViewUrl(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    quotedVO = null;
                                }
                            });
                } else if (currentBinder != null) {
                    FileActions.showActions(getActivity(), (FileListSource) presenter, currentBinder,
                            new FileActions.Listener() {
                                @Override
                                public void onPublicViewUrl(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    currentBinder = null;
                                }

                                @Override
                                public void onPagesPublicViewUrl(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    currentBinder = null;
                                }
                            });
                } else if (currentUser != null) {
                    FileActions.showActions(getActivity(), (FileListSource) presenter, currentUser,
                            new FileActions.Listener() {
                                @Override
                                public void onPublicViewUrl(String fileName, PageResource resource) {
                                    if (presenter != null) {
                                        presenter.showAvatar(fileName, resource);
                                    }
                                    currentUser = null;
                                }

                                @Override
                                public void onPagesPublicViewUrl(String fileName, List<Page> pages, boolean useAnnotation) {
                                    if (presenter != null) {
                                        presenter.showMentionList(fileName, pages, useAnnotation);
                                    }
                                    currentUser = null;
                                }
                            });
                }
            }
        };

        mPermissionHelper.requestPermissions(activity, 20160,
                callback);
    }

    /**
     * Works only when the flow's base object is a meet binder. The host's edit listener goes
     * first; otherwise MeetEditFragment opens with the meet's UserBinderVO.
     */
    public void onEditMeet(Feed feed) {
        if (feed == null) return;
        BinderFlow binderFlow = feed.getFlow();
        if (binderFlow == null) return;
        EntityBase eb = binderFlow.getBaseObject();
        if (eb instanceof UserBinder) {
            UserBinder binder = (UserBinder) eb;
            if (chatController != null && chatController.getEditMeetActionListener() != null) {
                chatController.getEditMeetActionListener().onAction(null, new MeetImpl(binder));
            } else {
                // no host hook: the meet's edit screen, as the meet details' Edit opens it
                Bundle bundle = new Bundle();
                bundle.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
                UiUtils.startFragment(getActivity(), MXStackActivity.class, MeetEditFragment.class.getName(), bundle,
                        MeetEditFragment.TAG);
            }
        }
    }

    /** The signature file's Delete (135): asks before the file is deleted. */
    public void onEditMeetRecording(Feed feed) {
        showDeleteSignFileDialog(feed);
    }

    /**
     * Only resets the input mode to 2 and updates its hint.
     */
    public void resetAndReload() {
        inputMode = 2;
        updateInputHint();
    }

    private void showAllPinnedItems() {
    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry member) {
        if (messageAdapter != null) {
            messageAdapter.updateMember(member);
        }
    }

    /**
     * Applies whether the user relation is pending.
     */
    @Override
    public void onUserRelationPending(boolean isPending) {
        if (pendingClientLayout != null) {
            // The pending panel shows only while the relation is pending and presenter.isLoading()
            // is true.
            boolean canShow = presenter.isLoading();
            Log.i("chat_fragment", "onUserRelationPending: canShow={}", canShow);
            pendingClientLayout.setVisibility(isPending && canShow ? View.VISIBLE : View.GONE);
        }
        // While pending, users who cannot edit get the placeholder header, added once; others see
        // the empty-state view.
        if (isPending) {
            if (!presenter.canEdit()) {
                if (headerEmptyView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    headerEmptyView = layoutInflater.inflate(R.layout.layout_chat_header_empty_view, null);
                }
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
            // When no longer pending, the header is removed or the empty-state view hidden; ACD
            // conversations keep the latter.
            if (!presenter.canEdit()) {
                if (headerEmptyView != null) {
                    listView.removeHeaderView(headerEmptyView);
                    headerAdded = false;
                }
            } else {
                if (emptyStateView != null) {
                    if (!chat.isAcd()) {
                        emptyStateView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Pending refreshes the pending panel; otherwise the pending count resets to 0.
        if (isPending) {
            if (chatPresenter != null) {
                chatPresenter.refreshStatus();
            }
        } else {
            pendingViewModel.getState().setCount(0);
        }
    }

    @Override
    public void onFailure(int errorCode, String msg) {
    }

    /**
     * Shows the recording bar (timer and blinking indicator) while a voice message records.
     */
    private void setInactiveVisibility(boolean recording) {
        if (contentLayout != null) {
            contentLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * After a voice message ends, plays the next voice message of the timeline, if any.
     */
    private void playNext(DecoratedFeed decoratedFeed) {
        if (messageAdapter == null || flowController == null || isRecording2) {
            return;
        }
        int position = messageAdapter.findPositionById(decoratedFeed.getFeed().getId());
        // Scans the rows after the finished one and plays the first whose related post has media.
        // An unknown position (-1) stops the scan, and nothing plays on while recording.
        for (int i = position + 1; position >= 0 && i < messageAdapter.getCount(); i++) {
            DecoratedFeed next = messageAdapter.getItem(i);
            PostEntity post = next.getFeed() == null ? null : FeedItemUtil.getRelatedItem(next.getFeed());
            if (post != null && post.getHasMedia()) {
                flowController.play(next);
                return;
            }
        }
    }

    /**
     * Shares an attachment of an email sent to the conversation.
     */
    private void shareResourceByEmail(Feed feed, PageResource resource) {
        // Resources without a file are skipped. Restricted feeds pass false as the first launch
        // flag, and the resource URL takes the place of the share type.
        if (resource == null || resource.getResourceFile() == null) {
            return;
        }
        TrackerManager.getInstance().reset();
                TrackerManager.getInstance().setActivity(getActivity());
        TrackerManager.getInstance().setEntity(resource.getResourceFile());
        TrackerManager.getInstance().launch(!feed.isRestricted(), false, resource.getUrl(), 3);
    }

    /**
     * A binder the user picked for a forward: the to-do was forwarded there.
     */
    private void handleBinderAction(UserBinder binder, int binderAction) {
        Log.i("chat_fragment", "handleBinderAction: action={}, binder={}", binderAction, binder.getBoardId());
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Forwarded_successfully);
    }

    /**
     * Opens the member requests waiting for approval (the pending-invites banner).
     */
    private void openMembersPage() {
        // Passes this fragment's arguments, including the UserBinderVO, to the member requests
        // screen.
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), MemberRequestsFragment.class.getName(),
                getArguments());
    }

    /**
     * Opens the documents waiting for the user's signature (the pending-documents banner).
     */
    private void openFilesPage() {
        // Passes this fragment's arguments to the signature file list.
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                SignatureFileListFragment.class.getName(), getArguments());
    }
}
