/*
 * Holds one process-wide FileBrowserProvider in a singleton that is created lazily. The static
 * getProvider reads that provider, which stays null until setProvider is called on the instance
 * returned by getInstance.
 */
package com.belrazo.binder.filebrowser;

import android.app.Activity;
import android.content.Context;

/**
 * Global FileBrowserProvider Registry
 *
 */
public class FileBrowserRegistry {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private volatile static FileBrowserRegistry instance;

    public interface FileBrowserProvider {

        public int getEmptyRes();

        public FileDownloader createApi(FileBrowserFragment2 fragment);

        public void startLogin(Activity activity);

        public void reauthenticate(Context context, String downloadsPath, String requestFrom);

        public String getName();
    }

    private FileBrowserProvider provider = null;

    public void setProvider(FileBrowserProvider provider) {
        this.provider = provider;
    }
    
    public static FileBrowserProvider getProvider() {
        return FileBrowserRegistry.getInstance().provider;
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static FileBrowserRegistry getInstance() {
        if (instance == null) {
            synchronized (FileBrowserRegistry.class) {
                if (instance == null) {
                    instance = new FileBrowserRegistry();
                }
            }
        }
        return instance;
    }

}
