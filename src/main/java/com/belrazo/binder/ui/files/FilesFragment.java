package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.StorageLauncher;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The binder's Files tab (tab 1 of the binder screen, or a page of its own from the chat): the
 * folders and files of the binder given as "UserBinderVO", one folder at a time. A folder opens
 * in place (back returns to its parent), a file opens in the page viewer, and files picked from
 * the device's storage are uploaded into the folder shown.
 */
public class FilesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "FilesFragment";
    private static final int REQUEST_PICK_FILES = 132;

    private final Deque<BinderFolder> path = new ArrayDeque<>();
    private final List<EntityBase> items = new ArrayList<>();
    private Board board;
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private Button addButton;
    private boolean expanded = true;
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
                addFromLocalStorage();
            }
        });
        root.addView(addButton);
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploader != null) {
            uploader.cleanup();
            uploader = null;
        }
    }

    /** The folder shown: null for the binder's top level. */
    BinderFolder getCurrentFolder() {
        return path.peek();
    }

    /** The folders, then the files, of the folder shown. */
    void reload() {
        items.clear();
        if (board != null) {
            BinderFolder folder = new BinderFolder();
            folder.setObjectId(board.getObjectId());
            folder.setId(getCurrentFolder() == null ? "" : getCurrentFolder().getId());
            items.addAll(folder.getSubFolders());
            items.addAll(folder.getFiles());
        }
        if (adapter != null) {
            adapter.clear();
            for (EntityBase item : items) {
                adapter.add(item instanceof BinderFolder ? ((BinderFolder) item).getName() + "/" : ((BinderFile) item).getName());
            }
            adapter.notifyDataSetChanged();
        }
        if (titleView != null) {
            titleView.setText(getCurrentFolder() == null ? getString(R.string.Files) : getCurrentFolder().getName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= items.size()) {
            return;
        }
        EntityBase item = items.get(position);
        if (item instanceof BinderFolder) {
            path.push((BinderFolder) item);
            reload();
        } else {
            ActivityNavigator.navigateToPageView2(getActivity(), board, item);
        }
    }

    /**
     * Back closes the folder shown (its parent is shown); false at the top level, where back is the
     * binder screen's.
     */
    public boolean handleBack() {
        if (path.isEmpty()) {
            return false;
        }
        path.pop();
        reload();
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
                    reload();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "upload: code={}, message={}", errorCode, message);
                    showError(message);
                }
            });
        }
    }
}
