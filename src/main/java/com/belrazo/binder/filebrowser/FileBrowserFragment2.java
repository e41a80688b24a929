/*
 * Shows a cloud-storage folder listing from the registered provider and imports the files the user
 * picks. onAttach builds the FileDownloader from FileBrowserRegistry, onCreate reads the bundle
 * arguments, and onViewCreated lists rootDir. Opening a folder or refreshing builds a new
 * FileListTask, whose results come back through onListLoaded or onListError. Selected items go to
 * a FileDownloadTask, whose onComplete or onError unlocks orientation and then either posts the
 * downloaded paths on the EventBus or refreshes the rows. onDestroy and onDetach stop outstanding
 * tasks and downloader work.
 */
package com.belrazo.binder.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.list.FilterableListAdapter;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.SwipeRefreshFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import com.belrazo.binder.ui.util.FileTypeUtils;

/**
 * Fragment class to Cloud storage file browser
 */
public class FileBrowserFragment2 extends SwipeRefreshFragment<FileItem>
        implements FileListTask.Listener, FileDownloadTask.DownloadCallback {
    private static final String TAG = FileBrowserFragment2.class.getSimpleName();
    /**
     * Starting folder for the first listing and the fallback for refreshFolder. onCreate replaces
     * it with arg_root_dir, or with "/" when that argument is absent.
     */
    private String rootDir = "/";
    private String requestFrom = null;
    private String downloadsPath = null;

    /**
     * Set from the "flattened" argument. When true, isSupportedFormat also requires a supported
     * file extension.
     */
    private boolean flattened = false;
    /**
     * Passed to the import task as its indeterminate flag, and changed only through setSelectable.
     */
    private boolean selectable = false;

    /**
     * These hold only the most recent import and listing tasks. Each new task replaces the
     * reference, and onDestroy cancels whichever ones are held.
     */
    FileDownloadTask importTask = null;
    FileListTask listTask = null;

    FileEntryAdapter adapter = null;
    /**
     * Created in onAttach from the registered provider, and stays null when no provider is set.
     */
    FileDownloader api = null;

    private String getDownloadsArg() {
        if (getArguments() != null && getArguments().containsKey(
                "downloads")) {
            return getArguments().getString("downloads");
        }

        return null;
    }

    private boolean isFlattened() {
        if (getArguments() != null && getArguments().containsKey(
                "flattened")) {
            return getArguments().getBoolean("flattened");
        }

        return false;
    }

    /**
     * Unwraps the Parceler-wrapped BinderFolderVO argument and converts it to a BinderFolder.
     * Returns null when the unwrapped value is null.
     */
    private BinderFolder getBinderFolder() {
        Parcelable binderFolderPar = getArguments().getParcelable("BinderFolderVO");
        BinderFolderVO binderFolderVO = Parcels.unwrap(binderFolderPar);
        if (binderFolderVO != null) {
            return binderFolderVO.toBinderFolder();
        }
        return null;
    }

    private String getRequestFrom() {
        if (getArguments() != null && getArguments().containsKey(
                "REQUEST_FROM")) {
            return getArguments().getString("REQUEST_FROM");
        }

        return null;
    }

    private String getRootDir() {
        if (getArguments() != null && getArguments().containsKey(
                "arg_root_dir")) {
            return getArguments().getString("arg_root_dir");
        }
        return "/";
    }

    /**
     * An empty extension counts as unsupported without FileUtils being asked.
     */
    private boolean isSupported(final FileItem item) {
        String ext = FileTypeUtils.getExtension(item.name);

        if (TextUtils.isEmpty(ext) || !FileUtils.isSupportedExtension(ext)) {
            return false;
        }

        return true;
    }

    /**
     * Lists rootDir with no extra data. FileListTask.execute runs on the calling thread, so
     * onListLoaded or onListError has already run by the time it returns. With a null api nothing
     * is listed and no callback fires.
     */
    private void startListing() {
        listTask = new FileListTask(api, rootDir, // path
                null, this             // listener
        );

        listTask.execute();
    }


    @Override
    protected void onNavigationChanged() {
        updateLeftButton(true);
    }

    @Override
    protected FilterableListAdapter<FileItem> createBrowserPage(String text) {
        // Each page gets a fresh adapter and the field keeps only the newest one. refreshFolder,
        // openItem and the download callbacks all use that newest adapter.
        adapter = new FileEntryAdapter(
                getActivity(), api, downloadsPath, this);
        adapter.setFilterText(text);
        return adapter;
    }

    @Override
    protected int getSignOutLabel() {
        return FileBrowserRegistry.getProvider().getEmptyRes();
    }

    /**
     * The hud shown here is dismissed by the listing callbacks. Without a provider, an error is
     * shown instead and no folder is opened.
     */
    @Override
    protected void loadRoot() {
        if (FileBrowserRegistry.getProvider() != null) {
            ProgressHud.show(getActivity());
            super.openFolder(FileBrowserRegistry.getProvider().getName());
        } else {
            // No provider set, let the user know
            UiUtils.showNoProviderError(getActivity());
        }
    }

    @Override
    protected void signOut() {
        startLogin();
    }

    /**
     * Doubles as a cancel button. If the downloader can be cancelled and is busy, this call only
     * cancels it and the selected items are ignored.
     */
    @Override
    protected void upload(final List<FileItem> items) {

        if (api instanceof Cancellable) {
            if (((Cancellable) api).isRunning()) {
                // This means Cancel
                ((Cancellable) api).cancel();
                return;
            }
        }

        // We are importing multiple files, lock the orientation
        AppUtils.lockOrientation(true, getActivity());

        // Orientation stays locked until onComplete or onError unlocks it.
        importTask = new FileDownloadTask(getActivity(),
                api,
                downloadsPath,
                items,
                this,
                getArguments());
        importTask.setIndeterminate(selectable);
        importTask.start();
    }

    /**
     * The literal filename "Cancel" marks a user cancel. The rows are refreshed and orientation is
     * unlocked, but no failure message appears.
     */
    @Override
    public void onError(String filename) {
        AppUtils.lockOrientation(false, getActivity());
        adapter.notifyDataSetChanged();
        if (!filename.equals("Cancel")) {
            String message = getString(
                    R.string.Download_failed_please_try_again, filename);
            UiUtils.showErrorMessage(getActivity(), message);
        }
    }

    /**
     * api keeps its current value when no provider is registered, and initialize runs only when
     * api is non-null.
     */
    protected void initApi(Activity act) {
        if (FileBrowserRegistry.getProvider() != null) {
            api = FileBrowserRegistry.getProvider().createApi(this);
        }
        if (api != null) {
            api.initialize(act);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        refreshFolder();
    }

    public void hideProgress() {
        ProgressHud.dismiss();
    }

    @Override
    protected boolean exceedsSizeLimit(final FileItem item) {
        // cap on the size 
        long MAX_SIZE = 100 * 1024 * 1024;
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes, which fits in an int before it
        // widens to long. A file of exactly that size is still allowed.
        return item.size > MAX_SIZE;
    }

    @Override
    protected boolean isSelectable(final FileItem item) {
        return !item.isFolder();
    }

    /**
     * Items that are not downloadable are always rejected. Outside flattened mode, any
     * downloadable item passes. In flattened mode the extension must be present and accepted by
     * FileUtils, so an item whose extension is empty fails.
     */
    @Override
    protected boolean isSupportedFormat(final FileItem item) {
        if (item.downloadable) {
            if (!flattened) {
                return true;
            }

            // in flattened mode we need to get to the file names
            // and compare ext
            if (isSupported(item)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Opens the item as a new page named after it and lists the item's path together with its
     * provider data. The hud shown here is dismissed by onListLoaded or onListError.
     */
    @Override
    protected void openItem(final FileItem item) {
        adapter.clearEmptyUrls();

        ProgressHud.show(getActivity());

        if (api instanceof Cancellable) {
            if (((Cancellable) api).isRunning()) {
                // Need to cancel any ongoing download?

            }
        }

        super.openFolder(item.name);

        listTask = new FileListTask(api, // downloader 
                item.path,           // path
                item.data,           // data
                this                 // listener
        );
        listTask.execute();
    }

    // authenticate with FileBrowser Service
    public void startLogin() {
        FileBrowserRegistry.getProvider().startLogin(getActivity());
    }

    /**
     * Has effect only after an import has started. It reports the current file to the import task
     * as finished with false.
     */
    public void cancelImport() {
        if (importTask != null) {
            importTask.onFileFinished(false);
        }
    }

    // ============== FileListTask - Listener =====================
    public void onListLoaded(ArrayList<FileItem> entries) {
        // Dismisses the hud shown by loadRoot or openItem, replaces the current page's rows and
        // ends any swipe refresh.
        ProgressHud.dismiss();
        super.replaceItems(entries);
        super.setRefreshing(false);
    }

    public void onListError(String error) {
        ProgressHud.dismiss();
        // The error message uses the application context, so it is shown even after the fragment
        // has detached. When detached, only the steps below are skipped.
        UiUtils.showErrorMessage(BinderAppManager.getAppContext(), BinderAppManager.getLocalizedString(R.string.Unable_to_access_files));
        if (isDetached()) {
            return;
        }
        super.setRefreshing(false);
        // Only the exact code "INVALID_TOKEN" leads to reauthentication. The provider receives the
        // downloads path and the request origin along with the activity.
        if (!TextUtils.isEmpty(error) && error.equals("INVALID_TOKEN")) {
            // need to re-authenticate

            FileBrowserRegistry.getProvider().reauthenticate(getActivity(), downloadsPath, requestFrom);
            UiUtils.showReauthenticationError(getActivity());
        }
    }

    // ============== FileBrowser Lifecycle =========================
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The downloader has to exist before onViewCreated starts the first listing, so it is
        // built here at attach time.
        initApi(act);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the left image button cancels the running listing before the base class handles
        // the click.
        if (id == R.id.btn_left_image) {

            // Cancel any listing activity
            if (listTask != null) {
                listTask.cancel(true);
            }
        }

        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments are read once here, so later changes to the bundle are not seen.
        downloadsPath = getDownloadsArg();
        requestFrom = getRequestFrom();
        flattened = isFlattened();
        rootDir = getRootDir();
    }

    @Override
    public void onDestroy() {
        // Either task may be null if no listing or import was ever started.
        if (listTask != null) {
            listTask.cancel(true);
        }

        if (importTask != null) {
            importTask.cancel(true);
        }
        ProgressHud.dismissFor(getActivity());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Stops any downloader work still tied to this fragment before the fragment loses its
        // activity.
        if (api != null) {
            api.cancelAll();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        super.onNavigationChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ====== add RecyclerListener to cancel glider request on invisible view (when quickly scrolling)
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    // A scrapped row without a ViewHolder tag or icon view is skipped. Otherwise
                    // its Glide request is cleared so that a late image cannot appear in the
                    // reused row.
                    FileEntryAdapter.ViewHolder holder = (FileEntryAdapter.ViewHolder) view.getTag();
                    if (holder != null) {
                        if (holder.iconView != null) {
                            Glide.with(BinderAppManager.getAppContext()).clear(holder.iconView);
                        }

                    }
                }
            }
        });
        // The first listing starts only after the list view exists, because its results are placed
        // into that view.
        startListing();

    }

    /**
     * Relists the folder shown by currentAdapter. With no current item or path it falls back to
     * rootDir with null data.
     */
    public void refreshFolder() {
        adapter.clearEmptyUrls();

        String root = rootDir;
        Object data = null;

        // For example, after opening a folder whose item has path "/docs", a refresh relists
        // "/docs" with that item's data. On a page with no extra item, or one with a null path, it
        // relists rootDir with null data.
        FileItem current = currentAdapter != null ? currentAdapter.getExtra() : null;
        if (current != null && current.path != null) {
            root = current.path;
            data = current.data;
        }

        listTask = new FileListTask(api, // downloader 
                root,                // root
                data,                // data
                this                 // listener
        );

        listTask.execute();
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

    /*
     * Callback from FileDownloadTask when the downloads have finished
     */
    @Override
    public void onComplete(List<String> paths) {
        // Null paths means nothing was delivered, so the rows are only refreshed. Otherwise the
        // paths go out as an ActionPayload for the BinderFolder argument, with REQUEST_FROM copied
        // into its extras.
        AppUtils.lockOrientation(false, getActivity());
        if (paths == null) {
            adapter.notifyDataSetChanged();
        } else {
            ActionPayload payload = new ActionPayload(getBinderFolder(), 123);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", requestFrom);
            payload.setExtras(bundle);
            payload.setData(paths);
            EventBus.getDefault().post(payload);
        }
        ProgressHud.dismiss(getActivity());
    }

    @Override
    public void showDialog(android.support.v4.app.DialogFragment dialog, String tag) {
        super.showDialog(dialog, tag);
    }

}
