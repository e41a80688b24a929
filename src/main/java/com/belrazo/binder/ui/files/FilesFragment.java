package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.files.pageselect.FilesAdapter;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.StorageLauncher;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The binder's Files tab (tab 1 of the binder screen, or a page of its own from the chat): the
 * folders and files of the binder given as "UserBinderVO", one folder at a time, through
 * BinderFilesPresenter and FileListAdapter. A folder opens in place (back returns to its parent),
 * a file opens in the page viewer; a row's context menu renames, deletes, shares, copies or moves
 * it (copy and move pick the target folder in SelectFilesFragment); files picked from the device's
 * storage are uploaded into the folder shown. A signature file opens in its signature viewer.
 */
public class FilesFragment extends BasePresenterFragment<FileListPresenter>
        implements FileListView, FilesAdapter.FileItemListener, View.OnCreateContextMenuListener {
    private static final String TAG = "FilesFragment";
    private static final int REQUEST_PICK_FILES = 132;
    static final int MENU_RENAME = 2;
    static final int MENU_DELETE = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_COPY = 5;
    static final int MENU_MOVE = 6;
    static final int MENU_SELECT = 7;

    private Board board;
    private FileListAdapter adapter;
    private TextView titleView;
    private Button addButton;
    private boolean expanded = true;
    private int menuPosition = -1;
    private ChatFileInteractor uploader;

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("UserBinderVO")) {
            UserBinderVO binderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
            if (binderVO != null) {
                board = binderVO.toUserBinder().getInnerBoard();
            }
        }
        adapter = new FileListAdapter(this, this, true);
        if (board != null) {
            presenter = new BinderFilesPresenter();
            presenter.initialize(board);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(inflater.getContext());
        titleView.setText(R.string.Files);
        root.addView(titleView);
        addButton = new Button(inflater.getContext());
        addButton.setText(R.string.Add);
        addButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attach sheet from the files tab: its entries go to the folder shown.
                FileImportFragment sheet = FileImportFragment.newInstance(
                        (FileImportFragment.Callback) getParentFragment(), board.getObjectId(), true);
                sheet.getArguments().putString("REQUEST_FROM", "FILES");
                sheet.setBinderFolder(getCurrentFolder());
                sheet.show(getChildFragmentManager(), "FileImportFragment");
            }
        });
        root.addView(addButton);
        Button newFolderButton = new Button(inflater.getContext());
        newFolderButton.setText(R.string.New_Folder);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askName(R.string.Folder_Name, null, new NameListener() {
                    @Override
                    public void onName(String name) {
                        createFolder(name);
                    }
                });
            }
        });
        root.addView(newFolderButton);
        RecyclerView listView = new RecyclerView(inflater.getContext());
        listView.setId(R.id.recyclerView);
        listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mRootView = root;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploader != null) {
            uploader.cleanup();
            uploader = null;
        }
    }

    FileListAdapter getAdapter() {
        return adapter;
    }

    /** The folder shown: null for the binder's top level. */
    BinderFolder getCurrentFolder() {
        return presenter instanceof FileItemHolder ? ((FileItemHolder) presenter).getFolder() : null;
    }

    /**
     * Back leaves selection mode, else closes the folder shown (its parent is shown); false at the
     * top level, where back is the binder screen's.
     */
    public boolean handleBack() {
        if (adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            return true;
        }
        if (presenter == null || getCurrentFolder() == null) {
            return false;
        }
        if (getCurrentFolder().isSignFolder()) {
            presenter.openFolder(null);
        } else {
            presenter.loadFiles();
        }
        return true;
    }

    /** The binder screen expanded (controls shown) or collapsed its header. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (addButton != null) {
            addButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    /** Picks files from the device's storage; they are uploaded into the folder shown. */
    public void addFromLocalStorage() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermission(activity, 20150, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                StorageLauncher.pickFiles(FilesFragment.this, REQUEST_PICK_FILES, false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FILES || resultCode != Activity.RESULT_OK || board == null) {
            return;
        }
        List<Uri> uris = FileUtils2.getUrisFromIntent(data);
        if (uris == null || uris.isEmpty()) {
            return;
        }
        if (uploader == null) {
            uploader = new ChatFileInteractor();
            uploader.removeMessage(board);
        }
        for (Uri uri : uris) {
            uploader.sendAttachment(getCurrentFolder(), uri, uri.getLastPathSegment(), false, null, new ResultCallback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile result) {
                    Log.d(TAG, "uploaded {}", result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "upload: code={}, message={}", errorCode, message);
                    showError(message);
                }
            });
        }
    }

    // ---- folder and file operations (each goes to the presenter member that does it)

    void createFolder(String name) {
        presenter.createFolder(name);
    }

    /** Deletes the folder when nothing is in it (the presenter tells otherwise). */
    void deleteFolder(BinderFolder folder) {
        presenter.deleteFolder2(folder);
    }

    void renameFolder(BinderFolder folder, String name) {
        presenter.moveFolder(folder, name);
    }

    /** name: without the extension, which the presenter keeps. */
    void renameFile(BinderFile file, String name) {
        presenter.renameFile2(file, name);
    }

    /** Deletes the files (a signature file's signing request is removed). */
    void deleteFiles(List<BinderFile> files) {
        presenter.copyFiles(files);
    }

    /** Asks for the public links of the files; showMessage shares them. */
    void shareFiles(List<BinderFile> files) {
        presenter.deleteFiles3(files);
    }

    void shareFolder(BinderFolder folder) {
        presenter.renameFolder2(folder);
    }

    /**
     * Keeps the files to copy (or move) and opens the folder picker on this binder; the picked
     * folder comes back to the presenter as action 125 (copy) or 126 (move).
     */
    void pickTargetFolder(List<BinderFile> files, boolean move) {
        if (move) {
            presenter.exportFiles(files);
        } else {
            presenter.downloadFiles(files);
        }
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        args.putString("action_type", move ? "action_move_files" : "action_copy");
        args.putInt("action_id", move ? 126 : 125);
        args.putInt("action_module", 5);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectFilesFragment.class.getName(),
                args, SelectFilesFragment.TAG);
    }

    // ---- rows

    @Override
    public void onItemClick(View itemView, int position, long id) {
        FileItem item = adapter.getItemAt(position);
        if (item == null || presenter == null) {
            return;
        }
        if (item.isSignatureFolder()) {
            BinderFolder signFolder = new BinderFolder();
            signFolder.setObjectId(board.getObjectId());
            signFolder.setId("sign_folder");
            presenter.openFolder(signFolder);
        } else if (item.isTopLevelFolder()) {
            presenter.openFolder(null);
        } else if (item.getEntity() instanceof BinderFolder) {
            presenter.openFolder((BinderFolder) item.getEntity());
        } else if (item.getEntity() instanceof SignatureFile) {
            ActivityNavigator.navigateToViewSignatureFile(getActivity(), board, (SignatureFile) item.getEntity(), false);
        } else if (item.getEntity() != null) {
            ActivityNavigator.navigateToPageView2(getActivity(), board, item.getEntity());
        }
    }

    /**
     * A long press opens the row's context menu (the press is not consumed).
     */
    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, long id) {
        menuPosition = position;
        return false;
    }

    @Override
    public void onItemSelectionChanged(View itemView, int position, long id, boolean selected) {
    }

    @Override
    public void onItemDoubleClick(View itemView, int position, long id) {
    }

    @Override
    public void onItemDetailClick(View itemView, int position, long id) {
    }

    @Override
    public void onItemTouched(View itemView, int position, long id) {
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void onPositionSelected(int position) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        FileItem item = adapter.getItemAt(menuPosition);
        if (item == null || item.getEntity() == null || presenter == null || presenter.isReadOnly()) {
            return;
        }
        menu.add(0, MENU_RENAME, 0, R.string.Edit);
        menu.add(0, MENU_DELETE, 0, R.string.Delete);
        menu.add(0, MENU_SHARE, 0, R.string.Share);
        if (item.getEntity() instanceof BinderFile) {
            menu.add(0, MENU_COPY, 0, R.string.Copy_to);
            menu.add(0, MENU_MOVE, 0, R.string.Move_to);
            menu.add(0, MENU_SELECT, 0, R.string.Select);
        }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onMenuAction(menuItem.getItemId(), menuPosition);
                }
            });
        }
    }

    /**
     * Runs a context menu action on the row at the position; the checked files instead when the
     * list is in selection mode and files are checked. Select checks the row.
     */
    boolean onMenuAction(int action, int position) {
        FileItem item = adapter.getItemAt(position);
        if (item == null || item.getEntity() == null) {
            return false;
        }
        final EntityBase entity = item.getEntity();
        List<BinderFile> files = !adapter.getSelectedFiles().isEmpty() ? adapter.getSelectedFiles()
                : entity instanceof BinderFile ? Collections.singletonList((BinderFile) entity) : new ArrayList<BinderFile>();
        switch (action) {
            case MENU_RENAME:
                askName(R.string.Edit, item.getName(), new NameListener() {
                    @Override
                    public void onName(String name) {
                        if (entity instanceof BinderFolder) {
                            renameFolder((BinderFolder) entity, name);
                        } else if (entity instanceof BinderFile) {
                            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                            renameFile((BinderFile) entity, base);
                        }
                    }
                });
                return true;
            case MENU_DELETE:
                if (entity instanceof BinderFolder) {
                    deleteFolder((BinderFolder) entity);
                } else {
                    deleteFiles(files);
                }
                adapter.setSelectionMode(false);
                return true;
            case MENU_SHARE:
                if (entity instanceof BinderFolder) {
                    shareFolder((BinderFolder) entity);
                } else {
                    shareFiles(files);
                }
                return true;
            case MENU_COPY:
            case MENU_MOVE:
                pickTargetFolder(new ArrayList<>(files), action == MENU_MOVE);
                adapter.setSelectionMode(false);
                return true;
            case MENU_SELECT:
                FileViewHolder row = (FileViewHolder) ((RecyclerView) mRootView.findViewById(R.id.recyclerView))
                        .findViewHolderForAdapterPosition(position);
                row.selectionModel.setSelected(position, row.getItemId(), true);
                adapter.setSelectionMode(true);
                return true;
            default:
                return false;
        }
    }

    private interface NameListener {
        void onName(String name);
    }

    private void askName(int title, String name, final NameListener listener) {
        if (getActivity() == null) {
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.Enter_Folder_Name);
        input.setText(name);
        new TintedAlertDialogBuilder(getActivity())
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            listener.onName(text);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private void share(String link) {
        if (getActivity() == null || TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(intent, getString(R.string.Share)));
    }

    private void updateTitle() {
        if (titleView == null) {
            return;
        }
        BinderFolder folder = getCurrentFolder();
        if (folder == null) {
            titleView.setText(R.string.Files);
        } else if (folder.isSignFolder()) {
            titleView.setText(R.string.Signature_Files);
        } else {
            titleView.setText(folder.getName());
        }
    }

    private boolean isListed(EntityBase entity) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAt(i).matches(entity)) {
                return true;
            }
        }
        return false;
    }

    // ---- FileListView: what the presenter tells (the names say where each comes from)

    /** A public link is ready (title: its view URL): it is shared. */
    @Override
    public <T> void showMessage(T ctx, String title, String message, String btnLabel) {
        share(title);
    }

    @Override
    public void showError(int errCode, String hint) {
        showError(TextUtils.isEmpty(hint) ? getString(R.string.Something_went_wrong) : hint);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showItems(List<BinderFolder> folders, List<BinderFile> files, boolean showSignatureFolder,
                          boolean isMySignTurn, long latestUpdatedTime) {
        adapter.setItems(folders, files, showSignatureFolder, isMySignTurn, latestUpdatedTime);
        updateTitle();
    }

    /** The binder's members: the list shows nothing of them. */
    @Override
    public void onEntitiesLoaded(List<Member> entities) {
    }

    /** An entry of the Add sheet was picked (the sheet's ActionPayload 120 from FILES): the sheet closes. */
    @Override
    public void onRefreshDone() {
        FileImportFragment sheet = (FileImportFragment) getChildFragmentManager().findFragmentByTag("FileImportFragment");
        if (sheet != null) {
            sheet.dismiss();
        }
    }

    @Override
    public void setSelectionEnabled(boolean selectionEnabled) {
        adapter.setSelectable(selectionEnabled);
    }

    /** The binder started loading, or members joined: the list follows through showItems. */
    @Override
    public void onShareStarted() {
    }

    /** The file being declined is gone: the list is shown again. */
    @Override
    public void onShareDone() {
        presenter.refreshList();
    }

    /** A public link could not be made. */
    @Override
    public <T> void showResult(T ctx, int suc, String message) {
        showError(suc, message);
    }

    /** Files of the folder shown changed (or came into it). */
    @Override
    public void onFilesDeleted(List<BinderFile> files) {
        for (BinderFile file : files) {
            if (!isListed(file)) {
                adapter.addFile(file);
            }
        }
        adapter.sortItems();
    }

    /** Sub folders of the folder shown changed (or came into it). */
    @Override
    public void onFoldersDeleted(List<BinderFolder> folders) {
        for (BinderFolder folder : folders) {
            if (!isListed(folder)) {
                adapter.addFolder(folder);
            }
        }
        adapter.sortItems();
    }

    /** The open folder changed. */
    @Override
    public void onDownloadStarted() {
        updateTitle();
    }

    /** Files were deleted. */
    @Override
    public void onFilesExported(List<BinderFile> files) {
        for (BinderFile file : files) {
            adapter.onEntityRemoved(file);
        }
        adapter.sortItems();
    }

    @Override
    public void onSelectionCleared() {
        adapter.setSelectionMode(false);
    }

    /** Pages came into files of the list: their rows are shown again. */
    @Override
    public void onPagesLoaded(List<Page> pages) {
        adapter.sortItems();
    }

    @Override
    public void onFoldersMoved(BinderFolder oldFolder, BinderFolder newFolder) {
        updateTitle();
    }

    /** A short link to the file is ready: it is shared. */
    @Override
    public void onFileRenamed(String file, String newName, BinderFile binderFile) {
        share(file);
    }

    /** Files were added to the folder shown. */
    @Override
    public void onFilesCopied(List<BinderFile> files) {
        onFilesDeleted(files);
    }

    /** The copy failed. */
    @Override
    public void onUploadStarted() {
        showError(getString(R.string.Failed_to_copy));
    }

    /** Folders were deleted. */
    @Override
    public void onFoldersCopied(List<BinderFolder> folders) {
        for (BinderFolder folder : folders) {
            adapter.onEntityRemoved(folder);
        }
        adapter.sortItems();
    }

    /** Sub folders were added to the folder shown. */
    @Override
    public void onFoldersLoaded(List<BinderFolder> folders) {
        onFoldersDeleted(folders);
    }

    /** The signature files folder was opened (null: left). */
    @Override
    public void onFolderRenamed(BinderFolder newFolder) {
        updateTitle();
    }

    /** The folder shown is now this one. */
    @Override
    public void onFolderCreated(BinderFolder newFolder) {
        updateTitle();
    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> list) {
    }

    /** The files were copied into the binder. */
    @Override
    public void onSignatureDeleted(UserBinder b) {
        showError(getString(R.string.Copied_Successfully));
    }

    /** The folder was not deleted: it holds files. */
    @Override
    public void onSignatureSaved() {
        showError(getString(R.string.Only_an_empty_folder_can_be_deleted));
    }

    /** The binder's bots: the list shows nothing of them. */
    @Override
    public void onEntitiesAttached(List<Bot> entities) {
    }

    /** The files were moved into the binder. */
    @Override
    public void onSignatureCreated(UserBinder binder) {
        presenter.refreshList();
    }

    @Override
    public void onFilesMoveFailed() {
        showError(getString(R.string.Failed_to_move));
    }
}
