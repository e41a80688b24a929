/*
 * Builds a file browser over one binder. onCreate makes the presenter from the binder id, and
 * onViewCreated wires the Import button and the list, then attaches the fragment as the view. The
 * presenter answers each folder request through showContent. Two pieces of state are shared:
 * folder decides what Back does, and selectedItems decides what Import sends; selectedItems is
 * reset whenever new content is shown.
 */
package com.belrazo.binder.pageselect;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.files.pageselect.FilesAdapter.FileItemListener;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.fileselect.FileListAdapter;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks files of the binder chosen in SelectBinderFragment ("binder_id"): folders open, files are
 * checked, and Import hands the checked files on with the picker's arguments (its "action_id"),
 * then closes. Back walks up one folder, and at the top level returns to the binder list.
 */
public class FolderFilesFragment extends BasePresenterFragment<FolderFilesController> implements FolderFilesView,
        ActionBarProvider, View.OnClickListener, FileItemListener {
    private static final String TAG = FolderFilesFragment.class.getSimpleName();

    private FileListAdapter adapter;
    private Button importButton;
    private BinderFolder folder = null;
    private final List<FileItem> selectedItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binder carries only its object id from the arguments, and the presenter is
        // initialized with it once per fragment instance, before any view is attached.
        Board binder = new Board();
        binder.setObjectId(getArguments().getString("binder_id"));
        adapter = new FileListAdapter(this);
        presenter = new FolderFilesPresenter();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_create_new_folder).setVisibility(View.GONE);
        importButton = (Button) view.findViewById(R.id.btn_action);
        importButton.setText(R.string.Import);
        // Stays disabled until at least one file is checked, as tracked in onItemSelectionChanged.
        importButton.setEnabled(false);
        importButton.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Files toggle their selection on a tap; folders are reported as clicks.
        adapter.setSelectionMode(true);
        recyclerView.setAdapter(adapter);
        // Attached last, so showContent can only arrive once the adapter is on the list and
        // importButton exists; showContent uses importButton without a null check.
        presenter.attachView(this);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean landscape) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Files);
                actionBarView.setLeftText(R.string.Back);
                actionBarView.setRightButtonText(R.string.Cancel);
            }
        };
    }

    @Override
    public void showContent(List<BinderFolder> folders, List<BinderFile> files) {
        // The new items replace the old ones, so checks made in the previous folder are dropped
        // with them and Import is disabled again; for example, checking two files and then opening
        // a sub folder leaves nothing to import.
        adapter.clear();
        selectedItems.clear();
        importButton.setEnabled(false);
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
        // Sorted once after both loops rather than on each insert; either list may be null,
        // meaning no items of that kind.
        adapter.sortItems();
    }

    private void openFolder(BinderFolder folder) {
        Log.d(TAG, "openFolder: {}", folder);
        // Set before the request so Back already knows the folder now shown; null marks the
        // binder's top level.
        this.folder = folder;
        presenter.onFolderSelected(folder);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_action) {
            // A copy is handed on, so a later clearing of selectedItems by showContent can't
            // change what the presenter received, and the arguments carry the action_id. The
            // activity is finished as soon as the call returns.
            presenter.onActionSelected(new ArrayList<>(selectedItems), getArguments());
            UiUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_left_text) {
            // Back opens the parent of the current folder; once folder is null, the next Back is
            // passed to the activity.
            if (folder != null) {
                openFolder(folder.getParent());
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.btn_right_text) {
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onItemClick(View itemView, int position, long id) {
        FileItem item = adapter.getItem(position);
        // Only folders react to a tap here; files are picked through the selection callback
        // because selection mode is on.
        if (item.isFolder()) {
            openFolder((BinderFolder) item.getEntity());
        }
    }

    @Override
    public void onItemSelectionChanged(View itemView, int position, long id, boolean selected) {
        FileItem item = adapter.getItem(position);
        if (selected) {
            // selectedItems follows the checks one by one, and Import is enabled exactly while it
            // is non-empty.
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        importButton.setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, long id) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * The remaining listener callbacks have nothing to do on this screen.
     */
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
}
