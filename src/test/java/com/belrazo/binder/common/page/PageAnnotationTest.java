package com.belrazo.binder.common.page;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.isdk.ApiClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Annotating a page (G2): the page shows its image, a shape drawn with a tool is saved as an
 * element of the page on the server, undo takes it off again, and a sign field dropped while
 * preparing is made for the chosen signee.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAnnotationTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private Board board;
    private Page page;
    private final List<String> hostCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        pages.signIn("alice@example.com", "alice-pass");
        board = pages.createBinder("Contracts");
        BinderFile file = pages.uploadImage(board, "scan.png", 300, 400, 0xffeeeeee);
        page = file.getFirstPage();
        assertNotNull("the backend made the image a page", page);
    }

    private PageControl host() {
        return (PageControl) Proxy.newProxyInstance(PageControl.class.getClassLoader(), new Class[]{PageControl.class},
                (proxy, method, args) -> {
                    hostCalls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
    }

    private PageFragment showPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageFragment fragment = PageFragment.newInstance(page, 0);
        fragment.setPageControl(host());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        View root = fragment.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 800);
        idle();
        return fragment;
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private List<String> elementsOnServer() {
        List<String> ids = SessionManager.getApiClient().getStringList(board.getObjectId(), page.getId(), "elements");
        return ids == null ? new ArrayList<String>() : ids;
    }

    @Test
    public void aShapeDrawnOnThePageIsSavedAndUndone() {
        PageFragment fragment = showPage();
        AnnotationView view = fragment.getAnnotationView();
        assertNotNull("the page image is shown", ((ImageView) view.getChildAt(0)).getDrawable());

        fragment.startAnnotation(AnnotationType.Rect);
        drag(view, 200, 300, 350, 420);
        idle();

        List<String> saved = elementsOnServer();
        assertEquals(1, saved.size());
        ApiClient client = SessionManager.getApiClient();
        String svg = client.getStringValue(board.getObjectId(), saved.get(0), "svg_tag");
        assertTrue(svg, svg.startsWith("<rect"));
        assertTrue("undo is offered", hostCalls.contains("setUndoEnabled"));

        fragment.undo();
        idle();
        assertTrue("undo deletes the element", elementsOnServer().isEmpty());
    }

    @Test
    public void aSignFieldDroppedWhilePreparingBelongsToTheChosenSignee() {
        AnnotationManager.getInstance().setMode(1);
        User2 signee = new User2(board.getObjectId(), SessionManager.getInstance().getUserId());
        AnnotationManager.getInstance().setSignee(signee);
        PageFragment fragment = showPage();

        fragment.addAnnotation(60, 100, 150, 200, 100);
        idle();

        List<String> saved = elementsOnServer();
        assertEquals(1, saved.size());
        ApiClient client = SessionManager.getApiClient();
        assertEquals(60, client.getIntValue(board.getObjectId(), saved.get(0), "svg_tag_type"));
        assertTrue(client.getBooleanValue(board.getObjectId(), saved.get(0), "is_signature"));
        assertEquals(signee.getId(), client.getStringValue(board.getObjectId(), saved.get(0), "element_signature_signee"));
    }
}
