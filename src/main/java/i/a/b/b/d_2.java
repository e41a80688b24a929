package i.a.b.b;

import org.apache.commons.io.FilenameUtils;

/**
 * The name the code uses for commons-io FilenameUtils; each member hands on to the library.
 */
public final class d_2 {
    private d_2() {
    }

    /** getExtension */
    public static String d(String filename) {
        return FilenameUtils.getExtension(filename);
    }

    /** getName */
    public static String e(String filename) {
        return FilenameUtils.getName(filename);
    }
}
