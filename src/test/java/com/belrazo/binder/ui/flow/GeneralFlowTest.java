package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.general.GeneralFlowFragment;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F1 on the phone stand-in: a plain flow (base_object_type 0, no base object) says a comment in its
 * thread. The app makes no such flow; the server holds one in alice's chat with carol (the seed's
 * flow-29, said in the chat by its first comment), whose row opens it. The comment, held, is
 * copied, edited and deleted from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralFlowTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aCommentOnAPlainFlowIsSaidInItsThread() throws Exception {
        Device device = home.device;
        device.tap("Carol Client");
        device.tap("Onboarding checklist");
        MXStackActivity stack = (MXStackActivity) device.top();
        assertTrue(device.screen(), stack.getSupportFragmentManager().findFragmentById(R.id.layout_stack)
                instanceof GeneralFlowFragment);
        device.type("et_msg_input", "Looks good");
        device.tap("btn_send");
        RecyclerView thread = stack.findViewById(R.id.recyclerView);
        assertEquals(device.screen(), 3, thread.getAdapter().getItemCount());

        // held, its Copy puts its text on the clipboard; its Delete, confirmed, takes it out of the thread
        device.longPress("Looks good");
        device.tap("Copy");
        ClipboardManager clipboard = (ClipboardManager) device.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Looks good", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // its Edit puts its text in the input, and Save changes the comment in place
        device.longPress("Looks good");
        device.tap("Edit");
        assertEquals("Looks good", ((TextView) stack.findViewById(R.id.et_msg_input)).getText().toString());
        device.type("et_msg_input", "Looks fine");
        device.tap("tv_save");
        String edited = device.screen();
        assertTrue(edited, edited.indexOf("\"Looks fine\"") == edited.lastIndexOf("\"Looks fine\"")
                && edited.contains("\"Looks fine\"") && !edited.contains("Looks good"));
        assertEquals(edited, 3, thread.getAdapter().getItemCount());
        device.longPress("Looks fine");
        device.tap("Delete");
        device.tap("android:button1");
        assertEquals(device.screen(), 2, thread.getAdapter().getItemCount());
    }
}
