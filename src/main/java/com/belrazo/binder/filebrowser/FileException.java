package com.belrazo.binder.filebrowser;

/**
 * Thrown by a FileDownloader when a file download could not be started; the message says why.
 */
public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
