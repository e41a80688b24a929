/*
 * Builds and launches image-capture, video-capture and crop intents from a Fragment. Both
 * image-capture paths turn a file into a Uri through FilePathUtils and put it in EXTRA_OUTPUT.
 * They grant read and write on that Uri to every package that resolves the intent, and they also
 * set the same grant flags on the intent itself. Cropping writes a square image of at most 400 by
 * 400 pixels to a fixed file in the cache directory, so each crop replaces the last.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

/**
 * An internal helper class for camera intents.
 */
public class CameraIntents {
    public static String lastPath = null;

    public static void startCrop(Context context, Fragment fragment, Uri uri) {
        Crop crop = Crop.of(uri, Uri.fromFile(new File(context.getCacheDir(), "cropped")));
        crop.asSquare();
        crop.withMaxSize(400, 400);
        crop.start(context, fragment);
    }

    public static void startCropFromPath(Context context, Fragment fragment, String path) {
        File file = new File(path);
        Uri imageUri = Uri.fromFile(file);
        startCrop(context, fragment, imageUri);
    }

    public static boolean canHandleIntent(Context context, String action) {
        Intent i = new Intent(action);
        // The Intent carries only the action, and MATCH_DEFAULT_ONLY counts only activities that
        // accept implicit intents; one match is enough to return true.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfoList.size() > 0;
    }

    public static void takePicture(Fragment fragment, int actionCode) {
        Context context = BinderAppManager.getAppContext();
        // The file name is fixed, so each capture overwrites the previous picture in the storage
        // directory.
        File output = new File(BinderAppManager.getStorageDir(), "taken_picture.jpg");
        Uri fileUri = FilePathUtils.getFileUri(BinderAppManager.getAppContext(), output);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The Uri travels in an extra rather than in the data field, so the intent flags may not
        // reach it on every platform version; each resolving package therefore gets an explicit
        // grant as well.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity resolves the intent, the platform throws ActivityNotFoundException here;
        // otherwise the result returns to the fragment under actionCode.
        fragment.startActivityForResult(intent, actionCode);
    }

    /**
     * Same setup as takePicture but for a file the caller chooses, and the intent is returned
     * without being launched.
     */
    public static Intent createCaptureIntent(File file) {
        Context context = BinderAppManager.getAppContext();
        Uri fileUri = FilePathUtils.getFileUri(BinderAppManager.getAppContext(), file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void startVideoCapture(Fragment fragment, int actionCode) {
        if (fragment == null) return;

        Context context = BinderAppManager.getAppContext();
        // Checked first because starting an intent that nothing handles would throw. In that case,
        // as with a null fragment, nothing is launched and user interaction is not re-enabled.
        boolean handled = canHandleIntent(context, MediaStore.ACTION_VIDEO_CAPTURE);
        if (!handled) {
            // no activity can handle the intent
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        fragment.startActivityForResult(intent, actionCode);

        BinderAppManager.getInstance().setUserInteractionEnabled(true);
    }
}
