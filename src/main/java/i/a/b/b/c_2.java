package i.a.b.b;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The name the code uses for commons-io FileUtils; each member hands on to the library.
 */
public final class c_2 {
    private c_2() {
    }

    /** byteCountToDisplaySize */
    public static String a(long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }

    /** forceDelete */
    public static void j(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    /** sizeOf */
    public static long q(File file) {
        return FileUtils.sizeOf(file);
    }
}
