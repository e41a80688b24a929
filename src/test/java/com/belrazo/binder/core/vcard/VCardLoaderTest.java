/*
 * Robolectric tests for VCardLoader, run on a direct executor so the background step happens on
 * the calling thread. Its result is posted to the main looper, which load idles to deliver it.
 * Each card is written to a temporary file whose path goes to the loader, and the large flag
 * decides whether photos are kept. The second test expects a null result, not an exception, both
 * for a plain text file and for a path that does not exist.
 */
package com.belrazo.binder.core.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Executor;

import ezvcard.VCard;

/**
 * E12: a shared contact card (.vcf) in a chat is read for its row and its details; a large card
 * is read without its photos; a file that is not a card gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs each task at once on the calling thread, so executeOnExecutor does its background part
     * synchronously.
     */
    private static final Executor NOW = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private File card(String name, String text) throws Exception {
        File file = folder.newFile(name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /**
     * Arrays carry the result and a called flag out of the callback; the flag tells a null result
     * apart from a callback that never ran.
     */
    private static VCard load(boolean large, String path) {
        final VCard[] loaded = new VCard[1];
        final boolean[] called = new boolean[1];
        new VCardLoader(large, new VCardLoader.Callback() {
            @Override
            public void onVCardLoaded(VCard vCard) {
                loaded[0] = vCard;
                called[0] = true;
            }
        }).executeOnExecutor(NOW, path);
        // The posted completion runs only when the main looper is idled, so the callback fires
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called[0]);
        return loaded[0];
    }

    /**
     * A version 3.0 card with CRLF line ends holding a name, a phone, an email and an inline
     * photo, so the large read can be seen to drop the photo while keeping the rest.
     */
    private static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dana Diaz\r\nN:Diaz;Dana;;;\r\n"
            + "TEL;TYPE=CELL:+1 202 555 0199\r\nEMAIL:dana@example.com\r\n"
            + "PHOTO;ENCODING=b;TYPE=JPEG:AAAA\r\nEND:VCARD\r\n";

    @Test
    public void cardIsReadWithItsContactDetails() throws Exception {
        VCard card = load(false, card("dana.vcf", CARD).getPath());
        assertNotNull(card);
        assertEquals("Dana Diaz", card.getFormattedName().getValue());
        assertEquals("+1 202 555 0199", card.getTelephoneNumbers().get(0).getText());
        assertEquals("dana@example.com", card.getEmails().get(0).getValue());
        assertEquals(1, card.getPhotos().size());
    }

    @Test
    public void largeCardDropsPhotosAndNonCardGivesNothing() throws Exception {
        VCard card = load(true, card("dana.vcf", CARD).getPath());
        assertEquals("Dana Diaz", card.getFormattedName().getValue());
        assertTrue(card.getPhotos().isEmpty());
        assertNull(load(false, card("notes.txt", "just some notes").getPath()));
        // Points at a file that is never created in the temporary folder.
        assertNull(load(false, new File(folder.getRoot(), "missing.vcf").getPath()));
    }
}
