package com.belrazo.binder.model.interactor;

/**
 * Result of a file upload; onFileDescriptorCompleted reports the request id of an upload that the
 * core reads through a file descriptor, before the file is created.
 */
public interface FileUploadCallback<T> extends ResultCallback<T> {
    void onFileDescriptorCompleted(String requestId);
}
