package com.belrazo.binder.filebrowser;

import android.os.AsyncTask;

import java.util.ArrayList;

/*
 * Wrapper around the file list API
 */
public class FileListTask {
    private Listener listener;
    ArrayList<FileItem> items = new ArrayList<FileItem>();
    private FileDownloader api = null;
    private AsyncTask<Void, Long, Boolean> task = null;

    private String path = null;
    private Object argument = null;

    private String errorMessage;

    public interface Listener {
        void onListLoaded(ArrayList<FileItem> items);

        void onListError(String error);
    }

    /**
     * Stores the arguments only. No listing happens until execute().
     */
    public FileListTask(FileDownloader api, String path, Object argument,
                        Listener listener) {
        this.api = api;
        this.path = path;
        this.listener = listener;
        this.argument = argument;
    }

    public void cancel(boolean interrupt) {
        if (task != null) {
            task.cancel(interrupt);
        }
    }

    /**
     * Does nothing when api is null. The listing runs on the calling thread and goes to the
     * listener; an ApiException is kept in errorMessage and reported to the listener.
     */
    public void execute() {
        if (api == null) {
            return;
        }

        // the listing call below is the same for both modes
        if (api.getDefaultMode() == FileDownloader.DownloadMode.Synchronous) {
        }
        if (api.getDefaultMode() == FileDownloader.DownloadMode.Asynchronous) {
        }

        try {
            listener.onListLoaded(api.listFiles(path, argument));
        } catch (ApiException e) {
            errorMessage = e.getMessage();
            listener.onListError(errorMessage);
        }
    }

}
