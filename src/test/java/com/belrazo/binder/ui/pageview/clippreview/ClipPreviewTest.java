/*
 * Drives the clip preview under Robolectric against the page viewer's Record flow. setUp signs in,
 * creates a binder and uploads one image, so the board starts with exactly one file. recordClip
 * opens that image in the viewer, passes Record through the microphone permission and writes bytes
 * to the path the preview screen was given. Each test then clicks share or discard, lets queued
 * work run with idle, and counts the board's files through files().
 */
package com.belrazo.binder.ui.pageview.clippreview;

import static com.belrazo.binder.ui.pageview.PagesRule.button;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * G9, the clip preview (ClipPreviewFragment over ClipPreviewPresenterImpl) as the page viewer's
 * Record opens it when the recording stops: the clip is shared into the binder and opened in the
 * page viewer, or discarded: the recording is deleted and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipPreviewTest {

    /**
     * PagesRule supplies the sign-in, binder, upload, viewer and opened/idle helpers used
     * throughout.
     */
    @Rule
    public PagesRule pages = new PagesRule();

    /**
     * Set in setUp and read by recordClip; board is built from the binder's board id so files()
     * can address its folder.
     */
    private UserBinder binder;
    private Board board;

    @Before
    public void setUp() throws Exception {
        // The app manager is given the Robolectric application before any sign-in or binder call
        // below runs.
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Walkthrough");
        board = new Board(binder.getBoardId());
        // This 16x16 image is the board's only file before a clip, which is why discard expects a
        // count of 1 and share expects 2.
        pages.uploadImage(board, "screen.png", 16, 16, 0xff000000);
    }

    /** Records over the page from the chat's row: Record, the microphone allowed, Record again. */
    private MXStackActivity recordClip() throws Exception {
        PagerActivity viewer = PagesRule.viewer(binder, "screen.png");
        // The first click meets the missing RECORD_AUDIO permission; once ChatScreen.allow grants
        // it, the second click leads to the preview stack activity that opened() picks up.
        button(viewer, R.string.Record).performClick();
        ChatScreen.allow(viewer, Manifest.permission.RECORD_AUDIO);
        button(viewer, R.string.Record).performClick();
        MXStackActivity preview = PagesRule.opened(viewer, MXStackActivity.class);
        // The preview's fragment args name the recording file; the test fills it itself so share
        // and discard act on a real file.
        String path = preview.getIntent().getBundleExtra("primary_fragment_args").getString("path");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[2048]); // what the device's microphone recorded
        }
        return preview;
    }

    private List<BinderFile> files() {
        BinderFolder top = new BinderFolder();
        // A folder carrying the board's object id lists the board's top-level files.
        top.setObjectId(board.getObjectId());
        top.setId("");
        return top.getFiles();
    }

    @Test
    public void clipIsSharedAndOpened() throws Exception {
        MXStackActivity stack = recordClip();
        stack.findViewById(R.id.clip_share_button).performClick();
        // Lets the share's queued work finish before the file list is read.
        idle();

        List<BinderFile> files = files();
        assertEquals(2, files.size());
        // Index 0 is the uploaded image, so the new clip is expected at index 1.
        assertTrue(files.get(1).getName().startsWith("page_clip_"));
        assertNotNull("the clip opens in the page viewer", shadowOf(stack).getNextStartedActivity());
        assertTrue(stack.isFinishing());
    }

    @Test
    public void discardedClipIsDeletedAndNotSent() throws Exception {
        MXStackActivity stack = recordClip();
        // The path is captured before discard so the file can be checked for removal afterwards.
        File recording = new File(stack.getIntent().getBundleExtra("primary_fragment_args").getString("path"));
        stack.findViewById(R.id.clip_discard_button).performClick();
        idle();
        assertFalse(recording.exists());
        assertEquals("the page's file alone", 1, files().size());
        assertTrue(stack.isFinishing());
    }
}
