package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;
import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.meetsdk.share.MeetBinderPager;
import com.belrazo.mepwl.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H3 / H6: the host shares into the meet from its own meet screen: bob (chat in the meet's header,
 * so the footer has the Sharing button) starts a voice meet, Sharing -> Co-Browse, types a page
 * address and starts co-browsing (the page shows in the meet's sharing panel, and Sharing then stops it);
 * an address that is no web address is refused on the form.
 * Sharing -> Share Pages (org with file upload) -> Whiteboard, Files (a photo picked in the files app),
 * Gallery (a photo, a video), Note (written in the note editor), Web (a typed address), Location (the
 * phone's place), Binders (a page picked in a chat's page picker), Desktop Agents (a file on the
 * user's computer, uploaded by its agent): each makes its page on the meet board, the meet shares it
 * and the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoBrowseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void paidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
    }

    @After
    public void unpaidOrg() {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }

    @Test
    public void theHostCoBrowsesATypedAddressFromTheSharingButton() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            MeetJobsTest.voiceMeet(device);
            device.tap("btn_sharing");
            device.tap("Co-Browse");
            device.tap("Back");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            device.tap("btn_sharing");
            device.tap("Co-Browse");
            assertTrue(device.screen(), device.top() instanceof MXStackActivity);

            device.type("start_cobrowse_url", "not an address");
            device.tap("start_cobrowse_start");
            assertTrue(((TextInputLayout) device.top().findViewById(R.id.start_cobrowse_url_group)).isErrorEnabled());

            device.type("start_cobrowse_url", "www.example.com/docs");
            device.tap("start_cobrowse_start");
            assertTrue(device.screen(), device.top() instanceof LiveMeetActivity);
            assertNotNull(LiveMeetManager.getInstance().getCoBrowse());
            // the host's own co-browse shows in the meet's sharing panel (its pen, arrow and eraser, which take the
            // finger: no tool row of a page lies over them; the eraser asks to erase all); Sharing stops it
            assertTrue(device.screen(), device.screen().contains("cobrowse_ctrl_pen"));
            for (int tool : new int[]{R.id.cobrowse_ctrl_pen, R.id.cobrowse_ctrl_arrow, R.id.cobrowse_ctrl_eraser}) {
                assertTrue(device.screen(), takesTheFinger(device.top().findViewById(tool)));
            }
            device.tap("cobrowse_ctrl_eraser");
            assertTrue(device.screen(), device.screen().contains("Erase all annotations"));
            device.tap("Cancel");
            device.tap("btn_sharing");
            device.tap("Stop Co-Browsing");
            assertFalse(device.screen(), device.screen().contains("cobrowse_ctrl_pen"));
            device.tap("btn_sharing");
            assertTrue(device.screen(), device.screen().contains("Co-Browse"));
            device.back();
            MeetJobsTest.endMeet(device);
        }
    }

    /** A meet ended while co-browsing leaves no co-browse behind: the next meet co-browses again. */
    @Test
    public void aMeetEndedWhileCoBrowsingLetsTheNextMeetCoBrowse() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            for (int meet = 0; meet < 2; meet++) {
                MeetJobsTest.voiceMeet(device);
                device.tap("btn_sharing");
                device.tap("Co-Browse");
                device.type("start_cobrowse_url", "www.example.com/docs");
                device.tap("start_cobrowse_start");
                assertTrue(device.screen(), device.screen().contains("cobrowse_ctrl_pen"));
                MeetJobsTest.endMeet(device);
            }
        }
    }

    /** Whether a finger put down on the view's centre reaches it (no view over it takes the finger first). */
    private static boolean takesTheFinger(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        boolean[] reached = new boolean[1];
        view.setOnTouchListener((v, e) -> {
            reached[0] = true;
            return false;
        });
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        view.setOnTouchListener(null);
        return reached[0];
    }

    /** Bob hosts a voice meet and taps Sharing -> Share Pages. */
    private static Device sharePages() throws Exception {
        Device device = Device.boot(System.out);
        AppStartTest.logIn(device, "bob@example.com", "bob-pass");
        sharePages(device);
        return device;
    }

    private static void sharePages(Device device) throws Exception {
        MeetJobsTest.voiceMeet(device);
        device.tap("btn_sharing");
        device.tap("Share Pages");
    }

    /** The sheet lists more entries than fit: the user scrolls it to its end. */
    private static void scrollSheetToEnd(Device device) throws Exception {
        RecyclerView entries = ShadowDialog.getLatestDialog().findViewById(R.id.add_file_recyclerView);
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        device.clock(0);
    }

    private File photo() throws Exception {
        File photo = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /**
     * The meet shares a page of this type made on the meet board, and the screen shows it; the meet ends
     * (the host giving these answers to what End then asks).
     */
    private static void assertShared(Device device, int pageType, String... answers) throws Exception {
        assertTrue(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
        Page page = LiveMeetManager.getInstance().getSharingPage();
        assertEquals(LiveMeetManager.getInstance().getBinder().getUserBoard().getBoardId(), page.getObjectId());
        assertEquals(pageType, page.getPageType());
        assertEquals(1, ((ViewGroup) device.top().findViewById(R.id.fl_pager_holder)).getChildCount());
        MeetJobsTest.endMeet(device, answers);
    }

    @Test
    public void theHostSharesAWhiteboardFromSharePages() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Whiteboard");
            assertTrue(device.elsewhere().toString(), device.elsewhere().isEmpty());
            // H3: each tool of the row (not the footer below it) takes the finger (Undo, disabled, takes none)
            ViewGroup row = (ViewGroup) PagesRule.button(device.top(), R.string.Undo).getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                assertTrue(device.screen(), !row.getChildAt(i).isEnabled() || takesTheFinger(row.getChildAt(i)));
            }
            assertShared(device, 0);
        }
    }

    /**
     * H5: the host annotates the shared whiteboard: a stroke of the page's Pen stays on the page; Undo, disabled
     * while there is nothing to undo, takes it off again; a stroke tapped with Select shows its menu, whose Delete
     * takes it. Image and a tap: the photo picked in the files app is placed; Audio and a tap: the bubble recorded
     * is placed; both stay once Annotate is tapped off.
     */
    @Test
    public void theHostAnnotatesTheSharedWhiteboard() throws Exception {
        try (Device device = sharePages()) {
            AnnotationView view = annotateWhiteboard(device);
            Page page = LiveMeetManager.getInstance().getSharingPage();
            Button undo = PagesRule.button(device.top(), R.string.Undo);
            assertFalse(undo.isEnabled());
            device.tap("Pen");
            PagesRule.drag(view, 40, 40, 120, 80);
            assertEquals(1, elements(page).size());
            device.tap("Undo");
            assertEquals(0, elements(page).size());
            assertFalse(undo.isEnabled());

            PagesRule.drag(view, 40, 40, 120, 80);
            assertEquals(1, elements(page).size());
            device.tap("Select");
            PagesRule.drag(view, 80, 60, 80, 60);
            tapMenu(device, R.id.btnDelete);
            assertEquals(0, elements(page).size());
            device.tap("Image");
            PagesRule.drag(view, 80, 60, 80, 60);
            device.pickFile(photo());
            tapMenu(device, R.id.btnDone);
            assertEquals(1, elements(page).size());
            device.tap("Audio");
            PagesRule.drag(view, 150, 100, 150, 100);
            device.clock(0);
            device.tap("Done");
            tapMenu(device, R.id.btnDone);
            assertEquals(2, elements(page).size());
            device.tap("Annotate");
            assertEquals(2, elements(page).size());
            MeetJobsTest.endMeet(device);
        }
    }

    /**
     * H3: Annotate tapped off (a finger on the tool row, no tap on the page) after a stroke on the shared whiteboard
     * shows the header and footer; a tap on the page hides them, the next shows them, and End ends the meet.
     */
    @Test
    public void theControlsFollowTapsOnTheSharedPageAfterAnnotating() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Whiteboard");
            device.tap("Annotate");
            View page = device.top().findViewById(R.id.fl_pager_holder);
            PagesRule.drag(page, 40, 40, 120, 80);
            Button annotate = PagesRule.button(device.top(), R.string.Annotate);
            float x = annotate.getWidth() / 2f;
            float y = annotate.getHeight() / 2f;
            PagesRule.drag(annotate, x, y, x, y);
            View footer = device.top().findViewById(R.id.action_bar_footer);
            assertTrue(device.screen(), footer.isShown());
            PagesRule.drag(page, 100, 200, 100, 200);
            assertFalse(device.screen(), footer.isShown());
            PagesRule.drag(page, 100, 200, 100, 200);
            MeetJobsTest.endMeet(device);
        }
    }

    /**
     * H6: on the shared whiteboard a stored text, selected and Edit tapped, opens in its editor: the edit is stored,
     * and the text cleared and ended is deleted.
     */
    @Test
    public void theHostEditsAStoredTextOnTheSharedWhiteboard() throws Exception {
        try (Device device = sharePages()) {
            AnnotationView view = annotateWhiteboard(device);
            Page page = LiveMeetManager.getInstance().getSharingPage();
            device.tap("Text");
            PagesRule.drag(view, 60, 100, 60, 100);
            device.type("fl_pager_holder", "Hi");
            PagesRule.drag(view, 250, 300, 250, 300);
            assertEquals(1, elements(page).size());
            device.tap("Select");
            PagesRule.drag(view, 60, 110, 60, 110);
            device.tap("btnEdit");
            device.type("fl_pager_holder", "Hello");
            device.tap("Pen");
            String text = elements(page).get(0);
            assertTrue(SessionManager.getApiClient().getStringValue(page.getObjectId(), text, "svg_tag")
                    .endsWith(">Hello</text>"));
            device.tap("Select");
            PagesRule.drag(view, 60, 110, 60, 110);
            device.tap("btnEdit");
            device.type("fl_pager_holder", "");
            device.tap("Pen");
            assertEquals(0, elements(page).size());
            device.tap("Annotate");
            MeetJobsTest.endMeet(device);
        }
    }

    /** Shares the whiteboard, turns Annotate on and gives the annotation view of its page. */
    private static AnnotationView annotateWhiteboard(Device device) throws Exception {
        device.tap("Whiteboard");
        device.tap("Annotate");
        return (AnnotationView) ((MeetBinderPager) ((ViewGroup) device.top()
                .findViewById(R.id.fl_pager_holder)).getChildAt(0)).getCurrentPageView();
    }

    /** Taps a button of the menu shown over the selected element. */
    private static void tapMenu(Device device, int id) {
        PopupWindow menu = Shadows.shadowOf(device.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(id).performClick();
        PagesRule.idle();
    }

    private static List<String> elements(Page page) {
        List<String> ids = SessionManager.getApiClient().getStringList(page.getObjectId(), page.getId(), "elements");
        return ids == null ? new ArrayList<String>() : ids;
    }

    /** Share Pages -> Files: a photo picked in the phone's files app. */
    @Test
    public void theHostSharesAPickedFile() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Files");
            device.pickFile(photo());
            assertShared(device, 10);
        }
    }

    /** H3: while the host presents a whiteboard, Sharing -> Add File -> Files shares the file picked. */
    @Test
    public void theHostAddsAFileWhilePresenting() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Whiteboard");
            device.tap("btn_sharing");
            device.tap("Add File");
            device.tap("Files");
            device.pickFile(photo());
            assertShared(device, 10);
        }
    }

    /**
     * Share Pages -> Gallery -> Gallery: a photo picked in the gallery; Sharing -> Stop Sharing stops it,
     * Previously Shared Files shares it again.
     */
    @Test
    public void theHostSharesAPhotoFromTheGalleryAndStops() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Gallery");
            device.tap("Gallery");
            device.pickFile(photo());
            assertTrue(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
            assertEquals(10, LiveMeetManager.getInstance().getSharingPage().getPageType());

            device.tap("btn_sharing");
            device.tap("Stop Sharing");
            assertFalse(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
            // Sharing -> Previously Shared Files shares the photo again
            device.tap("btn_sharing");
            device.tap("Previously Shared Files");
            assertTrue(device.screen(), LiveMeetManager.getInstance().isFilePresenting());
            MeetJobsTest.endMeet(device);
        }
    }

    /** Share Pages -> Gallery -> Video: a video picked in the gallery. */
    @Test
    public void theHostSharesAVideoFromTheGallery() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Gallery");
            device.tap("Video");
            device.pickFile(folder.newFile("clip.mp4"));
            assertShared(device, 70);
        }
    }

    /** Share Pages -> Web: a web page's address. */
    @Test
    public void theHostSharesAWebPage() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Web");
            device.type("https://", "https://www.example.com/plan");
            device.tap("Save");
            assertEquals("https://www.example.com/plan", LiveMeetManager.getInstance().getSharingPage().getUrl());
            assertShared(device, 60);
        }
    }

    /** G10 Share Pages -> Binders: a file checked in one of bob's chats and imported is shared. */
    @Test
    public void theHostSharesAFileOfAChat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            UserBinder chat = ChatScreen.chat("Plans");
            MxBinderSdkCoreWrapper.addWebDoc(chat.getBoardId(), "Roadmap", "<p>Q1</p>", "<p>Q2</p>");
            sharePages(device);
            device.tap("Binders");
            device.tap("Plans");
            device.tap("Roadmap");
            device.tap("Import");
            // H3: the sharing panel's Save keeps a picture of the page in the phone's gallery
            device.tap("Save");
            assertTrue(device.screen(), Shadows.shadowOf(device.getApplication().getContentResolver())
                    .getInsertStatements().stream().anyMatch(i -> i.getUri().equals(Images.Media.EXTERNAL_CONTENT_URI)
                            && i.getContentValues().getAsString(Images.Media.DISPLAY_NAME).startsWith("IMG_Roadmap")));
            assertShared(device, 20, "Don't save");
        }
    }

    /** G10 Share Pages -> Binder Pages: the page picker of one of bob's chats; the page tapped is shared. */
    @Test
    public void theHostSharesAPagePickedInAChat() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            UserBinder chat = ChatScreen.chat("Plans");
            MxBinderSdkCoreWrapper.addWebDoc(chat.getBoardId(), "Roadmap", "<p>Q1</p>", "<p>Q2</p>");
            sharePages(device);
            scrollSheetToEnd(device);
            device.tap("Binder Pages");
            device.tap("Plans");
            assertTrue(device.screen(), device.screen().contains("Select Page"));
            device.tap("Roadmap");
            // End then offers to save the meet's files
            assertShared(device, 20, "Don't save");
        }
    }

    /** Share Pages -> Desktop Agents: a file in the folder of bob's computer. */
    @Test
    public void theHostSharesAnAgentsFile() throws Exception {
        try (Device device = Device.boot(System.out)) {
            AppStartTest.logIn(device, "bob@example.com", "bob-pass");
            MxBinderSdkCoreWrapper.agentConnects("Home PC", "plan.pdf");
            sharePages(device);
            scrollSheetToEnd(device);
            device.tap("Desktop Agents");
            device.tap("Home PC (" + device.top().getString(R.string.Presence_Available) + ")");
            device.tap("plan.pdf");
            assertShared(device, 10);
        }
    }

    /** Share Pages -> Note: a web note written in the note editor. */
    @Test
    public void theHostSharesANote() throws Exception {
        try (Device device = sharePages()) {
            device.tap("Note");
            device.type("Note", "Agenda");
            device.tap("Save");
            assertShared(device, 20);
        }
    }

    /** Share Pages -> Location: the phone's current place. */
    @Test
    public void theHostSharesALocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        try (Device device = sharePages()) {
            LocationManager locations = (LocationManager) device.getApplication().getSystemService(Context.LOCATION_SERVICE);
            Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            device.tap("Location");
            device.tap("Send");
            assertShared(device, 10);
        }
    }
}
