package com.belrazo.binder.common.page;

import static com.belrazo.binder.ui.pageview.PagesRule.drag;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.tap;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.widget.PopupWindow;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.mepwl.PaidHome;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Annotating a page (G2) in the viewer opened from the chat: each tool drawn on the page (pen,
 * highlighter, shapes, text, an image picked in the phone's files app) is saved as an element of
 * the page on the server, undo takes one off again, a shape tapped with the select tool is saved
 * again by Done (not marked signed) and keeps its menu open for Delete, an audio bubble made in its
 * editor is put on the page; a text's style popup and menu close with the text, a text left empty is not stored,
 * a saved text whose text is all deleted is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAnnotationTest {

    @Rule
    public PagesRule pages = new PagesRule();
    @Rule
    public PaidHome paid = new PaidHome();

    private UserBinder binder;
    private Board board;
    private Page page;

    @Before
    public void setUp() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Carol Client");
        board = new Board(binder.getBoardId());
        BinderFile file = pages.uploadImage(board, "scan.png", 300, 400, 0xffeeeeee);
        page = file.getFirstPage();
        assertNotNull("the backend made the image a page", page);
    }

    private List<String> elementsOnServer() {
        List<String> ids = SessionManager.getApiClient().getStringList(board.getObjectId(), page.getId(), "elements");
        return ids == null ? new ArrayList<String>() : ids;
    }

    private String svg(String elementId) {
        return SessionManager.getApiClient().getStringValue(board.getObjectId(), elementId, "svg_tag");
    }

    /** Whether a text's style popup is on the screen (a window of its own). */
    private static boolean textStyleShown() {
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof TextStyleSelectView) {
                return true;
            }
        }
        return false;
    }

    /** Whether a window on the screen (a popup) holds the view. */
    private static boolean windowHolds(int id) {
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (window.findViewById(id) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachToolDrawnInTheViewerIsSavedSelectedAndUndone() throws Exception {
        PagerActivity screen = PagesRule.viewer(binder, "scan.png");
        AnnotationView view = PagesRule.pageShown(screen).getAnnotationView();
        assertNotNull("the page image is shown", ((ImageView) view.getChildAt(0)).getDrawable());

        tap(screen, screen.getString(R.string.Annotate));
        drag(view, 40, 40, 120, 80);
        assertEquals("the pen draws", 1, elementsOnServer().size());
        tap(screen, "Highlighter");
        drag(view, 40, 120, 120, 140);
        assertEquals("the highlighter draws", 2, elementsOnServer().size());
        tap(screen, "Rectangle");
        drag(view, 150, 150, 250, 250);
        assertEquals(3, elementsOnServer().size());
        tap(screen, screen.getString(R.string.Undo));
        assertEquals("undo deletes the element", 2, elementsOnServer().size());
        drag(view, 150, 150, 250, 250);
        tap(screen, "Text");
        drag(view, 60, 300, 60, 300);
        assertTrue("the text's style popup opens", textStyleShown());
        drag(view, 250, 400, 250, 400);
        assertFalse("the text's style popup closes with the text", textStyleShown());
        assertFalse("and its editor", view.isDrawing());
        assertFalse("and its menu", windowHolds(R.id.btnDelete));
        List<String> saved = elementsOnServer();
        assertEquals("a text box left empty is not stored", 3, saved.size());

        // the rectangle tapped with the select tool, then Done: saved again, it is not marked signed
        tap(screen, "Select");
        drag(view, 200, 150, 200, 150);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btnDone).performClick();
        idle();
        assertFalse(SessionManager.getApiClient().getBooleanValue(board.getObjectId(), saved.get(2), "is_signed"));

        // the rectangle tapped with the select tool: its menu stays open, Delete deletes it
        drag(view, 200, 150, 200, 150);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the selected shape's menu stays open", menu != null && menu.isShowing());
        menu.getContentView().findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(2, elementsOnServer().size());
        tap(screen, screen.getString(R.string.Done));

        // an audio bubble tapped onto the page opens its recorder; its Done puts the bubble on the page
        tap(screen, screen.getString(R.string.Annotate));
        tap(screen, "Audio");
        shadowOf(screen).clearNextStartedActivities();
        drag(view, 100, 380, 100, 380);
        ShadowActivity.IntentForResult asked = shadowOf(screen).peekNextStartedActivityForResult();
        MXStackActivity bubble = PagesRule.opened(screen, MXStackActivity.class);
        tap(bubble, bubble.getString(R.string.Done));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(bubble).getResultIntent());
        idle();
        tap(screen, screen.getString(R.string.Done));
        assertEquals("the bubble is saved", 3, elementsOnServer().size());
        Matcher at = Pattern.compile("<image x=\"(\\d+)\" y=\"(\\d+)\"").matcher(svg(elementsOnServer().get(2)));
        assertTrue("where the page was tapped, not its corner",
                at.find() && Integer.parseInt(at.group(1)) > 50 && Integer.parseInt(at.group(2)) > 300);
    }

    /** On the phone: a saved text opened again by Select's Edit, all its text deleted, a tool picked: it is deleted. */
    @Test
    public void aSavedTextClearedIsDeleted() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AnnotationView view = typeText(device, "Hi");
            drag(view, 250, 100, 250, 100);
            assertEquals("the typed text is stored", 1, elementsOnServer().size());
            device.tap("Select");
            drag(view, 60, 310, 60, 310);
            device.tap("btnEdit");
            device.type("pager", "");
            device.tap("Pen");
        }
        assertEquals("the cleared text is deleted, for every viewer", 0, elementsOnServer().size());
    }

    /** On the phone: a text being typed shows once, in its editor; the page's draw layer does not draw it too. */
    @Test
    public void aTextBeingTypedShowsOnce() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AnnotationView view = typeText(device, "Gate");
            Canvas canvas = new Canvas();
            ReflectionHelpers.<View>getField(view, "drawView").draw(canvas);
            assertEquals("the draw layer draws no text while the editor shows it", 0,
                    shadowOf(canvas).getTextHistoryCount());
        }
    }

    /**
     * On the phone: the chat's image opened, Annotate, a text typed, then Image: the text is saved as the tool
     * changes and its style popup closes; a photo picked in the files app is placed and saved.
     */
    @Test
    public void anImagePickedInTheFilesAppIsPlacedAndSaved() throws Exception {
        try (Device device = Device.boot(System.out)) {
            typeText(device, "Hi");
            device.tap("Image");
            assertFalse("the text's style popup closes with the tool change", textStyleShown());
            assertEquals("the files app opens once: " + device.elsewhere(), 1, device.elsewhere().stream()
                    .filter(i -> Intent.ACTION_GET_CONTENT.equals(i.getAction())).count());
            File photo = new File(device.getApplication().getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            device.pickFile(photo);
            device.tap(device.top().getString(R.string.Done));
        }
        List<String> saved = elementsOnServer();
        assertEquals(2, saved.size());
        assertTrue(svg(saved.get(0)), svg(saved.get(0)).endsWith(">Hi</text>"));
        Matcher image = Pattern.compile("xlink:href=\"([^\"]+)\"").matcher(svg(saved.get(1)));
        assertTrue(svg(saved.get(1)), image.find());
        assertNotNull("the picture is uploaded with it",
                SessionManager.getApiClient().getStringValue(board.getObjectId(), saved.get(1), image.group(1)));
    }

    /** On the phone: the annotate bar shows the tool chosen (the pen at first) apart from the others. */
    @Test
    public void theToolChosenShowsApart() throws Exception {
        try (Device device = Device.boot(System.out)) {
            device.tap("Carol Client");
            device.tap("scan.png");
            device.tap(device.top().getString(R.string.Annotate));
            Button pen = PagesRule.button(device.top(), R.string.Pen);
            Button highlighter = PagesRule.button(device.top(), R.string.Highlighter);
            int chosen = fill(pen);
            int other = fill(highlighter);
            assertNotEquals("the pen shows chosen", chosen, other);
            device.tap("Highlighter");
            assertEquals("the highlighter shows chosen", chosen, fill(highlighter));
            assertEquals("the pen no longer", other, fill(pen));
        }
    }

    /** The colour a button is filled with in its state (0: its plain face). */
    private static int fill(Button button) {
        return button.getBackgroundTintList() == null ? 0
                : button.getBackgroundTintList().getColorForState(button.getDrawableState(), 0);
    }

    /** On the phone: Carol's chat, its image opened, Annotate, Text at the page's left, the text typed. */
    private static AnnotationView typeText(Device device, String text) throws Exception {
        device.tap("Carol Client");
        device.tap("scan.png");
        device.tap(device.top().getString(R.string.Annotate));
        device.tap("Text");
        AnnotationView view = PagesRule.pageShown((PagerActivity) device.top()).getAnnotationView();
        drag(view, 60, 300, 60, 300);
        device.type("pager", text);
        return view;
    }
}
