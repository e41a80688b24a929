package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagesRule.Result;
import com.belrazo.binder.ui.pageview.clippreview.ClipPreviewFragment;
import com.belrazo.common.framework.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.List;

/**
 * G3 on the page screen as the chat opens it (ActivityNavigator -> PagerActivity ->
 * PageViewFragment): comment on a page, record over a page, clip into a folder, edit a web doc.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    @Rule
    public PagesRule pages = new PagesRule();

    private UserBinder binder;
    private Board board;
    private Activity chat;

    @Before
    public void setUp() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        binder = pages.createUserBinder("Site visit");
        board = new Board(binder.getBoardId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        chat = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The page screen the navigator started from the chat.
     */
    private PagerActivity opened() {
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertNotNull("the navigator starts the page screen", intent);
        assertEquals(PagerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PagerActivity> controller = Robolectric.buildActivity(PagerActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    private static Button findButton(android.view.View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCommentTypedOnThePageIsSent() throws Exception {
        BinderFile file = pages.uploadImage(board, "wall.png", 200, 300, 0xff808080);
        Page page = file.getFirstPage();

        ActivityNavigator.navigateToCommentAtPageView2(chat, board, null, page);
        PagerActivity screen = opened();

        Button send = findButton(screen.getWindow().getDecorView(), screen.getString(R.string.Send));
        EditText input = (EditText) ((LinearLayout) send.getParent()).getChildAt(0);
        assertTrue("the comment panel opens by itself", input.isShown());
        input.setText("Crack by the window");
        send.performClick();
        idle();

        List<String> comments = SessionManager.getApiClient().getStringList(board.getObjectId(), page.getId(), "comments");
        assertEquals(1, comments.size());
        assertEquals("Crack by the window",
                SessionManager.getApiClient().getStringValue(board.getObjectId(), comments.get(0), "text"));
        idle();
        assertTrue("the panel closes", !input.isShown());
    }

    /**
     * The clip preview the page screen opened when the recording ended.
     */
    private MXStackActivity preview(PagerActivity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("the clip preview opens", intent);
        assertEquals(ClipPreviewFragment.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        idle();
        return controller.get();
    }

    @Test
    public void aRecordingOverThePageOpensInTheClipPreview() throws Exception {
        Page page = pages.uploadImage(board, "wall.png", 200, 300, 0xff808080).getFirstPage();

        ActivityNavigator.navigateToAutoRecordingAtPageView2(chat, board, page);
        PagerActivity screen = opened();
        assertTrue("recording starts by itself", ((PageViewFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.layout_content_container)).isCameraRecording());
        screen.onBackPressed();
        assertTrue("back does not cut the recording off", !screen.isFinishing());

        findButton(screen.getWindow().getDecorView(), screen.getString(R.string.Record)).performClick();
        Intent intent = shadowOf(screen).peekNextStartedActivity();
        assertNotNull("the clip preview opens", intent);
        android.os.Bundle args = intent.getBundleExtra("primary_fragment_args");
        assertTrue(args.getString("path").endsWith(".m4a"));
        assertEquals("the clip goes to this binder", board.getObjectId(),
                ((com.belrazo.binder.ui.vo.EntityVO) org.parceler.Parcels.unwrap(args.getParcelable("entity"))).getObjectId());
    }

    @Test
    public void aClipIsRecordedIntoTheFolder() throws Exception {
        SignatureInteractor2 folders = new PublicLinkInteractorImpl();
        folders.init(board, null, null);
        Result<BinderFolder> made = new Result<>();
        folders.createFolder("Walkthroughs", null, made);
        idle();
        BinderFolder folder = made.value;

        ActivityNavigator.navigateToBinderClipAtPageView2(chat, binder, folder);
        PagerActivity screen = opened();
        findButton(screen.getWindow().getDecorView(), screen.getString(R.string.Record)).performClick();
        MXStackActivity preview = preview(screen);
        String path = preview.getIntent().getBundleExtra("primary_fragment_args").getString("path");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[2048]); // what the device's microphone recorded
        }
        preview.findViewById(R.id.clip_share_button).performClick();
        idle();

        Result<List<BinderFile>> listed = new Result<>();
        folders.subscribeSubFiles(folder, listed);
        idle();
        folders.cleanup();
        assertEquals("the clip is in the folder", 1, listed.value.size());
        assertTrue(listed.value.get(0).getName().startsWith("page_clip_"));
    }
}
