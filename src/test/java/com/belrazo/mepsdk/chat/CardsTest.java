package com.belrazo.mepsdk.chat;

import static com.belrazo.mepsdk.chat.ChatScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * C15: the add-contact card of a client conversation saves the client's email and sends the invitation again, and refuses an
 * address that belongs to an org member.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @Rule
    public HomeSession session = new HomeSession();

    private static <F extends Fragment> F show(Class<F> clazz, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", clazz.getName());
        intent.putExtra("primary_fragment_args", args);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        HomeSession.idle();
        return clazz.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    private ConversationDetailsFragment addContactCard() {
        signIn("alice@example.com", "alice-pass");
        UserBinderVO chat = new UserBinderVO();
        chat.copyFrom(ChatScreens.bobsEntry("board-3"));
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(chat));
        ConversationDetailsFragment card = show(ConversationDetailsFragment.class, args);
        assertEquals("carol@example.com", ((TextView) card.getView().findViewById(R.id.conversation_details_email)).getText().toString());
        return card;
    }

    @Test
    public void addContactCardSavesTheEmailAndSendsTheInvitation() {
        ConversationDetailsFragment card = addContactCard();
        ((TextView) card.getView().findViewById(R.id.conversation_details_email)).setText("carol@client.example.com");
        card.getView().findViewById(R.id.btn_conversation_details_save).performClick();
        HomeSession.idle();

        Activity activity = card.getActivity();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(Shadows.shadowOf(activity).getResultIntent().getBooleanExtra("isSuccess", false));
        assertEquals("carol@client.example.com", new User2("user-3", "").getEmail());
    }

    @Test
    public void addContactCardRefusesAnOrgMembersEmail() {
        ConversationDetailsFragment card = addContactCard();
        ((TextView) card.getView().findViewById(R.id.conversation_details_email)).setText("bob@example.com");
        card.getView().findViewById(R.id.btn_conversation_details_save).performClick();
        HomeSession.idle();

        assertFalse(card.getActivity().isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(card.getActivity()).getResultIntent());
        assertEquals("carol@example.com", new User2("user-3", "").getEmail());
    }
}
