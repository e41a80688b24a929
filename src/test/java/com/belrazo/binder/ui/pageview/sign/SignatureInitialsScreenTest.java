/*
 * Walks the signer's flow under Robolectric with a 360x640dp screen. It first builds the
 * server-side state: an uploaded image made into a signature file, the signed-in member added as
 * signee, one signature field assigned to that signee, then the file left. It then opens the
 * chat's Documents to sign list, follows its Sign intent into a hand-built MXSignActivity, gets a
 * typed signature from the pad activity, enters initials and accepts. A second pass reopens the
 * screen, clears the pad and checks that the account's signature is deleted. Glide runs on a
 * paused executor set up in the test and torn down after it.
 */
package com.belrazo.binder.ui.pageview.sign;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.chat.ChatScreen;
import com.belrazo.binder.ui.common.MXStackActivity;
import org.robolectric.android.controller.ActivityController;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.common.framework.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;

/**
 * G7: the signer's signature and initials screen (SignatureInitialsFragment) as the documents-to-sign
 * list opens it from the chat's banner (Sign on a file sent to me): the signature is typed in a font on the signature pad (SignatureFragment), the
 * initials are typed, and accepting stores the initials with the account and opens the file to sign.
 * The next time the stored signature shows; cleared on the pad it is deleted from the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureInitialsScreenTest {
    @Rule
    public PagesRule pages = new PagesRule();
    /**
     * Holds submitted tasks until runAll is called, so Glide's image loads run only at the point
     * the test chooses.
     */
    private final PausedExecutorService loads = new PausedExecutorService();

    @After
    public void stop() {
        // Clears the Glide singleton made by Glide.init in the test so no later test reuses one
        // bound to this paused executor.
        Glide.tearDown();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTypedSignatureAndInitialsAreKeptAndTheFileOpensToSign() throws Exception {
        // Glide's loads (its disk cache and source work) wait in a queue the test runs
        Constructor<GlideExecutor> executor = GlideExecutor.class.getDeclaredConstructor(ExecutorService.class);
        // The GlideExecutor constructor taking an ExecutorService is not public, so reflection
        // opens it to wrap the paused queue.
        executor.setAccessible(true);
        GlideExecutor glide = executor.newInstance(loads);
        // Both the disk cache and source executors share the paused queue, so no load completes
        // before loads.runAll().
        Glide.init(RuntimeEnvironment.getApplication(),
                new GlideBuilder().setDiskCacheExecutor(glide).setSourceExecutor(glide));
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        UserBinder binder = pages.createUserBinder("Contracts");
        Board board = new Board(binder.getBoardId());
        BinderFile lease = pages.uploadImage(board, "lease.png", 200, 300, 0xffffffff);
        Result<SignatureFile> made = new Result<>();
        // The signature file made from the image arrives in made only after idle lets the call's
        // work run.
        new FileInteractor2().signDocument(lease, false, "Lease", made);
        idle();
        // prepared with me as its signee of one signature field, and sent
        ElementsInteractorImpl elements = new ElementsInteractorImpl();
        // The interactor is registered on the signature file's first page before the signee, field
        // and role calls below go through it.
        elements.registerListener(made.value.getFirstPage(), null);
        Result<SignatureSigner> signee = new Result<>();
        // Only the member marked as myself is made a signee, so the signed-in user becomes the one
        // to sign.
        for (Member member : board.getMembers()) {
            if (member.isMyself()) {
                elements.createBinder(member, signee);
            }
        }
        idle();
        Result<SvgTag> field = new Result<>();
        // The field's position and size come from the image element's attributes; the result lands
        // in field after idle.
        elements.fetchMember("<image x=\"20\" y=\"40\" width=\"120\" height=\"40\"/>", 60, field);
        idle();
        // Ties the new field to the signee's actor; each of these steps is followed by idle so the
        // next one sees its result.
        elements.assignRole(field.value, signee.value.getActor(), null);
        idle();
        elements.cleanup();
        new FileInteractor2().leaveBinder(made.value, null);
        idle();
        // isLoaded starts false here and is asserted true only after Accept, which is what makes
        // that later check meaningful.
        assertFalse(SessionManager.getInstance().isLoaded());

        // the chat's Documents to sign, the file's Sign
        ChatFragment chat = ChatScreen.chatTab(ChatScreen.open(binder));
        ChatScreen.tap(chat, R.id.pending_documents_holder);
        MXStackActivity list = opened(chat.getActivity(), MXStackActivity.class);
        ListView rows = list.findViewById(android.R.id.list);
        // getView builds row 0 straight from the adapter, so its Sign button can be clicked
        // without the list being laid out.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_sign).performClick();
        // Robolectric records started activities without running them, so the Sign intent is taken
        // from the application's queue and the sign screen is built from it by hand.
        Intent signing = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MXSignActivity> started = Robolectric.buildActivity(MXSignActivity.class, signing);
        // The theme is set before setup runs onCreate, so the layout inflates with the app theme's
        // attributes.
        started.get().setTheme(R.style.AppTheme);
        MXSignActivity screen = started.setup().get();
        idle();
        assertFalse("no signature yet", screen.findViewById(R.id.accept_signature).isEnabled());

        screen.findViewById(R.id.signature_layout).performClick();
        // peek, unlike get, leaves the request queued so opened() can still find the pad, while
        // its intent is kept for delivering the result back.
        ShadowActivity.IntentForResult pad = Shadows.shadowOf(screen).peekNextStartedActivityForResult();
        SignatureActivity editor = opened(screen, SignatureActivity.class);
        editor.findViewById(R.id.style1).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        idle();
        ShadowActivity closed = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_OK, closed.getResultCode());
        assertEquals(R.font.grandhotel_regular, closed.getResultIntent().getIntExtra("font_id", 0));
        // Hands the pad's result intent to the sign screen as if the pad had returned, matched by
        // the original request intent.
        Shadows.shadowOf(screen).receiveResult(pad.intent, Activity.RESULT_OK, closed.getResultIntent());
        idle();
        // the signature shown (once Glide's loads have run), Accept stays whole on the phone's screen
        loads.runAll();
        // After the paused loads run, idle lets the main thread apply their results so the image
        // view has a drawable.
        idle();
        assertNotNull(((ImageView) screen.findViewById(R.id.signature_image)).getDrawable());
        android.graphics.Rect seen = new android.graphics.Rect();
        View accept = screen.findViewById(R.id.accept_signature);
        // A visible rect as tall as the view means Accept is not cut off by the bottom edge at the
        // configured 640dp height.
        assertTrue("Accept is on the screen", accept.getGlobalVisibleRect(seen) && seen.height() > 0 && seen.height() == accept.getHeight());

        ((EditText) screen.findViewById(R.id.ab_editText)).setText("AS");
        assertTrue(screen.findViewById(R.id.accept_signature).isEnabled());
        screen.findViewById(R.id.accept_signature).performClick();
        idle();
        assertTrue("the initials go with the account", SessionManager.getInstance().isLoaded());
        assertTrue("the signature is the account's", SessionManager.getInstance().hasSignature());
        assertTrue(screen.isFinishing());
        opened(screen, PagerActivity.class);
        assertEquals("the file opens to sign", 2, AnnotationManager.getInstance().getMode());

        // next time the kept signature shows; cleared on the pad and saved, it is deleted
        ChatScreen.tap(chat, R.id.pending_documents_holder);
        list = opened(chat.getActivity(), MXStackActivity.class);
        rows = list.findViewById(android.R.id.list);
        // The second pass builds a fresh sign screen from the new Sign click's intent, the same
        // way as the first.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_sign).performClick();
        started = Robolectric.buildActivity(MXSignActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        started.get().setTheme(R.style.AppTheme);
        screen = started.setup().get();
        idle();
        assertTrue("the signature shows", screen.findViewById(R.id.signature_image).isShown());
        screen.findViewById(R.id.signature_layout).performClick();
        editor = opened(screen, SignatureActivity.class);
        // Clear then Save hands back an empty pad, and the assertion below expects that to delete
        // the account's stored signature.
        editor.findViewById(R.id.btn_clear).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        idle();
        assertFalse("the account's signature is deleted", SessionManager.getInstance().hasSignature());
        assertTrue(editor.isFinishing());
    }
}
