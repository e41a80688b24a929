package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;

import com.belrazo.binder.ui.common.MXStackActivity;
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
 * H3 / H6: the host shares into the meet from its own meet screen: bob (chat in the meet's header,
 * so the footer has the Sharing button) starts a voice meet, Sharing -> Co-Browse, types a page
 * address and starts co-browsing; an address that is no web address is refused on the form.
 * Sharing -> Share Pages -> Whiteboard (org with file upload) shares a blank page and the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrowseTest {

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
    public void theHostCoBrowsesATypedAddressFromTheSharingButton() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            device.tap("Meetings");
            device.tap("menu_calendar_plus");
            device.tap("Voice Meet");
            device.tap("btn_sharing");
            device.tap("Co-Browse");
            assertTrue(device.screen(), device.top() instanceof MXStackActivity);

            device.type("start_cobrowse_url", "not an address");
            device.tap("start_cobrowse_start");
            assertTrue(((TextInputLayout) device.top().findViewById(R.id.start_cobrowse_url_group)).isErrorEnabled());

            device.type("start_cobrowse_url", "www.example.com/docs");
            device.tap("start_cobrowse_start");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            assertNotNull(LiveMeetManager.getInstance().getCoBrowse());
            MeetJobsTest.endMeet(device);
        }
    }

    @Test
    public void theHostSharesAWhiteboardFromSharePages() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            device.tap("Meetings");
            device.tap("menu_calendar_plus");
            device.tap("Voice Meet");
            device.tap("btn_sharing");
            device.tap("Share Pages");
            device.tap("Whiteboard");

            assertTrue(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
            assertEquals(1, ((ViewGroup) device.top().findViewById(R.id.fl_pager_holder)).getChildCount());
            assertTrue(device.elsewhere().toString(), device.elsewhere().isEmpty());
            MeetJobsTest.endMeet(device);
        }
    }
}
