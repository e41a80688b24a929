package i.a.b.a.a.c;

import org.apache.commons.compress.archivers.zip.Zip64Mode;

/**
 * The name the code uses for commons-compress Zip64Mode: the constants it reads.
 */
public final class q {
    public static final Zip64Mode AsNeeded = Zip64Mode.AsNeeded;

    private q() {
    }
}
