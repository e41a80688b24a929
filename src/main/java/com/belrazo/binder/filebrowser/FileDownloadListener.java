package com.belrazo.binder.filebrowser;

/**
 * Told by the FileDownloader when one file of an import has been downloaded or has failed.
 */
public interface FileDownloadListener {
    void onFileFinished(boolean error);
}
