/*
 * Copies the device log buffer into a file by running the logcat command and streaming its output
 * through a 2048-byte buffer. The public entry opens the file, truncating any earlier contents,
 * and hands the stream to the private writer, which closes both streams even when reading or
 * writing fails.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class LogcatUtils {
    public static void dumpLogcatToFile(File outFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(outFile, false);
        // The writer takes over the stream and closes it, so the caller gets no open handle back.
        writeLogcat(fos);
    }

    private static void writeLogcat(OutputStream os) throws IOException {
        InputStream logcatStream = null;
        byte[] buf = new byte[2048];
        try {
            // dump the logcat command results to the output stream.
            Process p = Runtime.getRuntime().exec("logcat -d -v time *:D");
            logcatStream = p.getInputStream();
            int bytesRead = 0;
            bytesRead = logcatStream.read(buf);
            // write to the output stream.
            while (bytesRead != -1) {
                os.write(buf, 0, bytesRead);
                bytesRead = logcatStream.read(buf);
            }
            os.flush();
        } finally {
            IOUtils.closeQuietly(logcatStream);
            IOUtils.closeQuietly(os);

        }

    }
}
