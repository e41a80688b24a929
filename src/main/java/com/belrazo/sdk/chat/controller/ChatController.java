package com.belrazo.sdk.chat.controller;

import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.sdk.chat.model.Chat;

/**
 * The host app's hooks into one chat screen (ChatControllerImpl holds them); the nested types are
 * the hooks that are not plain ActionListeners.
 */
public interface ChatController {
    /**
     * An extra tab of the binder screen: its title (0 for the default "Other") and its page.
     */
    interface ChatTab {
        int getTitleResId();

        Fragment getFragment();
    }

    /**
     * Rewrites a message before it is sent.
     */
    interface ChatMessageFilter {
        String filter(String message);
    }

    /**
     * Told when the user taps call; true when the host handled it.
     */
    interface CallButtonListener {
        boolean onCallTapped(View view, Chat chat);
    }

    /**
     * Decides whether the chat settings offer to resend the invitation.
     */
    interface ResendInviteCallback {
        boolean canShowResendInviteView();
    }

    /**
     * Resends the invitation of a relation (client) conversation; true when the host did it.
     */
    interface ResendRelationInvitationListener {
        boolean onResendRelationInvite(Chat chat, User2 user);
    }
}
