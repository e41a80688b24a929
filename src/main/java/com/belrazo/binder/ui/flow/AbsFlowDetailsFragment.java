/*
 * Shows one binder flow as a header row followed by a scrolling list of feeds, with a message
 * input, an action-bar menu, and attachment, voice, due-date and reminder pickers. Every user
 * action is forwarded to the presenter, cast to BaseFlowPresenter. onCreate rebuilds the flow from
 * the arguments and creates the presenter; onCreateViewLazy then builds the list, adapter, header
 * holder and input helper, and attaches the view to the presenter. The presenter calls back
 * through FlowView methods such as showBinder, insertFeeds, showFeeds, appendFeeds and removeFeeds
 * to fill the adapter. Editing a posted message relies on editingMessage, selectedFeed and
 * editMode, which the context menu sets and resetEditor, sendMessage or deletion clear.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.flow.todo.AttachmentsFragment;
import com.belrazo.binder.ui.flow.todo.CustomButtonDatePickerDialog;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeSelectFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.TimeListenerWrapper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.MessageUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * T is the presenter type and K is the flow's base object type, held in flowItem. V is the header
 * holder made by createViewModel and installed as the adapter's header. Implementing the many
 * listener interfaces lets the input, attachment, picker, dialog and adapter helpers all call back
 * into this one fragment. Subclasses must supply createPresenter, createViewModel and
 * onCreateFeedContextMenu.
 */
