package com.belrazo.binder.ui.pageview.signature.presenter;

import static com.belrazo.binder.ui.pageview.PagesRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.pageview.PagesRule;
import com.belrazo.binder.model.interactor.SessionRule.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Creating the signature and the initials (G7): what the user stores goes with the account and is
 * shown the next time the screen opens (the copy kept on this device first); deleting it leaves
 * the screen empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureSettingsTest {

    @Rule
    public PagesRule pages = new PagesRule();

    @Before
    public void setUp() {
        pages.signIn("alice@example.com", "alice-pass");
    }

    private String drawn(String name) throws Exception {
        File png = pages.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }

    private List<String> open(boolean initials) {
        ShownView view = new ShownView();
        SignaturePresenterImpl presenter = new SignaturePresenterImpl();
        presenter.initialize(initials);
        presenter.attachView(view);
        presenter.detachView();
        return view.shown;
    }

    @Test
    public void aStoredSignatureShowsNextTimeUntilDeleted() throws Exception {
        List<String> none = new ArrayList<>();
        none.add(null);
        assertEquals("nothing stored yet", none, open(false));

        String signature = drawn("signature.png");
        SignaturePresenterImpl presenter = new SignaturePresenterImpl();
        presenter.initialize(false);
        presenter.updateUserSignature(signature);
        idle();
        assertTrue(SessionManager.getInstance().hasSignature());
        assertEquals("[" + signature + "]", open(false).toString());

        String onDevice = drawn("typed.png");
        AnnotationManager.getInstance().setSignaturePath(onDevice);
        assertEquals("the copy kept on this device comes first", "[" + onDevice + "]", open(false).toString());
        AnnotationManager.getInstance().setSignaturePath(null);

        Result<Void> deleted = new Result<>();
        presenter.deleteSignature2(deleted);
        idle();
        assertNull(deleted.error);
        assertTrue(deleted.done);
        assertFalse(SessionManager.getInstance().hasSignature());
        assertEquals(none, open(false));
    }

    @Test
    public void storedInitialsShowNextTimeUntilDeleted() throws Exception {
        String initials = drawn("initials.png");
        AnnotationManager.getInstance().setInitialsPath(initials);
        SignaturePresenterImpl presenter = new SignaturePresenterImpl();
        presenter.initialize(true);
        presenter.updateUserInitials(initials);
        idle();
        assertTrue("the account has initials", SessionManager.getInstance().isLoaded());
        assertEquals("[" + initials + "]", open(true).toString());

        Result<Void> deleted = new Result<>();
        presenter.deleteInitials2(deleted);
        idle();
        assertTrue(deleted.done);
        assertFalse(SessionManager.getInstance().isLoaded());
        assertEquals("[null]", open(true).toString());
    }

    private static class ShownView implements SignatureView {
        final List<String> shown = new ArrayList<>();

        @Override
        public void showSignature(String path) {
            shown.add(path);
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
            shown.add("error " + message);
        }
    }
}
