package com.belrazo.binder.filebrowser;

/**
 * Thrown by a FileDownloader when a file of an import could not be downloaded; the message says why.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
