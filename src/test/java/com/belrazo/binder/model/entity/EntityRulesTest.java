/*
 * Checks entity rules against the backend's store after a sign-in. signIn gives the session its
 * own cache folder, logs in through UserInteractor, drains the main looper so the login can
 * report, and keeps the resulting ApiClient. The send helper posts raw protocol requests through
 * that client to set up state, and each test then reads that state only through entity methods:
 * board member lists and roles, a meet's in-progress flag, and an org's subscription code. release
 * cleans BinderAppManager before SessionManager after every test, as SessionRule.after does.
 */
package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Entity rules the jobs rest on, read from the stand-in backend's store after alice signs in:
 * board member lists (blocked members, roles), a meet's derived state, and the org's subscription
 * status codes.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {
    /**
     * Gives each test its own cache directory, which JUnit creates before and deletes after the
     * test, so nothing stored carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set at the end of signIn and used by send and groupWithStatus, so it is valid only between
     * signIn and release.
     */
    private ApiClient client;

    @Before
    public void signIn() {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        SessionManager.getInstance().initialize(RuntimeEnvironment.getApplication(), config);
        // One-element array so the anonymous callback can write to it; 0 means onError never ran.
        final int[] error = {0};
        UserInteractor.getInstance().login("alice@example.com", null, "alice-pass", null, false,
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        error[0] = errorCode;
                    }
                });
        // Runs everything queued on the main looper so the login can finish and report before the
        // error code is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, error[0]);
        client = SessionManager.getApiClient();
    }

    @After
    public void release() {
        // Ends the client as the app does (also when the app had started its own).
        BinderAppManager.getInstance().cleanup(true);
        SessionManager.getInstance().cleanup();
    }

    /**
     * Builds a request of the given type with a fresh random id, the object id, an optional item
     * id and one data item per key of data. It sends the request synchronously, fails the test
     * unless the response reports success, and returns the response data re-parsed as a
     * JSONObject. For example, send("UPDATE_BOARD_USER", boardId, memberId, {access_type: 300})
     * addresses that member of that board.
     */
    private JSONObject send(String type, String objectId, String itemId, JSONObject data) throws Exception {
        Request request = new Request(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        // A null itemId leaves the item id unset instead of setting it to null.
        if (itemId != null) {
            request.setItemId(itemId);
        }
        for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            request.addDataItem(key, data.get(key));
        }
        Response response = client.sendSyncRequest(request, null);
        assertTrue(type + ": " + response, response.isSuccess());
        // The data is converted through its string form, so callers can read fields such as
        // board_id and id with plain JSONObject getters.
        return new JSONObject(response.getData().toString());
    }

    /**
     * Linear search by user id that throws AssertionError instead of returning null, so a missing
     * member fails the test and names the id.
     */
    private Member memberOf(List<Member> members, String userId) {
        for (Member member : members) {
            if (userId.equals(member.getUserId())) {
                return member;
            }
        }
        throw new AssertionError("no member " + userId);
    }

    @Test
    public void boardMembersKeepBlockedOutAndTellRoles() throws Exception {
        // Creates a board owned by the signed-in user with user-2 added, which gives the two
        // members counted below.
        String boardId = send("CREATE_BOARD", client.getUserId(), null,
                new JSONObject().put("name", "Plans").put("user_ids", Arrays.asList("user-2"))).getString("board_id");
        Board board = new Board();
        board.setObjectId(boardId);

        List<Member> members = board.loadMembers(false);
        assertEquals(2, members.size());
        Member alice = memberOf(members, client.getUserId());
        Member bob = memberOf(members, "user-2");
        // The first update gives the signed-in user the values this test expects to read as a
        // joined admin; the second gives user-2 the values expected to read as a viewer who has
        // not joined.
        send("UPDATE_BOARD_USER", boardId, alice.getId(),
                new JSONObject().put("access_type", 300).put("membership_status", 100));
        send("UPDATE_BOARD_USER", boardId, bob.getId(), new JSONObject().put("access_type", 100).put("member_type", 100)
                .put("membership_status", 0));

        // These Member objects were loaded before the updates and must still report the new roles,
        // so the role checks cannot rest on values copied at load time.
        assertTrue(alice.isAdmin() && alice.isJoined() && !alice.isViewer());
        assertTrue(bob.isViewer() && !bob.isAdmin() && !bob.isJoined());
        // Passing false still lists both members; passing true leaves out the viewer who has not
        // joined, so only the signed-in admin remains.
        assertEquals(2, board.loadMembers(false).size());
        assertEquals(Arrays.asList(alice), board.loadMembers(true));
    }

    @Test
    public void meetIsInProgressOnlyBetweenStartAndEnd() throws Exception {
        // One hour from now, so by the clock alone the meet is scheduled but has not started.
        long start = System.currentTimeMillis() + 3600000L;
        String userBinderId = send("SCHEDULE_MEET", client.getUserId(), null, new JSONObject().put("topic", "Review")
                .put("scheduled_start_time", start).put("scheduled_end_time", start + 3600000L)).getString("id");
        // The meet is addressed by the owner's user id plus the id that SCHEDULE_MEET returned;
        // its flags are read again after each update without a new object.
        UserBinder meet = new UserBinder();
        meet.setObjectId(client.getUserId());
        meet.setId(userBinderId);
        assertTrue(meet.isMeetFlag() && meet.isScheduled());
        assertFalse(meet.isInProgress());

        // Marking the meet started makes it in progress even though its scheduled start is still
        // an hour away, and marking it ended turns that off again.
        send("UPDATE_USER_BOARD", client.getUserId(), userBinderId, new JSONObject().put("is_meet_started", true));
        assertTrue(meet.isInProgress());
        send("UPDATE_USER_BOARD", client.getUserId(), userBinderId, new JSONObject().put("is_meet_ended", true));
        assertFalse(meet.isInProgress());
    }

    @Test
    public void groupSubscriptionStatusCodes() throws Exception {
        // Each status string maps to one code: expired 300, canceled 200, normal 100, trial 0.
        assertEquals(300, groupWithStatus("GROUP_EXPIRED_SUBSCRIPTION").getSubscriptionStatus());
        assertEquals(200, groupWithStatus("GROUP_CANCELED_SUBSCRIPTION").getSubscriptionStatus());
        assertEquals(100, groupWithStatus("GROUP_NORMAL_SUBSCRIPTION").getSubscriptionStatus());
        assertEquals(0, groupWithStatus("GROUP_TRIAL").getSubscriptionStatus());
    }

    /**
     * Builds an org with a fixed id and name and the given status directly from JSON, with no
     * request sent.
     */
    private Group groupWithStatus(String status) throws Exception {
        return new Group(client, "127.0.0.1", new JSONObject().put("id", "org-1").put("name", "Acme").put("status", status));
    }
}
