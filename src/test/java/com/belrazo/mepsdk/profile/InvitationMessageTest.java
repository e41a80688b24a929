package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.widget.ButtonWord;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * D7 on the phone stand-in: alice edits her welcome message from her own profile (Account tab,
 * header, Edit Welcome Message, a screen titled so); Save keeps it as her "invitation_message"
 * tag, and the editor opens on it next time.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationMessageTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void theSavedMessageIsKeptAndShownNextTime() throws Exception {
        Device device = home.device;
        device.tap("Account");
        device.tap("profile_abstract_group");
        device.tap("Edit Welcome Message");
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Edit Welcome Message\""));
        // Save's disc carries its whole word, under it, not squeezed beside the title
        ArrayList<View> save = new ArrayList<>();
        device.top().getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        TextView word = (TextView) save.get(save.size() - 1);
        View disc = device.top().findViewById(R.id.editor_toolbar_save);
        int[] at = new int[2];
        disc.getLocationOnScreen(at);
        int[] wordAt = new int[2];
        word.getLocationOnScreen(wordAt);
        int middle = wordAt[0] + word.getWidth() / 2;
        assertTrue(device.screen(), word instanceof ButtonWord && word.getWidth() >= word.getPaint().measureText("Save")
                && middle > at[0] && middle < at[0] + disc.getWidth());
        device.type("edit_invitation_msg_content", "Welcome to our team!");
        device.tap("editor_toolbar_save");
        assertTrue(device.screen(), device.top() instanceof ProfileDetailsActivity);

        device.tap("Edit Welcome Message");
        assertTrue(device.screen(), device.screen().contains("[Welcome to our team!]")
                || device.screen().contains("\"Welcome to our team!\""));
        assertEquals(1, SessionManager.getInstance().getTags().size());
    }
}
