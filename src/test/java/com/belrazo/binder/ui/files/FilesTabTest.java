package com.belrazo.binder.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * G11 + G10 on the phone stand-in: the chat's Files tab: a folder is created (and opened), left
 * with Back, files renamed, shared (their link to the share sheet) and deleted from a row's menu
 * (its Select checks the row, whose Delete with nothing checked takes it);
 * a file is copied or moved into a folder picked in the folder picker (which lists folders, not
 * files), a cancelled pick copies
 * nothing, a folder that holds files is not deleted; the Add sheet closes once an entry (Note) is
 * picked, and the note is listed where it was made, the top level.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    /** The Files tab of alice's chat with one file in it, and a new folder Reports (opened, then left). */
    @Before
    public void openTheTab() throws Exception {
        device = home.device;
        UserBinder chat = ChatScreen.chat("Projects");
        ChatScreen.share(chat, "plan.txt", "The plan");
        device.tap("Projects");
        device.tap("btn_files");
        device.tap("New Folder");
        device.type("Enter Folder Name", "Reports");
        device.tap("Done");
        assertFalse("the new folder is opened: " + rows(), rows().contains("plan.txt"));
        // the share tip's bubble is open: Back closes it, then the folder
        device.back();
        device.back();
    }

    private List<String> rows() throws Exception {
        assertTrue(device.screen(), device.top().findViewById(R.id.content_container) != null);
        RecyclerView list = device.top().findViewById(R.id.content_container).findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    /** OK on the message the tab shows (an activity of its own), if any. */
    private void ok() throws Exception {
        if (device.top() instanceof MXAlertDialog) {
            device.tap("android:button1");
        }
    }

    @Test
    public void filesAreRenamedAndDeletedFromTheRowsMenu() throws Exception {
        List<String> top = rows();
        assertTrue("folders before files: " + top, top.indexOf("Reports") >= 0 && top.indexOf("Reports") < top.indexOf("plan.txt"));

        device.longPress("plan.txt");
        device.tap("Edit");
        device.type("plan.txt", "plan-v2");
        device.tap("Done");
        assertTrue("the extension stays: " + rows(), rows().contains("plan-v2.txt"));
        // Share hands the file's public link to the phone's share sheet
        device.longPress("plan-v2.txt");
        device.tap("Share");
        Intent chooser = device.elsewhere().get(device.elsewhere().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http"));
        device.longPress("plan-v2.txt");
        device.tap("Delete");
        assertFalse(rows().toString(), rows().contains("plan-v2.txt"));
    }

    /** Select checks the row it is chosen on; a row's Delete with nothing checked takes that row. */
    @Test
    public void selectChecksItsRowAndARowsActionWithNothingCheckedTakesThatRow() throws Exception {
        device.longPress("plan.txt");
        device.tap("Select");
        assertTrue("the row is checked: " + device.screen(), device.screen().contains("CheckBox (checked)"));
        // a tap unchecks it; the row's Delete then takes that row
        device.tap("plan.txt");
        device.longPress("plan.txt");
        device.tap("Delete");
        assertFalse(rows().toString(), rows().contains("plan.txt"));
    }

    @Test
    public void theAddSheetClosesOnceAnEntryIsPicked() throws Exception {
        device.tap("Add");
        device.tap("Note");
        device.type("Note", "Minutes");
        device.tap("Save");
        assertFalse("the sheet is closed: " + device.screen(), device.screen().contains("add_file_recyclerView"));
        // the note is the fourth row, below the three the list shows: the list is swiped up
        PagesRule.drag(device.top().findViewById(R.id.content_container).findViewById(R.id.recyclerView), 50, 200, 50, 0);
        assertTrue("the note is at the top level: " + rows(), rows().contains("Minutes"));
    }

    /** The folder picker of a file's Copy to lists the folders to copy into, not the files. */
    @Test
    public void copyToListsOnlyFolders() throws Exception {
        device.longPress("plan.txt");
        device.tap("Copy to");
        String picker = device.screen();
        assertTrue(picker, picker.contains("\"Reports\"") && !picker.contains("\"plan.txt\""));
    }

    @Test
    public void aFileIsCopiedOrMovedIntoThePickedFolderWhichThenStays() throws Exception {
        device.longPress("plan.txt");
        device.tap("Copy to");
        device.tap("btn_right_text");
        device.longPress("plan.txt");
        device.tap("Copy to");
        device.tap("Reports");
        device.tap("btn_action");
        ok();
        assertTrue("the original stays: " + rows(), rows().contains("plan.txt"));

        device.longPress("plan.txt");
        device.tap("Move to");
        device.tap("Reports");
        device.tap("btn_action");
        ok();
        assertFalse("moved: " + rows(), rows().contains("plan.txt"));
        device.longPress("Reports");
        device.tap("Delete");
        assertTrue(device.screen(), device.screen().contains("\"Only an empty folder can be deleted.\""));
        ok();
        assertTrue("a folder holding files stays: " + rows(), rows().contains("Reports"));
        device.tap("Reports");
        // the cancelled copy added nothing: the copy and the moved file
        assertEquals(rows().toString(), 2, Collections.frequency(rows(), "plan.txt"));
        // the chat, opened again, still shows the moved file's message
        device.back();
        device.back();
        device.tap("Projects");
        assertTrue("the file's row: " + device.screen(), device.screen().contains("\"plan.txt\""));
    }
}
