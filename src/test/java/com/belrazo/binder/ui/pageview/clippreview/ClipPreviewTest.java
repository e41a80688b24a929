package com.belrazo.binder.ui.pageview.clippreview;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * G9, the clip preview (ClipPreviewFragment over ClipPreviewPresenterImpl): a recorded clip is
 * shared into the binder under a name of its own and opened in the page viewer, or discarded:
 * the recording is deleted and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipPreviewTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private MXStackActivity open(Board board, File clip) {
        EntityVO chat = new EntityVO();
        chat.setObjectId(board.getObjectId());
        Bundle args = new Bundle();
        args.putLong("duration", 4000);
        args.putString("recordName", "screen.mp4");
        args.putString("path", clip.getPath());
        args.putParcelable("entity", Parcels.wrap(chat));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", ClipPreviewFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    private File record(String name) throws Exception {
        File clip = pages.newFile(name);
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        return clip;
    }

    private List<BinderFile> files(Board board) {
        BinderFolder top = new BinderFolder();
        top.setObjectId(board.getObjectId());
        top.setId("");
        return top.getFiles();
    }

    @Test
    public void clipIsSharedUnderItsOwnNameAndOpened() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        Board board = pages.createBinder("Walkthrough");
        pages.uploadImage(board, "screen.mp4", 16, 16, 0xff000000);

        MXStackActivity stack = open(board, record("rec-1.mp4"));
        stack.findViewById(R.id.clip_share_button).performClick();
        idle();

        List<BinderFile> files = files(board);
        assertEquals(2, files.size());
        BinderFile clip = files.get(1);
        assertFalse("the name is made unique", "screen.mp4".equals(clip.getName()));
        assertTrue(clip.getName().startsWith("screen"));
        Intent viewer = shadowOf(stack).getNextStartedActivity();
        assertNotNull("the clip opens in the page viewer", viewer);
        assertTrue(stack.isFinishing());
    }

    @Test
    public void discardedClipIsDeletedAndNotSent() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        Board board = pages.createBinder("Walkthrough");
        File recording = record("rec-2.mp4");

        MXStackActivity stack = open(board, recording);
        stack.findViewById(R.id.clip_discard_button).performClick();
        idle();
        assertFalse(recording.exists());
        assertTrue(files(board).isEmpty());
        assertTrue(stack.isFinishing());
    }
}
