package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.List;
import org.parceler.Parcels;
import com.belrazo.binder.ui.util.AppUtils;

/**
 * The UI to show one conversation and let user send message to it.
 */
public class ChatFragment extends BasePresenterFragment<ChatFeedView>
        implements BinderChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListHelper.OnChatListListener, View.OnTouchListener, FlowController.OnFlowListener, EmojiListener.Listener, EmojiPicker.OnEmojiPickerListener, ChatClientPendingHolder.OnResendClickListener, ChatProvider.ConnectionListener {
    private RelativeLayout contentLayout;
    private BrandingImageButton sendButton2;
    private View noticeView;
    private TextView titleText;
    private ImageView avatarView;
    private EmojiPicker emojiFragment;
    private View footerView;
    private View overlayView;
    private CommonDialog commonDialog;
    private FlowController flowController;
    private MentionListAdapter binderSession;
    private ChatConfig chatConfig;
    private ImageButton recordButton;
    private ImageView emptyImage;

    private boolean isRecording2;

    private int inputMode = 2;

    private float buttonStartX = 0;
    private float lastInputX = 0;

    /**
     * Reused for every alignment call instead of allocating a new array each time.
     */
    private int[] buttonLocation = new int[2];

    private boolean isRecording;

    private boolean addFileEnabled = true;

    private boolean isRecordLocked = false;
    private boolean isTapHandled = false;
    private boolean editing = false;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * Creates the emoji picker only on a fresh start. After a restore the child fragment manager
     * has already recreated it, so it is looked up instead; adding it again would give two
     * pickers.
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
     * Returns null for a null item, a negative index or an index past the end of the list.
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

    private void alignRecordOverlay() {
        // Window coordinates are used because the overlay lives in the decor view. Translation is
        // measured from the decor view's origin.
        recordButton.getLocationInWindow(buttonLocation);
        int centerAverageX = buttonLocation[0] + recordButton.getWidth() / 2;
        int centerAverageY = buttonLocation[1] + recordButton.getHeight() / 2;
        // Centres the overlay on the button. Example: button at x 600 with width 120 gives centre
        // 660, so a 264 px wide overlay is moved to x 528.
        final float targetX = centerAverageX - emptyImage.getWidth() / 2.0f;
        final float targetY = centerAverageY - emptyImage.getHeight() / 2.0f;
        emptyImage.setTranslationX(targetX);
        emptyImage.setTranslationY(targetY);
    }

    private boolean canAddFile() {
        boolean isAddFileEnabled = true;
        // A missing chat config counts as enabled. The config setting and the local flag must both
        // be true, and a presenter must exist.
        if (null != chatConfig) {
            isAddFileEnabled = chatConfig.isAddFileEnabled();
        }
        return presenter != null && ((ChatFeedView) presenter).hasMore() && isAddFileEnabled && addFileEnabled;
    }

    private void setAddFileVisible(boolean isVisible) {
        if (null != presenter) {
            ((ChatFeedView) presenter).setInputEnabled(isVisible);
        }
    }

    /**
     * A missing capabilities object or chat config counts as allowed. All three conditions must be
     * true for voice messages.
     */
    private boolean isVoiceEnabled() {
        boolean isTelEnabled = true;
        if (null != CoreSdk.getInstance().getUserCapabilities()) {
            isTelEnabled = CoreSdk.getInstance().getUserCapabilities().isVoiceMessageAllowed();
        }
        boolean isVoiceEnabled = true;
        if (null != chatConfig) {
            isVoiceEnabled = chatConfig.isVoiceMessageEnabled();
        }
        return isVoiceEnabled && isTelEnabled && MeetFeatureFlags.isDefaultOn();
    }

    private void setupVoiceButton(View root, boolean isTextMode) {
        recordButton = (ImageButton) root.findViewById(R.id.iv_voice);
        if (!isVoiceEnabled()) {
            recordButton.setVisibility(View.GONE);
        }
        // Non-default layouts only toggle between text and voice on click. The gesture handling
        // and the overlay below are set up for the default layout only.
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
        onTextOrVoiceToggled(false);
        if (null != slideToCancelView) {
            // Lets the slide-to-cancel label cancel a locked recording. It only acts while
            // recording and locked; a hold recording is cancelled through the record button's own
            // listener.
            slideToCancelView.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = event.getRawX();
                        // Same zero-means-unset origin rule as the record button's listener, but
                        // kept in separate fields.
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
                            if (is) {
                                resetRecording();
                                if (startX != 0) {
                                    startX = 0;
                                    resetRecordButton();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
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

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press during a locked recording does nothing, so it cannot restart
                    // the recorder.
                    if (isRecordLocked) {
                        return;
                    }
                    // The permission check comes before any state change, so a denied permission
                    // leaves the button untouched.
                    if (!checkRecordAudioPermission()) {
                        return;
                    }
                    handler.removeMessages(3);
                    isRecording = true;
                    // Long press starts an unlocked (hold) recording. isRecording marks it so
                    // release and sliding apply to it.
                    isRecordLocked = false;
                    isTapHandled = false;
                    if (!editing) {
                        onTextOrVoiceToggled(true);
                    }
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
                    // Guards against handling the same tap twice. In the unlocked branch the flag
                    // stays set until a long press or a double tap clears it.
                    if (isTapHandled) {
                        return false;
                    }
                    isTapHandled = true;
                    // A single tap stops a locked recording and returns to text mode. Otherwise it
                    // only switches to voice mode.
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
                    if (!checkRecordAudioPermission()) {
                        return false;
                    }
                    // A double tap toggles the locked recording: it stops one that is running,
                    // otherwise it starts one that keeps going after release.
                    if (isRecording2) {
                        stopRecording();
                        isRecording = false;
                        isRecordLocked = false;
                        isTapHandled = false;
                        onTextOrVoiceToggled(false);
                        return true;
                    } else {
                        handler.removeMessages(3);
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
            // Handles the hold-to-record gesture on the record button. It always returns true so
            // this view keeps getting the move, up and cancel events, and it passes every event to
            // the gesture detector so long press, tap and double tap are still recognised.
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Zero means "not captured yet", so the resting X of the button and the input
                    // row are taken on the first touch only.
                    if (buttonStartX == 0) {
                        buttonStartX = recordButton.getX();
                    }
                    if (lastInputX == 0) {
                        lastInputX = contentLayout.getX();
                    }
                    final int action = event.getAction();
                    // A down while a recording runs is ignored, so a second touch cannot reset the
                    // slide origin of the active gesture.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording2) {
                        lastX = event.getRawX();
                        // startX stays at zero until a gesture starts. It goes back to zero on
                        // release or after a slide-cancel, so the next touch records a fresh
                        // origin.
                        if (startX == 0) {
                            startX = event.getRawX();
                        }
                        if (null != presenter) {
                            ((ChatFeedView) presenter).setSyncing(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording2 && isRecording) {
                            // Positive when the finger moves left since the previous event. The
                            // offset is incremental, not measured from startX.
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
                        // Only a hold recording (started by long press) reacts to release. A
                        // locked recording from a double tap keeps running after the finger lifts.
                        if (isRecording) {
                            // Posted with a 300 ms delay rather than handled at once. A later long
                            // press or double tap removes pending message 3, not this one.
                            handler.sendEmptyMessageDelayed(4, 300);
                            if (startX != 0) {
                                startX = 0;
                                resetRecordButton();
                            }
                        }
                        // The syncing flag set on touch down is cleared on release only when no
                        // recording is running.
                        if (!isRecording2) {
                            if (null != presenter) {
                                ((ChatFeedView) presenter).setSyncing(false);
                            }
                        }
                        // Hidden on every release or cancel, including when the recording was
                        // already cancelled by sliding.
                        emptyImage.setVisibility(View.GONE);
                    }
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }
        // The record overlay is built after the listeners above are registered. It is only read
        // inside their callbacks, which cannot run before this method returns.
        emptyImage = new ImageView(getContext());
        emptyImage.setImageResource(R.drawable.chat_action_record);
        emptyImage.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(ThemeManager.getInstance().getPrimaryColor());
        emptyImage.setBackgroundDrawable(drawable);
        emptyImage.setColorFilter(ThemeManager.getInstance().getOnPrimaryColor());
        ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        // Added to the window's decor view, not to the fragment layout, so it can sit over the
        // button at window coordinates. Its size is 88 dp square.
        viewGroup.addView(emptyImage, UiUtils.dpToPx(getActivity(), 88f), UiUtils.dpToPx(getActivity(), 88f));
        emptyImage.setVisibility(View.GONE);
    }

    private void hideNoticeView() {
        if (null != noticeView) {
            noticeView.setVisibility(View.GONE);
        }
    }

    private void showAddTodoDialog(final Feed item) {
        if (item == null) {
            return;
        }

        // The Done button only acts on text that is not blank. Whitespace-only input is treated as
        // empty both here and when enabling the button.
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
                    // Mentioned member ids are resolved against the current mention list items.
                    List<String> members = MemberListHelper.getMentionedMemberIds(content, binderSession.getItems());
                    ((ChatFeedView) presenter).showShareDialog(item, content, members);
                }
            }
        });

        dlgBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.hideKeyboard(getActivity(), input);
            }
        });

        AlertDialog dlg = dlgBuilder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();

        // The positive button exists only after show(), so it is fetched and disabled here.
        // Editing the text then enables it.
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
        if (null != footerView) {
            footerView.setVisibility(View.GONE);
        }
    }

    private void showCancelUploadDialog(Feed item) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        dialogBuilder.setMessage(BinderAppManager.getLocalizedString(R.string.Msg_confirm_cancel_upload));
        dialogBuilder.setPositiveButton(R.string.Confirm, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        // The object and item ids are put in the dialog arguments so the click handler on this
        // fragment can find the feed item.
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        // Only this dialog is kept in commonDialog. The other dialogs are shown by tag alone.
        this.commonDialog = dialog;
        super.showDialog(dialog, "cancel_uploading_dlg");
    }

    private void initFlowHelper() {
        if (flowController == null) {
            flowController = new FlowController(this);
        }
    }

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
        // Uses the same tag as the delete message dialog, so only one of the two can be shown
        // under that tag at a time.
        super.showDialog(dialog, "delete_chat_message_dlg");
    }

    /**
     * True only for feed types 200, 201 and 606.
     */
    private boolean isSuccessOrPending(DecoratedFeed item) {
        int type = item.getFeedType();
        return type == 200 || type == 201 || type == 606;
    }

    private void showDeleteMessageDialog(Feed item) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Message);
        String msg = BinderAppManager.getLocalizedString(R.string.Delete_this_message_and_any_associated_replies);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButtonText(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButtonText(BinderAppManager.getLocalizedString(R.string.Cancel), this);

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

    private void showDeleteFileDialog(Feed item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Dlg_title_delete_file);
        String msg = BinderAppManager.getLocalizedString(R.string.Msg_delete_file);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButtonText(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButtonText(BinderAppManager.getLocalizedString(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, tag);
    }

    /**
     * Type 200 is playable when any non-null page is editable. Type 260 is playable when its
     * comment has media with a positive duration. Every other type, and a null item, gives false.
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

    /**
     * Unlike the other dialogs there is no null check here. The item is copied into a value object
     * and passed as a parcel, not as ids.
     */
    private void showDeleteConversationDialog(Feed item) {
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        dialogBuilder.setTitle(getResources().getString(R.string.Delete_Conversation));
        dialogBuilder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        dialogBuilder.setPositiveButton(R.string.Delete, this);
        // The negative label has no listener, so Cancel only closes the dialog.
        dialogBuilder.setNegativeLabel(R.string.Cancel);
        Bundle args = new Bundle();
        BinderFeedVO vo = new BinderFeedVO();
        vo.copyFrom(item);
        args.putParcelable("BinderFeedVO", Parcels.wrap(vo));
        dialogBuilder.setArguments(args);
        CommonDialog dlg = dialogBuilder.create();
        super.showDialog(dlg, "tag_delete_position_comment");
    }

    /**
     * Only Page and BinderFile objects open a page. Nothing happens when the item has no viewer
     * binder.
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
            // The flow and keyboard are dismissed before leaving this screen.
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

    private void showDeleteReplyDialog(Feed item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Reply);
        String msg = BinderAppManager.getLocalizedString(R.string.Delete_your_reply);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButtonText(BinderAppManager.getLocalizedString(R.string.Delete), this);
        dialogBuilder.setNegativeButtonText(BinderAppManager.getLocalizedString(R.string.Cancel), this);

        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        dialogBuilder.setArguments(args);
        CommonDialog dialog = dialogBuilder.create();
        super.showDialog(dialog, tag);
    }

    private void openFeedDetail(DecoratedFeed dFeed, boolean focusOnReply) {
        if (null != dFeed) {
            // Feeds for which isTypeTwentyOrTen is true open no detail view.
            if (dFeed.isTypeTwentyOrTen()) {
                return;
            }
            Feed item = dFeed.getFeed();
            ActivityNavigator.navigateToFlowDetailWithFeed(getActivity(), item, focusOnReply);
        }
    }
}
