package com.belrazo.mepsdk.profile.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * D9: the out-of-office editor's backing -- a period with a predefined message is scheduled and
 * read back, a saved message template joins the message list and can be deleted again.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    @Rule
    public HomeSession session = new HomeSession();

    private final Editor editor = new Editor();
    private PresenceOooPresenterImpl presenter;

    @Before
    public void signIn() {
        session.signIn("alice@example.com", "alice-pass");
        SessionManager.getInstance().notifyOnline(null);
        HomeSession.idle();
        presenter = new PresenceOooPresenterImpl(SessionManager.getInstance().getCurrentUser());
        presenter.attachView(editor);
        HomeSession.idle();
    }

    @After
    public void closeTheEditor() {
        presenter.cleanup();
    }

    @Test
    public void aScheduledPeriodIsSavedWithItsPredefinedMessage() {
        OooMessage message = presenter.getMessages().get(1);
        assertEquals(1, message.index);
        long start = System.currentTimeMillis() + 3600000L;

        presenter.saveSettings(start, start + 3600000L, message);
        HomeSession.idle();
        assertTrue(editor.closed);

        String me = SessionManager.getApiClient().getUserId();
        assertEquals(start, SessionManager.getApiClient().getLongValue(me, "", "ooo_start_time"));
        assertEquals(start + 3600000L, SessionManager.getApiClient().getLongValue(me, "", "ooo_end_time"));
        String sent = SessionManager.getApiClient().getStringValue(me, "", "ooo_message");
        assertEquals(1, PresenceInteractor.PresenceDetails.parse(sent).defaultIndex);
    }

    @Test
    public void aSavedTemplateIsListedAndCanBeDeleted() {
        int predefined = presenter.getMessages().size();
        new OooMessagePresenterImpl(null).saveMessage(400, "Conference", "At a conference this week");
        HomeSession.idle();

        List<OooMessage> messages = presenter.getMessages();
        assertEquals(predefined + 1, messages.size());
        OooMessage saved = messages.get(predefined);
        assertEquals("Conference", saved.id);
        assertTrue(editor.updates > 0);

        presenter.deleteMessage(saved);
        HomeSession.idle();
        assertEquals(predefined, presenter.getMessages().size());
    }

    @Test
    public void customStatusesAreNotOutOfOfficeMessages() {
        new OooMessagePresenterImpl(null).saveMessage(200, "In a meeting", "");
        HomeSession.idle();

        for (OooMessage message : presenter.getMessages()) {
            assertFalse("In a meeting".equals(message.id));
        }
        assertEquals(1, CoreSdk.getInstance().getPresenceManager().getTemplates().size());
    }

    private static class Editor implements PresenceOooView {
        boolean closed;
        int updates;
        PresenceInteractor.PresenceData presence;

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public void updateMessages() {
            updates++;
        }

        @Override
        public void showError(int errorCode) {
            throw new AssertionError("error " + errorCode);
        }

        @Override
        public void showPresenceInfo2(PresenceInteractor.PresenceData presenceInfo) {
            presence = presenceInfo;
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
    }
}
