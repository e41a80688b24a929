package com.belrazo.binder.ui.flow.file;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.common.tracker.TrackerManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FileSharePresenter;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.List;

public class FileDetailsFragment extends AbsFlowDetailsFragment<FileSharePresenter, BinderFile, FileItemHolder>
    implements FileDetailView, FileItemHolder.ItemActionListener, View.OnClickListener {
    public static final String TAG = FileDetailsFragment.class.getSimpleName();

    /**
     * Used only in onCreateFeedContextMenu, together with canEditBinder, with the delete time
     * taken from chatConfig.
     */
    private boolean hasDeletePermission(long deleteTime) {
        return EntityNames.canDelete(flowItem, deleteTime);
    }

    private void showDeleteDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        String title = BinderAppManager.getResString(R.string.Dlg_title_delete_file);
        String message = BinderAppManager.getResString(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // Only the id and object id go into the dialog arguments, so the confirmation handler
        // works from the dialog's own bundle rather than from flowItem. If flowItem is null the
        // dialog is shown without arguments, and confirming it deletes nothing.
        BinderFile file = super.flowItem;
        if (file != null) {
            Bundle bundle = new Bundle();
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(file.getId());
            fileVO.setObjectId(file.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(fileVO));
            builder.setArguments(bundle);
        }
        // onClickPositive matches this exact tag, so both strings must change together.
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    private void downloadFile() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Once PermissionHelper reports a result for request 20160, the file's action sheet opens.
        // flowItem is checked again because the callback runs later, when the fragment's state may
        // have changed.
        mPermissionHelper.requestPermission(activity, 20160, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (FileDetailsFragment.this.flowItem == null) {
                    return;
                }
                // The cast needs the presenter to implement FileListSource, or it throws
                // ClassCastException.
                FileActions.showActions(FileDetailsFragment.this.getActivity(), (FileListSource) FileDetailsFragment.this.presenter, FileDetailsFragment.this.flowItem,
                        new FileActions.Listener() {
                            @Override
                            public void onPublicViewUrl(String objectId, PageResource pageResource) {
                                // The presenter is set to null in onDestroy, so these hooks can
                                // fire after it is gone and must check first.
                                if (presenter != null) {
                                    presenter.fetchPublicViewUrlForShare(objectId, pageResource);
                                }
                            }

                            @Override
                            public void onPagesPublicViewUrl(String objectId, List<Page> pageList, boolean useNewResource) {
                                if (presenter != null) {
                                    presenter.requestPublicViewUrl2(objectId, pageList, useNewResource);
                                }
                            }
                        });
            }
        });
    }

    private void shareFile() {
        if (presenter != null) {
            // Sharing is started only by handing the current file to the presenter's
            // onEntityLoaded.
            presenter.onEntityLoaded(flowItem);
        }
    }

    private void handleContextItem(MenuItem item) {
        // The caller has already limited item to group 20, and the ids here match those added in
        // onCreateFeedContextMenu.
        switch (item.getItemId()) {
            case 1004: {
                copyToBinder();
                return;
            }
            case 1002: {
                showDeleteDialog();
                return;
            }
            case 1006: {
                downloadFile();
                return;
            }
            case 1005: {
                shareFile();
                return;
            }
            case 1007: {
                List<Page> pages = super.flowItem.getPages();
                // Uses the same first-page-or-null choice as getLinkUrl in the menu builder, so
                // this item exists only when that page yields a link.
                FileUtils.copyAddress(pages != null && !pages.isEmpty() ? pages.get(0) : null);
                return;
            }
            default: {
                return;
            }
        }
    }

    private void copyToBinder() {
        Bundle args = new Bundle();
        // The picker receives the source board and fixed action type, id and module values, and is
        // limited to folders.
        args.putString("sourceBoardId", binder.getObjectId());
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 4);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        // The current binder is offered as a destination only to users who can edit it.
        if (canEditBinder()) {
            args.putBoolean("show_current_binder", true);
        } else {
            args.putBoolean("show_current_binder", false);
        }

        // Throws NullPointerException if the fragment was created without arguments; the
        // UserBinderVO parcelable is passed on as found, null included.
        Bundle arguments = super.getArguments();
        Parcelable binderVO = arguments.getParcelable("UserBinderVO");
        args.putParcelable("UserBinderVO", binderVO);
        // If the presenter allows copying to another binder, the binder picker opens; otherwise
        // the file picker opens with a flag to jump straight to folder selection.
        if (presenter != null && presenter.canCopyMoveToAnotherBinder()) {
            UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectFilesFragment.class.getName(), args, SelectFilesFragment.TAG);
        }
    }

    @Override
    protected void updateBackButton() {
        // When base info is hidden, the back button is hidden as well.
        if (shouldShowBaseInfo()) {
            super.updateBackButton();
        } else {
            actionBar.hideBackButton();
        }
    }

    @Override
    public void showPage(Page page, String objectId, String remoteId, String text) {
        // The tracker is started only when the presenter does not handle the action itself. The
        // singleton is reset and then given its presenter, activity and entity before launch.
        if (presenter != null && !presenter.isSupportedAction(objectId, remoteId, text)) {
            TrackerManager.getInstance().reset();
            TrackerManager.getInstance().setPresenter(presenter);
            TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(page);
            // A page counts as locked when the presenter lists one or more elements for it; pages
            // launch with mode 1.
            boolean isLocked = ((FileListSource) presenter).getElements(page).size() > 0 ? true : false;
            TrackerManager.getInstance().launch(true, isLocked, objectId, 1);
        }
    }

    @Override
    protected void hideTodoControls() {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)) {
            // Half screen drives the inline text and switch. Otherwise the view model takes the
            // state once it and the flow exist (the action bar is set up before the view).
            if (isHalfScreen) {
                if (todoText != null) {
                    todoText.setVisibility((presenter != null && presenter.canShowTodo()) ? View.VISIBLE : View.GONE);
                }
                if (todoSwitch != null) {
                    todoSwitch.setVisibility((presenter != null && presenter.canShowTodo()) ? View.VISIBLE : View.GONE);
                    todoSwitch.setEnabled(canEdit());
                    if (flow != null) {
                        todoSwitch.setChecked(flow.isTodoFlow());
                    }
                }
                // In half screen with base info hidden, only users who can edit the binder see the
                // action bar.
                if (actionBar != null && !shouldShowBaseInfo()) {
                    actionBar.setVisibility(canEditBinder() ? View.VISIBLE : View.GONE);
                }
            } else if (viewModel != null && flow != null) {
                viewModel.setTodoChecked(flow.isTodoFlow());
            }
        } else {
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
    public void showFile(BinderFile file, String objectId, String remoteId, String text) {
        // Same gate and tracker setup as showPage.
        if (presenter != null && !presenter.isSupportedAction(objectId, remoteId, text)) {
            TrackerManager.getInstance().reset();
            TrackerManager.getInstance().setPresenter(presenter);
            TrackerManager.getInstance().setActivity(getActivity());
            TrackerManager.getInstance().setEntity(file);
            if (file instanceof SignatureFile) {
                TrackerManager.getInstance().launch(true, false, objectId, 2);
                return;
            }
            TrackerManager.getInstance().launch(true, FileActions.hasTodos(presenter, file), objectId, 3);
        }
    }

    @Override
    protected FileItemHolder createViewModel() {
        // Inflated with no parent; the holder adds the view and gets this fragment as its
        // listeners.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_file_details, null, false);
        FileItemHolder holder = new FileItemHolder(getContext(), view, this, this);
        holder.setFileInfoVisible(shouldShowBaseInfo());
        holder.setActionListener(this);
        if (isHalfScreen) {
            holder.hideTodoOption();
        }
        return holder;
    }

    @Override
    protected FileSharePresenter createPresenter() {
        // The presenter must also implement FileListSource, because downloadFile and showPage cast
        // it to that type.
        return new FileDetailPresenter();
    }

    @Override
    public void showDownloadError(int errorCode, String errorMsg) {
        // A toast is shown only when reportError returns false for the error.
        if (presenter != null && !presenter.reportError(errorCode, errorMsg)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void showFileUrl(String url, String fileName, BinderFile file) {
        FileActions.openUrl(getActivity(), Uri.parse(url), fileName);
        // The download is logged after the URL has been handed off to be opened.
        ActivityLogHelper.logFileDownloaded(file);
    }

    @Override
    public void onTodoCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        setTodoEnabled(isChecked);
    }

    @Override
    protected void bindActionMenu(View actionMenu) {
        super.bindActionMenu(actionMenu);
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
    public void showPreviewError(int errorCode, String errorMsg) {
    }

    @Override
    public void showLoadError(int errorCode, String errorMsg) {
        // Same rule as showDownloadError, with a message about pages.
        if (presenter != null && !presenter.reportError(errorCode, errorMsg)) {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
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
    public void onClickPositive(CommonDialog dialog) {
        String tag = dialog.getTag();
        // Only the delete confirmation is handled here; any other dialog goes to the superclass.
        if ("delete_file_dlg".equals(tag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Parcelable parcelable = bundle.getParcelable("entity");
                Object entity = Parcels.unwrap(parcelable);
                // The instanceof check also rejects a null result from unwrap.
                if (entity instanceof BinderFileVO) {
                    // The presenter receives a BinderFile that has only its id and object id set.
                    BinderFile file = new BinderFile();
                    BinderFileVO fileVO = (BinderFileVO) entity;
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    if (presenter != null) {
                        presenter.deleteFile2(file);
                    }
                }
            }
        } else {
            super.onClickPositive(dialog);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups are ignored here, and every item still reaches the superclass,
        // whose return value is passed back.
        if (item.getGroupId() == 20) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Setting presenter to null after cleanup makes every later callback here skip its
            // presenter calls through their null checks.
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Only the view is detached; the presenter lives until onDestroy.
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBar != null && !shouldShowBaseInfo()) {
            actionBar.setVisibility(canEditBinder() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPreviewClicked(View itemView, BinderFlow binderFlow, final BinderFile file) {
        if (binderFlow != null) {
            // The page view gets a Board that carries only the flow's binder id.
            Board board = new Board();
            board.setObjectId(flow.getBinderId());
            ActivityNavigator.navigateToPageView2(getContext(), board, file);
        }
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // flowItem must be set before the menu is built.
        List<Page> pages = flowItem.getPages();
        String url = FileUtils.getLinkUrl(pages != null && !pages.isEmpty() ? pages.get(0) : null);
        if (!TextUtils.isEmpty(url)) {
            menu.add(20, 1007, Menu.NONE, getString(R.string.copy_address));
        }
        // Copying is allowed by default; when permissions exist, the conversation's isCopyAllowed
        // decides.
        ConversationPermissions permissions = CoreSdk.getInstance().getPermissions();
        boolean canExport = true;
        if (permissions != null) {
            canExport = CoreSdk.getInstance().getConversationPermissions().isCopyAllowed();
        }
        if (canExport) {
            menu.add(20, 1004, Menu.NONE, getString(R.string.Copy_to));
        }
        boolean canShare = false;
        // Share appears only when the presenter reports that sharing is possible.
        if (presenter != null && presenter.canShare()) {
            canShare = true;
        }
        if (canShare) {
            menu.add(20, 1005, Menu.NONE, getString(R.string.Share));
        }
        // Download needs the meet download flag, the conversation's share permission (when
        // permissions exist) and no link URL; a link file offers copy address instead.
        boolean canDownload = true;
        if (CoreSdk.getInstance().getPermissions() != null) {
            canDownload = CoreSdk.getInstance().getConversationPermissions().isShareAllowed();
        }
        if (MeetFeatureFlags.isDownloadAllowed() && TextUtils.isEmpty(url) && canDownload) {
            menu.add(20, 1006, Menu.NONE, getString(R.string.Download));
        }
        long deleteTime = ConversationUtils.getFileDeleteTime(chatConfig);
        // Delete needs binder edit rights and EntityNames.canDelete with the configured delete
        // time.
        if (canEditBinder() && hasDeletePermission(deleteTime)) {
            menu.add(20, 1002, Menu.NONE, getString(R.string.Delete));
        }
    }
}
