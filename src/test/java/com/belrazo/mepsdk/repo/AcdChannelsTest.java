package com.belrazo.mepsdk.repo;

import static org.junit.Assert.assertTrue;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.dashboard.DashboardScreenTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D12 on the phone stand-in: the dashboard lists the org's live chat (ACD) channel "Live support";
 * a client's tap starts the live chat in the channel, an internal user's opens none.
 */
@RunWith(RobolectricTestRunner.class)
public class AcdChannelsTest {
    private Device device;

    @After
    public void switchOff() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void aClientsTapOnTheChannelStartsALiveChat() throws Exception {
        device = DashboardScreenTest.signIn("carol@example.com", "carol-pass");
        device.tap("Live support");
        assertTrue(device.screen(), device.top() instanceof OpenChat.ChatActivity);
    }

    @Test
    public void anInternalUsersTapOpensNoLiveChat() throws Exception {
        device = DashboardScreenTest.signIn("alice@example.com", "alice-pass");
        device.tap("Live support");
        assertTrue(device.screen(), device.top() instanceof DashboardActivity);
    }
}
