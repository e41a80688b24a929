/*
 * Empties the app's cache directory by walking it depth first, while keeping the directory itself.
 */
package com.belrazo.binder.core.storage;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

import java.io.File;

/**
 * The app's local file cache: clear removes the files cached for the signed-out user.
 */
public class StorageManager {
    private static final String TAG = "StorageManager";
    private static final StorageManager instance = new StorageManager();

    public static StorageManager getInstance() {
        return instance;
    }

    public void clear() {
        File dir = BinderAppManager.getAppContext().getCacheDir();
        Log.d(TAG, "clear: {}", dir);
        delete(dir, false);
    }

    /**
     * Children go before their parent, since a directory must be empty to be deleted; self is
     * false only for the root. A plain file lists as null and is just deleted. A failed delete is
     * logged and the walk goes on.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self && !file.delete()) {
            Log.w(TAG, "clear: cannot delete {}", file);
        }
    }
}
