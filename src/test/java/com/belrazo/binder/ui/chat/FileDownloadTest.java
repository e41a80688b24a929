/*
 * The test shares a .txt and a .pdf into a chat, then for each one long-presses it, taps Download,
 * takes the newest intent the device recorded as leaving the app and opens that intent's URL with
 * HttpURLConnection. The response body must equal the shared content's UTF-8 bytes. The last link,
 * with its resource id swapped for 0, must then answer 404.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * F2 + E6: a file's Download in a chat hands the phone's browser its link, which gives the file's bytes (a .txt
 * and a .pdf); the link of a resource the chat does not have is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aDownloadLinkGivesTheFilesBytesAndAnUnknownOneIsRefused() throws Exception {
        Device device = home.device;
        UserBinder chat = ChatScreen.chat("Launch", "hello");
        ChatScreen.share(chat, "notes.txt", "Meet at ten");
        ChatScreen.share(chat, "report.pdf", "%PDF-1.4 report");
        device.tap("Launch");
        String link = null;
        for (String[] file : new String[][]{{"notes.txt", "Meet at ten"}, {"report.pdf", "%PDF-1.4 report"}}) {
            device.longPress(file[0]);
            device.tap("Download");
            // The last entry of elsewhere() is the newest intent, the one this file's Download
            // just sent.
            Intent browser = device.elsewhere().get(device.elsewhere().size() - 1);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            link = browser.getDataString();
            HttpURLConnection download = (HttpURLConnection) new URL(link).openConnection();
            try (InputStream in = download.getInputStream()) {
                // The link is the assertion message, so a failure names the URL whose bytes
                // differed.
                assertArrayEquals(link, file[1].getBytes("UTF-8"), in.readAllBytes());
            }
        }
        // replaceFirst swaps only the first match of /resource- and its digits for /resource-0 and
        // leaves the rest of the link as it was; link holds the .pdf's link from the loop's last
        // pass.
        HttpURLConnection unknown = (HttpURLConnection) new URL(link.replaceFirst("/resource-[0-9]+", "/resource-0"))
                .openConnection();
        assertEquals(404, unknown.getResponseCode());
    }
}
