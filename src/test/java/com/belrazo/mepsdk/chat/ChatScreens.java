package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * The chat screens' test steps: a conversation of alice's with bob in it, the users signing in and
 * out of the one backend, screens started from the intents the app starts, dialogs answered.
 */
final class ChatScreens {
    private ChatScreens() {
    }

    static void signIn(String email, String password) {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        Result<Void> login = new Result<>();
        UserInteractor.getInstance().login(email, null, password, null, false, login);
        HomeSession.idle();
        assertNull(login.error);
    }

    /** Alice's conversation of that name with bob added (a member at once); bob accepts it when joined is set. */
    static UserBinder aliceChatWithBob(String name, boolean joined) {
        signIn("alice@example.com", "alice-pass");
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder(name, created);
        HomeSession.idle();
        InviteesVO bob = new InviteesVO();
        bob.setUserIds(Collections.singletonList("user-2"));
        new BinderInteractorImpl().inviteMembers(created.value, bob, 200, null, false, false, null);
        HomeSession.idle();
        if (joined) {
            signIn("bob@example.com", "bob-pass");
            new BinderInteractorImpl().acceptMeetInvitation(bobsEntry(created.value.getBoardId()), null);
            HomeSession.idle();
            signIn("alice@example.com", "alice-pass");
        }
        assertNotNull(created.value);
        return created.value;
    }

    /** Invites one with no account by her e-mail address: a member who has not joined (Bob joins at once). */
    static void invitePending(UserBinder chat) {
        InviteesVO dana = new InviteesVO();
        dana.setEmails(Collections.singletonList("dana@example.com"));
        new BinderInteractorImpl().inviteMembers(chat, dana, 200, null, false, false, null);
        HomeSession.idle();
    }

    /** The signed-in user's entry for the board. */
    static UserBinder bobsEntry(String boardId) {
        Result<UserBinder> found = new Result<>();
        new BinderInteractorImpl().findBinder(null, boardId, found);
        HomeSession.idle();
        return found.value;
    }

    /** The activity that the last startActivity asked for, built and shown. */
    static <A extends Activity> A started(Class<A> clazz) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        A activity = Robolectric.buildActivity(clazz, intent).setup().get();
        HomeSession.idle();
        return activity;
    }

    /** Presses the positive button of the dialog fragment of that tag. */
    static void confirm(FragmentActivity activity, Fragment host, String tag) {
        HomeSession.idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                host.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeSession.idle();
    }

}
