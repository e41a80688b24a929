package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.HomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * D10: a new password set with a verification code or with a change-password link's token, the
 * org's password rules, and the errors the screen turns into "invalid link" or a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SetNewPasswordTest {
    private static final String EMAIL = "bob@example.com";

    @Rule
    public HomeSession session = new HomeSession();

    private final Screen screen = new Screen();
    private final SetNewPasswordPresenterImpl presenter = new SetNewPasswordPresenterImpl();

    @Before
    public void attach() {
        presenter.attachView(screen);
    }

    @Test
    public void codeFromTheMailSetsThePasswordTheUserThenSignsInWith() {
        UserInteractor.getInstance().setUserRole(EMAIL, null, 2, null);
        HomeSession.idle();
        String code = MxBinderSdkCoreWrapper.verificationCode(EMAIL);
        assertNotNull(code);

        presenter.resetPasswordWithCode(EMAIL, false, code, "new-pass-1");
        HomeSession.idle();

        assertTrue(screen.updated);
        session.signIn(EMAIL, "new-pass-1");
        assertTrue(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void aWrongCodeIsAnUpdateErrorAndTheOldPasswordStays() {
        UserInteractor.getInstance().setUserRole(EMAIL, null, 2, null);
        HomeSession.idle();

        presenter.resetPasswordWithCode(EMAIL, false, "000000-wrong", "new-pass-1");
        HomeSession.idle();

        assertEquals(Integer.valueOf(400), screen.updateError);
        session.signIn(EMAIL, "bob-pass");
    }

    @Test
    public void aLinkTokenWorksOnceThenTheLinkIsInvalid() {
        UserInteractor.getInstance().setUserRole(EMAIL, null, 2, null);
        HomeSession.idle();
        String token = MxBinderSdkCoreWrapper.mailedToken(EMAIL);

        presenter.resetPasswordWithToken(token, "link-pass-1");
        HomeSession.idle();
        assertTrue(screen.updated);

        presenter.resetPasswordWithToken(token, "link-pass-2");
        HomeSession.idle();
        assertEquals(Integer.valueOf(401), screen.resetError);
    }

    @Test
    public void theOrgsRulesAreShownWithoutTheEmptyOnes() {
        presenter.loadPasswordRules();
        HomeSession.idle();

        assertEquals(2, screen.rules.size());
        assertEquals(8, screen.rules.get(0).getCount());
        assertEquals(1, screen.rules.get(1).getCount());
        assertNull(screen.updateError);
    }

    private static class Screen implements SetNewPasswordView {
        boolean updated;
        Integer updateError;
        Integer resetError;
        List<PasswordRule> rules;

        @Override
        public void showResetError(int code, String message) {
            resetError = code;
        }

        @Override
        public void showUpdateError(int code, String message) {
            updateError = code;
        }

        @Override
        public void showPasswordRules(List<PasswordRule> rules) {
            this.rules = rules;
        }

        @Override
        public void showPasswordUpdated() {
            updated = true;
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showError(String message) {
        }
    }
}
