/*
 * Drives the add-contact card reached from a pending client conversation whose client was created
 * with no email. addContactCard builds that client, opens the settings, presses Resend and returns
 * the card. Each test then types an address, presses save and runs queued work with
 * HomeSession.idle. It checks the card's finish state and result, and reads the client's stored
 * email back through clientEmail. boardId is shared between the fixture and clientEmail, so
 * addContactCard must run first in each test.
 */
package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.signIn;
import static com.belrazo.mepsdk.chat.ChatScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * C15: the add-contact card of a pending client conversation, opened by its settings' Resend when the client has no
 * email: it saves the email typed there and sends the invitation again, and refuses an address of an org member.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @Rule
    public HomeSession session = new HomeSession();

    /**
     * Set by addContactCard and read by clientEmail; it stays null until the fixture has run.
     */
    private String boardId;

    /** Home -> the conversation's long-press -> Settings -> Resend on the pending banner. */
    private MXStackActivity addContactCard() throws Exception {
        // Returns the board id of the client's conversation; a phone number is given but no email,
        // which is why the card's email field is checked to be empty before it is returned.
        boardId = MxBinderSdkCoreWrapper.addClientWithoutEmail("user-1", "Dan", "Client", "+12025550104");
        signIn("alice@example.com", "alice-pass");
        OpenChatSetting.ChatSettingActivity settings = ChatSettingsTest.open(ChatScreens.bobsEntry(boardId));
        settings.findViewById(R.id.tv_resend).performClick();
        // Lets the click's queued work run so that started() finds the intent it asked for.
        HomeSession.idle();
        MXStackActivity card = started(MXStackActivity.class);
        assertEquals("", ((TextView) card.findViewById(R.id.conversation_details_email)).getText().toString());
        return card;
    }

    @Test
    public void addContactCardSavesTheEmailAndSendsTheInvitation() throws Exception {
        MXStackActivity card = addContactCard();
        ((TextView) card.findViewById(R.id.conversation_details_email)).setText("dan@client.example.com");
        card.findViewById(R.id.btn_conversation_details_save).performClick();
        HomeSession.idle();

        // Success finishes the card with RESULT_OK and an isSuccess extra; the default of false
        // passed to getBooleanExtra makes a missing extra fail the check.
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(card).getResultCode());
        assertTrue(Shadows.shadowOf(card).getResultIntent().getBooleanExtra("isSuccess", false));
        assertEquals("dan@client.example.com", clientEmail());
    }

    @Test
    public void addContactCardRefusesAnOrgMembersEmail() throws Exception {
        MXStackActivity card = addContactCard();
        ((TextView) card.findViewById(R.id.conversation_details_email)).setText("bob@example.com");
        card.findViewById(R.id.btn_conversation_details_save).performClick();
        HomeSession.idle();

        // Refusal keeps the card open with a dialog shown, sets no result intent and leaves the
        // client's email unset.
        assertFalse(card.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(card).getResultIntent());
        assertNull(clientEmail());
    }

    /**
     * Looks up the client's relation for the signed-in user's entry of the board, then reads that
     * user's email; it is null when none was saved.
     */
    private String clientEmail() {
        UserRelation client = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(ChatScreens.bobsEntry(boardId));
        return new User2(client.getUserId(), "").getEmail();
    }
}
