package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.ui.pageview.PagesRule.button;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static com.belrazo.binder.ui.pageview.PagesRule.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.binder.ui.pageview.clippreview.ClipPreviewFragment;
import com.belrazo.binder.ui.vo.BinderFolderVO;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * G3 on the page screen as the chat and the binder open it (PagerActivity -> PageViewFragment):
 * comment on a page, record over a page, record a clip into a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder binder;
    private Board board;

    @Before
    public void setUp() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Site visit");
        board = new Board(binder.getBoardId());
    }

    private static PageViewFragment pageView(PagerActivity screen) {
        return (PageViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
    }

    @Test
    public void aCommentTypedOnThePageIsSent() throws Exception {
        Page page = pages.uploadImage(board, "wall.png", 200, 300, 0xff808080).getFirstPage();

        PagerActivity screen = PagesRule.viewer(binder, "wall.png");
        button(screen, R.string.Comment).performClick();
        Button send = button(screen, R.string.Send);
        EditText input = (EditText) ((LinearLayout) send.getParent()).getChildAt(0);
        assertTrue("the comment panel opens", input.isShown());
        input.setText("Crack by the window");
        send.performClick();
        idle();

        ApiClient client = SessionManager.getApiClient();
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
        ChatScreen.allow(screen, Manifest.permission.RECORD_AUDIO);
        assertTrue("recording starts", pageView(screen).isCameraRecording());
        screen.onBackPressed();
        assertFalse("back does not cut the recording off", screen.isFinishing());

        button(screen, R.string.Record).performClick();
        assertFalse(pageView(screen).isCameraRecording());
        MXStackActivity preview = opened(screen, MXStackActivity.class);
        Bundle args = preview.getIntent().getBundleExtra("primary_fragment_args");
        assertEquals(ClipPreviewFragment.class.getName(), preview.getIntent().getStringExtra("primary_fragment_clazz"));
        assertTrue(args.getString("path").endsWith(".m4a"));
        EntityVO chatVO = Parcels.unwrap(args.getParcelable("entity"));
        assertEquals("the clip goes to this binder", board.getObjectId(), chatVO.getObjectId());
    }

    @Test
    public void aClipIsRecordedIntoTheFolderFromTheFilesTab() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front); // the phone's front camera
        BinderFragment screen = ChatScreen.open(binder);
        screen.getView().findViewById(R.id.btn_files).performClick();
        idle();
        Activity binderScreen = screen.getActivity();
        tap(binderScreen, binderScreen.getString(R.string.New_Folder));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(name.getWindow().getDecorView()).setText("Walkthroughs");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        tap(binderScreen, binderScreen.getString(R.string.Add));
        FileImportFragment sheet = (FileImportFragment) ((FilesFragment) screen.getChildFragmentManager()
                .findFragmentByTag(FilesFragment.class.getSimpleName())).getChildFragmentManager()
                .findFragmentByTag("FileImportFragment");
        RecyclerView entries = sheet.getDialog().findViewById(R.id.add_file_recyclerView);
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 2000);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("Clip".contentEquals(((TextView) entries.getChildAt(i).findViewById(R.id.text)).getText())) {
                entries.getChildAt(i).performClick();
            }
        }
        idle();
        ChatScreen.allow(binderScreen, Manifest.permission.CAMERA);
        PagerActivity viewer = opened(binderScreen, PagerActivity.class);
        button(viewer, R.string.Record).performClick();
        MXStackActivity preview = opened(viewer, MXStackActivity.class);
        String path = preview.getIntent().getBundleExtra("primary_fragment_args").getString("path");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[2048]); // what the device's microphone recorded
        }
        preview.findViewById(R.id.clip_share_button).performClick();
        idle();

        SignatureInteractor2 folders = new PublicLinkInteractorImpl();
        folders.init(board, null, null);
        Result<List<BinderFile>> listed = new Result<>();
        BinderFolder folder = (BinderFolder) Parcels.<BinderFolderVO>unwrap(
                viewer.getIntent().getParcelableExtra("folder")).toBinderFolder();
        folders.subscribeSubFiles(folder, listed);
        idle();
        folders.cleanup();
        assertEquals("Walkthroughs", folder.getName());
        assertEquals("the clip is in the folder", 1, listed.value.size());
        assertTrue(listed.value.get(0).getName().startsWith("page_clip_"));
    }

    private static EditText editText(View view) {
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
}
