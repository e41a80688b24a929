package com.belrazo.binder.filebrowser;

/**
 * Thrown by a FileDownloader when listing a folder of the provider failed; the message says why.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
