package i.a.b.b;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The name the code uses for commons-io IOUtils (the closeQuietly overloads); each member hands on
 * to the library.
 */
public final class e_2 {
    private e_2() {
    }

    /** closeQuietly(Closeable) */
    public static void a(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /** closeQuietly(InputStream) */
    public static void b(InputStream input) {
        IOUtils.closeQuietly(input);
    }

    /** closeQuietly(OutputStream) */
    public static void c(OutputStream output) {
        IOUtils.closeQuietly(output);
    }
}
