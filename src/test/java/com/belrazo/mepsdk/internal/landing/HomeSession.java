package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.core.BackendWebServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screens' test session: the client as the app starts it (SessionManager over a fresh
 * backend stand-in, CoreSdk on the web stand-in's domain) and a seed user signed in.
 */
public class HomeSession extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private BackendWebServer web;

    @Override
    protected void before() throws Throwable {
        folder.create();
        web = BackendWebServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        config.domainUrl = web.getDomainUrl();
        SessionManager.getInstance().initialize(app, config);
        CoreSdk.getInstance().init(app, config.domainUrl);
    }

    @Override
    protected void after() {
        CoreSdk.getInstance().release();
        // the signed-in user (and its tag subscription) must not reach the next test
        SessionManager.getInstance().release();
        SessionManager.getInstance().cleanup();
        web.stop();
        folder.delete();
    }

    public void signIn(String email, String password) {
        UserInteractor.getInstance().login(email, null, password, null, false, null);
        idle();
        assertTrue(CoreSdk.getInstance().isReady());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A callback that keeps its result, or the error code.
     */
    public static <T> ResultCallback<T> into(final List<Object> results) {
        return new ResultCallback<T>() {
            @Override
            public void onCompleted(T result) {
                results.add(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add(errorCode);
            }
        };
    }

    public static List<Object> results() {
        return new ArrayList<>();
    }
}
