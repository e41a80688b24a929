/*
 * Drives UserInteractor's sign-in, sign-up, password-reset and config calls and checks what each
 * one reports through a SessionRule.Result. It also checks who SessionManager then holds as the
 * current user. Each call gets a fresh Result. Several calls may be queued before a single idle(),
 * and error, done and value are read only after that idle(). Verification codes and mailed tokens
 * are read from MxBinderSdkCoreWrapper only after the request that sends them has been idled, so
 * that request must come first in each test.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.SessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.protocol.ResponseData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, sign-up with a verification code and password reset through UserInteractor, against the
 * stand-in backend's seed users.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInteractorTest {
    @Rule
    public SessionRule session = new SessionRule();

    private final UserInteractor users = UserInteractor.getInstance();

    /**
     * Signs in with just an email and password, passing null or false for the other arguments. It
     * idles and returns the Result, so a failed login shows up as a set error rather than an
     * exception.
     */
    private Result<Void> login(String email, String password) {
        Result<Void> result = new Result<>();
        users.login(email, null, password, null, false, result);
        idle();
        return result;
    }

    @Test
    public void loginChecksThePassword() {
        // A wrong password must fail with 401 and leave no user id in the session.
        // TextUtils.isEmpty accepts both a null and an empty id.
        assertEquals(Integer.valueOf(401), login("alice@example.com", "wrong").error);
        assertTrue(TextUtils.isEmpty(SessionManager.getInstance().getUserId()));

        // The right password then signs in, and the current user's first name confirms the session
        // now holds Alice.
        Result<Void> right = login("alice@example.com", "alice-pass");
        assertTrue(right.done);
        assertNull(right.error);
        assertEquals("Alice", SessionManager.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void signUpWithEmailCode() {
        Result<Void> sent = new Result<>();
        // The request runs through idle() before the code for this address is read.
        users.setUserRole("dave@example.com", null, 1, sent);
        idle();
        assertNull(sent.error);
        String code = MxBinderSdkCoreWrapper.verificationCode("dave@example.com");

        Result<OrgUser> wrong = new Result<>();
        // Both checks are queued before one idle(). A code with an extra leading character is
        // rejected with 400, while the real code completes with a null value.
        users.getUserByToken("dave@example.com", "x" + code, wrong);
        Result<OrgUser> checked = new Result<>();
        users.getUserByToken("dave@example.com", code, checked);
        idle();
        assertEquals(Integer.valueOf(400), wrong.error);
        assertTrue(checked.done);
        assertNull("no account has this email yet", checked.value);

        Result<Void> badCode = new Result<>();
        // Code 000 is expected to fail with 2086, while the real code signs Dave up and makes him
        // the current user. A fresh login with the new password then confirms the account.
        users.updateAccount("dave@example.com", false, "dave-pass1", "Dave", "Doe", "Engineer", null, "000", badCode);
        Result<Void> signedUp = new Result<>();
        users.updateAccount("dave@example.com", false, "dave-pass1", "Dave", "Doe", "Engineer", null, code, signedUp);
        idle();
        assertEquals(Integer.valueOf(2086), badCode.error);
        assertNull(signedUp.error);
        assertEquals("Dave", SessionManager.getInstance().getCurrentUser().getFirstName());
        assertNull(login("dave@example.com", "dave-pass1").error);
    }

    @Test
    public void codeOfAnExistingAccountFindsItsUser() {
        // The null callback means the outcome of this request is not checked. Only the code it
        // leaves for the number is used.
        users.setNotificationLevel("+12025550102", null, 1, null);
        idle();
        Result<OrgUser> checked = new Result<>();
        // The number belongs to an existing account, so checking its code through getUserByEmail
        // yields user-2.
        users.getUserByEmail("+12025550102", MxBinderSdkCoreWrapper.verificationCode("+12025550102"), checked);
        idle();
        assertEquals("user-2", checked.value.getUserId());
    }

    @Test
    public void resetPasswordWithPhoneCode() {
        users.setNotificationLevel("+12025550102", null, 2, null);
        idle();

        Result<Void> reset = new Result<>();
        // With the phone flag true and Bob's code, the reset replaces the password. The old one
        // then fails with 401 and the new one signs in.
        users.resetPassword("+12025550102", true, MxBinderSdkCoreWrapper.verificationCode("+12025550102"), "bob-new-1",
                reset);
        idle();
        assertNull(reset.error);
        assertEquals(Integer.valueOf(401), login("bob@example.com", "bob-pass").error);
        assertNull(login("bob@example.com", "bob-new-1").error);
    }

    @Test
    public void resetPasswordWithEmailLinkToken() {
        users.setUserRole("carol@example.com", null, 2, null);
        idle();
        // The same token is used three times in one idle(): decodeEmailToken maps it to user-3,
        // and the first verifyCode sets the new password. The second verifyCode is refused with
        // 401, so a token serves one reset only.
        String token = MxBinderSdkCoreWrapper.mailedToken("carol@example.com");
        Result<OrgUser> owner = new Result<>();
        users.decodeEmailToken(token, owner);
        Result<Void> reset = new Result<>();
        users.verifyCode(token, "carol-new-1", reset);
        Result<Void> reused = new Result<>();
        users.verifyCode(token, "carol-new-2", reused);
        idle();
        assertEquals("user-3", owner.value.getUserId());
        assertNull(reset.error);
        assertEquals(Integer.valueOf(401), reused.error);
        assertNull(login("carol@example.com", "carol-new-1").error);
    }

    @Test
    public void invitedUserSignsUpThroughTheLink() {
        SessionRule.signIn("alice@example.com", "alice-pass");
        RelationInteractorImpl invites = new RelationInteractorImpl();
        // The invite is sent through RelationInteractorImpl registered on the session's API
        // client, and it must succeed before sign-up is tried.
        invites.addListener(SessionManager.getApiClient(), null);
        Result<Void> invited = new Result<>();
        invites.sendInvites("Erin", "Eve", "erin@example.com", null, invited);
        idle();
        assertNull(invited.error);

        Result<Void> forged = new Result<>();
        // A token of forged fails with 401, while the token mailed to Erin's address creates the
        // account and leaves her as the current user.
        users.createUser("erin@example.com", null, "erin-pass-1", "forged", "Erin", "Eve", "Designer", null, forged);
        Result<Void> signedUp = new Result<>();
        users.createUser("erin@example.com", null, "erin-pass-1", MxBinderSdkCoreWrapper.mailedToken("erin@example.com"),
                "Erin", "Eve", "Designer", null, signedUp);
        idle();
        assertEquals(Integer.valueOf(401), forged.error);
        assertNull(signedUp.error);
        assertEquals("erin@example.com", SessionManager.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void passwordRulesComeFromTheOrg() {
        Result<ResponseData> rules = new Result<>();
        // The org's password rules come back as ResponseData under the keys character and digit.
        // Here they require 8 characters and 1 digit.
        users.getConfig(rules);
        idle();
        assertEquals(8, rules.value.getInt("character"));
        assertEquals(1, rules.value.getInt("digit"));
    }
}
