/*
 * Schedules a meet as alice before each test, then opens the participants fragment in a stack
 * activity with that meet passed in as a Parceler-wrapped view object. Each test hands the board-3
 * member whose user id is user-3 to the fragment's onContactRemoved callback and then inspects the
 * member rows. The first test expects "Carol Client" among the rows, signs in as carol, and
 * expects the meet among her binders, flagged as a meet and pending. The second test clicks the
 * row showing that name and expects a ProfileDetailsActivity intent. Each asynchronous call is
 * followed by MeetScreens.idle() before its result is read.
 */
package com.belrazo.mepsdk.meetedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetScreens;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * H11: the participants screen of a meet alice scheduled: a member added there is invited to the
 * meet and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetParticipantsTest {
    /**
     * The rule supplies signIn and signOut, which the first test uses to switch from alice to
     * carol partway through.
     */
    @Rule
    public MeetScreens meets = new MeetScreens();

    /**
     * Set by scheduleAMeet; the assertNotNull there stops a test before it runs if scheduling
     * produced nothing.
     */
    private UserBinder meet;

    @Before
    public void scheduleAMeet() {
        meets.signIn("alice@example.com", "alice-pass");
        MeetScreens.Done<UserBinder> scheduled = new MeetScreens.Done<>();
        // The start is one day ahead (24 × 3,600,000 ms), and the end adds 1,800,000 ms, so the
        // meet lasts thirty minutes.
        long start = System.currentTimeMillis() + 24 * 3600000L;
        new MeetInteractorImpl().createItemWithId("Planning", start, start + 1800000L, "UTC", null, null, false, null,
                scheduled);
        // The Done callback's value is read only after idling, so the interactor's callback has
        // had its chance to set it.
        MeetScreens.idle();
        meet = scheduled.value;
        assertNotNull(meet);
    }

    /**
     * Walks the tree depth first, a parent before its children, and collects the text of each
     * TextView; isShown also checks ancestors, so text under a hidden parent is skipped.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void anAddedMemberIsInvitedAndListed() {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(meet);
        Bundle args = new Bundle();
        // The meet reaches the fragment as a Parceler-wrapped UserBinderVO under the key
        // "UserBinderVO".
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        ActivityController<MXStackActivity> screen = MeetScreens.openStack(MeetParticipantsFragment.class, args);

        Board chat = new Board();
        chat.setObjectId("board-3");
        // If several members match, the last one wins; the assertNotNull fails the test if board-3
        // has no member with id user-3.
        Member carol = null;
        for (Member m : chat.getMembers()) {
            if ("user-3".equals(m.getUserId())) {
                carol = m;
            }
        }
        assertNotNull(carol);
        // The cast assumes the fragment under tag fragment_tag_primary is the participants
        // fragment opened above.
        MeetParticipantsFragment fragment = (MeetParticipantsFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("fragment_tag_primary");
        fragment.onContactRemoved(new ContactInfo<>(carol));
        MeetScreens.idle();
        List<String> after = new ArrayList<>();
        texts(screen.get().findViewById(R.id.layout_members), after);
        // The collected list is the failure message, so a miss shows every visible text found.
        assertTrue(after.toString(), after.contains("Carol Client"));

        // the invitation reaches Carol: her chats hold the meet to accept or decline
        meets.signOut();
        // Switching the session to carol makes listBinders return her binders rather than alice's.
        meets.signIn("carol@example.com", "carol-pass");
        MeetScreens.Done<java.util.Collection<UserBinder>> chats = new MeetScreens.Done<>();
        new BinderInteractorImpl().listBinders(false, chats);
        MeetScreens.idle();
        UserBinder invited = null;
        // Keeps the last binder whose board id equals the meet's, or null if none matches.
        for (UserBinder binder : chats.value) {
            invited = meet.getBoardId().equals(binder.getBoardId()) ? binder : invited;
        }
        assertNotNull(invited);
        // Both conditions must hold: the binder is flagged as a meet, and ConversationUtils sees
        // it as pending.
        assertTrue(invited.isMeetFlag() && ConversationUtils.isPendingMeet(invited));
    }

    /** A tap on a participant's row opens that participant's profile. */
    @Test
    public void aParticipantsRowOpensTheirProfile() {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(meet);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        ActivityController<MXStackActivity> screen = MeetScreens.openStack(MeetParticipantsFragment.class, args);
        Board chat = new Board();
        chat.setObjectId("board-3");
        // There is no assertion here; if no member matches, nothing is added, no row is clicked,
        // and the later assertNotNull on the started intent fails.
        for (Member m : chat.getMembers()) {
            if ("user-3".equals(m.getUserId())) {
                ((MeetParticipantsFragment) screen.get().getSupportFragmentManager()
                        .findFragmentByTag("fragment_tag_primary")).onContactRemoved(new ContactInfo<>(m));
            }
        }
        MeetScreens.idle();

        ViewGroup rows = (ViewGroup) screen.get().findViewById(R.id.layout_members);
        // Each direct child of layout_members is treated as one row; its texts are gathered on
        // their own so that only the row holding "Carol Client" is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(rows.getChildAt(i), texts);
            if (texts.contains("Carol Client")) {
                rows.getChildAt(i).performClick();
            }
        }
        MeetScreens.idle();
        // Robolectric records the intents that activities start; this returns the next recorded
        // one, or null if the click started nothing.
        android.content.Intent opened = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ProfileDetailsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
