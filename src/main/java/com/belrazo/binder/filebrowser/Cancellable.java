package com.belrazo.binder.filebrowser;

/**
 * Interface implemented by cancellable task
 *
 */
public interface Cancellable {
    /**
     * While this returns true, upload() treats the request as a cancel.
     */
    public boolean isRunning();
    public void cancel();
};
