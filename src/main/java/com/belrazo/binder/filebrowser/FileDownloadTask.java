/*
 * Downloads a list of file items one after another into one folder while a cancellable horizontal
 * progress dialog is shown. start queues every item and hands off the first; onFileFinished moves
 * the bar, hands off the next queued item, and once the queue is empty or cancellation is set,
 * dismisses the dialog and reports through DownloadCallback. The task passes itself as the
 * FileDownloadListener to each downloadItem call. Cancelling the dialog reports onError("Cancel")
 * at once, and cancelReported keeps onFileFinished from reporting a second time.
 */
package com.belrazo.binder.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrazo.common.framework.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FileDownloadTask implements DialogInterface.OnCancelListener, FileDownloadListener {

    private FileDownloader fileManager;
    private String folderPath;
    private List<FileItem> files;
    private DownloadCallback callback;
    private List<String> savedPaths;
    private Context context;

    private ProgressDialog progressDialog = null;
    private long downloadedBytes;
    private long totalBytes;
    /**
     * Name of the most recent item that was rejected by the folder check or whose hand-off threw
     * DownloadException.
     */
    private String errorName = "";
    private boolean cancelled = false;
    /**
     * Set by onCancel after its error report, so the queue-drained branch of onFileFinished
     * returns without a second callback.
     */
    private boolean cancelReported = false;
    private DownloadAsyncTask downloadTask = null;
    private Queue<FileItem> pendingFiles = null;
    private final Bundle extras;

    public FileDownloadTask(Context c, FileDownloader manager, String folder, List<FileItem> list,
                            DownloadCallback cb, Bundle extras) {
        fileManager = manager;
        folderPath = folder;
        files = list;
        callback = cb;
        savedPaths = new ArrayList<String>();
        this.context = c;
        this.extras = extras;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /**
     * Read only when start builds the dialog, so setIndeterminate must come before start to have
     * any effect.
     */
    private boolean indeterminate = false;

    public interface DownloadCallback {
        void onComplete(List<String> savedPaths);
        void onError(String failedFile);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancelled is set first so that any later onFileFinished stops advancing the queue
        // instead of starting the next item.
        downloadedBytes = 0;
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.abort(-1);
            downloadTask.cancel(true);
        }
        cancelReported = true;
        callback.onError("Cancel");
    }

    /**
     * Returns false when the path resolves outside the folder or the downloader throws, and true
     * only when the item was handed off. The path is added to savedPaths before the hand-off, so
     * an item whose download then fails is still listed. Example: name "../x" with folderPath
     * "/data/d" gives "/data/d/../x", which is rejected.
     */
    private boolean downloadFile(FileItem info) {
        String path = folderPath + "/" + info.name;
        if (!isInsideFolder(path)) {
            errorName = info.name;
            return false;
        }
        savedPaths.add(path);

            try {
                fileManager.downloadItem(info, path, this, extras);
                return true;
            } catch (DownloadException e) {
                errorName = info.name;
                return false;
            }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The trailing
     * separator on base stops a sibling such as /data/dl2/f from matching base /data/dl/. An
     * IOException counts as outside.
     */
    private boolean isInsideFolder(String path) {
        try {
            String base = new File(folderPath + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private class DownloadAsyncTask extends AsyncTask<Void, Long, Boolean> {
        public void abort(long value) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            throw new AbstractMethodError();
        }
    }

    /**
     * Unlike onCancel, this only sets the flag and reports nothing itself; the callback then comes
     * from onFileFinished, chosen by the error flag of the item that finished.
     */
    public void cancel(boolean cancel) {
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancel(cancel);
        }
    }

    public void start() {
        if (fileManager == null) {
            return;
        }

        // The mode is queried, but files are always downloaded one after another
        fileManager.getSyncMode();
        fileManager.getSyncMode();

        pendingFiles = new LinkedList<>();
        pendingFiles.addAll(files);

        // An empty list returns without showing a dialog or invoking any callback.
        if (pendingFiles.isEmpty()) {
            return;
        }

        downloadedBytes = 0;
        totalBytes = 0;

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setTitle(context.getString(R.string.Downloading));
        // The bar measures the share of items taken off the queue, not bytes.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();

        // A failed hand-off goes through onFileFinished(true), so the queue moves on to the next
        // item rather than stopping.
        if (!downloadFile(pendingFiles.poll())) {
            onFileFinished(true);
        }
    }

    public void onFileFinished(boolean error) {
        // Update progress
        int totalSize = files.size();
        // Counts items already taken off the queue, including the one being handed off next: with
        // 4 files and 1 still pending, (4 - 1) * 100 / 4 = 75.
        int progress = ((totalSize - pendingFiles.size()) * 100) / totalSize;
        progressDialog.setProgress(progress);
        if (!pendingFiles.isEmpty() && !cancelled) {
            if (!downloadFile(pendingFiles.poll())) {
                onFileFinished(true);
            }
        } else {
            progressDialog.dismiss();
            if (cancelReported) {
                return;
            }
            // Only the last file's error flag picks the callback.
            if (!error) {
                callback.onComplete(savedPaths);
            } else {
                callback.onError("");
            }
        }
    }
}
