/*
 * Contract that a file-source backend implements for the browser. It reports which DownloadMode
 * values apply and lists the items at a URL. It downloads an item into a folder path, either
 * reporting start, progress and failure to a DownloadListener or reporting to a
 * FileDownloadListener with a Bundle of extras, and it can cancel every transfer.
 */
package com.belrazo.binder.filebrowser;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * File browser API.
 */
public interface FileDownloader {

    enum DownloadMode {
        Synchronous,
        Asynchronous,
    }

    interface DownloadListener {
        void onStart(String folderPath, String fileName);
        void onProgress(String folderPath, long downloaded, long total);
        void onFailure(String folderPath, int errCode, String reason);
    }

    DownloadMode getSyncMode();
    DownloadMode getAsyncMode();
    DownloadMode getDefaultMode();

    void initialize(Context context);
    ArrayList<FileItem> listFiles(String url, Object extraData) throws ApiException;
    void downloadWithListener(FileItem info, String folderPath, DownloadListener listener) throws FileException;
    void downloadItem(FileItem info, String folderPath, FileDownloadListener fileDownloadListener,
                         Bundle bundle) throws DownloadException;
    void cancelAll();
}
