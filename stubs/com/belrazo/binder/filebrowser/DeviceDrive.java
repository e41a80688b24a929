package com.belrazo.binder.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.AddFileItem;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host's cloud drive (the Dropbox module a host app plugs into the SDK, which this
 * app does not ship): the host settings (BinderAppManager.getSession) whose flow launcher adds the
 * drive's entry (170, Dropbox) to the attach menus and opens the file browser on it, and the file
 * browser's provider (FileBrowserRegistry). The drive is the folder Dropbox in the device's
 * external storage: it needs no sign-in, lists that folder and copies a picked file
 * into the downloads folder. The app's push session is MepClientInternal's, so it has none here.
 */
public class DeviceDrive implements AppSettings, FlowLauncher, FileBrowserRegistry.FileBrowserProvider,
        FileDownloader {
    private static final String TAG = "DeviceDrive";
    private static final int ENTRY = 170;

    /** The drive's folder on the device (made empty at first). */
    public static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Dropbox");
        folder.mkdirs();
        return folder;
    }

    @Override
    public BinderSession getBinderSession() {
        return null;
    }

    @Override
    public FlowLauncher getFlowLauncher() {
        return this;
    }

    /** The drive's entry opens the browser with the menu's extras (downloads, REQUEST_FROM...). */
    @Override
    public void launch(Context context, int entryType, Bundle extras) {
        Log.d(TAG, "launch: entryType={}", entryType);
        if (entryType == ENTRY) {
            UiUtils.startFragment(context, ActivityNavigator.getActivityClass(2), FileBrowserFragment2.class.getName(), extras);
        }
    }

    @Override
    public List<AddFileItem> getAddFileItems() {
        return Collections.singletonList(new AddFileItem(ENTRY, true));
    }

    @Override
    public int getIconRes(int entryType) {
        return 0;
    }

    @Override
    public int getLabelRes(int entryType) {
        return 0;
    }

    @Override
    public int getEmptyRes() {
        return R.string.Sign_Out;
    }

    @Override
    public FileDownloader createApi(FileBrowserFragment2 fragment) {
        return this;
    }

    @Override
    public void startLogin(Activity activity) {
        Log.d(TAG, "startLogin: the device's folder needs no sign-in");
    }

    @Override
    public void reauthenticate(Context context, String downloadsPath, String requestFrom) {
        Log.d(TAG, "reauthenticate: the device's folder needs no sign-in");
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public DownloadMode getSyncMode() {
        return DownloadMode.Synchronous;
    }

    @Override
    public DownloadMode getAsyncMode() {
        return DownloadMode.Synchronous;
    }

    @Override
    public DownloadMode getDefaultMode() {
        return DownloadMode.Synchronous;
    }

    @Override
    public void initialize(Context context) {
    }

    /** The entries of a folder of the drive ("/" its top). */
    @Override
    public ArrayList<FileItem> listFiles(String url, Object extraData) throws ApiException {
        File[] files = new File(folder(), url).listFiles();
        if (files == null) {
            throw new ApiException("no folder " + url);
        }
        ArrayList<FileItem> items = new ArrayList<>();
        for (File file : files) {
            FileItem item = new FileItem();
            item.type = file.isDirectory() ? FileItem.EntryType.ENTRY_FOLDER : FileItem.EntryType.ENTRY_FILE;
            item.name = file.getName();
            item.path = new File(url, file.getName()).getPath();
            item.size = file.length();
            item.modified = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
            item.downloadable = !file.isDirectory();
            items.add(item);
        }
        return items;
    }

    @Override
    public void downloadWithListener(FileItem info, String folderPath, DownloadListener listener) {
    }

    @Override
    public void downloadItem(FileItem info, String path, FileDownloadListener listener, Bundle bundle) {
        boolean failed = false;
        try (InputStream in = new FileInputStream(new File(folder(), info.path));
             OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "downloadItem: {}", e.getMessage());
            failed = true;
        }
        listener.onFileFinished(failed);
    }

    @Override
    public void cancelAll() {
    }
}
