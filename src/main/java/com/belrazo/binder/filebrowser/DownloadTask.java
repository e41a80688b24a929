/*
 * Runs one file download through a FileDownloader and turns the downloader's listener events into
 * a two-method Callback holding either a path or an error. The callback is optional, so every
 * report checks it for null first.
 */
package com.belrazo.binder.filebrowser;

/**
 * Wrapper around a single file download
 */
public class DownloadTask {
    private FileDownloader api;
    private FileItem item;
    private String label;

    public interface Callback {
        void onSuccess(final String path);
        void onError(final String url, final int statusCode, final String error);
    }

    public DownloadTask(final FileDownloader api, final FileItem item, final String label) {
        this.api = api;
        this.item = item;
        this.label = label;
    }

    /**
     * With a null api the call ends at once with onError(null, -1, "Api is null"). No download is
     * attempted and nothing is thrown to the caller.
     */
    public void download(final Callback callback) {
        if (api == null) {
            if (callback != null) {
                callback.onError(null, -1, "Api is null");
            }
            return;
        }

        if (api.getAsyncMode() == FileDownloader.DownloadMode.Synchronous) {
            // do nothing
        }
        if (api.getAsyncMode() == FileDownloader.DownloadMode.Asynchronous) {}

        try {
            api.downloadWithListener(item, null, new FileDownloader.DownloadListener() {

                @Override
                public void onStart(String source, String dest) {
                    if (callback != null) {
                        callback.onSuccess(dest);
                    }
                }

                @Override
                public void onProgress(String source, long done, long total) {
                }

                // Failures from the downloader are passed on unchanged, so the status code here is
                // whatever the downloader reports.
                @Override
                public void onFailure(String source, int result, String error) {
                    if (callback != null) {
                        callback.onError(source, result, error);
                    }
                }
            });
        } catch (FileException e) {
            // A FileException thrown while starting the download is reported like the null-api
            // case, with no url and status -1, and is not rethrown.
            if (callback != null) {
                callback.onError(null,  -1, e.getMessage());
            }
        }
    }
}
