package com.belrazo.binder.ui.chat;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.base.mvp.MvpFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.emoji.EmojiGrid;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import java.util.List;
import org.parceler.Parcels;

public class ChatFragment extends MvpFragment<ChatFeedView> implements BinderChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListHelper.Listener, View.OnTouchListener,
        FlowController.Listener, EmojiGrid.OnEmojiClickListener, EmojiPicker.Listener,
        FeedItemView.OnResendClickListener, AcdStatusHelper.Listener {
    private int currentCount = 0;
    private MentionListAdapter binderSession;
    private LinearLayout bottomLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private View overlayView;
    private BrandingImageButton addButton;
    private ImageView avatarView;
    private DecoratedFeed recordingVO;
    private RelativeLayout toolbarLayout;
    private boolean isRecordLocked = false;
    private View editChatLayout;
    private View bottomView;
    private TextView titleText;
    private TextView subtitleText;
    private boolean isTapHandled = false;
    private ListView listView;
    private TextView saveText;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private RelativeLayout contentLayout;
    private View inputDivider;
    private boolean mentionShown = false;
    private CommonDialog commonDialog;
    private ChatFeedAdapter messageAdapter;
    private boolean isRecording;
    private boolean isRecording2;
    private AlphaAnimation blinkAnimation;
    private FlowController flowController;
    private LinearLayout inputLayout;
    private BrandingImageButton sendButton2;
    private ImageButton recordButton;
    private FileImportFragment chatButtonsFragment;
    private Feed currentFeed = null;
    private int inputMode = 2;
    private long lastTimestamp = 0;

    private void insertMention(final Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(FeedItemUtil.getMentionName(feed))) {
            return;
        }
        // Any pending reply state is cleared before the mention is inserted.
        clearReply();
        String mention = String.format("@%s", FeedItemUtil.getMentionName(feed).trim());
        int selStart = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when the caret is not at the start, and a trailing space
        // is always added. For example, "hi" with the caret at 2 becomes "hi @Ann ".
        String str = selStart > 0 ? String.format(" %s ", mention) : String.format("%s ", mention);
        editable.insert(selStart, str);
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }
        // Focus and the keyboard are requested 200 ms later rather than at once.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                AppUtils.showKeyboard(messageInput.getContext(),
                        messageInput);
            }
        }, 200);
    }

    private void showContextMenu(DecoratedFeed vo, View view) {
        Log.i("chat_fragment",
                "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", vo, view);
        if (vo == null) {
            getActivity().openContextMenu(view);
            return;
        }
        String binderId = vo.getFeed().getBoardId();
        ChatControllerImpl chatController =
                (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                        binderId, "ChatController");
        // The menu goes through 2FA only when a controller is registered for this binder under
        // "ChatController", it has a 2FA listener, and the feed is success or pending. Otherwise
        // it opens directly.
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
                // The menu opens only on a true result. On error it stays closed.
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

    private boolean checkRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // The request is made on every call. The return value reflects only what is granted at the
        // moment of the call.
        mPermissionHelper.requestPermission(activity, 20190, null);
        return PermissionHelper.hasPermissions(activity, "android.permission.RECORD_AUDIO");
    }

    private void restoreDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            // Drafts are keyed per binder as "C_<binderId>". saveDraft uses the same format.
            String key = String.format("C_%s", binderId);
            String draft = PrefsHelper.getString(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            // The stored draft is removed even when it was not applied, so a draft is restored at
            // most once.
            PrefsHelper.remove(key);
        }
    }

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
            // With no capability object, input and record default to enabled. Recording also
            // requires MeetFeatureFlags.isDefaultOn().
            if (CoreSdk.getInstance().getUserCapabilities() != null) {
                inputEnabled = CoreSdk.getInstance().getUserCapabilities().isChatInputEnabled();
                recordEnabled = CoreSdk.getInstance().getUserCapabilities().isVoiceMessageEnabled()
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

    private void saveDraft() {
        String binderId = getBinderId();
        // Nothing is saved while a feed is being edited or replied to, or when the input is empty.
        // An empty input leaves any earlier stored draft untouched.
        if (!TextUtils.isEmpty(binderId) && messageInput != null
                && !TextUtils.isEmpty(messageInput.getText()) && currentFeed == null) {
            PrefsHelper.putString(String.format("C_%s", binderId), messageInput.getText().toString());
        }
    }

    private void scrollToPosition(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        // The argument counts rows back from the bottom, and header views come before adapter rows
        // in the ListView. For example, 50 messages plus 1 header gives 51, so itemPosition 1
        // selects position 50, the last message. Negative input is ignored.
        final int position = getItemCount() - itemPosition;
        // The listener is added before notifyDataSetChanged below, so it catches the layout pass
        // for the new data. It removes itself on the first pass, so each call scrolls only once.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The selection is delayed 600 ms after layout and skipped if the adapter has been
                // released by then.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter != null) {
                            listView.setSelection(position);
                        }
                    }
                }, 600);
                // Older API levels only have the deprecated removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= 16) {
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        messageAdapter.notifyDataSetChanged();
    }

    private void resetRecording() {
        Log.d("chat_fragment", "discardRecording");
        VoiceRecorder.getInstance().stop(true);
        // Orientation is unlocked only when the flow controller does not hold its own lock.
        if (flowController != null && !flowController.isOrientationLocked()) {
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

    private void sendMessage(boolean action) {
        if (messageInput == null) {
            return;
        }
        String message = messageInput.getText().toString();
        // Whitespace-only text is not sent, and the input is left as typed.
        if (TextUtils.isEmpty(message.trim())) {
            return;
        }
        // Filter the message if needed
        if (chatController != null
                && chatController.getChatMessageFilter() != null) {
            message = chatController.getChatMessageFilter().filter(message);
        }
        if (presenter != null) {
            // The action path dereferences currentFeed, so it must be set whenever action is true.
            // The type code chooses reply, assignees or edit, and any other type goes to edit.
            if (action) {
                int type = currentFeed.getType();
                if (type == 260) {
                    presenter.showReplyDialog(currentFeed, message,
                            MemberListHelper.extractMentionedMembers(message,
                                    binderSession.getMembers()));
                } else if (type == 605) {
                    presenter.showAssignees(currentFeed, message,
                            MemberListHelper.extractMentionedMembers(message,
                                    binderSession.getMembers()));
                } else {
                    presenter.showEditDialog(currentFeed, message,
                            MemberListHelper.extractMentionedMembers(message,
                                    binderSession.getMembers()));
                }
            } else {
                // inputMode 0 opens the member picker, and 1 or 2 opens the invite dialog. Any
                // other mode sends nothing, yet the input is still cleared below.
                if (inputMode == 0) {
                    presenter.showMemberPicker(message,
                            MemberListHelper.extractMentionedMembers(message, binderSession.getMembers()));
                } else if (inputMode == 1 || inputMode == 2) {
                    presenter.showInviteDialog(message, null, 0L, null,
                            MemberListHelper.extractMentionedMembers(message,
                                    binderSession.getMembers()));
                }
                setAddFileVisible(false);
            }
        }
        if (messageInput != null) {
            messageInput.setText("");
        }
        // After any send attempt the input returns to mode 2, and the hint and the typing throttle
        // are reset.
        inputMode = 2;
        updateInputHint();
        lastTimestamp = 0;
        // Posted so the jump to the last row runs after the list has taken the update.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }
        });
    }

    private void initAddButton(View root, boolean pannelVisibility) {
        addButton = (BrandingImageButton) root.findViewById(R.id.iv_addbutton);
        // The add button starts disabled. Its selected state mirrors whether the attach panel was
        // open, restored from "ToolbarState".
        addButton.setEnabled(false);
        addButton.setSelected(pannelVisibility);
        addButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        // The share tips show 100 ms after setup while the "sharing_content_tips" preference is
        // still true and files can be added.
        if (FeatureFlags.getInstance().isEnabled(
                R.bool.enable_show_tips_view)
                && canAddFile() && (boolean) SharedPrefsUtils.getPreference(
                BinderAppManager.getAppContext(),
                "sharing_content_tips", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTips(addButton);
                }
            }, 100);
        }
        View.OnClickListener onClickListener;
        // When input is visible, the click goes only to the controller's add-files listener, and
        // nothing happens without one.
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
                    // 2FA is asked only when opening, meaning the button is not selected. Closing
                    // the panel toggles directly.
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
            // In this branch the attach panel is toggled once during setup.
            toggleAttachPanel();
        }
        addButton.setOnClickListener(onClickListener);
    }

    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        // The arguments are unwrapped again on every call. The result is null when there are no
        // arguments or no "UserBinderVO".
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable(
                "UserBinderVO"));
        if (userBinderVO != null) {
            UserBinder userBinder = userBinderVO.toUserBinder();
            return userBinder.getBoardId();
        }
        return null;
    }

    private void initChatButtons(Bundle bundle) {
        // After a state restore the child fragment the manager brought back is removed and
        // replaced with a fresh one. This ties the new instance to the current parent callback.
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
                // An existing instance is looked up again in the manager and only has its callback
                // refreshed.
                chatButtonsFragment = (FileImportFragment) DialogUtils.findFragment(getChildFragmentManager(),
                        R.id.layout_chat_buttons);
                if (chatButtonsFragment != null) {
                    chatButtonsFragment.setCallback((FileImportFragment.Callback) getParentFragment());
                }
            }
        }
    }

    private int getItemCount() {
        if (messageAdapter != null && listView != null) {
            // The count includes header views and is 0 until both the adapter and the list exist.
            return messageAdapter.getCount() + listView.getHeaderViewsCount();
        }
        return 0;
    }

    private void setToolbarVisible(boolean visible) {
        // In the editing layout, controls are made INVISIBLE rather than GONE, so they keep their
        // space.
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
            // When leaving edit mode, the add button stays INVISIBLE rather than GONE if files
            // can't be added, unlike in initAddButton.
            addButton.setVisibility(canAddFile() ? View.VISIBLE : View.INVISIBLE);

            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            recordButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams bottomParam =
                    (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                bottomParam.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44.0F), 0);
            } else {
                bottomParam.setMargins(UiUtils.dpToPx(getActivity(), 44.0F), 0, 0, 0);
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
        // Mention suggestions are attached only when the presenter allows mentions. The filter
        // callbacks still check for a null adapter.
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(binderSession);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionStart() {
                // If user input @, show the mention list
                if (binderSession != null) {
                    MemberListHelper.resetFilter(binderSession);
                }
            }

            @Override
            public void onMentionTextChanged(CharSequence filter) {
                // Filter the mention list by existed filter text
                if (binderSession != null) {
                    binderSession.applyFilter(filter.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = !TextUtils.isEmpty(s);
                if (sendButton2 != null) {
                    boolean isEnabled = true;
                    if (CoreSdk.getInstance().getUserCapabilities() != null) {
                        isEnabled = CoreSdk.getInstance().getUserCapabilities().isChatInputEnabled();
                    }
                    // Send shows only when no feed is being edited or replied to. It also needs
                    // typed text, or no voice in a non-classic layout, or no voice and no add-file
                    // in the classic layout. It stays disabled on empty text even when visible.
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
                    // The 44 dp margin keeps room for the record button while the input is empty.
                    // It goes on the left in the classic layout and on the right otherwise,
                    // matching setToolbarVisible. With text, or while editing, the margin is
                    // cleared.
                    if (!hasText && currentFeed == null && isVoiceEnabled()) {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            bottomParam.setMargins(UiUtils.dpToPx(
                                    getActivity(), 44.0F), 0, 0, 0);
                        } else {
                            bottomParam.setMargins(0, 0, UiUtils.dpToPx(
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
                if (addButton != null && canAddFile()) {
                    addButton.setVisibility(currentFeed == null && !hasText ? View.VISIBLE
                            : View.GONE);
                }

                // Notify the presenter at most once every 4 seconds
                if (System.currentTimeMillis() - 4000 > lastTimestamp) {
                    lastTimestamp = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.showEmptyState();
                    }
                }
                // This fires once per stretch of text containing '@'. mentionShown is cleared only
                // when the input becomes empty.
                if (!mentionShown && s.toString().contains(
                        "@")) {
                    if (presenter != null) {
                        mentionShown = true;
                        presenter.dismissKeyboard();
                    }
                }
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
                // Returning false lets the default long-click handling, such as text selection,
                // still run.
                return false;
            }
        });
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.DelKeyEventListener() {
            @Override
            public void onDelKeyPressed() {
                // In mode 0, pressing delete on an already empty input resets and reloads.
                if (inputMode == 0 && TextUtils.isEmpty(
                        messageInput.getText().toString())) {
                    resetAndReload();
                }
            }
        });
        if (savedInstanceState != null) {
            initAddButton(root, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            initAddButton(root, false);
        }
    }

    private ChatConfig.InputLayout getInputLayoutStyle() {
        // Without a config, the default layout style is used.
        ChatConfig.InputLayout style = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            style = chatConfig.getInputLayout();
        }
        return style;
    }

    private Page findAttachment(final Feed feed) {
        if (feed == null) {
            return null;
        }
        // Only type 200 feeds are searched, and the first editable page is returned. Null feeds,
        // other types or no editable page give null.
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
}
