/*
 * Writes the given files into one zip archive with Commons Compress, naming each entry by the
 * file's bare name. Files stream through a 5 KB buffer, and Zip64 records are added only when
 * sizes need them. Errors are printed rather than thrown, so the caller gets no sign of failure.
 */
package com.belrazo.binder.ui.util;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Packs files into a zip archive.
 */

public class FileZipper {
    public static void zipFiles(File[] files, File zipFile) {
        // Null or empty input returns before the archive file is created.
        if (files == null || files.length <= 0) {
            return;
        }

        ZipArchiveOutputStream writer = null;
        try {
            writer = new ZipArchiveOutputStream(zipFile);

            writer.setUseZip64(Zip64Mode.AsNeeded);

            //add files
            for (File file : files) {
                if (file == null) continue;

                // Only the file name is kept, so files with the same name from different folders
                // produce duplicate entry names.
                writer.putArchiveEntry(new ZipArchiveEntry(file, file.getName()));

                BufferedInputStream input = null;
                try {
                    input = new BufferedInputStream(new FileInputStream(file));
                    byte data[] = new byte[1024*5];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        writer.write(data, 0, count);
                    }
                    writer.closeArchiveEntry();
                } catch (Exception e) {
                    // Rethrowing ends the loop, so the remaining files are not added; the outer
                    // catch prints the error and the finally block still closes the writer.
                    throw new RuntimeException(e);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }

            // finish writes the central directory; without it the archive cannot be read.
            writer.finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
