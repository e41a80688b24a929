package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.util.AdapterUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.util.TrackerManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatFragment extends BasePresenterFragment<ChatFeedView> implements BinderChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.OnItemListener,
        View.OnTouchListener, FlowController.OnFlowListener, EmojiListener.Callback,
        EmojiPicker.OnEmojiPickedListener, ChatClientPendingHolder.OnResendClickListener, ChatMenuHelper.OnActionListener {


    private static int DEFAULT_PAGE_SIZE = 20;

    private ChatFeedAdapter messageAdapter;
    private CommonDialog commonDialog;
    private MentionListAdapter binderSession;
    private float downX;
    private float downY;
    private boolean hasMoved;
    private FlowController flowController;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private TextView titleText;
    private ImageView imageView;
    private View bottomView;
    private FlexibleRichTextView richTextView;
    private View overlayView;
    private BrandingImageButton addButton;
    private ChatClientPendingViewModel pendingViewModel;
    private ListView listView;
    private UserBinder chat;
    private boolean isRecording2;
    private Handler handler;
    /**
     * Defaults to 2, the same fallback used when restoring from saved state.
     */
    private int inputMode = 2;
    private Map<Member, Long> entityTimestamps = new HashMap<>();
    /**
     * Stays 0 whenever the fragment is opened with an anchor feed or sequence.
     */
    private int unreadCount = 0;
    private Feed pendingFeed = null;

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        // Each branch is picked by the dialog tag. Most rebuild a Feed from the "objectId" and
        // "itemId" arguments the dialog was created with.
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedDetail(feed);
            }
        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).onFeedRemoved(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedOptions(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).setFeedRead(feed, false);
                // The flow panel is closed only when it is showing this same feed.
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
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedSaved(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedError(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).onFeedUpdated(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                ((ChatFeedView) presenter).showFeedMenu(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                // This dialog carries a whole BinderFeedVO instead of separate id strings.
                BinderFeedVO vo = Parcels.unwrap(dialog.getArguments().
                        getParcelable("BinderFeedVO"));
                Feed feed = vo.toBinderFeed();
                ((ChatFeedView)presenter).showFeedSaved(feed);
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            {
                Bundle bundle = dialog.getArguments();
                String boardId = bundle.getString("objectId");
                String pageId = bundle.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(boardId);
                feed.setItemId(pageId);
                if (presenter != null) {
                    ((ChatFeedView) presenter).showFeedRetry(feed);
                }
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // The dial dialog reuses the "objectId" and "itemId" keys, here for the Member's
            // fields.
            Bundle bundle = dialog.getArguments();
            String num = bundle.getString("objectId");
            String count = bundle.getString("itemId");
            final Member member = new Member();
            member.setObjectId(num);
            member.setItemId(count);
            if (mPermissionHelper != null) {
                // The callback ignores the result value, and it checks the presenter again because
                // the fragment may be destroyed before the permission answer arrives.
                mPermissionHelper.requestPermission(getActivity(), 20190,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionResult(int result) {
                                if (presenter != null) {
                                    ((ChatFeedView)presenter).showProfile(member);
                                }
                            }
                        });

            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 1 items are message actions. Every item, handled or not, is still passed to
        // super.
        if (item.getGroupId() == 1) {
            handleMessageAction(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // The caller must supply "UserBinderVO" in the arguments; both the presenter binding and
        // the pending-message board id depend on it.
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        // The presenter has to exist before bindBinder and setAnchorSequence below are called on
        // it.
        this.presenter = new ChatPresenter2();
        this.chat = vo.toUserBinder();
        ((ChatFeedView) this.presenter).bindBinder(chat);

        Board board = new Board();
        board.setObjectId(chat.getBinderId());
        ChatClientPendingViewModelFactory modelFactory = new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(board));
        // Scoped to the activity, so the pending view model outlives this fragment's recreation
        // and is shared with other fragments in the same activity.
        this.pendingViewModel = ViewModelProviders.of(this.getActivity(), modelFactory).get(ChatClientPendingViewModel.class);
        this.pendingViewModel.load();
        if (savedInstanceState != null) {
            // Restores the mode saved under "chat_option" in onSaveInstanceState and falls back to
            // 2, the field's default.
            inputMode = savedInstanceState.getInt("chat_option", 2);
        } else {
            inputMode = 2;
        }
        binderSession = new MentionListAdapter<>(getActivity(), new ArrayList<>());
        // This can be null this early. onCreateView looks it up again so chatConfig still gets
        // filled in.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        // The anchor is chosen in priority order: an explicit feed first, then a sequence type
        // with a sequence number, both required. Only when neither is given is the unread count
        // used.
        if (super.getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO vo1 = Parcels.unwrap(super.getArguments().
                    getParcelable("BinderFeedVO"));
            pendingFeed = vo1.toBinderFeed();
            ((ChatFeedView) presenter).setAnchorSequence(null, pendingFeed.getSequence());

        } else if (super.getArguments().containsKey("sequence_type") &&
                super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            ((ChatFeedView) presenter).setAnchorSequence(sequenceType, sequence);
        } else {
            unreadCount = getUserBinder().getUnreadFeedCount();
        }
        // Registered here and unregistered in onDestroy. The two calls must stay paired across the
        // same lifecycle span.
        EventBus.getDefault().register(this);
        Log.d("chat_fragment", "onCreate() done");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (chatController == null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        // Inflated against the container without attaching, so the container's layout params apply
        // and the fragment manager does the attaching.
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);

        bottomView = inflater.inflate(R.layout.mx_chat_load_more, null);
        overlayView = bottomView.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // The adapter is unregistered before it is released and destroyed, then nulled so later
        // callbacks see no adapter.
        if (messageAdapter != null) {
            AdapterUtils.unregister(messageAdapter);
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
        synchronized (this) {
            if (handler != null) {
                // With a null token, every pending callback and message on the handler is dropped,
                // so none runs after destroy.
                handler.removeCallbacksAndMessages(null);
            }
            if (entityTimestamps != null) {
                entityTimestamps.clear();
            }
        }
        commonDialog = null;
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The presenter is told before the view hierarchy goes away.
        if (presenter != null) {
            ((ChatFeedView) presenter).onViewDestroyed();
        }
        super.onDestroyView();
        if (messageHandler != null) {
            // Pending messages of type 2 are cancelled so none fires against a destroyed view.
            messageHandler.removeMessages(2);
        }
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input && hasFocus) {
            // Posted so the jump to the last row happens after the list has laid out again for the
            // focused input.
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

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setForeground(true) in onResume.
        if (presenter != null) {
            ((ChatFeedView) presenter).setForeground(false);
        }
        if (flowController != null && flowController.isShowing()) {
            dismissFlowAndKeyboard();
        }
        // A recording in progress is reset on pause, and its pending type 0 messages are removed.
        if (isRecording2) {
            resetRecording();
            if (messageHandler != null) {
                messageHandler.removeMessages(0);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleAttachPanel();
        if (presenter != null) {
            ((ChatFeedView) presenter).setForeground(true);
        }
        Log.d("chat_fragment", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "ToolbarState" is written only once the button exists. "chat_option" is always written
        // and is read back in onCreate.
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
                // A move counts once either axis passes DEFAULT_PAGE_SIZE (20) pixels from the
                // down point: from (100,100) to (115,125), dy is 25, so the touch counts as moved.
                // Once hasMoved is set, it stays set until the next down or up.
                if (moveX > DEFAULT_PAGE_SIZE || moveY > DEFAULT_PAGE_SIZE) {
                    hasMoved = true;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hasMoved = false;
        }
        // The event is handed back to the view, so this listener only records movement and never
        // consumes the touch itself.
        return v.onTouchEvent(event);
    }
}
