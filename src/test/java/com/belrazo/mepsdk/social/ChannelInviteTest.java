package com.belrazo.mepsdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.ApiClient;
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
import java.util.List;

/**
 * D14: a new client invited through the app's own channel becomes the user's relation with a
 * conversation, which the screen opens before it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelInviteTest {
    @Rule
    public HomeSession session = new HomeSession();

    @Before
    public void signIn() {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        session.signIn("alice@example.com", "alice-pass");
    }

    @Test
    public void aNewClientGetsARelationAndAConversation() {
        Bundle client = new Bundle();
        client.putString("is_new_client_first_name", "Dana");
        client.putString("is_new_client_last_name", "Client");
        client.putString("is_new_client_email", "dana@example.com");
        CreateSocialChannelActivity activity = Robolectric.buildActivity(CreateSocialChannelActivity.class,
                CreateSocialChannelActivity.newIntent(RuntimeEnvironment.getApplication(), client, true)).setup().get();
        HomeSession.idle();

        RecyclerView channels = activity.findViewById(R.id.rv_channels);
        channels.measure(0, 0);
        channels.layout(0, 0, 1000, 2000);
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(activity.findViewById(R.id.btn_social_channel_send).isEnabled());
        activity.findViewById(R.id.btn_social_channel_send).performClick();
        HomeSession.idle();

        assertTrue(activity.isFinishing());
        assertTrue(namesOfMyConversations().contains("Dana Client"));
    }

    private static List<String> namesOfMyConversations() {
        ApiClient client = SessionManager.getApiClient();
        String me = client.getUserId();
        List<String> names = new ArrayList<>();
        for (String entry : client.getStringList(me, "", "boards")) {
            names.add(client.getStringValue(me, entry, "name"));
        }
        return names;
    }
}
