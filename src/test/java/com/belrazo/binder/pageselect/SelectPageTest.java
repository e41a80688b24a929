package com.belrazo.binder.pageselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * G10, the page picker (SelectPageFragment) of the meet's Share Pages -> Binders: bob, hosting a
 * voice meet, picks one of his conversations and taps a file's page, which the meet then shares.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPageTest {

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        MxBinderSdkCoreWrapper.setOrgTag("enable_file_upload", "1");
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
        MxBinderSdkCoreWrapper.setOrgTag("enable_file_upload", null);
    }

    @Test
    public void aPagePickedInTheMeetIsShared() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            UserBinder chat = ChatScreen.chat("Plans");
            MxBinderSdkCoreWrapper.addWebDoc(chat.getBoardId(), "Roadmap", "<p>Q1</p>", "<p>Q2</p>");
            device.tap("Meetings");
            device.tap("menu_calendar_plus");
            device.tap("Voice Meet");
            device.tap("btn_sharing");
            device.tap("Share Pages");
            device.tap("Binders");
            device.tap("Plans");
            assertTrue(device.screen(), device.screen().contains("Select Page"));
            device.tap("Roadmap");

            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            assertTrue(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
            Page page = LiveMeetManager.getInstance().getSharingPage();
            assertEquals(LiveMeetManager.getInstance().getBinder().getUserBoard().getBoardId(), page.getObjectId());
            assertEquals("the web doc's page", 20, page.getPageType());
            assertEquals(1, ((ViewGroup) device.top().findViewById(R.id.fl_pager_holder)).getChildCount());
            device.tap("btn_end_meet");
            device.tap("android:button1");
        }
    }
}
