/*
 * Checks the push calls on MEPClient and MepClientInternal: device-token registration for an
 * account, read back through MxBinderSdkCoreWrapper.deviceToken, and recognising and parsing push
 * Intents. Tests link alice through the HostApp rule where a linked user is needed and run the
 * looper with HostApp.idle before reading results.
 */
package com.belrazo.mepsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * B3: the push API the host calls: the device token registered for the linked user, and a
 * received push recognised and read (what it is about, its text).
 */
@RunWith(RobolectricTestRunner.class)
public class PushApiTest {
    @Rule
    public HostApp host = new HostApp();

    @Test
    public void linkUserRegistersTheDeviceTokenForTheLinkedUser() {
        host.link("alice@example.com", "alice-pass");
        // The token is stored under the linked account's id, user-1 for alice, once the looper has
        // run.
        MEPClient.linkUser("token-1", "chat-channel", "belrazo.intent.action.FCM_NOTIFICATION");
        HostApp.idle();
        assertEquals("token-1", MxBinderSdkCoreWrapper.deviceToken("user-1"));

        // the host's push provider knows the account the token is for
        MepClientInternal.registerDeviceToken("user-1", "token-2", "chat-channel", null);
        HostApp.idle();
        // Registering by explicit user id replaces token-1 with token-2 for the same account.
        assertEquals("token-2", MxBinderSdkCoreWrapper.deviceToken("user-1"));
    }

    @Test
    public void aTokenIsNotRegisteredWithoutALinkedUser() {
        HostApp.Result<Void> result = new HostApp.Result<>();
        // With nobody linked the callback still completes, done is set, but with
        // MEPInvalidAccountError.
        MEPClient.linkUserWithCallback("token-1", "chat-channel", null, "click", result);
        HostApp.idle();
        assertTrue(result.done);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPInvalidAccountError.getErrorCode()), result.error);
    }

    @Test
    public void aPushIsReadForItsChatOrMeetAndItsText() {
        // The chat push carries a JSON request extra naming board-3 and one feed with sequence 7,
        // plus the body text that is shown.
        Intent chatPush = new Intent()
                .putExtra("request", "{\"object\":{\"board\":{\"id\":\"board-3\",\"feeds\":[{\"sequence\":\"7\"}]}}}")
                .putExtra("body", "See you at ten");
        // A meet push has no request extra, only action_loc_key MIA and the meet's session_key.
        Intent meetPush = new Intent().putExtra("action_loc_key", "MIA").putExtra("session_key", "meet-9");
        assertTrue(MEPClient.isMEPNotification(chatPush));
        assertFalse(MEPClient.isMEPNotification(new Intent().putExtra("from", "another service")));
        assertEquals("See you at ten", MEPClient.getNotificationMessageText(RuntimeEnvironment.getApplication(), chatPush));

        HostApp.Result<Map<String, String>> unlinked = new HostApp.Result<>();
        // Parsing before anyone is linked fails with MEPNotLinkedError, read without an idle, so
        // synchronously.
        MEPClient.parseRemoteNotification(chatPush, unlinked);
        assertEquals(Integer.valueOf(MEPErrorCode.MEPNotLinkedError.getErrorCode()), unlinked.error);

        host.link("alice@example.com", "alice-pass");
        HostApp.Result<Map<String, String>> chat = new HostApp.Result<>();
        // Once linked, the JSON's board id becomes chat_id and the first feed's sequence becomes
        // feed_sequence, both as strings.
        MEPClient.parseRemoteNotification(chatPush, chat);
        assertEquals("board-3", chat.value.get("chat_id"));
        assertEquals("7", chat.value.get("feed_sequence"));
        HostApp.Result<Map<String, String>> meet = new HostApp.Result<>();
        // A MIA push maps session_key to meet_id, sets meet_started to "true" and leaves chat_id
        // out.
        MEPClient.parseRemoteNotification(meetPush, meet);
        assertEquals("meet-9", meet.value.get("meet_id"));
        assertEquals("true", meet.value.get("meet_started"));
        assertNull(meet.value.get("chat_id"));
    }
}
