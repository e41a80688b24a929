/*
 * Checks the signature work on the page viewer from start to end: a file is prepared (fields
 * dropped from the tool bar, moved, deleted, then sent), signed through the Sign Document screen,
 * and its status read back; it also checks sharing a page's link and picking one page of a file
 * with several pages. setUp signs in, creates the Contracts binder and uploads a white lease.png,
 * and the signature tests work on its one page. Some helpers build state straight through the
 * interactors: signatureFile and sentWithMyFields make a sent file with my fields without touching
 * any screen. Others, signDocument, padSaved and accepted, walk the chat's documents-to-sign path
 * up to the signing viewer. Results are read back from the ApiClient by object ids and key names,
 * and from AnnotationManager's mode.
 */
package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.ui.pageview.PagesRule.button;
import static com.belrazo.binder.ui.pageview.PagesRule.findButton;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.files.FileListAdapter;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureView;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * G5 on the page screen (PageViewFragment over SignFileControllerImpl) as the signature list
 * opens it: preparing a file (fields dropped, moved and deleted, then sent), signing my part
 * (a tapped field takes my signature, or my initials made on the Sign Document screen's initials
 * pad; finish submits, and the file's Status says me signed, when), viewing the signed file; a page's public
 * link copied and emailed. G6: one page of a file picked (SignFileFragment) is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SignScreenTest {

    @Rule
    public PagesRule pages = new PagesRule();

    /**
     * Shared by the tests: the binder and its board, the uploaded lease each signature file is
     * made from, and the client used to read stored values back.
     */
    private UserBinder binder;
    private Board board;
    private BinderFile lease;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        // Sends Robolectric's log output to standard out, so the app's logging shows alongside the
        // test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Contracts");
        board = new Board(binder.getBoardId());
        // A 200 by 300 white image; its single page is the one every signature test prepares,
        // signs or shares.
        lease = pages.uploadImage(board, "lease.png", 200, 300, 0xffffffff);
        client = SessionManager.getApiClient();
    }

    /**
     * Scans the board's members for the signed-in user and fails the test with an AssertionError
     * rather than returning null when none matches.
     */
    private Member me() {
        for (Member member : board.getMembers()) {
            if (member.isMyself()) {
                return member;
            }
        }
        throw new AssertionError("not a member of the binder");
    }

    /**
     * The lease made a signature file being prepared, with me as its signee.
     */
    private SignatureFile signatureFile() {
        // signDocument turns the lease into a signature file being prepared; its result arrives
        // through the callback only once the looper has run.
        Result<SignatureFile> made = new Result<>();
        new FileInteractor2().signDocument(lease, false, "Lease", made);
        idle();
        assertNull(made.error);
        // The interactor is bound to the new file's first page before a signee is added, and it is
        // cleaned up once the result is in.
        ElementsInteractorImpl elements = new ElementsInteractorImpl();
        elements.registerListener(made.value.getFirstPage(), null);
        Result<SignatureSigner> added = new Result<>();
        // Passing me() makes the signee added the signed-in user; later steps read it back through
        // getMySignee.
        elements.createBinder(me(), added);
        idle();
        elements.cleanup();
        assertNull(added.error);
        return made.value;
    }

    /**
     * The viewer fragment lives in the content container; pageShown takes the pager adapter's
     * primary item, the page on screen, whose annotation view receives the taps.
     */
    private static PageViewFragment pageView(PagerActivity screen) {
        return (PageViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
    }

    private static PageFragment pageShown(PagerActivity screen) {
        return (PageFragment) ((BinderPagerAdapter) pageView(screen).pager.getAdapter()).getPrimaryItem();
    }

    /**
     * Element ids are stored on the file's first page; when none are stored the client returns
     * null, which becomes an empty list so size checks read 0.
     */
    private List<String> elements(SignatureFile file) {
        List<String> ids = client.getStringList(board.getObjectId(), file.getFirstPage().getId(), "elements");
        return ids == null ? new ArrayList<String>() : ids;
    }

    /**
     * Depth-first search of the view tree for the tool bar field of the given kind; it returns the
     * first match in child order, or null when no view matches.
     */
    private static SignatureView source(View view, String kind) {
        if (view instanceof SignatureView && kind.equals(((SignatureView) view).getKind())) {
            return (SignatureView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SignatureView found = source(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Drags the field of the kind from the tool bar onto the page at (x, y).
     */
    static void drop(PagerActivity screen, String kind, float x, float y) {
        // The drag events go to the whole window, so the views inside it route them to the page.
        View window = screen.getWindow().getDecorView();
        SignatureView field = source(window, kind);
        // The long press on the tool bar field starts the drag, and it must report handled.
        assertTrue("a long press starts the drag", field.performLongClick());
        // the system then hands the drag to the window: started, then dropped over the page
        int[] at = new int[2];
        // The pager's window position turns page-relative x, y into window coordinates: with the
        // pager at (0, 56), drop(screen, "signature", 150, 200) dispatches at (150, 256).
        pageView(screen).pager.getLocationInWindow(at);
        // Two events, started then drop, at the same point; each carries the dragged field view as
        // local state and its kind as plain-text clip data.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x + at[0]).setY(y + at[1])
                    .setLocalState(field).setClipData(ClipData.newPlainText(kind, kind)).build());
        }
        // Runs the looper so the field made by the drop is stored before the caller reads the
        // elements.
        idle();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    @Test
    public void aPreparedFileIsSentToItsSignee() {
        // the file viewed from the chat; Signature asks a member (me) to sign it
        PagerActivity screen = PagesRule.viewer(binder, "lease.png");
        // Signature opens a member picker; its first item is clicked, and the signee check below
        // confirms it was me.
        PagesRule.tap(screen, screen.getString(R.string.Signature));
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getListView().performItemClick(null, 0, 0);
        idle();
        // Mode 1 is what the assertion labels preparing.
        assertEquals("preparing", 1, AnnotationManager.getInstance().getMode());
        // Signature files are listed on the board itself (empty parent id); one entry means the
        // picker made exactly one.
        List<String> made = client.getStringList(board.getObjectId(), "", "signature_files");
        assertEquals("a signature file is made of it", 1, made.size());
        // The file is rebuilt from the board id and that entry's id, which is enough for
        // getMySignee and for the status read at the end.
        SignatureFile file = new SignatureFile();
        file.setObjectId(board.getObjectId());
        file.setId(made.get(0));
        assertTrue("with me as its signee", file.getMySignee().getActor().isMyself());

        drop(screen, "signature", 150, 200);
        List<String> fields = elements(file);
        assertEquals(1, fields.size());
        // The dropped field must be both stored on the page and counted under my signee.
        assertEquals("the field is my signee's", 1, file.getMySignee().getElementsCount());
        // Type 60 is the signature field, as sentWithMyFields documents it.
        assertEquals("a signature field", 60, client.getIntValue(board.getObjectId(), fields.get(0), "svg_tag_type"));
        assertTrue(client.getBooleanValue(board.getObjectId(), fields.get(0), "is_signature"));

        // the field dragged is saved where it is left (tapped away); tapped, its menu's Delete takes
        // it off the page and the file
        AnnotationView page = pageShown(screen).getAnnotationView();
        // The stored tag before the move, kept to compare with the tag after it.
        String placed = client.getStringValue(board.getObjectId(), fields.get(0), "svg_tag");
        // The field is dragged 60 down, from y 200 to 260; the tap at (40, 40) away from it leaves
        // it, and only then must the saved tag have changed.
        PagesRule.drag(page, 150, 200, 150, 260);
        PagesRule.drag(page, 40, 40, 40, 40);
        assertNotEquals("moved", placed, client.getStringValue(board.getObjectId(), fields.get(0), "svg_tag"));
        // A tap where the field now sits, (150, 260), opens its popup menu, which Robolectric
        // reports as the latest popup window.
        PagesRule.drag(page, 150, 260, 150, 260);
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btnDelete).performClick();
        idle();
        // Delete takes the element off the page, so elements() falls back to an empty list.
        assertEquals("removed", 0, elements(file).size());

        // A fresh field is placed, then Send moves the file to status 20, which the assertion
        // labels sent.
        drop(screen, "signature", 150, 200);
        button(screen, R.string.Send).performClick();
        idle();
        assertEquals("sent", 20, file.getStatus());
    }

    /**
     * Fields of mine on the file (60 signature, 70 initials), 100 apart down the page, then the file sent.
     */
    private List<String> sentWithMyFields(SignatureFile file, int... types) {
        // Each field is created on the first page, then assigned to my signee; each created id is
        // collected in order.
        ElementsInteractorImpl elements = new ElementsInteractorImpl();
        elements.registerListener(file.getFirstPage(), null);
        List<String> ids = new ArrayList<>();
        for (int type : types) {
            Result<SvgTag> created = new Result<>();
            // The y grows by 100 per field already made: the first at y 40, the second at y 140,
            // each 120 by 40 starting at x 20.
            elements.fetchMember("<image x=\"20\" y=\"" + (40 + 100 * ids.size()) + "\" width=\"120\" height=\"40\"/>", type, created);
            idle();
            Result<Void> assigned = new Result<>();
            // The assignment needs the created tag, so the looper runs after the create and again
            // after the assignment.
            elements.assignRole(created.value, file.getMySignee().getActor(), assigned);
            idle();
            assertNull(assigned.error);
            ids.add(created.value.getId());
        }
        // The interactor is released before sending; after leaveBinder the file must read status
        // 20, the value the first test labels sent.
        elements.cleanup();
        Result<Void> sent = new Result<>();
        new FileInteractor2().leaveBinder(file, sent);
        idle();
        assertEquals(20, file.getStatus());
        return ids;
    }

    /**
     * From the chat: the banner's documents to sign, Sign: the Sign Document screen, my signature
     * typed on its pad.
     */
    private MXSignActivity signDocument() {
        // Opens the binder's chat on its chat tab and taps the pending documents banner.
        com.belrazo.binder.ui.chat.ChatFragment chat = com.belrazo.binder.ui.chat.ChatScreen.chatTab(com.belrazo.binder.ui.chat.ChatScreen.open(binder));
        com.belrazo.binder.ui.chat.ChatScreen.tap(chat, R.id.pending_documents_holder);
        // The banner starts a stacked list screen; the view of its first row is taken straight
        // from the adapter and its Sign button clicked.
        MXStackActivity list = opened(chat.getActivity(), MXStackActivity.class);
        android.widget.ListView rows = list.findViewById(android.R.id.list);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_sign).performClick();
        MXSignActivity sign = opened(list, MXSignActivity.class);
        // A signature in style1 is made and saved on the pad, so the Sign Document screen holds
        // one before Accept.
        padSaved(sign, R.id.signature_layout, R.id.style1);
        return sign;
    }

    /**
     * The pad the entry of the Sign Document screen opens, the view tapped on it, saved; the path kept.
     */
    private static String padSaved(MXSignActivity sign, int entry, int tapped) {
        sign.findViewById(entry).performClick();
        // Peeked, not taken: opened() below takes the same started intent, and the peeked record
        // keeps the request's intent needed to return the result.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(sign).peekNextStartedActivityForResult();
        SignatureActivity pad = opened(sign, SignatureActivity.class);
        pad.findViewById(tapped).performClick();
        pad.findViewById(R.id.btn_save).performClick();
        idle();
        // Robolectric does not pass results between activities by itself, so the pad's result
        // intent is delivered to the sign screen as RESULT_OK for that request.
        Shadows.shadowOf(sign).receiveResult(asked.intent, Activity.RESULT_OK, Shadows.shadowOf(pad).getResultIntent());
        idle();
        // The saved image's path comes from the pad's result under KEY_SIGN_FILE_PATH; the
        // initials test compares its file name with the field's tag.
        return Shadows.shadowOf(pad).getResultIntent().getStringExtra("KEY_SIGN_FILE_PATH");
    }

    /**
     * My initials typed, Accept: the file opens to sign.
     */
    private static PagerActivity accepted(MXSignActivity sign) {
        ((android.widget.EditText) sign.findViewById(R.id.ab_editText)).setText("AS");
        // Accept follows the typed initials "AS" and opens the file in the viewer to sign.
        sign.findViewById(R.id.accept_signature).performClick();
        idle();
        return opened(sign, PagerActivity.class);
    }

    @Test
    public void mySignatureGoesInMyFieldAndFinishSubmits() throws Exception {
        SignatureFile file = signatureFile();
        // Two signature fields of mine, at y 40 and y 140, and the file sent.
        List<String> fields = sentWithMyFields(file, 60, 60);
        PagerActivity screen = accepted(signDocument());
        // Mode 2 is what the assertion labels signing.
        assertEquals("signing", 2, AnnotationManager.getInstance().getMode());
        // Finish with no field signed must leave the file at 20.
        button(screen, R.string.Finish).performClick();
        idle();
        assertEquals("nothing is submitted before my field is signed", 20, file.getStatus());

        // One tap on each field: y 94 for the first and y 254 for the second.
        PagesRule.drag(pageShown(screen).getAnnotationView(), 128, 94, 128, 94); // my fields tapped
        PagesRule.drag(pageShown(screen).getAnnotationView(), 128, 254, 128, 254);
        // Times taken before and after Finish bracket the moment of signing; the Status subtitle
        // must match one of them, so a minute turning over during Finish cannot fail the test.
        String before = AppUtils.formatRelativeDateTime(screen, System.currentTimeMillis());
        button(screen, R.string.Finish).performClick();
        idle();
        assertEquals("signed by all", 30, file.getStatus());
        // Each field is flagged signed and its tag refers to a signature image.
        for (String field : fields) { // each holds my signature
            assertTrue(client.getBooleanValue(board.getObjectId(), field, "is_signed"));
            assertTrue(client.getStringValue(board.getObjectId(), field, "svg_tag").contains("xlink:href=\"signature_"));
        }
        // Mode 3 is what the assertion labels shown as signed.
        assertEquals("then shown as signed", 3, AnnotationManager.getInstance().getMode());
        String after = AppUtils.formatRelativeDateTime(screen, System.currentTimeMillis());
        // the file's Status: me signed, when I signed
        PagesRule.tap(screen, screen.getString(R.string.Status));
        // Status starts a stacked list of signees; its first row is mine.
        MXStackActivity status = opened(screen, MXStackActivity.class);
        android.widget.ListView signees = status.findViewById(android.R.id.list);
        View mine = signees.getAdapter().getView(0, null, signees);
        assertEquals(status.getString(R.string.Signed), ((TextView) mine.findViewById(R.id.tv_status)).getText().toString());
        String when = ((TextView) mine.findViewById(R.id.tv_sub_title)).getText().toString();
        // The subtitle reads the Signed text, a space, then the relative time.
        String signed = status.getString(R.string.Signed) + " ";
        assertTrue(when, when.equals(signed + before) || when.equals(signed + after));

        // Once the file is signed the Finish button is gone.
        assertNull("nothing to sign on a signed file", findButton(screen, R.string.Finish));
    }

    @Test
    public void myInitialsMadeOnTheInitialsPadGoInMyInitialsField() throws Exception {
        // One initials field (type 70) at y 40, and the file sent.
        String field = sentWithMyFields(signatureFile(), 70).get(0);
        MXSignActivity sign = signDocument();
        // Initials drawn on the pad in style2 are saved and their path kept.
        String drawn = padSaved(sign, R.id.draw_initials, R.id.style2);
        // accepted also types "AS", so a tag naming the pad file shows that the drawn initials
        // took the place of the typed ones.
        PagerActivity screen = accepted(sign);
        PagesRule.drag(pageShown(screen).getAnnotationView(), 128, 94, 128, 94); // my initials field tapped
        String signed = client.getStringValue(board.getObjectId(), field, "svg_tag");
        assertTrue("the initials from the pad, not the typed ones: " + signed, signed.contains(new java.io.File(drawn).getName()));
    }

    @Test
    public void aPagesLinkIsCopiedAndEmailed() {
        PagerActivity screen = PagesRule.viewer(binder, "lease.png");
        // Share copies the page's public link to the clipboard and starts the MXAlertDialog
        // activity.
        button(screen, R.string.Share).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue("the page's public link is copied: " + link, link.contains(board.getObjectId()));
        // opened takes the started intent and sets up the dialog activity, which shows the
        // AlertDialog read next.
        opened(screen, MXAlertDialog.class);
        android.support.v7.app.AlertDialog shown = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The address goes into the first text field of the dialog's view tree.
        PagesRule.editText(shown.getWindow().getDecorView()).setText("bob@example.com");
        shown.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // emailed to
        idle();
        List<String> emailed = client.getStringList(board.getObjectId(), "", "shared_links");
        assertEquals(1, emailed.size());
        assertEquals("[bob@example.com]", String.valueOf(client.getStringList(board.getObjectId(), emailed.get(0), "emails")));
    }

    @Test
    public void onePagePickedOfTheFileIsShown() {
        BinderFile minutes = new BinderFile();
        minutes.setObjectId(board.getObjectId());
        // addWebDoc returns the id of a new file made of three HTML pages.
        minutes.setId(MxBinderSdkCoreWrapper.addWebDoc(board.getObjectId(), "Minutes.docx", "<p>1</p>", "<p>2</p>", "<p>3</p>"));
        // The file's pages are read up front to compare with the pager's entities.
        List<Page> pages = minutes.getPages();
        // the chat's Files tab, the file's row tapped
        BinderFragment chat = ChatScreen.open(binder);
        chat.getView().findViewById(R.id.btn_files).performClick();
        idle();
        RecyclerView rows = chat.getView().findViewById(R.id.recyclerView);
        FileListAdapter listed = (FileListAdapter) rows.getAdapter();
        // Robolectric lays out no views by itself, and a RecyclerView makes view holders only
        // after measure and layout; an exact 480 by 800 lets findViewHolderForAdapterPosition
        // return the rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Clicks each row named Minutes.docx.
        for (int i = 0; i < listed.getItemCount(); i++) {
            if ("Minutes.docx".equals(listed.getItemAt(i).getName())) {
                rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        idle();
        PagerActivity screen = opened(chat.getActivity(), PagerActivity.class);
        BinderPagerAdapter shown = (BinderPagerAdapter) pageView(screen).pager.getAdapter();
        // The viewer opens at the file's first page.
        assertEquals(pages.get(0), shown.getEntity(pageView(screen).pager.getCurrentItem()));

        // Select Page starts a stacked picker of the file's pages.
        button(screen, R.string.Select_Page).performClick();
        MXStackActivity picker = opened(screen, MXStackActivity.class);
        RecyclerView grid = picker.findViewById(R.id.multi_pages_container);
        // Same measure and layout as above, so the grid's holders exist.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        assertEquals("the file's pages are listed", 3, grid.getAdapter().getItemCount());
        // Position 2 is the third page: the picker must finish and the pager move to pages.get(2).
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        assertTrue("the picker closes", picker.isFinishing());
        assertEquals("the page picked is shown", pages.get(2), shown.getEntity(pageView(screen).pager.getCurrentItem()));
    }
}
