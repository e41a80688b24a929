/*
 * Runs the invite of a new client from the home that the PaidHome rule signs alice into, by
 * tapping view ids and typing into fields. It then checks the channel row's layout and sends on
 * the channel. After the send it checks, in this order, the names of alice's conversations read
 * through the session's ApiClient, the dialog shown last, and the screen then on top.
 */
package com.belrazo.mepsdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.PaidHome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * D14: a new client invited through the app's own channel (New conversation -> Invite Client) becomes
 * the user's relation with a conversation; the channel row shows the user's name beside a row-sized icon,
 * and the sending progress goes with the screen; the client's profile opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelInviteTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    @Test
    public void aNewClientGetsARelationAndAConversation() throws Exception {
        Device device = home.device;
        // The plus menu opens New conversation, whose invite client entry leads to the form.
        device.tap("menu_timeline_plus");
        device.tap("New conversation");
        device.tap("new_chat_invite_client");
        device.type("edit_invitation_first_name", "Dana");
        device.type("edit_invitation_last_name", "Client");
        device.type("edit_invitation_email", "dana@example.com");
        device.tap("btn_invitation_send");

        TextView title = device.top().findViewById(R.id.tv_channel_title);
        assertEquals(device.screen(), "Alice", String.valueOf(title.getText()));
        View icon = device.top().findViewById(R.id.iv_channel_icon);
        // The icon's height is capped at two title heights plus its own vertical padding: a 40 px
        // title with padding of 8 and 8 allows up to 96 px.
        assertTrue("icon " + icon.getHeight(), icon.getHeight() <= 2 * title.getHeight() + icon.getPaddingTop() + icon.getPaddingBottom());
        // The title's left edge lying past the icon's right edge means the name does not overlap
        // the icon.
        assertTrue("the name stands apart from the icon", title.getLeft() > icon.getRight());
        device.tap("tv_channel_title");
        device.tap("btn_social_channel_send");

        assertTrue(device.screen(), namesOfMyConversations().contains("Dana Client"));
        // The latest dialog is the sending progress; it must not stay up after the screen changes.
        assertFalse("the progress is dismissed", ShadowDialog.getLatestDialog().isShowing());
        assertTrue("the client's profile opens: " + device.screen(), device.top() instanceof ProfileDetailsActivity);
        assertTrue(device.screen(), device.screen().contains("Dana Client"));
    }

    private static List<String> namesOfMyConversations() {
        ApiClient client = SessionManager.getApiClient();
        String me = client.getUserId();
        List<String> names = new ArrayList<>();
        // Each entry in the user's boards list is looked up under the user's id for its name.
        for (String entry : client.getStringList(me, "", "boards")) {
            names.add(client.getStringValue(me, entry, "name"));
        }
        return names;
    }
}
