package com.belrazo.binder.transaction;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionRule;
import com.belrazo.binder.model.interactor.UserInteractor;

import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * The app's client as the program starts it (SessionManager over a fresh stand-in backend in a
 * temporary cache folder) for the chat/transaction tests: sign a seed user in, create a binder.
 */
public class ChatSessionRule extends SessionRule {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void signIn(String email, String password) {
        Result<Void> login = new Result<>();
        UserInteractor.getInstance().login(email, null, password, null, false, login);
        idle();
        assertNull(login.error);
    }

    /** A new binder of the signed-in user (its owner and only member). */
    public static UserBinder createBinder(String name) {
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder(name, created);
        idle();
        assertNull(created.error);
        return created.value;
    }

}
