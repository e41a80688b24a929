/*
 * Describes a file picked either by content Uri or by file-system path, together with its display
 * name and byte size. Each of the two factories fills in whichever fields its source can supply,
 * and the size stays 0 when it cannot be read.
 */
package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.belrazo.binder.util.FileNameUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;

public class FileInfo {
    private Uri uri;
    private String path;
    private String name;
    private long size;

    private FileInfo(Uri uri) {
        this.uri = uri;
    }

    private FileInfo(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * True when the object holds a non-empty path or a non-null Uri; it does not check that the
     * file exists.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(path) || uri != null;
    }

    /**
     * Reads the size from the first row's "_size" column, which is stored as a string and parsed
     * to a long. Any exception during the query is printed and swallowed, leaving the size at 0.
     * The display name is looked up separately after the cursor is closed. With a null context or
     * Uri, only the Uri is set.
     */
    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo fileInfo = new FileInfo(uri);
        if (context != null && uri != null) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, (String[])null, (String)null, (String[])null, (String)null, (CancellationSignal)null);
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex("_size");
                    if (!cursor.isNull(sizeIndex)) {
                        fileInfo.setSize(Long.valueOf(cursor.getString(sizeIndex)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor in finally, so it is released even when parsing throws.
                if (cursor != null) {
                    cursor.close();
                }

            }

            String name = FileNameUtils.getDisplayName(context, uri);
            fileInfo.setName(name);
        }

        return fileInfo;
    }

    /**
     * For "/data/docs/report.pdf" the name becomes "report.pdf" and the size is the file's length
     * on disk. An empty path leaves the name null and the size 0. Exceptions from sizeOf are not
     * caught here.
     */
    public static FileInfo fromPath(String path) {
        FileInfo fileInfo = new FileInfo(path);
        if (!TextUtils.isEmpty(path)) {
            String name = FilenameUtils.getName(path);
            fileInfo.setName(name);
            fileInfo.setSize(FileUtils.sizeOf(new File(path)));
        }

        return fileInfo;
    }

    /**
     * Omits path, so an instance built from a path shows uri=null.
     */
    public String toString() {
        return "FileInfo{uri=" + this.uri + ", name='" + this.name + '\'' + ", size=" + this.size + '}';
    }
}
