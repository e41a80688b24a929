package i.a.b.a.a.c;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * The name the code uses for commons-compress ZipArchiveOutputStream; the renamed members hand on
 * to the library's.
 */
public class t extends ZipArchiveOutputStream {
    public t(File file) throws IOException {
        super(file);
    }

    /** setUseZip64 */
    public void A(Zip64Mode mode) {
        setUseZip64(mode);
    }

    /** closeArchiveEntry */
    public void f() throws IOException {
        closeArchiveEntry();
    }

    /** finish */
    public void l() throws IOException {
        finish();
    }

    /** putArchiveEntry */
    public void x(ArchiveEntry entry) throws IOException {
        putArchiveEntry(entry);
    }
}
