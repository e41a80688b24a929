/*
 * Shows one to-do item in detail and turns the user's taps into presenter calls. onCreate restores
 * the item from its arguments and hands it to the presenter. setTodo and onAttachmentsChanged
 * rebind the view model, and the view callbacks answer results with a toast, a rebind or closing
 * the screen. The fields flowItem and selectedFeed carry state between steps: the item drives the
 * edit, due-date and priority getters, and selectedFeed links an edit started from a comment's
 * menu to the next sendMessage.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.selectbinder.ForwardBinderFragment;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.AttachmentFlowHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;

public class TodoDetailFragment2 extends AbsFlowDetailsFragment<TodoDetailPresenter, TodoItem2, TodoDetailItemView> implements TodoDetailView {
    public static final String TAG4 = TodoDetailFragment2.class.getSimpleName();

    /**
     * Deletion waits for the user's confirmation in a positive dialog; the presenter is checked
     * again inside the callback because the dialog can outlive the presenter.
     */
    private void clickOnDelete() {
        Log.i(TAG4, "clickOnDelete");
        MXAlertDialog.showPositiveDialog(BinderAppManager.getAppContext(), null, BinderAppManager.getLocalizedString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.Delete, new MXAlertDialog.PositiveCallback() {
            @Override
            public void onPositive() {
                if (TodoDetailFragment2.this.presenter != null) {
                    presenter.deleteTodo();
                }
            }

            @Override
            public void onDismiss() {

            }
        });

    }

    /**
     * Move and copy both go through setMoveMode and differ only in the flag: true for a move,
     * false for a copy.
     */
    private void clickOnMove() {
        Log.i(TAG4, "clickOnMove");
        if (this.presenter != null) {
            presenter.setMoveMode(true);
        }
    }

    private void clickOnCopyTo() {
        Log.i(TAG4, "clickOnCopyTo");
        if (this.presenter != null) {
            presenter.setMoveMode(false);
        }
    }

    /**
     * Ids match those given to ActionItem in onMoreClicked. Any id not listed here, such as a tap
     * that is not one of these three, does nothing.
     */
    private void handleMenuAction(int id) {
        switch (id) {
            case 1002:
                clickOnDelete();
                break;
            case 1008:
                clickOnMove();
                break;
            case 1004:
                clickOnCopyTo();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps any binder that is already set. Otherwise it builds a placeholder Board that carries
     * only the item's binder id.
     */
    @Override
    public void setTodo(TodoItem2 item) {
        this.flowItem = item;
        if (binder == null) {
            binder = new Board();
            binder.setObjectId(item.getBinderId());
        }
        if (this.viewModel != null) {
            this.viewModel.bindBaseObject(flowItem);
            this.viewModel.setEditable(canEditBinder());
            this.viewModel.setActivity(getActivity());
        }

        if (this.feedAdapter != null)
            this.feedAdapter.notifyDataSetChanged();
        updateInputBoxVisibility();
        hideMoreButton();
        // Auto-scroll is switched on one second later, and only when the binder is editable and
        // the keyboard should show.
        if (canEditBinder()) {
            if (shouldShowKeyboard()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAutoScroll(true);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns quietly for a null row. Ids not listed here are ignored.
     */
    @Override
    protected void onExtraMenuItem(MenuItem item, DecoratedFeed vo) {
        if (vo == null)
            return;
        PostEntity message = vo.getFeed().getTodoComment();
        switch (item.getItemId()) {
            case 1020: {
                String text = CommentUtils.getCommentText(message);
                ClipboardUtils.copyToClipboard(getActivity(), text);
            }
            break;
            case 1021: {
                // Storing the feed and editMode 5 before startEditingMessage is what makes the
                // next sendMessage update this comment instead of posting a new one.
                this.selectedFeed = vo.getFeed();
                this.editingMessage = message;
                this.editMode = 5;
                startEditingMessage();
            }
            break;
            case 1022: {
                // With the feature flag on, the user confirms first. With it off, the reply is
                // deleted at once through deleteReply.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(vo.getFeed());
                } else {
                    deleteReply(vo.getFeed());
                }
            }
            break;

            case 1013:
                showDeleteAttachmentDialog(vo.getFeed().getTodoReference());
                break;
        }
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * Does nothing before the input view exists; otherwise it sends the box's current text.
     */
    @Override
    protected void sendMessage() {
        if (this.messageInput == null) return;
        String content = this.messageInput.getText().toString();
        sendMessage(content);
    }

    @Override
    public void onTodoCopied() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTodoChanged() {
        Log.i(TAG4, "closeView");
        super.onClose();
    }

    @Override
    public void onAttachmentsChanged() {
        Log.i(TAG4, "updateUI");
        if (this.viewModel != null) {
            this.viewModel.bindBaseObject(flowItem);
        }
    }

    /**
     * Editing needs a loaded item that is not completed and a binder the user may edit. A
     * completed to-do therefore hides the more button through hideMoreButton.
     */
    @Override
    protected boolean canEdit() {
        return (flowItem != null && !flowItem.isCompleted() && super.canEditBinder());
    }

    @Override
    public void onTodoMoved() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    /**
     * The to-do is passed as a parcel-wrapped BinderTodoVO copy under "arg_todo", with this
     * fragment as target under request code 256.
     */
    @Override
    public void openSettingsFragment() {
        Fragment fragment = new AttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        Bundle data = new Bundle();

        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(flowItem);
        data.putParcelable("arg_todo", Parcels.wrap(todoVO));
        UiUtils.pushFragment(getActivity(), fragment, data, true, AttachmentsFragment.TAG);
    }

    /**
     * The card's checklist row: a to-do's checklist hangs on the to-do's own flow (its ids name it).
     */
    @Override
    public void openFlowInfo() {
        if (flowItem != null) {
            BinderFlow todoFlow = new BinderFlow();
            todoFlow.setObjectId(flowItem.getObjectId());
            todoFlow.setId(flowItem.getId());
            openFlowSettings(todoFlow);
        }
    }

    /**
     * The bookmark view is hidden here whatever value is passed.
     */
    @Override
    protected void setBookmarked(boolean bookmarked) {
        if (this.bookmarkView != null)
            this.bookmarkView.setVisibility(View.GONE);
    }

    @Override
    protected void hideMoreButton() {
        if (this.moreButton != null) {
            this.moreButton.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected TodoDetailItemView createViewModel() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_todo_details, null, false);
        return new TodoDetailItemView(getContext(), view, this);
    }

    public void removeAttachment(ReferencingFile file) {
        if (this.presenter != null) {
            this.presenter.deleteAttachment(file);
        }
    }

    /**
     * show_current_binder is the opposite of the flag. A move (true) leaves the current binder out
     * of the list; a copy (false) lists it. The source board id is added only when an item is
     * loaded.
     */
    @Override
    public void showMoveMode(boolean isFlowMove) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isFlowMove);
        if (flowItem != null) {
            args.putString("sourceBoardId", flowItem.getBinderId());
        }
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args);
    }

    @Override
    protected TodoDetailPresenter createPresenter() {
        return new TodoDetailPresenter();
    }

    @Override
    protected void deleteReply(Feed feed) {
        presenter.deleteComment2(feed);
    }

    /**
     * Gives an empty string, not null, while no item is loaded, so the ChatController lookup in
     * isInputSticky still gets a key.
     */
    @Override
    protected String getBinderId() {
        if (flowItem != null)
            return flowItem.getBinderId();
        else
            return "";
    }

    /**
     * Passes selectedFeed, which is null unless an edit was started from a comment's menu.
     * Clearing it afterwards keeps the next message from editing the same comment again.
     */
    public void sendMessage(String content) {
        this.presenter.updateComment2(selectedFeed, content, parseMentions(content));
        selectedFeed = null;
    }

    /**
     * The attachment's two ids are saved in the dialog's arguments under the tag
     * "delete_todo_attachment_dlg". onClickPositive reads them back from there, since the dialog
     * holds no reference to the file. A null file shows no dialog.
     */
    protected void showDeleteAttachmentDialog(ReferencingFile refFile) {
        if (refFile != null) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
            builder.setMessage(BinderAppManager.getLocalizedString(R.string.Are_you_sure_to_remove_this_attachment));
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle extraData = new Bundle();
            extraData.putString("objectId", refFile.getObjectId());
            extraData.putString("itemId", refFile.getId());
            builder.setArguments(extraData);
            super.showDialog(builder.create(), "delete_todo_attachment_dlg");
        }
    }

    /**
     * Falls back to the item's own due time only when the base class reports 0. For example, if
     * the base gives 0 and the item's due time is 5000, the result is 5000.
     */
    @Override
    protected long getDueDate() {
        long remindTime = super.getDueDate();
        if (remindTime == 0 && flowItem != null)
            remindTime = flowItem.getDueTime();
        return remindTime;
    }

    @Override
    protected Feed getLatestFeed() {
        return flowItem.getBaseObjectFeed();
    }

    @Override
    protected boolean isPriority() {
        return flowItem.isMarked();
    }

    @Override
    protected long getRemindTime() {
        return flowItem.getRemindTime();
    }

    /**
     * A missing ChatController or chat config counts as file adding allowed. The input is sticky
     * only if the presenter also allows adding files. For example, with no controller and
     * presenter.canAddFile() true, the result is true.
     */
    @Override
    protected boolean isInputSticky() {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        boolean isAddFileEnable = (chatController == null || chatController.getChatConfig() == null)? true: chatController.getChatConfig().isAddFileEnabled();
        return this.presenter != null && this.presenter.canAddFile() && isAddFileEnable;
    }

    @Override
    public void showDueDate(long time) {
        Log.i(TAG4, "setReminderDate: time={}", time);
        if (this.viewModel != null) {
            this.viewModel.setReminderTime(time);
        }
    }

    /**
     * Copy to is offered when there are no conversation permissions or they allow copying, and it
     * is listed before Delete. Delete is always offered.
     */
    @Override
    protected void onMoreClicked(View anchor) {
        java.util.List<ActionItem> menuItems = new ArrayList<>();
        if (CoreSdk.getInstance().getConversationPermissions() != null ? CoreSdk.getInstance().getConversationPermissions().isCopyAllowed() : true) {
            ActionItem copy = new ActionItem(1004, R.string.Copy_to);
            menuItems.add(copy);
        }
        ActionItem delete = new ActionItem(1002, R.string.Delete);
        menuItems.add(delete);
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        for (int i = 0; i < menuItems.size(); i++) {
            ActionItem item = menuItems.get(i);
            menu.getMenu().add(0, item.getActionId(), 0, item.getTitle());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false reports the click as not consumed after handleMenuAction has run
                // it.
                handleMenuAction(item.getItemId());
                return false;
            }
        });
        menu.show();
    }

    /**
     * Only the attachment-delete dialog is handled here; every other tag goes to the base class.
     * The removal rebuilds a ReferencingFile that carries just the two stored ids.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        if ("delete_todo_attachment_dlg".equals(dialog.getTag())) {
            if (this.presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String attachmentId = data.getString("itemId");
                ReferencingFile refFile = new ReferencingFile();
                refFile.setObjectId(objectId);
                refFile.setId(attachmentId);
                removeAttachment(refFile);
            }
        } else {
            super.onClickPositive(dialog);
        }
    }

    /**
     * The item comes from the "BinderTodoVO" argument when present. If that argument is missing,
     * whatever flowItem already holds is kept, possibly null, and the presenter receives it as it
     * is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = Parcels.unwrap(super.getArguments().getParcelable("BinderTodoVO"));
            this.flowItem = todoVO.toBinderTodo();
        }
        // The attachment helper, ChatController and chat config are set up only once an item
        // exists, because each needs its binder id.
        if (this.flowItem != null) {
            this.attachmentHelper = new AttachmentFlowHelper(this, this.mPermissionHelper, this, this);
            this.attachmentHelper.setBinderId(this.flowItem.getBinderId());
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(flowItem.getBinderId(), "ChatController");
            if(chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }

        presenter.setBaseObject(flowItem);
        // The presenter refreshes on resume only when the start tag equals 1. With no tag,
        // setRefreshOnResume is never called.
        if (super.getArguments().containsKey("arg_start_from_tag")) {
            int start_from_tag = super.getArguments().getInt("arg_start_from_tag");
            this.presenter.setRefreshOnResume(start_from_tag == 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The attachment buttons fragment is attached only if onCreate built a helper, which means
     * only when an item was loaded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.attachmentHelper != null) {
            this.attachmentHelper.attachButtonsFragment(getChildFragmentManager());
        }
    }
}
