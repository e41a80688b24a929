/*
 * Static helpers for file sizes: formatting a byte count, summing sizes from FileInfo objects, Uri
 * strings, raw numbers or paths, and checking totals against 2 MiB. They also collect picked Uris
 * from a result Intent and read a file as UTF-8 text. The two DecimalFormat objects are created on
 * first use and kept in static fields shared by every caller.
 */
package com.belrazo.binder.ui.util;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.model.vo.FileInfo;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FileUtils2 {
    private static DecimalFormat megaFormat;
    private static DecimalFormat sizeFormat;
    private static final String[] sizeUnits = {"B", "KB", "MB"};

    /**
     * check if file is available,
     * return true if it's valid
     *
     * @param fi the file info to check
     * @return true if fi is not null and valid
     */
    public static boolean isAvailable(FileInfo fi) {
        return (fi != null) && fi.isValid();
    }

    public static String formatSize(long size) {
        // Zero and negative sizes return "0" with no unit, which also keeps log10 away from
        // non-positive input.
        if (size <= 0) return "0";
        // Picks the power of 1024. For 1536, the log10 ratio is about 1.06, so the group is 1, and
        // 1536/1024 = 1.5 formats as "1.5KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1 GiB and above stay in MB, so 5 GiB shows as "5120MB".
        if (digitGroups >= sizeUnits.length) {
            digitGroups = sizeUnits.length - 1;
        }
        if (sizeFormat == null) {
            // Keeps at most one decimal and drops a zero fraction, so 1024 bytes shows as "1KB".
            sizeFormat = new DecimalFormat("###0.#");
        }
        return String.format("%s%s", sizeFormat.format(size / Math.pow(1024, digitGroups)),
                             sizeUnits[digitGroups]);
    }

    public static int getFileSize(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return 0;


        int size = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The size is the number of bytes the newly opened stream reports as available, as an
            // int; a missing file or any IOException gives 0.
            size = fis.available();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return size;
    }

    public static String formatTotalSizeMb(Context context, List<String> files) {
        // A null list gives an empty string, while an empty list gives "0.0".
        if (files == null) return "";
        long totalSize = 0;

        for (String filePath : files) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(filePath);
            // Each entry is parsed as a Uri string, and its size comes from FileInfo.
            FileInfo info = FileInfo.fromUri(context, uri);

            totalSize += info.getSize();
        }
        if (megaFormat == null) {
            megaFormat = new DecimalFormat("0.0");
        }
        // Example: 1572864 bytes divided by 1048576 is 1.5, formatted as "1.5".
        final float m_uint = 1024 * 1024;
        float sizemb = totalSize / m_uint;
        return megaFormat.format(sizemb);
    }

    public static List<Uri> getUrisFromIntent(final Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            Uri uri = data.getData();
            ClipData clipData = data.getClipData();
            if (uri != null) {
                uris.add(uri);
            }
            if (clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item it = clipData.getItemAt(index);
                    // The data Uri is added first. Clip items that are null or equal to it are
                    // skipped, so a single pick is not listed twice; repeats among the clip items
                    // themselves are kept.
                    if (it.getUri() == null || it.getUri().equals(uri)) {
                        continue;
                    }
                    uris.add(it.getUri());
                }
            }
        }
        return uris;
    }

    public static List<Uri> getUris(final Intent data) {
        return getUrisFromIntent(data);
    }

    /**
     * check if total size of the files is more than 2M
     *
     * @param files the files to sum up
     * @return true if more than 2M
     */
    public static boolean isOverSizeLimit(List<FileInfo> files) {

        long totalSize = 0;

        for (FileInfo file : files) {
            totalSize += file.getSize();
        }

        final int m_uint = 1024 * 1024;
        final long Max_size = m_uint * 2;

        // The limit is 2 x 1048576 = 2097152 bytes and must be exceeded, so exactly 2 MiB or an
        // empty list returns false.
        return (totalSize > Max_size);
    }

    /**
     * check if total of the sizes is more than 2M
     *
     * @param fileSizes the sizes to sum up
     * @return true if more than 2M
     */
    public static boolean isSizesOverLimit(long[] fileSizes) {
        long totalSize = 0;
        for (long fs : fileSizes) {
            totalSize += fs;
        }
        final int m_uint = 1024 * 1024;
        final long Max_size = m_uint * 2;
        return (totalSize > Max_size);
    }

    public static boolean isPathsOverLimit(List<String> paths) {

        long totalSize = 0;

        for (String path : paths) {
            // Missing files count as 0 bytes.
            totalSize += getFileSize(path);
        }

        final int m_uint = 1024 * 1024;
        final long Max_size = m_uint * 2;

        return (totalSize > Max_size);
    }

    public static String readTextFile(String filePath) {
        String content = "";
        FileInputStream instream = null;
        try {
            instream = new FileInputStream(filePath);
            byte[] buff = new byte[instream.available()];
            instream.read(buff);
            // The buffer is sized by available() and decoded as UTF-8; any exception leaves
            // content as the empty string.
            content = EncodingUtils.getString(buff, "UTF-8");
            instream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(instream);
        }
        return content;
    }
}
