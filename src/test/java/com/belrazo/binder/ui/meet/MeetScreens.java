package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.mepsdk.MEPClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The meet screens' test session: the app set up as it starts (BinderAppManager over the backend
 * stand-in, LiveMeetManager with it), a seed user signed in, and helpers to start a meet and to
 * record what a presenter shows.
 */
public class MeetScreens extends ExternalResource {

    private BackendWebServer server;
    private ForegroundTracker tracker;
    private boolean wasForeground;

    /** The app started as the host app starts it: the SDK initialized and its domain set up. */
    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        server = BackendWebServer.start();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
        assertNotNull(LiveMeetManager.getInstance());
        tracker = ForegroundTracker.get();
        wasForeground = tracker.isForeground();
    }

    @Override
    protected void after() {
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            idle();
        }
        BinderAppManager.getInstance().cleanup(true);
        server.stop();
        // The foreground tracker outlives the test (a static): it goes back to how the test found
        // it, or this test's screens would stay in the foreground for the tests after it
        // (Robolectric's process stays foreground, so no stop turns it back).
        try {
            Field foreground = ForegroundTracker.class.getDeclaredField("foreground");
            foreground.setAccessible(true);
            foreground.setBoolean(tracker, wasForeground);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void signIn(String email, String password) {
        Done<Void> login = new Done<>();
        UserInteractor.getInstance().login(email, null, password, null, false, login);
        idle();
        assertTrue(login.completed);
    }

    /** Signs the user out (the stand-in keeps what they made). */
    public void signOut() {
        Done<OrgEntity> out = new Done<>();
        SessionManager.getInstance().logout(null, out);
        idle();
        assertTrue(out.completed);
    }

    /** A meet the signed-in user started and left again: it runs on without them; its key. */
    public static String runningMeet(String topic) {
        Request start = new Request("START_MEET");
        start.setRequestId(UUID.randomUUID().toString());
        start.addDataItem("topic", topic);
        String meetKey = SessionManager.getApiClient().sendSyncRequest(start, null).getData().getString("meet_key");
        Request leave = new Request("LEAVE_MEET");
        leave.setRequestId(UUID.randomUUID().toString());
        leave.addDataItem("meet_key", meetKey);
        assertTrue(SessionManager.getApiClient().sendSyncRequest(leave, null).isSuccess());
        return meetKey;
    }

    /** Starts an instant meet with this topic as its host; returns its id. */
    public static String startMeet(String topic) {
        MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
        options.topic = topic;
        final String[] meetId = new String[1];
        LiveMeetManager.getInstance().joinMeet(options, null, new LiveMeetManager.JoinResultCallback() {
            @Override
            public void onMeetIdReady(String id) {
                meetId[0] = id;
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        }, null);
        idle();
        assertNotNull(meetId[0]);
        return meetId[0];
    }

    /** A screen of the app's fragment stack (MXStackActivity) showing fragmentClass with args. */
    public static ActivityController<MXStackActivity> openStack(Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", fragmentClass.getName());
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        return openStack(intent);
    }

    /** The app's fragment stack screen as this intent (one the app started) opens it. */
    public static ActivityController<MXStackActivity> openStack(Intent intent) {
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller;
    }

    /** The meet screen of the meet in progress. */
    public static ActivityController<LiveMeetActivity> openMeetScreen() {
        ActivityController<LiveMeetActivity> screen = Robolectric.buildActivity(LiveMeetActivity.class,
                LiveMeetActivity.createIntent(RuntimeEnvironment.getApplication(), null, 2)).setup();
        idle();
        return screen;
    }

    /** A view of type, made by a proxy, that records each call (method name and arguments). */
    public static <T> T recorder(Class<T> type, final List<Call> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    if ("hashCode".equals(method.getName())) {
                        return System.identityHashCode(proxy);
                    }
                    return "recorder";
                }
                calls.add(new Call(method.getName(), args));
                Class<?> r = method.getReturnType();
                if (r == boolean.class) {
                    return false;
                }
                if (r == int.class || r == long.class || r == short.class || r == byte.class) {
                    return 0;
                }
                if (r == float.class || r == double.class) {
                    return 0f;
                }
                return null;
            }
        }));
    }

    /** One recorded call of a view. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args != null ? args : new Object[0];
        }

        @Override
        public String toString() {
            return name + java.util.Arrays.toString(args);
        }
    }

    public static List<String> names(List<Call> calls) {
        List<String> names = new ArrayList<>();
        for (Call c : calls) {
            names.add(c.name);
        }
        return names;
    }

    /** Keeps what a callback was given. */
    public static class Done<T> implements ResultCallback<T>, MeetCallback<T> {
        public T value;
        public boolean completed;
        public Integer error;

        @Override
        public void onCompleted(T result) {
            value = result;
            completed = true;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            error = errorCode;
        }

        @Override
        public void onFailed(MeetError meetError) {
            error = meetError.getCode();
        }
    }
}
