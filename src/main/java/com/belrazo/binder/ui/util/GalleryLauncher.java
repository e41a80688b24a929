package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.belrazo.util.Log;

/**
 * Opens the system picker for photos or videos (results go to the fragment under the request
 * code; ResultDispatcher reads them), and saves a bitmap into the gallery.
 */
public class GalleryLauncher {
    private static final String TAG = "GalleryLauncher";

    public static void pickPhotos(Fragment fragment, int requestCode, boolean singleSelection) {
        pick(fragment, requestCode, "image/*", singleSelection);
    }

    public static void pickVideos(Fragment fragment, int requestCode, boolean singleSelection) {
        pick(fragment, requestCode, "video/*", singleSelection);
    }

    private static void pick(Fragment fragment, int requestCode, String type, boolean singleSelection) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !singleSelection);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Stores bitmap as a new gallery image titled name; returns its content URI text, or null.
     */
    public static String saveToGallery(Context context, Bitmap bitmap, String name) {
        if (context == null || bitmap == null) {
            return null;
        }
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, null);
        Log.d(TAG, "saveToGallery: {}", uri);
        return uri;
    }
}
