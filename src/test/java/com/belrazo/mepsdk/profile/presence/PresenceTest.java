package com.belrazo.mepsdk.profile.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.console.Device;
import com.belrazo.isdk.ApiClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * D9 on the phone stand-in: one's own status reads Available after sign-in, before any is set; the
 * status list offers Invisible, which the Account tab reads once picked. The Account tab's Out of
 * Office editor -- a period with a predefined message is scheduled and saved; one with no end reads
 * Out of Office, its row On; a period from tomorrow reads as starting then and reopens on; of two
 * message templates added there, the lower one's Edit changes it and its Delete asks: Cancel keeps
 * it, Delete takes it, the upper one stays.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    @Rule
    public PaidHome home = new PaidHome("alice@example.com", "alice-pass");

    private Device device;

    @Before
    public void openTheEditor() throws Exception {
        device = home.device;
        device.tap("Account");
        device.tap("profile_presence_ooo_group");
        device.tap("edit_ooo_status_switch");
    }

    /** The message row whose text starts with the given one; its children: the radio, edit, delete. */
    private ViewGroup message(String text) throws Exception {
        RecyclerView list = device.top().findViewById(R.id.edit_ooo_msg_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(text)) {
                return row;
            }
        }
        return null;
    }

    /** The date picker's day on the month page it shows. */
    private View shownDay(int day) {
        ViewGroup pager = ShadowDialog.getLatestDialog().findViewById(R.id.mcv_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            for (int j = 0; page.getLeft() == pager.getScrollX() && j < page.getChildCount(); j++) {
                View view = page.getChildAt(j);
                if (view.isShown() && String.valueOf(day).equals(((TextView) view).getText().toString())) {
                    return view;
                }
            }
        }
        return null;
    }

    @Test
    public void oneWhoSetNoStatusReadsAvailable() throws Exception {
        device.back();
        String screen = device.screen();
        assertTrue(screen, screen.contains("profile_presence_status_text MXPresenceTextView \"Available\""));
    }

    @Test
    public void theStatusListOffersInvisibleWhichTheAccountTabThenReads() throws Exception {
        device.back();
        device.tap("profile_presence_status_group");
        // the list's toolbar carries its title
        assertTrue(device.screen(), device.screen().contains("AppCompatTextView \"Status\""));
        device.tap("Invisible");
        assertTrue(device.screen(), device.screen()
                .contains("profile_presence_status_text MXPresenceTextView \"Invisible\""));
    }

    @Test
    public void aScheduledPeriodIsSavedWithItsPredefinedMessage() throws Exception {
        device.tap("edit_ooo_start_time_group");
        device.tap("OK");
        device.tap("edit_ooo_end_time_group");
        device.tap("OK");
        RecyclerView list = device.top().findViewById(R.id.edit_ooo_msg_list);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        device.tap("btn_right_custom");

        ApiClient api = SessionManager.getApiClient();
        String me = api.getUserId();
        long start = api.getLongValue(me, "", "ooo_start_time");
        assertTrue(device.screen(), start > 0 && api.getLongValue(me, "", "ooo_end_time") > start);
        assertEquals(1, PresenceInteractor.PresenceDetails.parse(api.getStringValue(me, "", "ooo_message")).defaultIndex);
        assertFalse(device.screen(), device.screen().contains("edit_ooo_status_switch"));
        // the period covers now: the Account tab reads Out of Office
        assertTrue(device.screen(), device.screen()
                .contains("profile_presence_status_text MXPresenceTextView \"Out of Office\""));
    }

    @Test
    public void aPeriodWithNoEndReadsOutOfOfficeItsRowOn() throws Exception {
        device.tap("edit_ooo_start_time_group");
        device.tap("OK");
        RecyclerView list = device.top().findViewById(R.id.edit_ooo_msg_list);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        device.tap("btn_right_custom");
        assertTrue(device.screen(), device.screen()
                .contains("profile_presence_status_text MXPresenceTextView \"Out of Office\""));
        // its row reads On, not On until a date
        ViewGroup row = device.top().findViewById(R.id.profile_presence_ooo_group);
        assertEquals(device.screen(), "On", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void aComingPeriodReadsAsStartingThenAndReopensOn() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        int thisMonth = tomorrow.get(Calendar.MONTH);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        device.tap("edit_ooo_start_time_group");
        // the picker opens on today's month: on a month's last day, tomorrow is a page on
        if (tomorrow.get(Calendar.MONTH) != thisMonth) {
            device.tap("Go to next");
            // the pager keeps this month's page too, whose disabled day a tap by the number finds first
            shownDay(tomorrow.get(Calendar.DAY_OF_MONTH)).performClick();
        } else {
            device.tap(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));
        }
        device.tap("OK");
        RecyclerView list = device.top().findViewById(R.id.edit_ooo_msg_list);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        device.tap("btn_right_custom");
        assertTrue(device.screen(), device.screen().contains("\"Starts "));

        device.tap("profile_presence_ooo_group");
        CompoundButton on = device.top().findViewById(R.id.edit_ooo_status_switch);
        assertTrue(device.screen(), on.isChecked());
    }

    @Test
    public void anAddedTemplateIsListedAndCanBeDeleted() throws Exception {
        device.tap("edit_ooo_msg_add");
        device.type("edit_message_title", "Conference");
        device.type("edit_message_text", "At a conference this week");
        device.tap("btn_edit_message_save");
        device.tap("edit_ooo_msg_add");
        device.type("edit_message_title", "Holiday");
        device.type("edit_message_text", "On holiday");
        device.tap("btn_edit_message_save");

        // the lower one's Edit and Delete are tapped by the names the screen shows: Edit opens it in the editor
        device.tap("Edit Holiday");
        device.type("edit_message_text", "Away until Monday");
        device.tap("btn_edit_message_save");
        assertTrue(device.screen(), message("Holiday\nAway until Monday") != null);
        // Delete asks: Cancel keeps it, Delete takes it
        device.tap("Delete Holiday");
        device.tap("Cancel");
        assertTrue(device.screen(), message("Holiday") != null);
        device.tap("Delete Holiday");
        device.tap("Delete");
        assertEquals(device.screen(), null, message("Holiday"));
        assertTrue(device.screen(), message("Conference") != null);
    }
}
