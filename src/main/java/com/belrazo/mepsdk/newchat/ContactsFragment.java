/*
 * Adds three action rows above the contact list. Each is shown or hidden by org settings and
 * conversation permissions, and their clicks go to the list's listener by view id.
 */
package com.belrazo.mepsdk.newchat;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;

/**
 * The first page of a new conversation: invite a client, start a project (group) or a social
 * channel conversation, or tap a contact for a 1:1 conversation.
 */
public class ContactsFragment extends ContactsListFragment implements View.OnClickListener {
    public static final String TAG = "NewChatContactsFragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OrgEntity org = CoreSdk.getInstance().getGroupManager().getGroup();
        ConversationPermissions permissions = CoreSdk.getInstance().getConversationPermissions();
        // Client invites need both org invitations to be on and the client-invite permission.
        showAction(view.findViewById(R.id.new_chat_invite_client),
                !org.isInvitationDisabled() && permissions.isClientInviteEnabled());
        showAction(view.findViewById(R.id.new_chat_new_project), permissions.canStartChat());
        showAction(view.findViewById(R.id.new_chat_social), org.hasAnyIntegration());
    }

    private void showAction(View row, boolean shown) {
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Hidden rows get the listener too; because they are gone from the layout, they cannot be
        // clicked.
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener is called are dropped.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.new_chat_invite_client) {
            listener.onInviteClientClick(v);
        } else if (id == R.id.new_chat_new_project) {
            listener.onCreateProjectClick(v);
        } else if (id == R.id.new_chat_social) {
            listener.onSocialClick(v);
        }
    }
}
