package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.common.page.PageFragment;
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
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatListHelper;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.BinderSdkConfig;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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

    /**
     * Taps the button of the screen showing the text.
     */
    public static void tap(Activity screen, String text) {
        Button found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("a button " + text, found);
        found.performClick();
        idle();
    }

    /**
     * The first text field in the view.
     */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The page the viewer shows.
     */
    public static PageFragment pageShown(PagerActivity screen) {
        PageViewFragment viewer = (PageViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return (PageFragment) ((BinderPagerAdapter) viewer.pager.getAdapter()).getPrimaryItem();
    }

    /**
     * The page viewer as a tap on the row showing the text in the binder's chat opens it.
     */
    public static PagerActivity viewer(UserBinder binder, String row) {
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));
        ViewGroup list = ChatScreen.timeline(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object holder = list.getChildAt(i).getTag();
            if (holder instanceof ChatListHelper.ViewHolder
                    && row.equals(((ChatListHelper.ViewHolder) holder).contentText.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
            }
        }
        return opened(chat.getActivity(), PagerActivity.class);
    }

    /**
     * A finger drawn across the view from (x1, y1) to (x2, y2), view coordinates, as the screen
     * receives it; a tap when both points are the same.
     */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        float[][] points = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            if (x1 == x2 && y1 == y2 && actions[i] == MotionEvent.ACTION_MOVE) {
                continue;
            }
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], at[0] + points[i][0], at[1] + points[i][1], 0));
        }
        // the finger lifts; a moment passes (a tap is confirmed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
