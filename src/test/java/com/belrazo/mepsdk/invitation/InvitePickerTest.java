package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * D1: the invite picker -- a typed email address is picked (a chip), Send is enabled only with a
 * pick, and the picked contacts are the screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitePickerTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void signIn() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
    }

    @Test
    public void aTypedAddressIsPickedAndReturned() {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class,
                InviteActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        HomeSession.idle();
        assertFalse(activity.findViewById(R.id.btn_invite_send).isEnabled());

        ((EditText) activity.findViewById(R.id.edit_invite_search)).setText("dave@example.com");
        HomeSession.idle();
        activity.findViewById(R.id.invite_text).performClick();
        HomeSession.idle();
        assertTrue(activity.findViewById(R.id.btn_invite_send).isEnabled());
        activity.findViewById(R.id.btn_invite_send).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<ContactInfo> contacts = result.getParcelableArrayListExtra("contacts");
        assertEquals(1, contacts.size());
        assertEquals("dave@example.com", contacts.get(0).getEmail());
    }
}
