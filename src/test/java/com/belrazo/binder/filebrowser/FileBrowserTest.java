package com.belrazo.binder.filebrowser;

import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.common.MXFileBrowserActivity;
import com.belrazo.console.Device;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * I1 on the phone stand-in: the cloud drive the app registers at its start (DeviceDrive, over a
 * folder of the device) is an entry of a chat's add menu; it opens the file browser on the drive,
 * a folder opens (Back goes up again), and the file picked there is imported into the chat; so is
 * one picked in the phone's files app (the menu's Files).
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass") {
        @Override
        protected void beforeLogIn() throws Exception {
            File reports = new File(DeviceDrive.folder(), "Reports");
            reports.mkdirs();
            try (FileWriter out = new FileWriter(new File(reports, "q3.pdf"))) {
                out.write("%PDF-1.4 q3");
            }
        }
    };

    @Test
    public void aFilePickedOnTheDriveLandsInTheChat() throws Exception {
        Device device = home.device;
        home.addMenu("Carol Client");
        device.tap("Dropbox");
        assertTrue(device.screen(), device.top() instanceof MXFileBrowserActivity);
        device.tap("Reports");
        // Back in a folder goes up to the drive, whose folder opens again
        device.back();
        assertTrue(device.screen(), device.top() instanceof MXFileBrowserActivity);
        device.tap("Reports");
        device.tap("q3.pdf");
        device.tap("Import");
        // the chat says the import runs, over the browser
        device.tap("OK");
        // Back goes up to the drive, then closes the browser
        device.back();
        device.back();
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
        assertTrue(device.screen(), device.screen().contains("q3.pdf"));
    }

    /**
     * The menu's Files, its label seen on the menu over the chat's Files tab, opens the phone's
     * files app; the file picked there lands (a Back there picks none).
     */
    @Test
    public void aFilePickedInTheFilesAppLandsInTheChat() throws Exception {
        Device device = home.device;
        home.addMenu("Carol Client");
        // Back closes the chat's share tip
        device.back();
        device.tap("Files");
        // Back in the files app ends it with no file: the chat's menu shows again, whose Files opens it again
        device.back();
        assertTrue(device.screen(), device.screen().contains("add_file_recyclerView RecyclerView"));
        device.tap("Files");
        device.pickFile(new File(DeviceDrive.folder(), "Reports/q3.pdf"));
        assertTrue(device.screen(), device.screen().contains("q3.pdf"));
    }
}
