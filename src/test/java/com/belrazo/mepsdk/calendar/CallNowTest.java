package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * C5: Call Now with members of a conversation: the meet is named after the caller, Start calls the
 * one peer or starts a meet inviting the contacts; the instant video meet of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {
    @Rule
    public MeetScreens meets = new MeetScreens();

    private static ActivityController<MXStackActivity> callNow(String... memberIds) {
        List<EntityVO> invitees = new ArrayList<>();
        for (String memberId : memberIds) {
            Member member = new Member();
            member.setObjectId("board-3");
            member.setId(memberId);
            BinderMemberVO vo = new BinderMemberVO();
            vo.copyFrom(member);
            invitees.add(vo);
        }
        Bundle args = new Bundle();
        args.putParcelable("invitees", Parcels.wrap(invitees));
        return MeetScreens.openStack(CallNowFragment.class, args);
    }

    @Test
    public void aCallWithOneMemberOfTheConversationCallsThem() {
        meets.signIn("alice@example.com", "alice-pass");
        grantMicrophoneAndCamera();
        MXStackActivity screen = callNow("member-31", "member-32").get();
        assertEquals("Alice's Meet", ((EditText) screen.findViewById(R.id.et_meet_number)).getText().toString());
        screen.findViewById(R.id.btn_right_text).performClick();
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        UserImpl peer = call.getParcelableExtra("call_peer_user");
        assertEquals("user-3", peer.getUserId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallWithAPickedContactStartsAMeetAndInvitesThem() {
        meets.signIn("alice@example.com", "alice-pass");
        grantMicrophoneAndCamera();
        MXStackActivity screen = callNow("member-32").get();
        Intent picked = new Intent().putParcelableArrayListExtra("contacts",
                new ArrayList<>(Collections.singletonList(ContactInfo.fromUserObject(new User2("user-2", "")))));
        screen.getSupportFragmentManager().getFragments().get(0).onActivityResult(100, Activity.RESULT_OK, picked);
        screen.findViewById(R.id.btn_right_text).performClick();
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        assertNull(meet.getParcelableExtra("call_peer_user"));
        String meetKey = LiveMeetManager.getInstance().getMeetId();

        LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
        MeetScreens.idle();
        meets.signOut();
        meets.signIn("bob@example.com", "bob-pass");
        MeetInteractorImpl bobsMeets = new MeetInteractorImpl();
        MeetScreens.Done<Collection<UserBinder>> listed = new MeetScreens.Done<>();
        bobsMeets.subscribeMeets2(0, 0, listed);
        MeetScreens.idle();
        bobsMeets.cleanup();
        UserBinder invited = listed.value.iterator().next();
        assertEquals(meetKey, invited.getMeetSessionKey());
        assertEquals("Alice's Meet", invited.getName());
    }

    @Test
    public void anInstantVideoMeetStartsOnceTheCameraIsAllowed() {
        meets.signIn("alice@example.com", "alice-pass");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppCompatActivity main = Robolectric.setupActivity(AppCompatActivity.class);
        PermissionHelper<AppCompatActivity> permissions = PermissionHelper.forActivity(main);
        AudioCallController.CallOptions video = new AudioCallController.CallOptions();
        video.instantMeet = true;
        video.audioEnabled = true;
        video.videoEnabled = true;
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        MeetLauncher.requestPermissionsAndStart(main, permissions, video, null);
        permissions.onRequestPermissionsResult(8210, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        MeetScreens.idle();
        assertFalse(LiveMeetManager.isMeetInProgress());

        MeetLauncher.requestPermissionsAndStart(main, permissions, video, null);
        permissions.onRequestPermissionsResult(8210, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MeetScreens.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        Intent meet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
    }

    private static void grantMicrophoneAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
    }
}
