package com.belrazo.binder.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.belrazo.binder.base.AppFeatures;
import com.belrazo.binder.common.branding.BrandingManager;
import com.belrazo.binder.common.feature.FeatureConfig;
import com.belrazo.binder.common.mvp.MvpFragment;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.bbcode.BbcodeNode;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.emoji.EmojiGrid;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.DateLabels;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.VoiceRecordPopup;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.controller.ChatConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends MvpFragment<ChatPresenter> implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener, ListHelper.Listener, View.OnTouchListener, FlowController.Listener, EmojiGrid.Listener, EmojiPicker.Callback, ChatClientPendingHolder.OnResendClickListener, AcdStatusHelper.StatusListener {
    private static final int TYPING_INDICATOR_STAT_SHOW = 1;
    private static final int TYPING_INDICATOR_STAT_STOP = 2;
    private ChatConfig chatConfig;
    private int currentPadding = 0;
    private Map<Member, Long> entityTimestamps = new HashMap<>();
    private AcdStatusHelper acdStatusHelper;
    private BrandingImageView brandingLogo;
    private LinearLayout bottomLayout;
    private RelativeLayout contentLayout;
    private View chatControlLayout;
    private LinearLayout chatLayout;
    private ChatClientPendingHolder chatPresenter;
    private ImageView avatarView;
    private TextView dateText;
    private View editChatLayout;
    private CheckableImageButton emojiButton;
    private ImageView closeTransactionButton;
    private ImageView closeNotificationButton;
    private View footerView;
    private View footerContentView;
    private FlexibleRichTextView richTextView;
    private boolean hasMore = false;
    private Handler handler;
    private TextView inactivePendingText;
    private TextView inactiveText;
    private View inputDivider;
    private boolean isRecording;
    private boolean isRecording2;
    private LinearLayout attachPanel;
    private LinearLayout attachPanelSub;
    private BrandingImageButton addButton;
    private VoiceRecordPopup recordingControl;
    private ProgressBar loadingProgress;
    private ListView listView;
    private long lastTimestamp = 0;
    private View overlayView;
    private LinearLayout unreadBadgeLayout;
    private LinearLayout newMessageBadgeLayout;
    private ChatFeedAdapter messageAdapter;
    private EmojiconAutoMentionedTextView messageInput;
    private boolean needsScrollToSelection = false;
    private float downX;
    private float downY;
    private ChatClientPendingViewModel pendingViewModel;
    private View pendingClientLayout;
    private View pendingInvitesHolder;
    private View pendingDocumentsHolder;
    private TextView pendingDocumentsText;
    private FlexibleRichTextView pendingInvitesText;
    private ImageButton recordButton;
    private TextView saveText;
    private Button sendButton;
    private BrandingImageButton sendButton2;
    private DecoratedFeed recordingVO;
    private RelativeLayout toolbarLayout;
    private SwipeRefreshLayout swipeRefresh;

    private TextView titleText;

    private View acdStatusLayout;
    private TextView typingIndicatorText;
    private LinearLayout typingIndicatorLayout;

    private TextView unreadBadge;

    private int unreadCount = 0;

    private boolean unreadBadgeDismissed = false;
    private TextView newMessageBadge;
    private FlexibleRichTextView transactionText;
    private View transactionHolder;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.chatLayout = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);
        // A background color of 0 is treated as "not configured" and leaves the layout's own
        // background in place.
        if (!(this.chatConfig == null || this.chatConfig.getChatBackgroundColor() == 0)) {
            this.chatLayout.setBackgroundColor(this.chatConfig.getChatBackgroundColor());
        }
        ViewStub inputViewStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);
        // The stub's layout must be chosen before inflate(), because a ViewStub can be inflated
        // only once.
        inputViewStub.setLayoutResource(getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC ? R.layout.layout_chat_input_style_classic : R.layout.layout_chat_input_default_style);
        View inputView = inputViewStub.inflate();
        this.overlayView = view.findViewById(R.id.layout_relation_inactived);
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
        // When a row is recycled, its Glide request is cleared. This stops a late image load from
        // landing in a row that now shows a different message.
        this.listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ListHelper.ViewHolder holder = (ListHelper.ViewHolder) view.getTag();
                if (holder != null && holder.imageView != null) {
                    Glide.with(BinderAppManager.getAppContext()).clear(holder.imageView);
                }
            }
        });
        // Before API 19, a ListView only accepts footers added before setAdapter, so this call
        // must stay ahead of the adapter assignment.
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
                // A scroll state of 1 is SCROLL_STATE_TOUCH_SCROLL: the user started dragging. The
                // keyboard, attach panel and emoji panel are closed, and the floating date label
                // is shown while the list moves.
                if (scrollState == 1) {
                    ChatFragment.this.hideKeyboard();
                    if (ChatFragment.this.addButton != null && ChatFragment.this.addButton.isSelected()) {
                        ChatFragment.this.addButton.performClick();
                    }
                    ChatFragment.this.dateText.setVisibility(View.VISIBLE);
                    if (ChatFragment.this.emojiButton != null && ChatFragment.this.emojiButton.isChecked()) {
                        ChatFragment.this.emojiButton.performClick();
                    }
                } else if (scrollState == 0) {
                    int dividerPosition = ChatFragment.this.messageAdapter.findDividerPosition();
                    boolean isDividerVisible = !(ChatFragment.this.listView == null || dividerPosition < firstVisibleItem || dividerPosition > lastVisibleItem);
                    if (!(ChatFragment.this.unreadBadgeLayout == null || !isDividerVisible)) {
                        ChatFragment.this.unreadBadgeLayout.setVisibility(View.GONE);
                        ChatFragment.this.unreadBadgeDismissed = true;
                    }
                    ChatFragment.this.dateText.setVisibility(View.GONE);
                    // The footer is added after the feed rows. When getItemCount counts those
                    // rows, this matches only once the list is scrolled to its end, and only then
                    // is the unread state cleared.
                    if (lastVisibleItem == ChatFragment.this.getItemCount()) {
                        if (ChatFragment.this.presenter != null) {
                            ((ChatPresenter) ChatFragment.this.presenter).setRecording(false);
                        }
                        ChatFragment.this.updateUnreadState(false, 0);
                    }
                }
                // The floating date follows the first visible row on every state change, so it is
                // already set when the label becomes visible on the next drag.
                DecoratedFeed feed = (DecoratedFeed) ChatFragment.this.messageAdapter.getItem(firstVisibleItem);
                if (feed != null) {
                    ChatFragment.this.dateText.setText(DateLabels.formatDayLabel(feed.getFeed().getCreatedTime()));
                }
            }
        });
        this.listView.setDivider(null);
        // isForceDarkAllowed exists only from API 29, so the version check must come first in this
        // short-circuit chain.
        boolean darkMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(getContext()) && this.listView.isForceDarkAllowed();
        this.messageAdapter = new ChatFeedAdapter(BinderAppManager.getInstance().getApplication(), (ChatAdapterPresenter) this.presenter, darkMode);
        this.messageAdapter.setListener(this);
        this.listView.setAdapter(this.messageAdapter);
        this.listView.setOnCreateContextMenuListener(this.contextMenuListener);
        this.attachPanel = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        this.attachPanelSub = (LinearLayout) view.findViewById(R.id.layout_emojicon);
        this.emojiButton = (CheckableImageButton) inputView.findViewById(R.id.iv_emoji);
        boolean emoji_enabled = FeatureConfig.getInstance().getBoolean(R.bool.enable_emoji);
        // When a ChatConfig is present, its emoji setting overrides the app-wide feature flag,
        // even if that flag is false.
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
        initChatButtons(savedInstanceState);
        initEmojiFragment(savedInstanceState);
        initInputView(inputView, savedInstanceState);
        this.isRecording2 = false;
        this.recordingVO = null;

        if (AppUtils.isPhone(getActivity())) {
            this.loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }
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
                ChatFragment.this.refreshHandler.sendEmptyMessage(2);
            }
        });
        this.swipeRefresh.setColorSchemeColors(BrandingManager.getInstance().getPrimaryColor());

        this.sendButton2 = (BrandingImageButton) inputView.findViewById(R.id.btn_send);
        this.sendButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.sendMessage(false);
            }
        });

        if (!isVoiceEnabled()) {
            boolean sendable_flag = true;
            if (CoreSdk.getInstance().getUserPrivileges() != null) {
                sendable_flag = CoreSdk.getInstance().getUserPrivileges().canSendMessage();
            }
            // This reduces to: any non-classic style, or the classic style when files cannot be
            // added. In those cases, the send button's visibility follows the send-message
            // privilege.
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !canAddFile())) {
                this.sendButton2.setVisibility(sendable_flag ? View.VISIBLE : View.GONE);
            }
            ((RelativeLayout.LayoutParams) this.bottomLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        setupVoiceButton(inputView, true);
        updateInputHint();

        // The draft is restored only on first creation, not when the fragment is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        this.unreadBadgeLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        GradientDrawable unreadBadgeLayoutBack = (GradientDrawable) this.unreadBadgeLayout.getBackground();
        unreadBadgeLayoutBack.setColor(FeatureConfig.getInstance().getBoolean(R.bool.enable_chat_bubble_branding) ? BrandingManager.getInstance().getPrimaryColor() : BinderAppManager.getColor(R.color.def_primary_color));
        this.unreadBadge = (TextView) view.findViewById(R.id.unread_badge);
        this.unreadBadgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatFragment.this.messageAdapter != null) {
                    final int dividerPosition = ChatFragment.this.messageAdapter.findDividerPosition();
                    if (dividerPosition != -1) {
                        ChatFragment.this.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the selection is applied after the current layout
                                // pass. The 50 px offset keeps the divider a little below the top
                                // edge.
                                ChatFragment.this.listView.setSelectionFromTop(dividerPosition, 50);
                            }
                        });
                    } else {
                        // Set before the load request so the list can scroll to the selection once
                        // the extra rows arrive.
                        ChatFragment.this.needsScrollToSelection = true;
                        // The divider is not loaded yet, so this measures how far the unread range
                        // reaches past the loaded rows. For example, 30 unread with 20 loaded
                        // gives 10, and the presenter is asked to load further. 5 unread with 20
                        // loaded gives -15, and the list just jumps to the top.
                        final int subPosition = ChatFragment.this.unreadCount - ChatFragment.this.getItemCount();
                        if (subPosition < 0) {
                            ChatFragment.this.listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ChatFragment.this.listView.setSelectionFromTop(0, 50);
                                }
                            });
                        } else if (ChatFragment.this.presenter != null) {
                            ((ChatPresenter) ChatFragment.this.presenter).updateHeaderState(true, subPosition, false);
                        }
                    }
                }
                ChatFragment.this.unreadBadgeLayout.setVisibility(View.GONE);
                ChatFragment.this.unreadBadgeDismissed = true;
            }
        });

        this.newMessageBadgeLayout = (LinearLayout) view.findViewById(R.id.new_message_badge_layout);
        GradientDrawable newMessageBadgeLayoutBack = (GradientDrawable) this.newMessageBadgeLayout.getBackground();
        newMessageBadgeLayoutBack.setColor(FeatureConfig.getInstance().getBoolean(R.bool.enable_chat_bubble_branding) ? BrandingManager.getInstance().getPrimaryColor() : BinderAppManager.getColor(R.color.def_primary_color));
        this.newMessageBadge = (TextView) view.findViewById(R.id.new_message_badge);
        this.newMessageBadgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.hasMore = true;
                if (ChatFragment.this.presenter != null) {
                    ((ChatPresenter) ChatFragment.this.presenter).showTypingUser(null, null);
                    ((ChatPresenter) ChatFragment.this.presenter).hideKeyboard();
                }
                ChatFragment.this.updateUnreadState(false, 0);
            }
        });

        // The bottom padding is in raw pixels. The layout listener later changes only the left and
        // right padding and keeps this value.
        this.listView.setPadding(0, 0, 0, 48);
        this.listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int padding = 0;
                int width = right - left;
                if (width > UiUtils.dpToPx(ChatFragment.this.getActivity(), 600.0f)) {
                    // On layouts wider than 600 dp, 10% of the width goes to each side as
                    // horizontal padding. For example, a 2000 px wide list gets 200 px left and
                    // right, so the messages use the middle 1600 px.
                    padding = (width * 10) / 100;
                }
                // setPadding triggers another layout pass. Comparing against currentPadding stops
                // that pass from re-entering this block and looping.
                if (ChatFragment.this.currentPadding != padding) {
                    ChatFragment.this.listView.setPadding(padding, ChatFragment.this.listView.getPaddingTop(), padding, ChatFragment.this.listView.getPaddingBottom());
                    // The notify is posted so the rows are rebuilt after the padding change has
                    // been laid out, which lets them measure against the new width.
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
                        // msg.obj must be a List of Member. Null members and the current user are
                        // skipped, so neither is ever shown as typing.
                        List<Member> entities = (ArrayList) msg.obj;
                        long timestamp = System.currentTimeMillis();
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            // A timestamp from the bundle replaces "now". It is measured against
                            // System.currentTimeMillis() in the staleness check, so a timestamp
                            // more than 7000 ms old is dropped on the next update.
                            timestamp = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // When arg1 is 2, each member is added or refreshed with the timestamp.
                        // With any other value, the member's existing entry is only removed and
                        // not put back.
                        boolean isAddOrRemove = msg.arg1 == 2;
                        for (Member member : entities) {
                            if (!(member == null || member.isMyself())) {
                                synchronized (ChatFragment.this) {
                                    if (isAddOrRemove) {
                                        // Cancels the pending STOP so the 7-second hide timer
                                        // restarts from this update, not from an earlier one.
                                        removeMessages(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                                    }
                                    for (Member member2 : ChatFragment.this.entityTimestamps.keySet()) {
                                        // Removing from the key set while iterating it would throw
                                        // ConcurrentModificationException, so the loop stops right
                                        // after one removal. Each incoming member therefore drops
                                        // at most one entry: its own earlier entry, or the first
                                        // entry older than 7000 ms, whichever iteration reaches
                                        // first.
                                        if (member.equals(member2) || System.currentTimeMillis() - ((Long) ChatFragment.this.entityTimestamps.get(member2)).longValue() > 7000) {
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
                            // With two or more typists, only the first two keys in HashMap
                            // iteration order are named, not the two most recent. For example,
                            // with A, B and C typing, the format string gets something like "A,
                            // B". A member whose name is empty still adds the ", " separator.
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
                        // If nobody is left, or no name could be resolved, the indicator is hidden
                        // at once. Any queued STOP is removed first so only one is ever pending.
                        if (size == 0 || TextUtils.isEmpty(string)) {
                            removeMessages(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                            sendEmptyMessage(ChatFragment.TYPING_INDICATOR_STAT_STOP);
                            return;
                        }
                        // The count picks the wording. One name uses is_typing, exactly two use
                        // are_typing, and three or more use and_others_are_typing with only two
                        // names filled in.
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
                        // Only an add or refresh schedules the delayed hide. A removal updates the
                        // text and leaves any existing timer alone.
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
                                // STOP clears every entry, not just stale ones. It uses the same
                                // lock as the SHOW path, so a clear cannot interleave with the
                                // remove-and-put sequence there.
                                ChatFragment.this.entityTimestamps.clear();
                            }
                            break;
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        this.pendingInvitesHolder = view.findViewById(R.id.pending_invites_holder);
        this.pendingInvitesHolder.setOnClickListener(this);
        this.pendingDocumentsHolder = view.findViewById(R.id.pending_documents_holder);
        this.pendingDocumentsHolder.setOnClickListener(this);

        ImageView iv_doc_icon = (ImageView) view.findViewById(R.id.iv_doc_icon);
        Drawable background = iv_doc_icon.getBackground();
        background.setColorFilter(BrandingManager.getInstance().getAccentColor());
        this.transactionHolder = view.findViewById(R.id.transaction_holder);
        this.transactionHolder.setOnClickListener(this);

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
        // INVISIBLE rather than GONE keeps the button's space in the layout when the feature is
        // off.
        if (FeatureConfig.getInstance().getBoolean(R.bool.enable_chat_close_invite_approve)) {
            this.closeNotificationButton.setVisibility(View.VISIBLE);
            this.closeNotificationButton.setOnClickListener(this);
        } else {
            closeNotificationButton.setVisibility(View.INVISIBLE);
        }

        this.closeTransactionButton = (ImageView) view.findViewById(R.id.btn_close_transaction);
        if(FeatureConfig.getInstance().getBoolean(R.bool.enable_chat_close_transaction)){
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

        this.inputDivider = (View) inputView.findViewById(R.id.input_text_layout);

        this.sendButton = (Button) inputView.findViewById(R.id.btn_hold_talk);
        this.recordingControl = VoiceRecordPopup.create(getActivity());
        if (this.sendButton != null) {
            this.sendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Action 0 is ACTION_DOWN. Recording starts only if none is active and audio
                    // permission is granted. Without permission the event is passed on and the
                    // button stays in its normal state.
                    if (action == 0 && !ChatFragment.this.isRecording2) {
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
                    } else if (action == 1 || action == 3) {
                        ChatFragment.this.recordingControl.dismiss();
                        ChatFragment.this.sendButton.setText(R.string.Hold_to_Talk);
                        ChatFragment.this.sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        ChatFragment.this.sendButton.setTextColor(ChatFragment.this.getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        if (ChatFragment.this.isRecording2) {
                            ChatFragment.this.isRecording = false;
                            // A negative Y means the finger was released above the button's top
                            // edge. That matches the "slide up to cancel" prompt, so the clip is
                            // discarded instead of sent.
                            if (event.getY() < 0.0f) {
                                ChatFragment.this.resetRecording();
                            } else {
                                ChatFragment.this.stopRecording();
                            }
                        }
                    }
                    // Touches are never consumed here, so the button's own press and click
                    // handling still runs.
                    return false;
                }
            });
        }

        boolean sendable_flag = true;
        boolean voice_flag = true;
        if (CoreSdk.getInstance().getUserPrivileges() != null) {
            sendable_flag = CoreSdk.getInstance().getUserPrivileges().canSendMessage();
            voice_flag = CoreSdk.getInstance().getUserPrivileges().canSendVoice() && AppFeatures.isVoiceSupported();
        }
        // Send starts enabled only when the user may send and the input already holds text.
        this.sendButton2.setEnabled(sendable_flag && !TextUtils.isEmpty(this.messageInput.getText().toString()));
        this.recordButton.setEnabled(voice_flag);
        // The record button is greyed out when either the send or the voice privilege is missing.
        // It stays enabled if only the send privilege is missing.
        if (!sendable_flag || !voice_flag) {
            this.recordButton.setColorFilter(BrandingManager.getInstance().getDisabledColor());
        }

        this.pendingClientLayout = view.findViewById(R.id.layout_pending_client);
        this.chatPresenter = new ChatClientPendingHolder();
        this.acdStatusLayout = view.findViewById(R.id.acd_status_layout);
        this.acdStatusHelper = new AcdStatusHelper();
        // The helper is enabled before init so it starts in the enabled state when it sets up its
        // layout.
        this.acdStatusHelper.setEnabled(true);
        this.acdStatusHelper.init(getActivity(), this.acdStatusLayout, this);
        // The pending-client holder is bound and the view attached only when a presenter exists.
        // attachView comes last, after every field used by the view callbacks has been assigned.
        if (this.presenter != null) {
            this.chatPresenter.bind(getActivity(), this.pendingViewModel, this.pendingClientLayout, this.presenter.getUnreadCount(), this);
            ((ChatPresenter) this.presenter).attachView(this);
        }
    }
}