public abstract class AbsFlowDetailsFragment<T extends BaseFlowPresenter, K extends EntityBase, V extends BaseFileItemHolder> extends BasePresenterFragment<T> implements FlowView, InputHelper.InputListener, View.OnClickListener, ActionBarProvider, AttachmentFlowHelper.AttachmentResultListener, BaseActivity.ItemChangeListener, FlowAdapter.OnActionListener, BaseFileItemHolder.Listener,
        CustomButtonDatePickerDialog.OnCustomButtonListener, FlowController.FlowChangeListener, AttachmentFlowHelper.SheetStateListener {
    public static final String TAG = AbsFlowDetailsFragment.class.getSimpleName();
    /**
     * Set to 1 when an edit is started from the context menu; no other value is assigned in this
     * class.
     */
    public int editMode = 1;
    /**
     * Feed picked for editing from the context menu. sendMessage only sends while this is
     * non-null: type 102 goes to updateComment3, any other type goes to updateMessage. resetEditor
     * does not clear it; only onDestroy does.
     */
    public Feed selectedFeed = null;
    /**
     * Built from the BinderFlowVO argument in onCreate and replaced by every non-null flow passed
     * to showBinder. getDueDate and getLatestFeed fall back when it is null, but getRemindTime,
     * isPriority and clearTodoState need it set.
     */
    protected BinderFlow flow;
    /**
     * Created in onCreateViewLazy and handed to the adapter as its header. Touch listeners and
     * setTodoEnabled dereference it, and onDestroy clears its listener before dropping it.
     */
    protected V viewModel;
    /**
     * Captured inside the ActionBarConfig's configure method, so updateBackButton can only run
     * after the action bar has been configured.
     */
    protected ActionBarView actionBar;
    public ContextMenuRecyclerView recyclerView;
    /**
     * Created in onCreateViewLazy. Most FlowView callbacks return early while it is null, but
     * insertFeeds and the context-menu listener expect it to exist.
     */
    protected FlowAdapter feedAdapter;
    /**
     * Created in onCreate only when a flow arrived in the arguments, so every use is null-checked;
     * onDestroy releases it and sets it back to null.
     */
    protected AttachmentFlowHelper attachmentHelper;
    protected InputHelper inputHelper;
    /**
     * Read from "arg_flow_show_is_half" in onCreate. When true, setBookmarked hides the bookmark
     * icon.
     */
    protected boolean isHalfScreen = false;
    protected ChatControllerImpl chatController;
    /**
     * Looked up through ActionListenerManager by the flow's binder id under "ChatController".
     * While it is null, isCopyEnabled and isForwardEnabled both return true.
     */
    protected ChatConfig chatConfig;
    protected ImageView moreButton;
    /**
     * Set by createTextNote and createAudioFile. It is consumed once by the next removeFeeds call,
     * which schedules a scroll and then resets it.
     */
    protected boolean scrollToBottom = false;
    protected BrandingSwitch todoSwitch;
    protected TextView todoText;
    /**
     * True from onVoiceStart until onVoiceEnd or onVoiceCancel. While it is true, handleFeedUpdate
     * leaves the screen orientation locked.
     */
    protected boolean voiceRecording;
    protected BrandingStateImageView bookmarkView;
    protected LinearLayout inputBox;
    /**
     * Base object of the flow, taken from flow.getBaseObject() only the first time showBinder
     * receives a flow; later flows do not replace it.
     */
    protected K flowItem;
    /**
     * Bound to the looper of the thread that constructs the fragment; showBinder uses it to delay
     * setAutoScroll by one second.
     */
    protected Handler handler = new Handler();
    /**
     * Rebuilt in showBinder with only its object id set, from flow.getBinderId(). The 2FA lookups,
     * openAttachment and onBinderNameClick read it.
     */
    protected Board binder;
    /**
     * Created empty in onCreate, then refilled with bots by showMedia and with members by
     * showNotes. parseMentions, updateMessage and createTextNote read its items, so they rely on
     * onCreate having run.
     */
    private MentionListAdapter<User2> mentionAdapter;
    /**
     * Inflated and bound the first time the action bar is configured; later configure calls only
     * make the existing layout visible again.
     */
    private View actionMenuView;
    /**
     * Created lazily by playAudio and released and nulled in onPause and onDestroy, so playing
     * after a resume builds a fresh controller.
     */
    private FlowController audioHelper;
    private boolean userScrolling = false;
    protected EmojiconAutoMentionedTextView messageInput;
    /**
     * Post targeted by the last context-menu action. onContextMenuItem sets it for every item, and
     * copy, unhandled ids, updateMessage, deleteReply and resetEditor clear it.
     */
    protected PostEntity editingMessage;
    protected LinearLayout editMessageBox;
    /**
     * Enabled only while the trimmed input text is non-empty; see the TextWatcher in
     * onCreateViewLazy.
     */
    protected TextView saveButton;
    /**
     * Builds the long-press menu for a list row. Every item is added in group 18, which is the
     * group onContextItemSelected routes to onContextMenuItem. Each feed type gets its own item
     * ids so the handler can tell the rows apart.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            if (contextMenuInfo == null) {
                return;
            }
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            int position = adapterContextMenuInfo.position;
            // Row 0 is handed to the subclass's onCreateFeedContextMenu instead of the feed-type
            // switch below.
            if (position == 0) {
                onCreateFeedContextMenu(contextMenu, view, contextMenuInfo);
                return;
            }
            DecoratedFeed decoratedFeed = null;
            if (feedAdapter != null) {
                decoratedFeed = feedAdapter.getFeedItem(position);
            }
            // If the adapter is missing or has no feed at this position, the menu stays empty.
            if (decoratedFeed == null) {
                return;
            }
            // Opening a menu discards any edit in progress and hides the keyboard before new items
            // are offered.
            resetEditor();
            Feed feed = decoratedFeed.getFeed();
            // Edit is offered only within the chat config's modify window, and Delete only within
            // its delete window, both measured by FeedItemUtil against the feed.
            boolean isWithinWindow = FeedItemUtil.isWithinTimeWindow(feed, ConversationUtils.getModifyExpireTime(chatConfig));
            boolean isWithinDeleteWin = FeedItemUtil.isWithinTimeWindow(feed, ConversationUtils.getDeleteExpireTime(chatConfig));
            FeedItemUtil.isWithinTimeWindow(feed, ConversationUtils.getFileDeleteTime(chatConfig));

            // Feed types not listed here get no items. Example: for a type 102 feed that is
            // hidden, has content, is editable and is inside both windows, the menu shows Copy
            // 1003 (if copy is enabled), Edit 1001, and Delete 1002 (if the delete flag is on).
            switch (feed.getType()) {
                case 102:
                    // Copy needs non-empty related content and isCopyEnabled, independently of the
                    // edit rights checked below.
                    if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed))) {
                        if (isCopyEnabled()) {
                            contextMenu.add(18, 1003, 0, getString(R.string.Copy));
                        }
                    }
                    // Edit and Delete are added only when the decorated feed reports isHidden()
                    // and canEditBinder() is true.
                    if (decoratedFeed.isHidden()) {
                        if (canEditBinder()) {
                            if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed)) && isWithinWindow) {
                                contextMenu.add(18, 1001, 0, getString(R.string.Edit));
                            }
                            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isWithinDeleteWin) {
                                contextMenu.add(18, 1002, 0, getString(R.string.Delete));
                            }
                        }
                    }
                    break;
                case 606:
                    TodoItem todo = feed.getTodo();
                    boolean canDelete = !feed.getTodoReference().isDeleted() && todo != null && !todo.isCompleted();
                    // When the board has an owner delegate, delegated access alone decides;
                    // otherwise canEditBinder decides.
                    canDelete = canDelete && (((BaseFlowPresenter) presenter).hasBoardOwnerDelegate() ? ((BaseFlowPresenter) presenter).hasDelegatedAccess() : canEditBinder());
                    if (canDelete) {
                        contextMenu.add(18, 1013, 0, getString(R.string.Delete));
                    }
                    break;
                case 260:
                    // Deleted feeds of types 260 and 605 get no menu items at all.
                    if (!decoratedFeed.isFeedDeleted()) {
                        if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed))) {
                            if (isCopyEnabled()) {
                                contextMenu.add(18, 1017, 0, getString(R.string.Copy));
                            }
                        }
                        if (decoratedFeed.isHidden()) {
                            if (canEditBinder()) {
                                if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed)) && isWithinWindow) {
                                    contextMenu.add(18, 1018, 0, getString(R.string.Edit));
                                }
                                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isWithinDeleteWin) {
                                    contextMenu.add(18, 1019, 0, getString(R.string.Delete));
                                }
                            }
                        }
                    }
                    break;
                case 605:
                    if (!decoratedFeed.isFeedDeleted()) {
                        if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed))) {
                            if (isCopyEnabled()) {
                                contextMenu.add(18, 1020, 0, getString(R.string.Copy));
                            }
                        }
                        if (decoratedFeed.isHidden()) {
                            if (canEditBinder()) {
                                if (!MessageUtils.isEmptyContent(FeedItemUtil.getRelatedItem(feed)) && isWithinWindow) {
                                    contextMenu.add(18, 1021, 0, getString(R.string.Edit));
                                }
                                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isWithinDeleteWin) {
                                    contextMenu.add(18, 1022, 0, getString(R.string.Delete));
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Kept so that repeated onRetry calls reuse one callback and finishView can dismiss that
     * alert; the callback clears this field when the alert is dismissed.
     */
    private MXAlertDialog.AlertCallback alertCallback = null;

    public AbsFlowDetailsFragment() {
        super();
        // Retaining the instance keeps fields such as presenter and flow when the activity is
        // recreated for a configuration change.
        setRetainInstance(true);
    }

    /**
     * Sends a local broadcast, in-process only, with ACTION_VOICE_MESSAGE_RECORD and the recording
     * state under "key_voice_message_record".
     */
    private void sendVoiceRecordBroadcast(boolean isRecord) {
        Intent intent = new Intent(IntentActions.ACTION_VOICE_MESSAGE_RECORD);
        intent.putExtra("key_voice_message_record", isRecord);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Wires the mention adapter into the input helper, header holder and message input only when
     * canMention is false, that is when there is no presenter or canManageBinder returns false.
     * Otherwise nothing is attached. It runs after every reload in showMedia and showNotes, so the
     * message input's listener is replaced each time.
     */
    private void refreshMentionAdapter() {
        boolean canMention = presenter != null && ((BaseFlowPresenter) presenter).canManageBinder();
        if (!canMention) {
            if (inputHelper != null) {
                inputHelper.setMentionAdapter(mentionAdapter);
            }
            if (viewModel != null) {
                viewModel.setMentionAdapter(mentionAdapter);
            }
            if (messageInput != null) {
                messageInput.setAdapter(mentionAdapter);
                // Starting a mention syncs the adapter's members to the server; each text change
                // then filters the list by the typed characters.
                messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onMentionStart() {
                        if (mentionAdapter != null) {
                            MemberListHelper.syncMembersToServer(mentionAdapter);
                        }
                    }

                    @Override
                    public void onMentionTextChanged(CharSequence chars) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(chars.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Called when a clip finishes playing. If the next feed has the same actor, it plays that one,
     * so consecutive clips from one sender play back to back. Otherwise, and at the end of the
     * list, it unlocks orientation unless a recording is running.
     */
    private void handleFeedUpdate(DecoratedFeed feed) {
        DecoratedFeed next = feedAdapter.getNextItem(feed);
        if (next == null || feed == null) {
            if (!voiceRecording) {
                AppUtils.lockOrientation(false, getActivity());
            }
        } else {
            Feed nextFeed = next.getFeed();
            Feed currFeed = feed.getFeed();
            // TextUtils.equals treats two null actor ids as equal, so two feeds without actors
            // also chain.
            if (TextUtils.equals(nextFeed.getActorId(), currFeed.getActorId())) {
                playAudio(next);
            } else if (!voiceRecording) {
                AppUtils.lockOrientation(false, getActivity());
            }
        }
    }

    /**
     * Returns the editor to its idle state by clearing the input, hiding the edit box and dropping
     * editingMessage; selectedFeed is kept.
     */
    private void resetEditor() {
        if (messageInput != null) {
            messageInput.setText("");
        }
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.GONE);
        }
        editingMessage = null;
        // Hides the keyboard using the window token of the activity's content view, so an activity
        // must be attached when this runs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * If a ChatController registered for this binder has a 2FA listener, the file selector opens
     * only after that listener reports true, and errors are only logged. Without one, the selector
     * opens at once. binder must already be set by showBinder.
     */
    private void checkTwoFactorThenOpen(View view) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    // A false result leaves the selector closed with no message shown.
                    if (result) {
                        if (attachmentHelper != null) {
                            attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getObjectId());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (attachmentHelper != null) {
                attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getObjectId());
            }
        }
    }

    /**
     * Looks up the row again from the menu's position. Every branch except 1003 and 1001 then acts
     * on the feed or clears the editing state.
     */
    private void onContextMenuItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo deleteInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DecoratedFeed feed = null;
        if (feedAdapter != null) {
            feed = feedAdapter.getFeedItem(deleteInfo.position);
        }
        if (feed == null) {
            return;
        }
        // Set before the switch so the copy, edit and delete branches can all read the related
        // post; deleteReply does nothing unless this is non-null.
        editingMessage = FeedItemUtil.getRelatedItem(feed.getFeed());
        switch (item.getItemId()) {
            // Copy has no follow-up edit, so editingMessage is dropped right after the text
            // reaches the clipboard.
            case 1003:
                if (editingMessage != null) {
                    String copyText = CommentUtils.getCommentText(editingMessage);
                    ClipboardUtils.copyToClipboard(getActivity(), copyText);
                    editingMessage = null;
                }
                break;
            // Only prepares the edit. The text is sent later, when Save in onClick calls
            // sendMessage, which uses selectedFeed.
            case 1001:
                if (editingMessage != null) {
                    selectedFeed = feed.getFeed();
                    editMode = 1;
                    startEditingMessage();
                }
                break;
            // The enable_show_delete_message flag decides between a confirmation dialog and
            // deleting at once; the confirmed path reaches deleteReply through onClickPositive.
            case 1002:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(feed.getFeed());
                } else {
                    deleteReply(feed.getFeed());
                }
                break;
            // Same 2FA gate as checkTwoFactorThenOpen, applied to removing the attachment
            // referenced by the flow; on success it opens the removal confirmation dialog.
            case 1012:
                ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
                if (chatController != null && chatController.get2FAActionListener() != null) {
                    final DecoratedFeed finalFeed = feed;
                    chatController.get2FAActionListener().onAction(recyclerView, new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                            if (result) {
                                confirmDeleteAttachment(finalFeed.getFeed().getFlowReference());
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
                    confirmDeleteAttachment(feed.getFeed().getFlowReference());
                }
                break;
            // Ids not handled here, such as 1013 and 1017 to 1022, go to the subclass hook with
            // the editing state already cleared.
            default:
                editingMessage = null;
                onExtraMenuItem(item, feed);
                break;
        }
    }

    /**
     * Fills the context menu for row 0; the subclass decides the items.
     */
    protected abstract void onCreateFeedContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo);

    /**
     * Empty by default; subclasses handle their own group-18 menu ids here.
     */
    protected void onExtraMenuItem(MenuItem menuItem, DecoratedFeed feed) {
    }

    private void ensureAudioHelper() {
        if (audioHelper == null) {
            audioHelper = new FlowController(this);
        }
    }

    /**
     * Opens ChecklistFragment for the flow, with this fragment as target under request code 0. The
     * flow is copied into a BinderFlowVO, and "editable" is set from canEdit.
     */
    protected void openFlowSettings(BinderFlow flow) {
        if (flow == null) {
            return;
        }
        Fragment f = new ChecklistFragment();
        f.setTargetFragment(this, 0);
        Bundle data = new Bundle();
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        data.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        data.putBoolean("editable", canEdit());
        UiUtils.pushFragment(getActivity(), f, data, true, ChecklistFragment.TAG);
    }

    private void onAttachmentClick(DecoratedFeed feed) {
        Log.i(TAG, "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }
        Feed fd = feed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", fd);
        if (fd != null) {
            if (fd.getType() == 606) {
                if (!fd.getTodoReference().isDeleted()) {
                    List<EntityBase> refs = fd.getReferences();
                    if (refs != null && !refs.isEmpty()) {
                        EntityBase obj = refs.get(0);
                        if (obj != null) {
                            ActivityNavigator.navigateToAttachmentsPageView2(getContext(), binder, (TodoItem2) flowItem, obj);
                        }
                    }
                }
            } else if (!fd.getFlowReference().isDeleted()) {
                openAttachment(fd.getReferences());
            }
        }
    }

    /**
     * Flips the icon first and then sends the new activated state, so presenter and icon agree;
     * bookmarkView must already be bound by bindActionMenu.
     */
    private void onBookmarkClicked() {
        Log.d(TAG, "onBookmarkClicked");
        setBookmarked(!bookmarkView.isActivated());
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setBookmark(bookmarkView.isActivated());
        }
    }

    /**
     * Opens a date picker for the flow's due date. The calendar starts at the current due date
     * when one is set; otherwise it starts at now.
     */
    private void onDueDateClicked() {
        Log.d(TAG, "onDueDateClicked");
        final CustomButtonDatePickerDialog datePickerDialog = new CustomButtonDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        // The custom clear button is shown only when a due date already exists; clearing sends 0
        // through onCustomButtonClick.
        if (getDueDate() > 0) {
            calendar.setTimeInMillis(getDueDate());
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int y, int month, int day) {
                // Only year, month and day change, so the time of day is kept. Example: a due date
                // at 10:30 on the 5th, changed to the 7th, becomes 10:30 on the 7th. Without a
                // prior date, the time is the moment the dialog was built.
                calendar.set(y, month, day);
                if (presenter != null) {
                    ((BaseFlowPresenter) presenter).setDueDate(calendar.getTimeInMillis());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Calendar start = Calendar.getInstance();
        start.setTime(new Date());
        // Dark styling is matched to the system only on Android Q and above; older versions keep
        // the picker's default theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isDarkTheme = AppUtils.isDarkMode(getContext());
            datePickerDialog.setThemeDark(isDarkTheme);
        }
        // Days before today cannot be picked.
        datePickerDialog.setMinDate(start);
        datePickerDialog.setAccentColor(ThemeManager.getInstance().getThemeColor());
        // onCustomButtonClick and onCreateViewLazy both look the dialog up by this tag.
        AppUtils.showDatePicker(this, datePickerDialog, "FLOW_DUE_DATE_DLG");
    }

    /**
     * Only the first attachment is opened, and only when it is a Page or a BinderFile and a binder
     * is known.
     */
    private void openAttachment(List<EntityBase> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        EntityBase obj = attachments.get(0);
        if (binder == null || obj == null) {
            return;
        }
        // Other entity types are ignored silently.
        if (!(obj instanceof Page) && !(obj instanceof BinderFile)) {
            return;
        }
        ActivityNavigator.navigateToAttachmentsInFlowPageView(getContext(), binder, flow, obj);
    }

    @Override
    public void onWebUrlSelected(String url, String title) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createUrlFile2(url, title);
        }
    }

    /**
     * Opens the file only when it has a first page of page type 0; the workspace Board carries
     * just the flow's binder id.
     */
    @Override
    public void showAttachment(BinderFile file) {
        if (flow == null || file == null || file.getFirstPage() == null || file.getFirstPage().getPageType() != 0) {
            return;
        }
        Board workspace = new Board();
        workspace.setObjectId(flow.getBinderId());
        ActivityNavigator.navigateToPageView2(getActivity(), workspace, file);
    }

    /**
     * Sends the edited text only while selectedFeed is set. The keyboard is hidden whenever the
     * text is not blank, even if nothing was sent.
     */
    protected void sendMessage() {
        if (messageInput == null) {
            return;
        }
        String content = messageInput.getText().toString();
        // Blank means empty after removing spaces and newlines. Example: " \n " is rejected, while
        // a lone tab passes because tabs are not stripped.
        if (!TextUtils.isEmpty(content)
                && !TextUtils.isEmpty(content.replaceAll(" ", "").replaceAll("\n", ""))) {
            // Type 102 goes to updateComment3 with the feed itself; other types go through
            // updateMessage, which uses editingMessage.
            if (selectedFeed != null) {
                if (selectedFeed.getType() == 102) {
                    if (presenter != null) {
                        ((BaseFlowPresenter) presenter).updateComment3(selectedFeed, content, parseMentions(content));
                    }
                } else {
                    updateMessage(content);
                }
            }
            AppUtils.hideKeyboard(messageInput.getContext(), messageInput);
        }
    }

    /**
     * The 2FA check before opening the file selector runs only when the presenter reports comments
     * are not enabled; otherwise the call does nothing.
     */
    @Override
    public void onCheck2FA(View view) {
        if (!((BaseFlowPresenter) presenter).isCommentsEnabled()) {
            checkTwoFactorThenOpen(view);
        }
    }

    /**
     * An open file selector is closed first. Any other back press closes the whole screen, and
     * true is always returned, so the event never reaches the activity.
     */
    @Override
    public boolean onBackPressed() {
        //dismiss file selector
        if (attachmentHelper != null) {
            if (attachmentHelper.isFileSelectorShowing()) {
                attachmentHelper.dismissFileSelector();
                return true;
            }
        }

        onClose();
        return true;
    }

    /**
     * "key_show_back" defaults to true, so the back button shows unless the arguments explicitly
     * set it to false.
     */
    protected void updateBackButton() {
        if (getArguments() != null && !getArguments().getBoolean("key_show_back", true)) {
            actionBar.hideLeftButton();
        } else {
            actionBar.showLeftButton(0);
        }
    }

    /**
     * Returns the board id of the binder's user board, or an empty string before showBinder has
     * built a binder.
     */
    protected String getBinderId() {
        if (binder != null) {
            return binder.getUserBoard().getBoardId();
        }
        return "";
    }

    @Override
    public void onPlayCompleted(DecoratedFeed feed) {
        handleFeedUpdate(feed);
    }

    /**
     * Uses the same blank rule as sendMessage; mentions are resolved against the mention adapter's
     * current items.
     */
    @Override
    public void createTextNote(String content) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.replaceAll(" ", "").replaceAll("\n", ""))) {
            return;
        }
        // Makes the next removeFeeds call scroll to the end so the new note is visible.
        scrollToBottom = true;
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).sendBinderTextMessage(content, MemberListHelper.getMentionedMemberIds(content, mentionAdapter.getItems()));
        }
    }

    /**
     * The reference's object id and item id travel in the dialog arguments, so onClickPositive can
     * rebuild a FileReferences under the tag "delete_flow_attachment_dlg".
     */
    protected void confirmDeleteAttachment(FileReferences references) {
        if (references != null) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
            builder.setMessage(BinderAppManager.getLocalizedString(R.string.Are_you_sure_to_remove_this_attachment));
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle data = new Bundle();
            data.putString("objectId", references.getObjectId());
            data.putString("itemId", references.getId());
            builder.setArguments(data);
            super.showDialog(builder.create(), "delete_flow_attachment_dlg");
        }
    }

    /**
     * Shows that the flow's binder was deleted and closes the screen once the alert is dismissed;
     * it does nothing when detached from an activity.
     */
    @Override
    public void hideEmptyView() {
        if (getActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                AbsFlowDetailsFragment.this.onClose();
            }
        });
    }

    /**
     * The flow's base object (file, page ...) was deleted: the user is told, then the screen
     * closes.
     */
    @Override
    public void showEmptyState() {
        if (getActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                AbsFlowDetailsFragment.this.onClose();
            }
        });
    }

    /**
     * Stores the feed's object id and item id in the dialog arguments; onClickPositive rebuilds a
     * Feed from them under "delete_chat_reply_dlg".
     */
    protected void confirmDeleteReply(Feed feed) {
        if (feed == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Delete_Reply);
        String message = BinderAppManager.getLocalizedString(R.string.Delete_your_reply);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle data = new Bundle();
        data.putString("objectId", feed.getObjectId());
        data.putString("itemId", feed.getId());
        builder.setArguments(data);
        super.showDialog(builder.create(), "delete_chat_reply_dlg");
    }

    protected void setAutoScroll(boolean autoScroll) {
        if (inputHelper != null) {
            inputHelper.setAutoScroll(autoScroll);
        }
    }

    /**
     * Names the whiteboard with the localized "Whiteboard" word, an underscore and the formatted
     * current date and time, and sizes it to the screen's width and height.
     */
    @Override
    public void onCreateNewItem() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            String name = BinderAppManager.getLocalizedString(R.string.Whiteboard) + "_" + RelativeDateFormatter.formatCurrentDateTime(getActivity());
            int[] sizes = AppUtils.getScreenSize(getActivity().getApplication());
            ((BaseFlowPresenter) presenter).createWhiteboardFile(sizes[0], sizes[1], name);
        }
    }

    @Override
    public void openFlowInfo() {
        openFlowSettings(flow);
    }

    /* Start the editing UI for the updated message */
    protected void startEditingMessage() {
        if (editingMessage == null) {
            return;
        }

        String content = CommentUtils.getCommentText(editingMessage);
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.VISIBLE);
        }
        if (messageInput != null) {
            messageInput.setText(content);
            messageInput.setSelection(content.length());
            // Focus and keyboard are requested 200 ms later on the decor view; messageInput is
            // checked again because the field may change before the runnable runs.
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageInput != null) {
                        messageInput.requestFocus();
                        AppUtils.showKeyboard(messageInput.getContext(), messageInput);
                    }
                }
            }, 200);
        }
    }

    /**
     * Stops playback and releases the orientation lock.
     */
    public void stopAudio() {
        if (audioHelper != null) {
            audioHelper.stop();
        }
        // On API level 26 (O) the orientation lock is left as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AppUtils.lockOrientation(false, getActivity());
        }
    }

    /**
     * Sends the new text for the post in editingMessage with its resolved mentions, then clears
     * editingMessage so a second save cannot resend it.
     */
    public void updateMessage(String newMessage) {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).sendFlowTextMessage(editingMessage, newMessage, MemberListHelper.getMentionedMemberIds(newMessage, mentionAdapter.getItems()));
        }
        editingMessage = null;
    }

    /**
     * Without a chat config, copying is allowed.
     */
    protected boolean isCopyEnabled() {
        return chatConfig == null || chatConfig.isCopyMessageEnabled();
    }

    /**
     * The input box is visible exactly when canEditBinder returns true.
     */
    protected void updateInputBoxVisibility() {
        if (inputBox != null) {
            inputBox.setVisibility(canEditBinder() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFilesSelected(BinderFolder binderFolder, List<Uri> uris, boolean compress) {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).uploadFileUris(binderFolder, uris, compress);
        }
    }

    /**
     * Selects which value to clear by dialog tag; the presenter receives 0 for the due date or the
     * reminder.
     */
    @Override
    public void onCustomButtonClick(String tag, View view) {
        if ("FLOW_DUE_DATE_DLG".equals(tag)) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).setDueDate(0);
            }
        } else if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).setRemindMe(0);
            }
        }
    }

    /**
     * Any clip that is playing is stopped when recording starts, and the recording state is
     * broadcast.
     */
    @Override
    public void onVoiceStart() {
        voiceRecording = true;
        sendVoiceRecordBroadcast(true);
        stopAudio();
    }

    protected boolean canEdit() {
        return canEditBinder();
    }

    /**
     * Without a chat config, forwarding is allowed.
     */
    protected boolean isForwardEnabled() {
        return chatConfig == null || chatConfig.isForwardMessageEnabled();
    }

    @Override
    public void createAudioFeed(String filePath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", filePath);
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).loadPendingComment(filePath);
        }
    }

    /**
     * Returns whatever the presenter's isReadOnly() reports, or false when there is no presenter;
     * the context menu, input box and header editability all follow it.
     */
    protected boolean canEditBinder() {
        if (presenter != null) {
            return ((BaseFlowPresenter) presenter).isReadOnly();
        }
        return false;
    }

    @Override
    public void onSheetDismissed() {
        Log.i(TAG, "onFileSelectorHidden");
        if (inputHelper != null) {
            inputHelper.setFileSelectorVisible(false);
        }
    }

    @Override
    public void showLoadingView() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void openSettingsFragment() {
        Fragment f = new AttachmentsFragment();
        f.setTargetFragment(this, 256);
        Bundle data = new Bundle();
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        data.putParcelable("arg_base_object", Parcels.wrap(flowVO));
        UiUtils.pushFragment(getActivity(), f, data, true, AttachmentsFragment.TAG);
    }

    /**
     * Each call re-applies the bookmark and input-box state. Every non-refreshing call also resets
     * the editor, discarding any edit in progress.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        hideLoading();
        updateInputBoxVisibility();
        if (viewModel != null) {
            viewModel.setRefreshing(refreshing);
        }
        // showBinder passes whether the binder is not blocked, so a blocked binder always resets
        // the editor.
        if (!refreshing) {
            resetEditor();
        }
    }

    @Override
    public void onVoiceEnd() {
        voiceRecording = false;
        sendVoiceRecordBroadcast(false);
    }

    /**
     * Hides the icon when the bookmark flag is off or the screen is half height, but never shows
     * it again; the activated state is always applied.
     */
    protected void setBookmarked(boolean bookmarked) {
        if (bookmarkView != null) {
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark) || isHalfScreen) {
                bookmarkView.setVisibility(View.GONE);
            }
            bookmarkView.setActivated(bookmarked);
        }
    }

    protected void hideMoreButton() {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }

    protected abstract T createPresenter();

    protected abstract V createViewModel();

    @Override
    public void onAttachmentRemoved(EntityBase entityBase) {
    }

    protected boolean isInputSticky() {
        return false;
    }

    protected boolean isInputExpandable() {
        return true;
    }

    /**
     * Mentions in the new name are resolved to member ids and sent along with it to
     * assignTodoToUsers.
     */
    @Override
    public void updateFlowName(String newName) {
        //check the @mention
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).assignTodoToUsers(newName, parseMentions(newName));
        }
    }

    protected void onMoreClicked(View view) {
    }

    protected void hideTodoControls() {
        if (todoText != null) {
            todoText.setVisibility(View.GONE);
        }
        if (todoSwitch != null) {
            todoSwitch.setVisibility(View.GONE);
        }
    }

    protected void onAfterBind() {
    }

    protected void onBaseObjectDeleted() {
    }

    /**
     * Calls the presenter without a null check; onClickPositive checks for a presenter first.
     */
    protected void deleteAttachment(FileReferences references) {
        ((BaseFlowPresenter) presenter).deleteFlowAttachment(references);
    }

    /**
     * Does nothing unless editingMessage is set, which the context menu does just before a delete
     * is requested.
     */
    protected void deleteReply(Feed feed) {
        if (editingMessage != null) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).deleteFlowItem(feed);
                editingMessage = null;
            }
        }
    }

    @Override
    public void onVoiceCancel() {
        voiceRecording = false;
        sendVoiceRecordBroadcast(false);
    }

    /**
     * Asks for a date and then a time, and only the time step sends the reminder. Dates before
     * today cannot be picked, and a clear button is offered when a reminder already exists.
     */
    @Override
    public void showRemindPicker() {
        final CustomButtonDatePickerDialog datePickerDialog = new CustomButtonDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        long remindTime = getRemindTime();
        if (remindTime > 0) {
            calendar.setTimeInMillis(remindTime);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int y, int month, int day) {
                // The picked day is stored before the time picker opens, and the time callback
                // adds hour and minute to the same calendar.
                calendar.set(y, month, day);
                TimeListenerWrapper.TimeSetCallback cb = new TimeListenerWrapper.TimeSetCallback() {
                    @Override
                    public void onTimeSet(int hour, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        if (presenter != null) {
                            ((BaseFlowPresenter) presenter).setRemindMe(calendar.getTimeInMillis());
                        }
                    }
                };
                // The last argument false opens the time picker in 12-hour mode.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(TimeListenerWrapper.wrap(cb),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

                timePickerDialog.vibrate(false);
                // Hours step by 1 and minutes by 5.
                timePickerDialog.setTimeInterval(1, 5);
                Calendar nowTime = Calendar.getInstance();
                // For today, times before now are blocked; any other day allows the full range
                // from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(nowTime.get(Calendar.HOUR_OF_DAY), nowTime.get(Calendar.MINUTE), nowTime.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }

                timePickerDialog.setAccentColor(ThemeManager.getInstance().getThemeColor());
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean isDarkTheme = AppUtils.isDarkMode(getContext());
                    timePickerDialog.setThemeDark(isDarkTheme);
                }
                AppUtils.showTimePickerDialog(AbsFlowDetailsFragment.this, timePickerDialog, "REMIND_TIME_PICKER_DLG");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Calendar start = Calendar.getInstance();
        start.setTime(new Date());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isDarkTheme = AppUtils.isDarkMode(getContext());
            datePickerDialog.setThemeDark(isDarkTheme);
        }
        datePickerDialog.setMinDate(start);
        datePickerDialog.setAccentColor(ThemeManager.getInstance().getThemeColor());
        // Shares this tag with onCustomButtonClick and the listener re-binding in
        // onCreateViewLazy.
        AppUtils.showDatePicker(this, datePickerDialog, "REMIND_DATE_PICKER");
    }

    @Override
    public void onUnsupported() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        AppUtils.showFileErrorDialog(getContext(), errorCode, errorMessage);
    }

    /**
     * configure stores the action bar, sets the back button and an empty title, and installs the
     * right-hand menu once. It then calls onAfterBind so subclasses can adjust the bar.
     */
    @Override
    public ActionBarConfig getActionBarConfig(final boolean isInActivity) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBar = actionBarView;
                updateBackButton();
                actionBarView.setTitle("");
                if (hasRightCustomView()) {
                    // Inflating only once keeps one bound menu view across repeated configure
                    // calls.
                    if (actionMenuView == null) {
                        actionMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_flow_action_menu, null);
                        bindActionMenu(actionMenuView);
                        actionBarView.setRightCustomizeLayout(actionMenuView);
                    } else {
                        actionBarView.setRightCustomizeLayoutVisible(true);
                    }
                } else {
                    actionBarView.hideRightButton();
                }
                onAfterBind();
                // Touching the back text unlocks the header's scrolling; returning false lets the
                // normal click handling continue.
                actionBarView.findViewById(R.id.btn_left_text).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        viewModel.scrollLocked = false;
                        return false;
                    }
                });
            }
        };
    }

    protected void bindActionMenu(View view) {
        bookmarkView = (BrandingStateImageView) view.findViewById(R.id.iv_flow_book_mark);
        bookmarkView.setOnClickListener(this);
        moreButton = (ImageView) view.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        if (ThemeManager.getInstance().isBrandingEnabled()) {
            moreButton.setColorFilter(ThemeManager.getInstance().getBrandingColor());
        } else {
            moreButton.setColorFilter(ThemeManager.getInstance().getDefaultColor());
        }
        todoText = (TextView) view.findViewById(R.id.tv_todo);
        todoSwitch = (BrandingSwitch) view.findViewById(R.id.btn_switch);
        if (todoSwitch != null) {
            if (todoText != null) {
                // The label color follows the switch's checked state, both now and on each change.
                int todoColorResId = todoSwitch.isChecked() ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable;
                todoText.setTextColor(BinderAppManager.getColor2(todoColorResId));
            }
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    setTodoEnabled(checked);
                    if (todoText != null) {
                        int todoColorResId = checked ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable;
                        todoText.setTextColor(BinderAppManager.getColor2(todoColorResId));
                    }
                }
            });
            // A touch on the switch unlocks the header's scrolling and, by returning false, still
            // lets the switch toggle.
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    viewModel.scrollLocked = false;
                    return false;
                }
            });
        }
        hideLoading();
    }

    /**
     * Cleans up the presenter before the activity is closed; back, the left button,
     * onCloseRequested and the deletion alerts all end here.
     */
    @Override
    public void onClose() {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).cleanup();
        }
        UiUtils.closeActivity(getActivity());
    }

    @Override
    public void onCloseRequested() {
        onClose();
    }

    protected boolean hasRightCustomView() {
        return true;
    }

    @Override
    public void onDueDateClick() {
        onDueDateClicked();
    }

    /**
     * Returns 0 when no flow is loaded, and the due-date picker treats 0 as no due date.
     */
    protected long getDueDate() {
        if (flow != null) {
            return flow.getDueTime();
        }
        return 0;
    }

    /**
     * Updates each listed feed in place in the adapter; null or empty lists change nothing.
     */
    @Override
    public void showFeeds(List<Feed> feeds) {
        if (feedAdapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                feedAdapter.updateFeed(feed);
            }
        }
    }

    @Override
    public void onUpdateTodoDescription(String newDes) {
        Log.i(TAG, "onUpdateTodoDes {}", newDes);
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateTodoDescription(newDes);
        }
    }

    public MentionListAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    @Override
    public void onPhotosPicked(List<MediaPickResult.PhotoItem> photos) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createImageFiles(photos);
        }
    }

    /**
     * Returns the ids of members from the mention adapter that are mentioned in the message, and
     * needs the adapter from onCreate.
     */
    public List<String> parseMentions(String message) {
        return MemberListHelper.getMentionedMemberIds(message, mentionAdapter.getItems());
    }

    @Override
    public void onSheetShown() {
        Log.i(TAG, "onFileSelectorShown");
        if (inputHelper != null) {
            inputHelper.setFileSelectorVisible(true);
        }
    }

    /**
     * Dispatches on the dialog tag. Attachment and reply deletions rebuild minimal objects that
     * carry only the object id and item id.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objId = data.getString("objectId");
                String itemId = data.getString("itemId");
                // This stand-alone FileReferences is all deleteAttachment receives, so the
                // presenter sees only the two ids.
                FileReferences references = new FileReferences();
                references.setObjectId(objId);
                references.setId(itemId);
                deleteAttachment(references);
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objId);
                feed.setId(itemId);
                deleteReply(feed);
            }
        } else if ("delete_base_obj_dlg".equals(tag)) {
            onBaseObjectDeleted();
        }
    }

    @Override
    public void clearFeeds() {
        if (inputHelper != null) {
            inputHelper.setInputSticky(isInputSticky());
        }
        hideTodoControls();
    }

    /**
     * Reads the flow directly, so a flow must be loaded before the reminder picker opens.
     */
    protected long getRemindTime() {
        return flow.getRemindTime();
    }

    protected Feed getLatestFeed() {
        if (flow != null) {
            return flow.getLastFeed();
        }
        return null;
    }

    /**
     * Loads the bots into the mention adapter, then re-wires the adapter into the inputs.
     */
    @Override
    public void showMedia(List<Bot> result) {
        MemberListHelper.reloadBots2(mentionAdapter, result);
        refreshMentionAdapter();
    }

    @Override
    public void onVideoPicked(MediaPickResult.VideoItem video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createVideoFile2(video);
        }
    }

    /**
     * Opens the message as a URL. A string that does not parse, such as plain text with no scheme,
     * is logged, and null is passed to openUrl instead.
     */
    @Override
    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            URL url = null;
            try {
                url = new URL(message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getActivity(), url == null ? null : message);
        }
    }

    protected boolean isPriority() {
        return flow.isMarked();
    }

    /**
     * Sends the opposite of the flow's current marked state.
     */
    @Override
    public void onSetPriority() {
        Log.i(TAG, "onSetPriority");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setTodoFlagged(!isPriority());
        }
    }

    /**
     * Pan mode is the default here; the message input switches to resize only while it has focus.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Loads the binder members into the mention adapter, then re-wires the adapter into the
     * inputs.
     */
    @Override
    public void showNotes(List<Member> result) {
        MemberListHelper.reloadBinderMembers2(mentionAdapter, result);
        refreshMentionAdapter();
    }

    @Override
    public void onBinderItemPicked(AgentDevice computer, FileEntry remoteFile) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).importDesktopFiles(computer, remoteFile);
        }
    }

    @Override
    public void onUpdateTodoName(String newName) {
        Log.i(TAG, "onUpdateTodoName {}", newName);
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateTodoAssignees(newName, parseMentions(newName));
        }
    }

    /**
     * Forwards the names as file paths without compression through onScannedDocuments.
     */
    @Override
    public void onFilesAttached(BinderFolder binderFolder, List<String> names) {
        onScannedDocuments(binderFolder, names, false);
    }

    /**
     * Returns true only when recording permission is already granted. Otherwise it starts a
     * request with code 20190 and returns false, so the caller must try again after the user
     * grants it.
     */
    @Override
    public boolean checkAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (PermissionHelper.hasPermissions(activity, "android.permission.RECORD_AUDIO")) {
            return true;
        }

        mPermissionHelper.requestPermissions(activity, 20190, null);
        return false;
    }

    /**
     * Removes each listed feed from the adapter, stopping playback first when the audio controller
     * reports that feed as the one showing.
     */
    @Override
    public void appendFeeds(List<Feed> feeds) {
        if (feedAdapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                if (audioHelper != null) {
                    if (audioHelper.isShowingFeed(feed)) {
                        stopAudio();
                    }
                }
                feedAdapter.removeFeed(feed);
            }
        }
    }

    /**
     * The attachment buttons fragment goes into the child fragment manager, and only when onCreate
     * created an attachment helper.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (attachmentHelper != null) {
            attachmentHelper.attachButtonsFragment(getChildFragmentManager());
        }
    }

    @Override
    public void onScannedDocuments(BinderFolder binderFolder, List<String> pagePaths, boolean compress) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).uploadFilesFromPaths(binderFolder, pagePaths, compress);
        }
    }

    /**
     * Defaults to false when "arg_flow_detail_show_keyboard" is absent; the arguments bundle must
     * exist.
     */
    protected boolean shouldShowKeyboard() {
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    @Override
    public void dismissFileSelector() {
        if (attachmentHelper != null) {
            attachmentHelper.dismissFileSelector();
        }
    }

    /**
     * Defaults to true when "arg_flow_show_base_info" is absent.
     */
    protected boolean shouldShowBaseInfo() {
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    /**
     * Only audio and attachment actions are handled; every other action type is ignored.
     */
    @Override
    public void onFeedAction(FlowAdapter.ActionType actionType, DecoratedFeed feed, View actionView, Object extraInfo) {
        switch (actionType) {
            case AUDIO:
                playAudio(feed);
                break;
            case ATTACHMENT:
                onAttachmentClick(feed);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the audio controller on demand, since onPause and onDestroy drop it.
     */
    protected void playAudio(DecoratedFeed feed) {
        if (audioHelper == null) {
            ensureAudioHelper();
        }
        if (audioHelper != null) {
            audioHelper.play(feed);
        }
    }

    @Override
    public void onTodoCompleted(boolean completed) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setTodoCompleted(completed);
        }
    }

    @Override
    public void hideLoading() {
        setBookmarked(flow != null && flow.isBookmarked());
        hideMoreButton();
        hideTodoControls();
    }

    /**
     * Asks, by local broadcast, for the binder to open, passing a copy of its user board and, when
     * present, the flow's latest feed, with "arg_open_todo_detail" set to false.
     */
    @Override
    public void onBinderNameClick(View view) {
        Intent intent = new Intent(IntentActions.ACTION_OPEN_BINDER);
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder.getUserBoard());
        intent.putExtra("UserBinderVO", Parcels.wrap(userBinderVO));
        if (getLatestFeed() != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(getLatestFeed());
            intent.putExtra("BinderFeedVO", Parcels.wrap(feedVO));
        }
        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setTodoEnabled(boolean z) {
        if (!z) {
            clearTodoState();
        } else if (flow != null
                && !flow.isTodoFlow()) {
            if (!TextUtils.isEmpty(flow.getName())) {
                updateFlowName(flow.getName());
            }
            // The cursor is placed after the last character before the keyboard is shown.
            viewModel.inputView.requestFocus();
            viewModel.inputView.setSelection(viewModel.inputView.getText().length());
            AppUtils.showKeyboard(getActivity(), viewModel.inputView);
        }
        if (viewModel.inputContainer != null) {
            viewModel.inputContainer.setVisibility(z ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the slow-import notice and reuses one callback, so finishView can later dismiss that
     * alert.
     */
    @Override
    public void onRetry() {
        if (alertCallback == null) {
            alertCallback = new MXAlertDialog.AlertCallback() {
                @Override
                public void onDismiss() {
                    alertCallback = null;
                }
            };
        }
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), alertCallback);
    }

    protected boolean shouldShowBinderName() {
        if (super.getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        }
        return false;
    }

    /**
     * Rebinds a feed's audio row only when its row is currently on screen and holds the same feed
     * object; off-screen rows are left alone.
     */
    @Override
    public void updateFeedItem(DecoratedFeed feed) {
        AudioRowController audioRow = null;
        if (recyclerView != null && feedAdapter != null) {
            int position = feedAdapter.findPosition(feed);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llManager = (LinearLayoutManager) layoutManager;
                int firstPos = llManager.findFirstVisibleItemPosition();
                int lastPos = llManager.findLastVisibleItemPosition();
                // The position must lie within the first and last visible positions for a view
                // holder to be fetched.
                if (position >= firstPos && position <= lastPos) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        if (holder instanceof FlowViewHolder) {
                            FlowViewHolder vh = (FlowViewHolder) holder;
                            audioRow = vh.audioRow;
                        }
                    }
                }
            }
        }
        // The row's container tag is compared by identity, so the same DecoratedFeed instance must
        // still be bound to that row.
        if (audioRow != null && audioRow.containerView != null && audioRow.containerView.getTag() == feed) {
            audioRow.bind(feed);
        }
    }

    /**
     * Adds the given feeds to the adapter. A pending scrollToBottom request scrolls 600 ms later,
     * giving the list time to lay out the new rows.
     */
    @Override
    public void removeFeeds(List<Feed> feeds) {
        if (feedAdapter == null) {
            return;
        }
        if (feeds != null && !feeds.isEmpty()) {
            feedAdapter.addFeeds(feeds);
        }
        // The flag is cleared straight away, so only the first call after a send scrolls.
        if (scrollToBottom) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(feedAdapter.getItemCount());
                }
            }, 600);
            scrollToBottom = false;
        }
    }

    @Override
    public void finishView() {
        if (alertCallback != null) {
            MXAlertDialog.dismissAlertByListener(alertCallback);
        }
    }

    /**
     * Replaces all adapter items with the displayable feeds and refreshes the list; an empty list
     * clears it, and a null list is ignored.
     */
    @Override
    public void insertFeeds(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }
        List<DecoratedFeed> decoratedFeeds = new ArrayList<>();
        Feed baseFeed = (feeds.isEmpty() ? null : feeds.get(0));
        for (Feed feed : feeds) {
            if (!FeedItemUtil.isDisplayable(feed)) {
                Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
                continue;
            }
            // Feeds that FeedItemUtil.isSignedBy reports against the first feed of the list are
            // skipped, as are feed types that are not displayable.
            if (FeedItemUtil.isSignedBy(baseFeed, feed)) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }
            decoratedFeeds.add(DecoratedFeed.of(feed));
        }
        // insertFeeds dereferences feedAdapter, so it must run after onCreateViewLazy.
        feedAdapter.setItems(decoratedFeeds);
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onWebNoteCreated(String title, String url) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createWebFile(title, url, 0, 0, null);
        }
    }

    @Override
    public void onGeoLocationSelected(MediaPickResult.PhotoItem location, String address) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createLocationFile(location, address);
        }
    }

    /**
     * Builds the view in a fixed order: list and adapter, then the header holder, input helper,
     * edit box and buttons. The presenter is attached last, once every view it may update exists.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        View view = mInflater.inflate(R.layout.fragment_abs_flow_details, null, false);
        setContentView(view);
        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManger = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManger);
        feedAdapter = new FlowAdapter(this);
        // The header holder is created after the adapter so it can be passed to setHeaderHolder
        // before the adapter is attached.
        viewModel = createViewModel();
        viewModel.setShowBinderName(shouldShowBinderName());
        feedAdapter.setHeaderHolder(viewModel);
        recyclerView.setAdapter(feedAdapter);

        // Starting a drag closes the file selector, and userScrolling stays true from the first
        // scroll until the list comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (attachmentHelper != null) {
                        attachmentHelper.dismissFileSelector();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });
        //The recycler view will scroll when the size of recycler changed
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs when the list's bottom edge moves up, as when the keyboard opens, and
                // scrolls to the last row 100 ms later.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int position = recyclerView.getAdapter().getItemCount() - 1;
                            // Only positive positions scroll, so a list with a single row (last
                            // index 0) stays where it is.
                            if (position > 0) {
                                recyclerView.smoothScrollToPosition(position);
                            }
                        }
                    }, 100);
                }
            }
        });
        // The listener builds menus per row type, and onContextItemSelected handles the chosen
        // item.
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);
        inputHelper = InputHelper.create();
        inputHelper.init(getActivity(), view);
        inputHelper.setInputSticky(isInputSticky());
        inputHelper.setInputExpandable(isInputExpandable());
        inputHelper.setListener(this);
        inputBox = (LinearLayout) findViewById(R.id.layout_input_box);
        // The input box starts visible only if a flow was known at creation;
        // updateInputBoxVisibility later makes it follow canEditBinder.
        inputBox.setVisibility(flow != null ? View.VISIBLE : View.GONE);
        if (getActivity() != null) {
            // Date pickers still in the activity's fragment manager, for example after recreation,
            // get this fragment as their clear-button listener again.
            FragmentManager fm = getActivity().getFragmentManager();
            if (fm != null) {
                CustomButtonDatePickerDialog dueDateDialog = (CustomButtonDatePickerDialog) fm.findFragmentByTag("FLOW_DUE_DATE_DLG");
                if (dueDateDialog != null) {
                    dueDateDialog.setOnCustomButtonListener(this);
                }
                CustomButtonDatePickerDialog remindTimeDialog = (CustomButtonDatePickerDialog) fm.findFragmentByTag("REMIND_DATE_PICKER");
                if (remindTimeDialog != null) {
                    remindTimeDialog.setOnCustomButtonListener(this);
                }
            }
        }

        editMessageBox = (LinearLayout) findViewById(R.id.layout_edit_message_box);

        messageInput = (EmojiconAutoMentionedTextView) findViewById(R.id.et_msg_input);
        // The window resizes around the keyboard while the input has focus and pans otherwise.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        // Whitespace-only text keeps Save disabled.
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String message = s.toString().trim();
                boolean enable = !TextUtils.isEmpty(message);
                if (saveButton != null) {
                    saveButton.setEnabled(enable);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);
        // The presenter is attached only after all views above exist, so its callbacks can safely
        // update them.
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).attachView(this);
        }
        // Each back-stack change resets the input helper, for example closing the file selector or
        // input panels left open.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");
                if (inputHelper != null) {
                    inputHelper.reset();
                }
            }
        });
    }

    /**
     * Close, bookmark and more go to their handlers. Cancel resets the editor. Save sends the
     * edited text unless it is blank or unchanged.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.iv_flow_book_mark == id) {
            onBookmarkClicked();
        } else if (R.id.btn_more == id) {
            onMoreClicked(view);
        } else if (id == R.id.tv_cancel) {
            resetEditor();
        } else if (id == R.id.tv_save) {
            String editTextValue = "";
            if (messageInput != null) {
                editTextValue = messageInput.getText().toString();
            }
            // A blank edit is ignored and the editor stays open.
            if (TextUtils.isEmpty(editTextValue.trim())) {
                return;
            }
            // Text identical to the original post only closes the editor. Example: the post "hi",
            // saved again as "hi", sends nothing.
            String oldValue = CommentUtils.getCommentText(editingMessage);
            //if the new value is the same as the old value, cancel
            if (messageInput != null && StringUtils.equals(editTextValue, oldValue)) {
                resetEditor();
                return;
            }
            // The editor is reset after sending, which also hides the edit box.
            sendMessage();
            resetEditor();
        }
    }

    /**
     * Only group 18, the group used by this fragment's context menu, is handled here; super still
     * runs and its result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 18) {
            onContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Opens the assignee picker for this binder under request code 100, which onActivityResult
     * handles.
     */
    @Override
    public void openTodoPicker() {
        Bundle data = new Bundle();
        data.putString("binder_id", getBinderId());
        UiUtils.startFragmentForResult(getActivity(), this, 100, ActivityNavigator.getActivityClass(8), AssigneeSelectFragment.class.getName(), data);
    }

    /**
     * Marks the list to scroll to the end once the pending audio comment is added.
     */
    @Override
    public void createAudioFile(String filePath, long duration) {
        scrollToBottom = true;
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).sendPendingComment(filePath, duration, getActivity().getString(R.string.Audio));
        }
    }

    public void clearTodoState() {
        if (presenter != null && flow.isTodoFlow()) {
            ((BaseFlowPresenter) presenter).clearTodoAssignees();
        }
    }

    @Override
    public void showNetworkError() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBinderPagesImported(String binderId, List<BinderFile> files) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).copyFiles(binderId, files);
        }
    }

    /**
     * Stores the flow and binder, binds the header holder, and refreshes the list and action-bar
     * state. It then calls setRefreshing with whether the binder is not blocked.
     */
    @Override
    public void showBinder(BinderFlow flow) {
        if (flow != null) {
            this.flow = flow;
            // The base object is taken only once, so later updates to the flow do not replace
            // flowItem.
            if (flowItem == null) {
                flowItem = (K) flow.getBaseObject();
            }
            binder = new Board();
            binder.setObjectId(flow.getBinderId());
        }
        if (viewModel != null) {
            viewModel.bindFlow(flow);
            viewModel.bindBaseObject(flowItem);
            viewModel.setEditable(canEditBinder());
            viewModel.setActivity(getActivity());
        }
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
        hideLoading();
        // Whether the binder is blocked decides both the refreshing state and whether auto-scroll
        // may start.
        boolean active = ConversationUtils.isNotBlocked(binder);
        setRefreshing(active);
        // When the arguments ask for the keyboard, auto-scroll is switched on one second later.
        if (active && shouldShowKeyboard()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAutoScroll(true);
                }
            }, 1000);
        }
    }

    /**
     * Request 100 is the assignee picker. Any other code goes to the attachment helper when one
     * exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Object userVO = Parcels.unwrap(data.getParcelableExtra("vo"));
                        // A picked binder member or team member is converted and assigned; any
                        // other value type is ignored.
                        if (userVO instanceof BinderMemberVO) {
                            Member binderMember = ((BinderMemberVO) userVO).toBinderMember();
                            if (presenter != null) {
                                ((BaseFlowPresenter) presenter).assignTodo(binderMember);
                            }
                        } else if (userVO instanceof TeamMemberVO) {
                            OrgMember2 member = ((TeamMemberVO) userVO).toTeamMember();
                            if (presenter != null) {
                                ((BaseFlowPresenter) presenter).assignTodo(member);
                            }
                        }
                    } else {
                        // An OK result with no data assigns null.
                        if (presenter != null) {
                            ((BaseFlowPresenter) presenter).assignTodo(null);
                        }
                    }
                }
                break;
            // Results for attachments, such as media and file pickers, are passed on here.
            default:
                if (attachmentHelper != null) {
                    attachmentHelper.handleActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Rebuilds the flow from the arguments, creates the mention adapter, and creates and
     * initializes the presenter, even when no flow was passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (super.getArguments().containsKey("BinderFlowVO")) {
            BinderFlowVO flowVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFlowVO"));
            flow = flowVO.toBinderFlow();
        }
        isHalfScreen = getArguments().getBoolean("arg_flow_show_is_half", false);
        mentionAdapter = new MentionListAdapter<>(getActivity(), new ArrayList<User2>());
        // createPresenter runs before initialize, and nothing null-checks presenter between them,
        // so subclasses must return a non-null presenter.
        presenter = createPresenter();
        ((BaseFlowPresenter) presenter).initialize(flow);
        // The attachment helper and chat config depend on the flow's binder id, so without a flow
        // both stay null.
        if (flow != null) {
            attachmentHelper = new AttachmentFlowHelper(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(flow.getBinderId());
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(flow.getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
    }

    /**
     * Releases the presenter's resources, the attachment helper and the audio controller, and
     * drops the edit state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).cleanup();
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        if (audioHelper != null) {
            audioHelper.release();
            audioHelper = null;
        }
        // The header holder's listener is cleared before the holder is dropped.
        if (viewModel != null) {
            viewModel.listener = null;
            viewModel = null;
        }
        editingMessage = null;
        selectedFeed = null;
    }

    /**
     * Detaches the view from the presenter before the view hierarchy is torn down.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).detachView();
        }
        super.onDestroyView();
    }

    /**
     * Clears the presenter's flagged state, stops and releases audio, and resets the input helper.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setFlagged(false);
        }
        // stopAudio also releases the orientation lock except on API level 26; the controller is
        // then released and recreated on the next play.
        if (audioHelper != null) {
            stopAudio();
            audioHelper.release();
            audioHelper = null;
        }
        if (inputHelper != null) {
            inputHelper.reset();
        }
    }

    /**
     * Marks the presenter as flagged again, the counterpart of onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setFlagged(true);
        }
    }

}
