/*
 * Drives the page viewer, opened the way a tap on a file row in a binder's chat opens it, through
 * two actions: commenting on a page and recording over it. Each test starts from setUp's signed-in
 * user with a fresh binder and uploads one image, which becomes one page. It then taps the
 * viewer's buttons by their text and checks the outcome in the client's stored values or in the
 * intent of the screen started next.
 */
package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.ui.pageview.PagesRule.button;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.clippreview.ClipPreviewFragment;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.ApiClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * G3 on the page screen as the chat and the binder open it (PagerActivity -> PageViewFragment):
 * comment on a page, record over a page (a clip into a folder: ClipRecordTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * Gives each test a session with its own cache folder, and resets the annotation and client
     * state after it.
     */
    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder binder;
    private Board board;

    @Before
    public void setUp() throws Exception {
        // Points the app manager at the Robolectric application before any chat or viewer screen
        // is built.
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Site visit");
        board = new Board(binder.getBoardId());
    }

    /**
     * The viewer's fragment sits in the activity's content container; the recording test asks it
     * whether the camera is recording.
     */
    private static PageViewFragment pageView(PagerActivity screen) {
        return (PageViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
    }

    @Test
    public void aCommentTypedOnThePageIsSent() throws Exception {
        Page page = pages.uploadImage(board, "wall.png", 200, 300, 0xff808080).getFirstPage();

        PagerActivity screen = PagesRule.viewer(binder, "wall.png");
        button(screen, R.string.Comment).performClick();
        Button send = button(screen, R.string.Send);
        // The text field is taken as the first child of the row holding Send, so the test depends
        // on that order of views.
        EditText input = (EditText) ((LinearLayout) send.getParent()).getChildAt(0);
        assertTrue("the comment panel opens", input.isShown());
        input.setText("Crack by the window");
        send.performClick();
        // Runs the main looper so the comment reaches the client before the page's comments are
        // read.
        idle();

        ApiClient client = SessionManager.getApiClient();
        // Comments are listed under the page's id in the board; exactly one entry means Send made
        // a single comment.
        List<String> comments = client.getStringList(board.getObjectId(), page.getId(), "comments");
        assertEquals(1, comments.size());
        assertEquals("Crack by the window", client.getStringValue(board.getObjectId(), comments.get(0), "text"));
        assertFalse("the panel closes", input.isShown());
    }

    @Test
    public void aRecordingOverThePageOpensInTheClipPreview() throws Exception {
        pages.uploadImage(board, "wall.png", 200, 300, 0xff808080);

        PagerActivity screen = PagesRule.viewer(binder, "wall.png");
        button(screen, R.string.Record).performClick();
        // Grants the audio permission that the Record tap asked for; the assertion below expects
        // recording to start once it is granted.
        ChatScreen.allow(screen, Manifest.permission.RECORD_AUDIO);
        assertTrue("recording starts", pageView(screen).isCameraRecording());
        // Back while recording must leave the screen open.
        screen.onBackPressed();
        assertFalse("back does not cut the recording off", screen.isFinishing());

        // A second Record tap stops the recording and starts a stacked activity for the clip
        // preview.
        button(screen, R.string.Record).performClick();
        assertFalse(pageView(screen).isCameraRecording());
        MXStackActivity preview = opened(screen, MXStackActivity.class);
        Bundle args = preview.getIntent().getBundleExtra("primary_fragment_args");
        assertEquals(ClipPreviewFragment.class.getName(), preview.getIntent().getStringExtra("primary_fragment_clazz"));
        // The preview's arguments hold the recorded file's path, ending in .m4a, and the chat
        // entity, whose object id must be this board's.
        assertTrue(args.getString("path").endsWith(".m4a"));
        EntityVO chatVO = Parcels.unwrap(args.getParcelable("entity"));
        assertEquals("the clip goes to this binder", board.getObjectId(), chatVO.getObjectId());
    }
}
