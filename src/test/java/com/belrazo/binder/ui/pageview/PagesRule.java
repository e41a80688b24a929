package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.BinderSdkConfig;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import com.belrazo.binder.model.interactor.SessionRule.Result;

/**
 * A signed-in session on the stand-in backend for the page tests, with binders holding image
 * files (each one page), and the sign state reset between tests.
 */
public class PagesRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();

    @Override
    protected void before() throws Throwable {
        folder.create();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        SessionManager.init(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().initialize(RuntimeEnvironment.getApplication(), config);
        // The client's first states (no user yet) arrive before anyone signs in, as in the app.
        idle();
        AnnotationManager.getInstance().setMode(0);
        AnnotationManager.getInstance().setSignaturePath(null);
        AnnotationManager.getInstance().setInitialsPath(null);
        AnnotationManager.getInstance().setLocalOnly(false);
        ElementChangeManager.getInstance().reset();
    }

    @Override
    protected void after() {
        AnnotationManager.getInstance().setMode(0);
        // Ends the client as the app does (also when the app had started its own).
        BinderAppManager.getInstance().cleanup(true);
        SessionManager.getInstance().cleanup();
        folder.delete();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen the app started from the given one (the next activity it started), of that class.
     */
    public static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen is started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    /**
     * The button of the screen showing the text.
     */
    public static Button button(Activity screen, int text) {
        Button found = findButton(screen, text);
        assertNotNull("a button " + screen.getString(text), found);
        return found;
    }

    public static Button findButton(Activity screen, int text) {
        return find(screen.getWindow().getDecorView(), screen.getString(text));
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void signIn(String email, String password) {
        Result<Void> login = new Result<>();
        UserInteractor.getInstance().login(email, null, password, null, false, login);
        idle();
        assertNull(login.error);
    }

    public Board createBinder(String name) {
        return new Board(createUserBinder(name).getBoardId());
    }

    /**
     * A new binder as the signed-in user's binder list holds it.
     */
    public UserBinder createUserBinder(String name) {
        Result<UserBinder> created = new Result<>();
        new BinderInteractorImpl().createBinder(name, created);
        idle();
        assertNull(created.error);
        return created.value;
    }

    /**
     * A PNG of the size in one colour, uploaded into the binder; the backend makes it one page.
     */
    public BinderFile uploadImage(Board board, String name, int width, int height, int color) throws Exception {
        File png = new File(folder.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatFileInteractor files = new ChatFileInteractor();
        files.removeMessage(board);
        Result<BinderFile> uploaded = new Result<>();
        files.prepareMessage(null, png.getPath(), name, false, null, uploaded);
        idle();
        assertNull(uploaded.error);
        return uploaded.value;
    }

    public File newFile(String name) {
        return new File(folder.getRoot(), name);
    }

}
