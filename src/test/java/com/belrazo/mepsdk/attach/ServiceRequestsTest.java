package com.belrazo.mepsdk.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.DashboardScreenTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * C11 + C12 on the phone stand-in: service requests from the dashboard's tile (carol, a client, on
 * the dashboard's site): a new request submitted from its form (titled New Request: a title and a
 * description, a file picked in the phone's files app) joins the list; its detail screen takes a
 * reply and a file and completes it, which moves it to the closed ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    private Device device;

    @Before
    public void openTheRequests() throws Exception {
        device = DashboardScreenTest.signIn("carol@example.com", "carol-pass");
        device.tap("sr_layout");
        device.tap("btn_sr_new");
    }

    @After
    public void switchOff() {
        device.close();
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    private static File receipt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 receipt".getBytes());
        }
        return file;
    }

    @Test
    public void aSubmittedRequestIsAnsweredGetsAFileAndIsCompleted() throws Exception {
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"New Request\""));
        device.type("et_sr_title", "Card blocked");
        assertTrue(device.screen(), device.screen().contains("menu_item_sr_submit ActionMenuItemView \"Submit\" (disabled)"));
        device.type("et_sr_desc", "My card stopped working");
        device.tap("menu_item_sr_submit");
        assertEquals(1, ((RecyclerView) device.top().findViewById(R.id.sr_open_list)).getAdapter().getItemCount());

        device.tap("Card blocked");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Request Details\""));
        assertEquals("Card blocked", text(R.id.tv_sr_title));
        assertEquals("My card stopped working", text(R.id.tv_sr_desc));
        device.type("et_input", "Any news?");
        device.tap("btn_send");
        assertEquals(1, ((RecyclerView) device.top().findViewById(R.id.sr_feed_recyclerview)).getAdapter().getItemCount());
        device.tap("iv_addbutton");
        device.tap("Files");
        device.pickFile(receipt());
        assertEquals("1", text(R.id.tv_sr_attachment_count));

        device.tap("menu_item_sr_submit");
        device.tap("android:button1");
        device.back();
        device.back();
        device.tap("sr_layout");
        assertEquals(0, ((RecyclerView) device.top().findViewById(R.id.sr_open_list)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) device.top().findViewById(R.id.sr_closed_list)).getAdapter().getItemCount());
    }

    /** C12: a file picked in the form's chooser is uploaded into the new request. */
    @Test
    public void aFilePickedInTheFormIsUploadedWithTheRequest() throws Exception {
        device.tap("sr_add_attachment_button");
        device.tap("Files");
        device.pickFile(receipt());
        assertEquals(1, ((RecyclerView) device.top().findViewById(R.id.sr_attachment_recyclerview)).getAdapter().getItemCount());
        device.type("et_sr_title", "Card blocked");
        device.type("et_sr_desc", "Receipt attached");
        device.tap("menu_item_sr_submit");

        device.tap("Card blocked");
        assertEquals("1", text(R.id.tv_sr_attachment_count));
    }
}
