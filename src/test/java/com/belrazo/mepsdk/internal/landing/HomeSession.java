package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** Signed in on that server as the app signs in. */
    public static void appSignIn(BackendWebServer server, String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        MEPClient.initialize(app);
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
        MepClientInternal.linkWithEmail2(email, password, null, false, null);
        idle();
    }

    /** The home screen, opened as the launcher opens it for a signed-in user. */
    public static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The shown row of the list whose text view of that id reads the text, or null. */
    public static View row(View root, int listId, int textId, String text) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The entries of the popup menu the last tap opened, by title. */
    public static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return findList(popup.getContentView());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    public static void pick(ListView list, String title) {
        int position = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), position >= 0);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        HomeSession.idle();
    }

    /** Long-presses the view and picks the entry of that title in the context menu it opens. */
    public static void pickFromContextMenu(View view, String title) {
        view.performLongClick();
        idle();
        pick(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), title);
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
