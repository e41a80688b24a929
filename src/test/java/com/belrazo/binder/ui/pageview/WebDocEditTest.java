package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

/**
 * G3 edit a web doc on the phone stand-in: alice writes a web note into Carol's chat from the add menu, taps its row,
 * and the page screen opens the note's html in the editor (under her editor lock); Done saves the edited html to the
 * page and lets the lock go. A comment typed there shows in the chat; its row's Delete (E6) asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDocEditTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aWebNoteRowOpensItsPageForEditing() throws Exception {
        Device device = home.device;
        device.tap("Carol Client");
        device.tap("iv_addbutton");
        device.tap("Note");
        // the title field, found by its hint as the console's type finds it
        device.type("Note", "Minutes");
        device.tap("Save");

        device.tap("Minutes");
        device.type("<h1>Minutes</h1>", "<p>Agreed</p>");
        device.tap("Done");
        assertTrue(device.screen(), device.top() instanceof PagerActivity);
        Page page = Parcels.<BinderFileVO>unwrap(device.top().getIntent().getParcelableExtra("entity"))
                .toBinderFile().getFirstPage();
        assertEquals("<p>Agreed</p>", SessionManager.getApiClient().getStringValue(page.getObjectId(), page.getId(), "vector_data"));
        assertEquals("the editor lock is let go", "",
                SessionManager.getApiClient().getStringValue(page.getObjectId(), page.getId(), "editor"));

        // a comment typed on the page shows in the chat
        device.tap("Comment");
        device.type("et_comment", "Looks good");
        device.tap("Send");
        device.back();
        assertTrue(device.screen(), device.screen().contains("\"Looks good\""));
        // the pin comment's row deletes it after asking: Cancel keeps it
        device.longPress("Looks good");
        device.tap("Delete");
        device.tap("Cancel");
        assertTrue(device.screen(), device.screen().contains("\"Looks good\""));
        device.longPress("Looks good");
        device.tap("Delete");
        device.tap("Delete");
        assertFalse(device.screen(), device.screen().contains("\"Looks good\""));
    }
}
