package com.belrazo.mepsdk.invitation.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * D2: invite by email -- internal users join the org (a sign-up link is mailed), clients become
 * the user's relations; Send needs a valid address or a checked row.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteByEmailTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final Screen screen = new Screen();

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
    }

    private InviteEmailPresenterImpl open(boolean internal) {
        InviteEmailPresenterImpl presenter = new InviteEmailPresenterImpl(false);
        presenter.initialize(internal);
        presenter.attachView(screen);
        return presenter;
    }

    @Test
    public void anInternalInviteMailsTheNewUserASignUpLink() {
        InviteEmailPresenterImpl presenter = open(true);
        presenter.setEmail("dave@example.com");
        assertTrue(screen.sendEnabled);

        presenter.sendInvites();
        HomeSession.idle();

        assertTrue(screen.sent);
        assertNotNull(MxBinderSdkCoreWrapper.mailedToken("dave@example.com"));
        assertNull(presenter.getMessage());
    }

    @Test
    public void checkedRowsAndTheTypedAddressEachBecomeAClientRelation() {
        InviteEmailPresenterImpl presenter = open(false);
        presenter.setEmail("erin@example.com");
        assertEquals(0, presenter.addRow());
        presenter.setEmail("frank@example.com");
        assertEquals(1, presenter.addRow());
        presenter.toggleRow(0);
        presenter.setEmail("gina@example.com");

        presenter.sendInvites();
        HomeSession.idle();

        assertTrue(screen.sent);
        List<String> relations = SessionManager.getApiClient().getStringList(SessionManager.getApiClient().getUserId(), "", "relations");
        List<String> emails = new ArrayList<>();
        for (String id : relations) {
            emails.add(SessionManager.getApiClient().getStringValue(SessionManager.getApiClient().getUserId(), id, "email"));
        }
        assertTrue(emails.contains("frank@example.com"));
        assertTrue(emails.contains("gina@example.com"));
        assertFalse(emails.contains("erin@example.com"));
    }

    @Test
    public void sendStaysOffWithoutAValidAddressOrACheckedRow() {
        InviteEmailPresenterImpl presenter = open(false);
        presenter.setEmail("not-an-address");
        assertFalse(screen.sendEnabled);
        assertEquals(-1, presenter.addRow());
        presenter.setEmail("hank@example.com");
        presenter.addRow();
        presenter.setEmail("");
        assertTrue(screen.sendEnabled);
        presenter.clearSelection();
        assertFalse(screen.sendEnabled);
        assertTrue(presenter.isSelectionEmpty());
    }

    private static class Screen implements InviteEmailView {
        boolean sendEnabled;
        boolean sent;

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void setSendEnabled(boolean enabled) {
            sendEnabled = enabled;
        }

        @Override
        public void showError(String error) {
            throw new AssertionError(error);
        }

        @Override
        public void setRowChecked(int position, boolean checked) {
        }

        @Override
        public void onInvitesSent() {
            sent = true;
        }
    }
}
