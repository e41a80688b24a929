/*
 * A single Robolectric test that goes from a page comment to deleting the file. It signs in
 * through PagesRule, uploads an image to a new chat, opens it in the viewer and sends a comment.
 * It then taps the comment's pin and reads the recorded intent for HalfFlowDetailActivity.
 * Robolectric only records that intent, so the test builds the activity by hand with an
 * ActivityController. The thread's page card then drives the Download, Share and Delete menu
 * picks. Deletion is checked against a fresh BinderFile addressed by board and file id. The
 * controller is then taken through its lifecycle to destroy.
 */
package com.belrazo.binder.ui.flow.file;

import static com.belrazo.binder.ui.pageview.PagesRule.button;
import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.flow.file2.BinderFileFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.HostApp;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * F2 from the app: a comment dropped on a page in the viewer (opened from its chat row) leaves a
 * pin there; the pin tapped opens the page's flow (BinderFileFragment) over the lower half, with
 * the comment in its thread; the file's Download hands its link to the phone's browser, its Share a
 * whole link, its Delete, confirmed, deletes the file, and Back closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileFlowTest {
    @Rule
    public PagesRule pages = new PagesRule();

    @Test
    public void aPinnedCommentOpensThePagesFlowWhichDeletesTheFile() throws Exception {
        // The app manager is given the Robolectric application before sign-in, upload and the
        // viewer use it.
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        UserBinder chat = pages.createUserBinder("Site visit");
        BinderFile file = pages.uploadImage(new Board(chat.getBoardId()), "wall.png", 300, 400, 0xffeeeeee);
        PagerActivity viewer = PagesRule.viewer(chat, "wall.png");
        tap(viewer, viewer.getString(R.string.Comment));
        Button send = button(viewer, R.string.Send);
        ((EditText) ((LinearLayout) send.getParent()).getChildAt(0)).setText("Crack by the window");
        send.performClick();
        idle();

        // the pin, where the comment panel dropped it (the middle of the page)
        AnnotationView page = PagesRule.pageShown(viewer).getAnnotationView();
        // A drag that starts and ends at the same point acts as a tap at the page's middle, where
        // the pin is.
        PagesRule.drag(page, page.getWidth() / 2f, page.getHeight() / 2f, page.getWidth() / 2f, page.getHeight() / 2f);
        // Robolectric records started activities instead of launching them, so the flow's intent
        // is read from the viewer's shadow.
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertNotNull("the pin opens the comment's flow", started);
        assertEquals(HalfFlowDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BinderFileFragment.class.getName(), started.getStringExtra("primary_fragment_clazz"));
        ActivityController<HalfFlowDetailActivity> half = Robolectric.buildActivity(HalfFlowDetailActivity.class, started);
        // The theme is set before setup because setup runs onCreate, which inflates the layout.
        half.get().setTheme(R.style.AppTheme);
        half.setup();
        idle();
        RecyclerView thread = half.get().findViewById(R.id.recyclerView);
        // Two items: the page's card at index 0 and the comment at index 1; the card's view is
        // used for every menu pick below.
        assertEquals("the page's card, then the comment", 2, thread.getAdapter().getItemCount());

        assertTrue("a finger holds the card", thread.getChildAt(0).isLongClickable());
        // the card shows the page's thumbnail (the server's, of the uploaded image); a tap on it opens the page
        android.widget.ImageView picture = thread.getChildAt(0).findViewById(R.id.iv_pic_src);
        // The thumbnail loads asynchronously, so the test waits until the view has a height.
        HostApp.until(() -> picture.getHeight() > 0); // Glide's load
        assertTrue("the page's thumbnail shows", picture.getDrawable() != null && picture.getHeight() > 0);
        picture.performClick();
        // The tapped card has to open the viewer on the uploaded file's first page.
        assertEquals(file.getFirstPage().getId(),
                PagesRule.pageShown(PagesRule.opened(half.get(), PagerActivity.class)).getPage().getId());
        // Download hands the file's link (the server's token on it) to the phone's browser; Share hands a whole link
        android.content.ComponentName browser = new android.content.ComponentName("com.example.browser", "Browser");
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(half.get().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(half.get().getPackageManager()).addIntentFilterForActivity(browser, web);
        HomeSession.pickFromContextMenu(thread.getChildAt(0), half.get().getString(R.string.Download));
        // The storage permission is granted after the Download pick; the link's intent is read
        // only after that.
        com.belrazo.binder.ui.chat.ChatScreen.allow(half.get(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String link = shadowOf(half.get()).getNextStartedActivity().getDataString();
        // For example, with domain D and board B the link has to look like
        // D/board/B/x?download&t=abc1, ending in a download query with a token made of word
        // characters.
        assertTrue(link, link.startsWith(BinderAppManager.getInstance().getDomainUrl() + "/board/" + chat.getBoardId() + "/")
                && link.matches(".*\\?download&t=\\w+"));
        HomeSession.pickFromContextMenu(thread.getChildAt(0), half.get().getString(R.string.Share));
        // Share starts a chooser, and the shared text sits in the intent wrapped inside it.
        Intent shared = shadowOf(half.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("http"));
        HomeSession.pickFromContextMenu(thread.getChildAt(0), half.get().getString(R.string.Delete));
        // The confirmation dialog is found by its fragment tag; its positive button confirms the
        // delete.
        DialogFragment ask = (DialogFragment) half.get().getSupportFragmentManager().findFragmentByTag("delete_file_dlg");
        assertNotNull(ask);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A new BinderFile addressed by board id and file id is read fresh, and an empty name is
        // taken to mean the file is gone.
        BinderFile stored = new BinderFile();
        stored.setObjectId(chat.getBoardId());
        stored.setId(file.getId());
        assertTrue("the file is deleted", TextUtils.isEmpty(stored.getName()));

        half.get().onBackPressed();
        // The controller is paused, stopped and destroyed, and idle then runs any work those steps
        // posted.
        half.pause().stop().destroy();
        idle();
    }
}
