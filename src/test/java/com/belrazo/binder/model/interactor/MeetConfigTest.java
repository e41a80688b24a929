/*
 * Checks that meet restrictions stored as tags of the meet board take effect once the meet is
 * joined. setUp starts the app through LiveMeetManagerTest and signs in, and tearDown stops it.
 * The test starts a meet with a raw request, writes four tags through FileInteractor2, leaves, and
 * then joins through LiveMeetManager. It then reads the restriction codes from MeetConfigLoader
 * and the decisions from MeetFeatureFlags.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.config.MeetConfigLoader;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetManagerTest;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.ResponseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The meet config of a running meet: the restrictions stored as the meet board's tags (as
 * LiveMeetManager.syncMeetSettings writes them through FileInteractor2) are read by MeetConfigLoader
 * once the meet is joined, and MeetFeatureFlags decides by them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetConfigTest {
    private LiveMeetManager manager;

    @Before
    public void setUp() {
        manager = LiveMeetManagerTest.startApp();
        SessionRule.signIn("alice@example.com", "alice-pass");
    }

    @After
    public void tearDown() {
        LiveMeetManagerTest.stopApp();
    }

    /**
     * Sends one request with a single string data item through the session's client and returns
     * its data; unlike the send helper in EntityRulesTest, it does not check the response for
     * success.
     */
    private static ResponseData send(String type, String key, String value) {
        Request request = new Request(type);
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem(key, value);
        return SessionManager.getApiClient().sendSyncRequest(request, null).getData();
    }

    @Test
    public void restrictionsOfTheMeetBoardApplyOnceJoined() {
        ResponseData started = send("START_MEET", "topic", "Design review");
        String meetKey = started.getString("meet_key");
        Map<String, String> tags = new HashMap<>();
        tags.put("MEET_WITHOUT_VIDEO", "1");
        tags.put("MEET_WITHOUT_INVITE", "0");
        tags.put("MEET_WITHOUT_PARTICIPANT", "1");
        tags.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", "1");
        SessionRule.Result<Void> stored = new SessionRule.Result<>();
        // Tag values are the strings "1" and "0"; the stored Result only has to complete, which is
        // checked after the leave.
        new FileInteractor2(new Board(started.getString("board_id"))).updateSettings(tags, stored);
        SessionRule.idle();
        // Leaving first means the restrictions checked later come from the join: before it, the
        // video restriction still reads 2.
        send("LEAVE_MEET", "meet_key", meetKey);
        assertTrue(stored.done);
        assertEquals(2, MeetConfigLoader.getInstance().getFeatures().videoRestriction);

        manager.joinMeet(meetKey, new LiveMeetManagerTest.Listener(), null);
        SessionRule.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        MeetConfigLoader.MeetRestrictions restrictions = MeetConfigLoader.getInstance().getFeatures();
        // With MEET_WITHOUT_VIDEO set to 1 the video restriction reads 1 and video is not allowed;
        // with mute-on-entry set the audio restriction reads 2.
        assertEquals(1, restrictions.videoRestriction);
        assertEquals(2, restrictions.audioRestriction);
        assertFalse(MeetFeatureFlags.isVideoAllowed());
        // MEET_WITHOUT_INVITE is "0", so invites stay allowed, while MEET_WITHOUT_PARTICIPANT "1"
        // turns the participant list off.
        assertTrue(MeetFeatureFlags.isInviteAllowed());
        assertFalse(MeetFeatureFlags.isParticipantsEnabled());
        assertTrue(MeetFeatureFlags.isAttendeeMuteAllowed());
    }
}
