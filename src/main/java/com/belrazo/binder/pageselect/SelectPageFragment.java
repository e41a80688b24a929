/*
 * Hosts the page picker grid. onCreate builds the Board from the "binder_id" argument, the adapter
 * and a SelectFolderPresenter. onViewCreated then sets up the grid and attaches the presenter. The
 * presenter calls showContent, which rebuilds the adapter from the two lists. Folder clicks and
 * Back go through openFolder, which updates this fragment's folder and the presenter's together.
 * Page taps reach onPreview through PageGridAdapter.PreviewListener.
 */
package com.belrazo.binder.pageselect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Lets the user browse a binder's folders and pick a page; picking posts it with the picker's
 * "action_id" and finishes the activity with the page's URL. Back walks up one folder, and Cancel
 * dismisses.
 */
public class SelectPageFragment extends BasePresenterFragment<SelectPagePresenter> implements
        SelectPageView, ActionBarProvider, View.OnClickListener,
        PageGridAdapter.PreviewListener, FileAdapter.FileItemListener {

    private final static String TAG = SelectPageFragment.class.getSimpleName();
    private ActionBarView actionBarView;
    /**
     * Carries only the object id from the "binder_id" argument; stays null when the argument is
     * missing.
     */
    private Board binder;

    /**
     * Mirrors the folder the presenter is showing; null counts as the top level, where Back leaves
     * the screen.
     */
    private BinderFolder folder = null;

    private RecyclerView recyclerView;

    private PageGridAdapter adapter;

    /**
     * Only set once the action bar config's configure method runs.
     */
    private boolean selectMode;

    /**
     * Without a binder nothing changes, neither this folder nor the presenter's.
     */
    private void openFolder(BinderFolder folder) {
        if (null == binder) {
            return;
        }

        this.folder = folder;
        presenter.onFolderSelected(folder);
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean selectMode) {

        // The returned config stores selectMode and the bar view only when configure is called,
        // not when it is created.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView view) {
                view.setTitle(R.string.Select_Page);
                SelectPageFragment.this.selectMode = selectMode;
                SelectPageFragment.this.actionBarView = view;

                view.setLeftButtonText(R.string.Back);
                view.setRightButtonText(R.string.Cancel);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean selectMode) {
        return createActionBarConfig(selectMode);
    }

    @Override
    public void onFileCellSelected(int position) {

    }

    @Override
    public void onFileCellChecked(View v, int position, long id, boolean isChecked) {

    }

    @Override
    public void onFileCellLongClick(View view, int position, long id) {

    }

    /**
     * positionId is the adapter position. Only folder items act here; the cast relies on folder
     * items holding a BinderFolder.
     */
    @Override
    public void onFileCellClick(View v, int positionId, long id) {
        Log.d(TAG, "onFileCellClick() begin");

        if (null == adapter)
            return;

        FileItem item = adapter.getItem(positionId);
        if (null != item) {
            if (item.isFolder()) {
                final BinderFolder folder = (BinderFolder) (item.getEntity());
                openFolder(folder);
            }
        }

        Log.d(TAG, "onFileCellClick() end");
    }

    @Override
    public void onPreview(FileItem item) {
        Log.d(TAG, "onPreviewClick()");
        Intent intent = new Intent();
        if (item != null) {
            String url = item.getUrl();
            // A null or empty URL leaves the intent without data or cover image, but the payload
            // below is still posted.
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
                intent.putExtra("binder_cover_image", item.getCoverImage());
            }
            // Handed to the picker's caller under its "action_id", as the files picker does.
            ActionPayload message = new ActionPayload(Collections.singletonList(item),
                    getArguments().getInt("action_id"));
            message.setData(getArguments());
            message.setExtras(getArguments());
            EventBus.getDefault().post(message);
        }

        // The activity finishes with RESULT_OK even when item was null and the intent is empty.
        int resultCode = Activity.RESULT_OK;
        UiUtils.setResultAndFinish(getActivity(), resultCode, intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onFileCellThumbnailClick(View v, int positionId, long id) {

    }

    /**
     * Only the ids btn_left_text and btn_right_text are handled; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_left_text) {
            if (null != folder) {
                // If getParent returns null, folder becomes null, so the next Back leaves the
                // screen.
                final BinderFolder parent = folder.getParent();
                openFolder(parent);
            } else {
                UiUtils.navigateBack(getActivity());
            }
        } else if (viewId == R.id.btn_right_text) {
            UiUtils.finishActivity(getActivity());
        }

    }

    @Override
    public void onFileCellUnselected(int positionId) {

    }

    @Override
    public void onFileCellMoreClick(View v, int positionId, long id) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        final String binderId;
        // The null default means a missing argument leaves binder null.
        binderId = args.getString("binder_id", null);

        if (null != binderId) {
            binder = new Board();
            binder.setObjectId(binderId);
        }

        adapter = new PageGridAdapter(this, this);

        presenter = new SelectFolderPresenter();
        // setBinder must precede attachView in onViewCreated, which uses the interactor and binder
        // id it creates.
        presenter.setBinder(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_page, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The column count comes from the pages_thumb_grid_columns integer resource.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.pages_thumb_grid_columns));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the whole row
                if (null == adapter || adapter.isHeader(position)) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Attached last, after the adapter is set, so a refresh reaches a ready grid.
        presenter.attachView(this);
    }

    @Override
    public void showContent(List<BinderFolder> folders, List<BinderFile> files) {
        if (null != adapter) {
            adapter.clearItems();
            if (null != folders) {
                for (BinderFolder folder : folders) {
                    adapter.addFolder(folder);
                }
            }
            if (null != files) {
                for (BinderFile file : files) {
                    adapter.addFile(file);
                }
            }
            adapter.sortItems();
        }
    }

}
