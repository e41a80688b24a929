/*
 * Schedules a meet as the signed-in user, signs out, obtains an anonymous user, and then looks the
 * meet up by its session key. Each step reports into a Result that is read only after idle has
 * drained the main looper. The lookup must find the meet by its key and answer an unknown key with
 * 404.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.SessionRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionRule.Result;
import com.belrazo.isdk.ApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-out and a guest's meet link (SessionManager.logout, getAnonymousUser, then the meet looked up by
 * its key) against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Rule
    public SessionRule session = new SessionRule();

    @Test
    public void guestFindsAMeetByItsKeyAfterSignOut() {
        SessionRule.signIn("alice@example.com", "alice-pass");
        Result<UserBinder> scheduled = new Result<>();
        // Fixed epoch-millisecond times one hour apart; only the session key of the created meet
        // is used later.
        new MeetInteractorImpl().createItemWithId("Review", 2000000000000L, 2000003600000L, "UTC", null, null, false,
                null, scheduled);
        idle();
        String meetKey = scheduled.value.getMeetSessionKey();
        assertNotNull(meetKey);

        Result<OrgEntity> out = new Result<>();
        SessionManager.getInstance().logout(null, out);
        idle();
        assertTrue(out.done);
        assertNull(out.error);
        // After logout the user state is NONE, so the lookups below run without a signed-in user.
        assertEquals(ApiClient.UserState.NONE, SessionManager.getInstance().getUserState());

        Result<String> guest = new Result<>();
        SessionManager.getInstance().getAnonymousUser(guest);
        idle();
        // The anonymous user must be obtained before the meets are queried.
        assertNotNull(guest.value);
        Result<UserBinder> found = new Result<>();
        Result<UserBinder> unknown = new Result<>();
        new BinderInteractorImpl().queryMeet(meetKey, found);
        new BinderInteractorImpl().queryMeet("123", unknown);
        idle();
        assertEquals(meetKey, found.value.getMeetSessionKey());
        assertTrue(found.value.isMeetFlag());
        // An unknown key is reported as error 404, not as a null value.
        assertEquals(Integer.valueOf(404), unknown.error);
    }
}
