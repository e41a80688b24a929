package com.belrazo.binder.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferencingFile;

import java.util.List;

/**
 * File name helpers.
 */
public final class FileNameUtils {
    private FileNameUtils() {
    }

    /**
     * The name the content provider shows for the uri, else its last path segment.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The name of the first file or page a reference (ReferencingFile or FileReferences) points at;
     * null when it points at none.
     */
    public static String getFileName(EntityBase reference) {
        List<EntityBase> files = null;
        if (reference instanceof ReferencingFile) {
            files = ((ReferencingFile) reference).retrieveReferences();
        } else if (reference instanceof FileReferences) {
            files = ((FileReferences) reference).getReferenceFiles();
        }
        if (files == null || files.isEmpty()) {
            return null;
        }
        EntityBase file = files.get(0);
        if (file instanceof BinderFile) {
            return ((BinderFile) file).getFileName();
        }
        return file instanceof Page ? ((Page) file).getName() : null;
    }

    /**
     * A to-do's attached file may be downloaded: the reference is there and its original file was
     * not deleted.
     */
    public static boolean isDownloadable(ReferencingFile reference) {
        return reference != null && !reference.isDeleted() && !reference.isOriginalFileDeleted();
    }

    /**
     * A to-do's attached file reference may be removed: it is still attached (not deleted).
     */
    public static boolean isDeletable(ReferencingFile reference) {
        return reference != null && !reference.isDeleted();
    }
}
