/*
 * Tests the phone number view: digits typed into its text field are checked against the view's
 * starting country (dialling code 1 here) and become an E.164 string, and each change notifies a
 * watcher. Setting an E.164 number switches the country, and clearing resets everything.
 */
package com.belrazo.mepsdk.widget.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * The phone number input of phone sign-in: a number typed in the chosen country becomes the E.164
 * number sent to the server; a number given in E.164 form picks its country.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPhoneNumberViewTest {

    @Test
    public void typedNumberBecomesE164InItsCountry() {
        EditPhoneNumberView view = new EditPhoneNumberView(RuntimeEnvironment.getApplication());
        final List<Phonenumber.PhoneNumber> heard = new ArrayList<>();
        view.setPhoneNumberWatcher(heard::add);
        // The cast assumes the text field is the view's second child, so changing the child order
        // breaks this test.
        EditText input = (EditText) view.getChildAt(1);

        input.setText("202 555 01");
        assertFalse(view.isValidNumber());
        // An incomplete number gives an empty string, not a partial one.
        assertEquals("", view.getE164Number());
        input.setText("202 555 0102");
        assertTrue(view.isValidNumber());
        assertEquals("+12025550102", view.getE164Number());
        // The watcher keeps every notification, and the latest one carries dialling code 1.
        assertEquals(1, heard.get(heard.size() - 1).getCountryCode());

        view.setE164PhoneNumber("+442079460000");
        assertEquals("+442079460000", view.getE164Number());
        assertEquals("+44 20 7946 0000", view.getInternationalNumber());
        view.clearNumber();
        // Clearing notifies the watcher with null rather than with an empty number.
        assertNull(heard.get(heard.size() - 1));
        assertFalse(view.isValidNumber());
    }
}
