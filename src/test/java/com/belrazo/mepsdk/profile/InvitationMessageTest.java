package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * D7: the user's invitation (welcome) message, kept as their "invitation_message" tag: the first
 * save creates the tag, a later one updates it, and the editor opens on what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationMessageTest {
    @Rule
    public HomeSession session = new HomeSession();

    private String shown;

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
        SessionManager.getInstance().notifyOnline(null);
        HomeSession.idle();
    }

    private InvitationMessagePresenterImpl open() {
        InvitationMessagePresenterImpl presenter = new InvitationMessagePresenterImpl();
        presenter.attachView(new InvitationMessageView() {
            @Override
            public void showInvitationMessage(String message) {
                shown = message;
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showError(String message) {
            }
        });
        return presenter;
    }

    @Test
    public void theSavedMessageIsCreatedThenUpdatedAndShownNextTime() {
        open();
        assertEquals("", shown);

        open().saveInvitationMessage("Welcome to our team!");
        HomeSession.idle();
        open();
        assertEquals("Welcome to our team!", shown);

        open().saveInvitationMessage("Hello again");
        HomeSession.idle();
        open();
        assertEquals("Hello again", shown);
        assertEquals(1, SessionManager.getInstance().getTags().size());
    }
}
