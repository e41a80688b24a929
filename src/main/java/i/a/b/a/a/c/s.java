package i.a.b.a.a.c;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.io.File;

/**
 * The name the code uses for commons-compress ZipArchiveEntry.
 */
public class s extends ZipArchiveEntry {
    public s(File inputFile, String entryName) {
        super(inputFile, entryName);
    }
}
