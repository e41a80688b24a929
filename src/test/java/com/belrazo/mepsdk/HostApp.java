package com.belrazo.mepsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The SDK as the host app runs it: started with the Application (MEPClient.initialize), set up
 * on the backend stand-in's domain, users linked and unlinked through the facade; ended as the
 * app ends it (BinderAppManager.cleanup(true)).
 */
public class HostApp extends ExternalResource {
    private BackendWebServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendWebServer.start();
        MEPClient.initialize(RuntimeEnvironment.getApplication());
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
    }

    @Override
    protected void after() {
        BinderAppManager.getInstance().cleanup(true);
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (answers over HTTP come from another thread), at most 5 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Links the user with email and password, as the host's login screen does. */
    public void link(String email, String password) {
        Result<Void> linked = new Result<>();
        MepClientInternal.linkWithEmail2(email, password, null, false, linked);
        idle();
        assertTrue(email + " " + linked.error, linked.done && linked.error == null);
    }

    public void unlink() {
        Result<Void> unlinked = new Result<>();
        MEPClient.unlink(unlinked);
        idle();
        assertTrue(unlinked.done);
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Keeps what an ApiCallback was given. */
    public static class Result<T> implements ApiCallback<T> {
        public T value;
        public Integer error;
        public boolean done;

        @Override
        public void onCompleted(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            error = errorCode;
            done = true;
        }
    }
}
