package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.BinderSdkConfig;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's client as the program does (SessionManager.initialize over a fresh stand-in
 * backend in a temporary cache folder) and stops it after the test; signIn logs a seed user in
 * through UserInteractor.
 */
public class SessionRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected void before() throws Throwable {
        folder.create();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        SessionManager.getInstance().initialize(RuntimeEnvironment.getApplication(), config);
    }

    @Override
    protected void after() {
        // Ends the client as the app does (also when the app had started its own).
        BinderAppManager.getInstance().cleanup(true);
        SessionManager.getInstance().cleanup();
        folder.delete();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void signIn(String email, String password) {
        Result<Void> login = new Result<>();
        UserInteractor.getInstance().login(email, null, password, null, false, login);
        idle();
        assertNull(login.error);
    }

    /**
     * Keeps what a ResultCallback was given.
     */
    public static class Result<T> implements ResultCallback<T> {
        public T value;
        public Integer error;
        public boolean done;

        @Override
        public void onCompleted(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            error = errorCode;
            done = true;
        }
    }
}
