package com.belrazo.binder.ui.util;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Opens the system document picker for any file; the result goes to the fragment under the
 * request code.
 */
public class StorageLauncher {

    public static void pickFiles(Fragment fragment, int requestCode, boolean singleSelection) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !singleSelection);
        fragment.startActivityForResult(intent, requestCode);
    }
}
