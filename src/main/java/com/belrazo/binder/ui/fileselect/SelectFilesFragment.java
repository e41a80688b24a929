/*
 * Screen that lets the user pick a destination folder inside a board for the operation named by
 * the "action_type" argument. onCreate reads the arguments, building and initializing the
 * presenter with the board id, and creates the adapter. onViewCreated wires the list and buttons,
 * then attaches the view so the presenter can fill the list through showItems and addFolders.
 * Tapping a folder row records it and forwards it to the presenter, and the Back button walks up
 * through getParent before leaving. The action button confirms through the presenter and finishes
 * with RESULT_OK, and Cancel finishes with RESULT_CANCELED.
 */
package com.belrazo.binder.ui.fileselect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.files.pageselect.FilesAdapter.FileItemListener;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DividerDecoration;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

public class SelectFilesFragment extends BasePresenterFragment<SelectFilesPresenter> implements SelectFilesView,
        ActionBarProvider, View.OnClickListener, FileItemListener, DividerDecoration.DividerListener,
        CommonDialog.DialogListener {
    public static final String TAG = SelectFilesFragment.class.getName();

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private Button createFolderButton;
    private Button actionButton;
    private TextView emptyView;

    /**
     * Created when the fragment is constructed, so it posts to the thread that built the fragment.
     */
    private Handler handler = new Handler();
    /**
     * The folder currently opened; null means nothing has been entered yet, which decides what the
     * Back button does in onClick.
     */
    private BinderFolder selectedFolder = null;

    // whether this screen was opened directly for folder selection.
    private boolean jumpToSelectFolder = false;

    /**
     * Registered in onCreate and removed in onDestroy; its onChanged does nothing.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created here only when the arguments carry a UserBinderVO, so later
        // calls check it for null before using it.
        if (getArguments() != null) {
            jumpToSelectFolder = getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                UserBinder userBinder = binderVO.toUserBinder();
                Board board = new Board();
                board.setObjectId(userBinder.getBoardId());
                // The "lazy_unload_board" flag defaults to false when absent and goes to the
                // presenter's constructor; the board is built only with the binder's board id.
                presenter = new SelectFilesPresenterImpl(
                        getArguments().getBoolean("lazy_unload_board", false));
                presenter.initialize(board);
            }
        }

        // The adapter is built here, before onViewCreated uses it, and its listener is this
        // fragment, so row clicks arrive in onItemClick.
        adapter = new FileListAdapter(this);
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onDestroy() {
        // Guarded because onDestroy can run on an instance whose adapter was never created.
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The empty-state text starts hidden, and no other code here shows it.
        emptyView.setVisibility(View.GONE);
        createFolderButton = (Button) view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);
        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        // Each copy variant shows "Copy here" and each move variant shows "Move here", while save
        // and snap actions show "Save". The button's tag holds the action string. Any other value,
        // including a missing argument, hides the button.
        String actionType = getActionType();
        if ("action_copy".equals(actionType) || "action_copy_pages".equals(actionType)
                || "action_copy_feed_resource".equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if ("action_move_files".equals(actionType)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if ("action_move_pages".equals(actionType)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if ("action_save".equals(actionType) || "action_snap_screen".equals(actionType)
                || "action_snap_page".equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerDecoration itemDecoration = new DividerDecoration(getActivity(), null);
        itemDecoration.setDividerListener(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Puts the list in normal mode before attaching it; the adapter returns early if it is
        // already there.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);

        // Attaching comes after every view field is assigned, because showItems and addFolders use
        // the buttons and adapter.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean landscape) {
        // The left slot reads Back and is hidden from the start when the screen was opened
        // directly for folder selection; the right slot reads Cancel.
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_Folder);
                actionBarView.setLeftText(R.string.Back);
                if (jumpToSelectFolder) {
                    actionBarView.hideBackButton();
                }
                actionBarView.setRightText(R.string.Cancel);
            }

        };
    }

    /**
     * Does nothing unless the host is an MXStackActivity, since only that type exposes the action
     * bar view used here.
     */
    private void updateToolbarBack(boolean visible) {
        FragmentActivity currentActivity = getActivity();
        if (!(currentActivity instanceof MXStackActivity)) {
            return;
        }

        if (!visible) {
            ((MXStackActivity) currentActivity).getActionBarView().hideBackButton();
        } else {
            ((MXStackActivity) currentActivity).getActionBarView().showBackButton();
        }
    }

    /**
     * Returns null when there are no arguments, which onViewCreated treats as an unknown action
     * and hides the button.
     */
    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("action_type");
    }

    /**
     * Rebuilds the binder from the arguments on each call and returns null when no UserBinderVO
     * was wrapped.
     */
    private UserBinder getUserBinder() {
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    /**
     * Acts only on the create-folder dialog, finding its text field in the dialog's shown view to
     * release the keyboard.
     */
    private void hideKeyboard(CommonDialog dialog) {
        if ("create_folder_dlg".equals(dialog.getTag())) {
            EditText name = (EditText) dialog.getDialog().findViewById(R.id.editText);
            AppUtils.hideKeyboard(getActivity(), name);
        }
    }

    /**
     * The cast to BinderFolder depends on onItemClick passing only items whose isFolder is true.
     */
    private void onFolderItemSelected(FileItem item) {
        if (item != null) {
            BinderFolder selectedFolder = (BinderFolder) item.getEntity();
            setSelectedFolder(selectedFolder);
        }
    }

    /**
     * The fragment supplies the dialog body through getView and handles both buttons. The dialog
     * cannot be cancelled, so only Done or Cancel close it. The tag "create_folder_dlg" ties
     * getView, onClickPositive and hideKeyboard to this dialog.
     */
    private void showCreateFolderDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setCancelable(false);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, "create_folder_dlg");
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, long id) {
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
    public void onItemClick(View itemView, int position, long id) {
        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (item.isFolder()) {
            this.onFolderItemSelected(item);
        }
    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void onPositionSelected(int position) {

    }

    @Override
    public void onFolderUpdated(BinderFolder folder) {

    }

    @Override
    public void onFolderChanged(BinderFolder oldFolder, BinderFolder newFolder) {

    }

    @Override
    public void showItems(List<BinderFolder> folders, List<BinderFile> files) {
        createFolderButton.setEnabled(true);
        actionButton.setEnabled(true);
        if (adapter != null) {
            adapter.clear();

            if (folders != null) {
                for (BinderFolder f : folders) {
                    adapter.addFolder(f);
                }
            }

            if (files != null) {
                for (BinderFile f : files) {
                    adapter.addFile(f);
                }
            }

            adapter.sortItems();
        }
    }

    @Override
    public void addFolders(List<BinderFolder> folders) {
        if (folders == null || adapter == null) {
            return;
        }

        for (BinderFolder folder : folders) {
            if (folder == null) {
                continue;
            }

            adapter.addFolder(folder);
            adapter.sortItems();
        }

    }

    @Override
    public void setSelectedFolder(BinderFolder selectedFolder) {
        if (presenter != null) {
            this.selectedFolder = selectedFolder;
            presenter.selectFolder(selectedFolder);
        }

        // update toolbar back button's visibility.
        if (jumpToSelectFolder) {
            if (selectedFolder != null) {
                updateToolbarBack(true);
            } else {
                updateToolbarBack(false);
            }
        }
    }

    @Override
    public View getView(CommonDialog dialog) {
        if ("create_folder_dlg".equals(dialog.getTag())) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_create_folder, null);
            EditText name = (EditText) view.findViewById(R.id.editText);
            name.setHint(R.string.Enter_Folder_Name);
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveEnabled(true);
                    } else {
                        dialog.setPositiveEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Back first moves up to the parent of the opened folder. With no folder open, the normal
        // flow navigates back and the direct folder-selection flow finishes the activity.
        if (i == R.id.btn_left_text) {
            if (selectedFolder != null) {
                setSelectedFolder(selectedFolder.getParent());
            } else {
                if (!jumpToSelectFolder) {
                    UiUtils.navigateBack(getActivity());
                } else {
                    UiUtils.finishActivity(getActivity());
                }
            }

        } else if (i == R.id.btn_action) {
            // The selection is confirmed through the presenter with the binder and the original
            // arguments. The activity then finishes with RESULT_OK even when no presenter exists.
            if (presenter != null) {
                presenter.onSelectionConfirmed(getUserBinder(), getArguments());
            }
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        } else if (i == R.id.btn_create_new_folder) {
            this.showCreateFolderDialog();

        } else if (i == R.id.btn_right_text) { // cancel
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);

        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);
        hideKeyboard(dialog);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // The name is passed as typed, untrimmed, and only when non-empty and a presenter exists;
        // the keyboard is released either way.
        if ("create_folder_dlg".equals(dialog.getTag())) {
            EditText name = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String fileName = name.getText().toString();
            if (!TextUtils.isEmpty(fileName) && presenter != null) {
                presenter.createFolder(fileName);
            }
            AppUtils.hideKeyboard(getActivity(), name);
        }
    }
}
