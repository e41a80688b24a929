package com.belrazo.binder.ui.flow.file2;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.common.tracker.TrackerManager;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FileSharePresenter;
import com.belrazo.binder.ui.flow.file.FileDetailView;
import com.belrazo.binder.ui.flow.file.FileDetailsFragment;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;

import org.parceler.Parcels;

import java.util.List;

/**
 * The class that extends from AbsFlowDetailsFragment
 * to show details for the type of BinderFile.
 */
public class BinderFileFragment extends AbsFlowDetailsFragment<FileSharePresenter, Page,
        FileDetailsViewHolder> implements FileDetailView, FileDetailsViewHolder.ViewHolderListener,
        View.OnClickListener {

    public static final String TAG = FileDetailsFragment.class.getSimpleName();

    /**
     * When base info is not shown, the back button is hidden instead of getting the default
     * handling.
     */
    @Override
    protected void updateBackButton() {
        if (shouldShowBaseInfo()) {
            super.updateBackButton();
        } else {
            actionBar.hideBackButton();
        }
    }

    @Override
    protected void bindActionMenu(View view) {
        super.bindActionMenu(view);
        if (!isHalfScreen) {
            if (todoText != null) {
                todoText.setVisibility(View.GONE);
            }
            if (todoSwitch != null) {
                todoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void hideTodoControls() {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)) {
            if (isHalfScreen) {
                if (todoText != null) {
                    todoText.setVisibility(presenter != null && presenter.canShowTodo() ? View.VISIBLE : View.GONE);
                }
                if (todoSwitch != null) {
                    todoSwitch.setVisibility(presenter != null && presenter.canShowTodo() ? View.VISIBLE : View.GONE);
                    todoSwitch.setEnabled(canEdit());
                    if(flow != null) {
                        todoSwitch.setChecked(flow.isTodoFlow());
                    }
                }
                // Without base info, the action bar is shown only to users who can edit the
                // binder.
                if (actionBar != null && !shouldShowBaseInfo()) {
                    actionBar.setVisibility(canEditBinder() ? View.VISIBLE : View.GONE);
                }
            } else if (viewModel != null && flow != null) {
                // Full-screen mode: once the view model and the flow exist (the action bar is set
                // up before the view).
                viewModel.setTodoChecked(flow.isTodoFlow());
            }
        } else {
            // todo option is disabled
            if (viewModel != null) {
                viewModel.hideTodoOption();
            }
            if (todoText != null) {
                todoText.setVisibility(View.GONE);
            }
            if (todoSwitch != null) {
                todoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        if (actionBar != null && !shouldShowBaseInfo()) {
            actionBar.setVisibility(canEditBinder() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each item is added to group 20, the group that onContextItemSelected routes to
        // handleContextItem. Copy address appears only for items with a non-empty link URL.
        Page item = flowItem;
        boolean downloadable = FileUtils.isDownloadable(item);
        String url = FileUtils.getLinkUrl(item);
        if (!TextUtils.isEmpty(url)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }
        boolean allowedToCopy = true;
        // If there is no permissions object, copy is allowed by default; the share check below
        // uses the same default.
        ConversationPermissions permissions = CoreSdk.getInstance().getPermissions();
        if (null != permissions) {
            allowedToCopy = CoreSdk.getInstance().getPermissions().isCopyAllowed();
        }
        if (allowedToCopy) {
            menu.add(20, 1004, 0, getString(R.string.Copy_to));
        }

        boolean allowedToShare = true;
        if (null != CoreSdk.getInstance().getPermissions()) {
            allowedToShare = CoreSdk.getInstance().getPermissions().isShareAllowed();
        }
        // Share needs a presenter that allows sharing and the share permission; with no presenter,
        // the item is left out.
        boolean sharable = presenter != null ? presenter.canShare() && allowedToShare : false;
        if (sharable) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }
        // Download is offered only for downloadable items that have no link URL, when the download
        // flag allows it now and sharing is permitted.
        if (downloadable && MeetFeatureFlags.isDownloadAllowedNow() && TextUtils.isEmpty(url) && allowedToShare) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }
        // The delete limit comes from the chat config; isWithinTimeLimit reads -1 as no limit.
        long fileDeleteTime = ConversationUtils.getFileDeleteTime(chatConfig);
        if (canDeleteFile() && isWithinTimeLimit(fileDeleteTime)) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    /**
     * Check whether user can edit the binder and either has delegated access
     * or is the creator of the file.
     * @return true if yes, false otherwise.
     */
    private boolean canDeleteFile(){
        if(!canEditBinder())
            return false;
        // With a board owner delegate, the result depends only on delegated access and the creator
        // check is skipped.
        if (presenter != null && presenter.hasBoardOwnerDelegate())
            return presenter.hasDelegatedAccess();
        // Otherwise only the creator of the file may delete it; an item with no file is never
        // deletable.
        BinderFile binderFile = flowItem.getFile();
        if(binderFile==null){
            return false;
        }
        User2 user = binderFile.getCreator();
        return user != null && user.isMyself();
    }

    /**
     * Passes when there is no limit (-1) or the item's age, the current millisecond time minus its
     * created time, is at most the limit. For example, a limit of 600000 with an item created
     * 300000 earlier gives 300000 <= 600000, so it passes.
     */
    private boolean isWithinTimeLimit(long fileDeleteTime) {
        return fileDeleteTime == -1 || System.currentTimeMillis() - flowItem.getCreatedTime() <= fileDeleteTime;
    }

    private void showDeleteFileDialog() {
        // Both buttons report to this fragment, and the tag "delete_file_dlg" is what
        // onClickPositive matches. Only the file's id and object id are parceled under "entity".
        // If the item has no file, the dialog gets no arguments and confirming it deletes nothing.
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getLocalizedString(R.string.Dlg_title_delete_file);
        String message = BinderAppManager.getLocalizedString(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        EntityBase fileVO = flowItem.getFile();
        if (fileVO != null) {
            Bundle extras = new Bundle();
            EntityVO vo = new BinderFileVO();
            vo.setItemId(fileVO.getId());
            vo.setObjectId(fileVO.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(vo));
            builder.setArguments(extras);
        }
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    private void showShareDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Requests permissions with code 20160, then shows the file actions. flowItem is checked
        // again inside the callback because the result comes back later. The listener sends public
        // view URL requests to the presenter and skips them if the presenter has been released by
        // then.
        mPermissionHelper.requestPermissions(activity, 20160, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (flowItem == null) return;
                FileActions.showActions(getActivity(), (FileListSource) presenter, flowItem, new FileActions.Listener() {
                    @Override
                    public void onPublicViewUrl(String objectId, final PageResource element) {
                        if (null != presenter) {
                            presenter.fetchPublicViewUrlForShare(objectId, element);
                        }
                    }

                    @Override
                    public void onPagesPublicViewUrl(String binderId, List<Page> pages, boolean isRangeMode) {
                        if (null != presenter) {
                            presenter.requestPublicViewUrl2(binderId, pages, isRangeMode);
                        }
                    }
                });
            }
        });
    }

    private void sharePage() {
        if (null != presenter) {
            // BinderFilePresenter.onEntityLoaded passes the page on to shareElement.
            presenter.onEntityLoaded(flowItem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items get the extra handling; super still runs for every item, these
        // included.
        if (item.getGroupId() == 20) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onExtraMenuItem(MenuItem item, DecoratedFeed feed) {
        Feed f = feed.getFeed();
        PostEntity pageComment = f.getPageComment();

        // 1017 copies the comment text; 1018 stores the feed and its comment and sets edit mode 4
        // before editing starts, so submitCommentEdit knows which feed to update; 1019 deletes,
        // with a confirmation first when enable_show_delete_message is on.
        switch (item.getItemId()) {
            case 1017:
                String messageText = CommentUtils.getCommentText(pageComment);
                ClipboardUtils.copyToClipboard(getActivity(), messageText);
                break;
            case 1018:
                selectedFeed = feed.getFeed();
                editingMessage = pageComment;
                editMode = 4;
                startEditingMessage();
                break;
            case 1019:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(feed.getFeed());
                } else {
                    deleteReply(feed.getFeed());
                }
                break;
        }
    }

    @Override
    protected void deleteReply(Feed feed) {
        ((BinderFilePresenter)presenter).deleteComment3(feed);
    }

    /**
     * Sends the new text, with the mentions parsed from it, as an edit of selectedFeed, then
     * clears selectedFeed. updateComment4 returns early on a null feed, so nothing is sent when no
     * feed is being edited.
     */
    public void submitCommentEdit(String newText) {
        ((BinderFilePresenter)presenter).updateComment4(selectedFeed, newText, parseMentions(newText));
        selectedFeed = null;
    }

    @Override
    public void onCheckedChanged2(CompoundButton buttonView, boolean isChecked) {
        setTodoEnabled(isChecked);
    }

    @Override
    public void showLoadError(int errorCode, String errorMessage) {
        // A toast is shown only when the presenter exists and reportError did not handle the
        // error.
        if (null != presenter && !presenter.reportError(errorCode, errorMessage)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void showDownloadError(int errorCode, String errorMessage) {
        if (null != presenter && !presenter.reportError(errorCode, errorMessage)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Preview errors have no UI on this screen.
     */
    @Override
    public void showPreviewError(int errorCode, String errorMessage) {
    }

    @Override
    public void showFileUrl(String url, String fileName, BinderFile collaboFile) {
        // Opens the URL with the given file name and logs the file as downloaded.
        FileActions.openUrl(getActivity(), Uri.parse(url), fileName);
        ActivityLogHelper.logFileDownloaded(collaboFile);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Only the delete dialog is handled here; any other tag goes to super. The instanceof
        // check also covers an entity that is missing or fails to unwrap.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle extras = dialog.getArguments();
            if (extras != null) {
                Parcelable parelable = extras.getParcelable("entity");
                Object object = Parcels.unwrap(parelable);
                if (object instanceof BinderFileVO) {
                    BinderFileVO vo = (BinderFileVO) object;
                    BinderFile file = new BinderFile();
                    file.setId(vo.getItemId());
                    file.setObjectId(vo.getObjectId());
                    if (null != presenter) {
                        presenter.deleteFile2(file);
                    }
                }
            }
        } else {
            super.onClickPositive(dialog);
        }
    }


    @Override
    public void showPage(Page page, String callback, String androidIntent, String androidPackage) {
        // Runs only when the presenter cannot handle the callback or intent itself. The tracker
        // singleton is reset before it is set up, so nothing left from an earlier launch carries
        // over. The second launch argument is true only when the page has at least one element,
        // and the last argument is 1 for pages.
        if (presenter != null && !presenter.isSupportedAction(callback, androidIntent, androidPackage)) {
            TrackerManager.getInstance().reset();
            TrackerManager.getInstance().setPresenter(presenter);
            TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(page);
            int count = ((FileListSource) presenter).getElements(page).size();
            TrackerManager.getInstance().launch(true, count > 0 ? true : false, callback, 1);
        }
    }

    @Override
    public void showFile(BinderFile file, String callback, String androidIntent, String androidPackage) {
        if (presenter != null && !presenter.isSupportedAction(callback, androidIntent, androidPackage)) {
            TrackerManager.getInstance().reset();
            TrackerManager.getInstance().setPresenter(presenter);
            TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(file);
            if (file instanceof SignatureFile) {
                TrackerManager.getInstance().launch(true, false, callback, 2);
            }else {
                TrackerManager.getInstance().launch(true, FileActions.hasTodos(presenter, file), callback, 3);
            }
        }
    }

    @Override
    public void onShareInfo(View v, BinderFlow flow, Page page) {
        // Runs only when the passed flow is non-null, but the board id comes from the fragment's
        // own flow field; the Board carries only that object id.
        if (flow != null)  {
            Board b = new Board();
            b.setObjectId(this.flow.getBinderId());
            ActivityNavigator.navigateToPageView2(getContext(), b, page);
        }
    }

    private void handleContextItem(MenuItem item) {
        // item ids as added in onCreateFeedContextMenu
        switch (item.getItemId()) {
            // 1006, the Download item, opens the permission request and file-actions sheet in
            // showShareDialog.
            case 1002:
                showDeleteFileDialog();
                break;
            case 1006:
                showShareDialog();
                break;
            case 1004:
                openCopyToBinder();
                break;
            case 1005:
                sharePage();
                break;
            case 1007:
                FileUtils.copyAddress(flowItem);
                break;
        }
    }

    private void openCopyToBinder() {
        // open binder/topic tree to select a target to copy file/folder back.
        Bundle args = new Bundle();
        // action_id 119 and action_module 3 are the values BinderFilePresenter.onSubscribeEvent
        // checks, so the chosen target is delivered back to the presenter, which does the copy.
        args.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 3);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", canEditBinder());
        Parcelable vo = getArguments().getParcelable("UserBinderVO");
        args.putParcelable("UserBinderVO", vo);

        // Users who may copy to another binder first pick a binder; otherwise the folder selector
        // opens at once, with the jump flag set.
        if(presenter!=null && presenter.canCopyMoveToAnotherBinder()) {
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        }else{
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectFilesFragment.class.getName(), args, SelectFilesFragment.TAG);
        }
    }

    @Override
    protected void sendMessage() {
        // The input text is always treated as an edit of the selected feed through
        // submitCommentEdit.
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        submitCommentEdit(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Works out the action bar's visibility again on resume, with the same rule as
        // hideLoading.
        if (actionBar != null && !shouldShowBaseInfo()) {
            actionBar.setVisibility(canEditBinder() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only detaches the view here, so the presenter lives until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Cleans up the presenter's interactors and drops the reference, so later callbacks
            // find it null.
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    protected FileDetailsViewHolder createViewModel() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.layout_file_details, null, false);
        FileDetailsViewHolder viewModel = new FileDetailsViewHolder(getContext(), root, this, this);
        viewModel.setShowBaseInfo(shouldShowBaseInfo());
        viewModel.setListener2(this);
        if (isHalfScreen) {
            viewModel.hideTodoOption();
        }
        return viewModel;
    }

    @Override
    protected FileSharePresenter createPresenter() {
        // deleteReply and submitCommentEdit cast to this type.
        return new BinderFilePresenter();
    }
}
