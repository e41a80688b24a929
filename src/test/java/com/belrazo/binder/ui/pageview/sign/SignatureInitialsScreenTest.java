package com.belrazo.binder.ui.pageview.sign;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static com.belrazo.binder.ui.pageview.PagesRule.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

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
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.common.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * G7: the signer's signature and initials screen (SignatureInitialsFragment) as the documents-to-sign
 * list opens it: the signature is typed in a font on the signature pad (SignatureFragment), the
 * initials are typed, and accepting stores the initials with the account and opens the file to sign.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureInitialsScreenTest {
    @Rule
    public PagesRule pages = new PagesRule();

    @Test
    public void aTypedSignatureAndInitialsAreKeptAndTheFileOpensToSign() throws Exception {
        BinderAppManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        pages.signIn("alice@example.com", "alice-pass");
        Board board = new Board(pages.createUserBinder("Contracts").getBoardId());
        BinderFile lease = pages.uploadImage(board, "lease.png", 200, 300, 0xffffffff);
        Result<SignatureFile> made = new Result<>();
        new FileInteractor2().signDocument(lease, false, "Lease", made);
        idle();
        assertFalse(SessionManager.getInstance().isLoaded());

        BinderObjectVO binder = new BinderObjectVO();
        binder.copyFrom(board);
        BinderFileVO file = new BinderFileVO();
        file.setObjectId(made.value.getObjectId());
        file.setItemId(made.value.getId());
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binder));
        args.putParcelable("BinderFileVO", Parcels.wrap(file));
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.startFragment(list, MXSignActivity.class, SignatureInitialsFragment.class.getName(), args);
        MXSignActivity screen = opened(list, MXSignActivity.class);
        assertFalse("no signature yet", screen.findViewById(R.id.accept_signature).isEnabled());

        screen.findViewById(R.id.signature_layout).performClick();
        ShadowActivity.IntentForResult pad = Shadows.shadowOf(screen).peekNextStartedActivityForResult();
        SignatureActivity editor = opened(screen, SignatureActivity.class);
        editor.findViewById(R.id.style1).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        idle();
        ShadowActivity closed = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_OK, closed.getResultCode());
        assertEquals(R.font.grandhotel_regular, closed.getResultIntent().getIntExtra("font_id", 0));
        Shadows.shadowOf(screen).receiveResult(pad.intent, Activity.RESULT_OK, closed.getResultIntent());
        idle();

        ((EditText) screen.findViewById(R.id.ab_editText)).setText("AS");
        assertTrue(screen.findViewById(R.id.accept_signature).isEnabled());
        screen.findViewById(R.id.accept_signature).performClick();
        idle();
        assertTrue("the initials go with the account", SessionManager.getInstance().isLoaded());
        assertTrue("the signature is the account's", SessionManager.getInstance().hasSignature());
        assertTrue(screen.isFinishing());
        opened(screen, PagerActivity.class);
        assertEquals("the file opens to sign", 2, AnnotationManager.getInstance().getMode());
        assertNull(made.error);
    }
}
