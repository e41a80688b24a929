/*
 * Shows a meet's participants in a ContactListView and keeps the title count in step with them.
 * onCreate reads the parcelled UserBinderVO argument, creates the contact list, and creates and
 * initializes a MeetParticipantsPresenter with the binder. onViewCreated then gives the list its
 * container and attaches this fragment to the presenter, so onCreate must run first.
 * onParticipantsLoaded fills the list and title, contacts added through the list go back to the
 * presenter through showContacts, and removed contacts reach it through addMembers.
 */
package com.belrazo.mepsdk.meetedit;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ContactListView;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeetParticipantsFragment extends BasePresenterFragment<MeetParticipantsView> implements View.OnClickListener, ActionBarProvider, ContactListView.ContactActionListener, MeetParticipantsCallback {
    public static final String TAG = MeetParticipantsFragment.class.getSimpleName();
    protected LinearLayout membersLayout;
    protected ContactListView contactPicker;
    private ActionBarView actionBarView;
    /**
     * Counts only members that are not marked removed; updateTitle shows it.
     */
    private int participantCount = 0;
    private UserBinder binder;

    /**
     * Writes the same title to the custom ActionBarView, once configure has stored it, and to the
     * support action bar when the host is an AppCompatActivity. With 3 active members, the title
     * is the Participants string followed by (3).
     */
    private void updateTitle() {
        if(actionBarView != null) {
            actionBarView.setTitle(getString(R.string.Participants) + "(" + participantCount + ")");
        }
        if(getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(getString(R.string.Participants) + "(" + participantCount + ")");
            }
        }
    }

    @Override
    public void onParticipantsLoaded(List<Member> participants, boolean clickToShowMemberProfile) {
        if(contactPicker == null || participants == null || binder == null) {
            return;
        }
        List<ContactInfo> members = new ArrayList<>();
        participantCount = 0;
        for (Member member : participants) {
            members.add(new ContactInfo(member));
            if(!member.isRemoved()) {
                participantCount++;
            }
        }
        if (membersLayout != null) {
            if (participants.isEmpty()) {
                membersLayout.setVisibility(View.GONE);
            } else {
                membersLayout.setVisibility(View.VISIBLE);
                contactPicker.setClickOpensProfile(clickToShowMemberProfile);
                contactPicker.setContacts(members, false);
                presenter.showContacts(contactPicker.getContacts());
            }
        }
        updateTitle();
    }

    @Override
    public ActionBarConfig createActionBarCallback(boolean force) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The view is kept so that later updateTitle calls can refresh its title.
                MeetParticipantsFragment.this.actionBarView = actionBarView;
                actionBarView.showBackButton();
                actionBarView.hideRightButton();
                updateTitle();
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean force) {
        return createActionBarCallback(force);
    }

    @Override
    public void onItemAction(View headerView) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        UiUtils.closeActivity(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selection is off and a tap on a contact opens a profile until onParticipantsLoaded
        // applies the presenter's choice.
        contactPicker = new ContactListView(getActivity(), 1, this);
        contactPicker.setClickOpensProfile(true);
        contactPicker.setSelectionEnabled(false);
        contactPicker.setHighlighted(true);
        contactPicker.setShowHeader(true);

        Bundle bundle = super.getArguments();
        // Requires arguments that hold a parcel under the key UserBinderVO.
        UserBinderVO binderParam = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
        presenter = new MeetParticipantsPresenter();
        binder = binderParam.toUserBinder();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_participants, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        membersLayout = view.findViewById(R.id.layout_members);
        // The container is set before the presenter is attached so that loaded participants have
        // somewhere to render.
        contactPicker.setContainer(membersLayout);
        if(presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onContactsChanged(List<ContactInfo> list) {
        // Only a non-empty change list triggers a refresh.
        if(list != null && list.size()>0){
            if(contactPicker != null) {
                contactPicker.refresh();
            }
        }
    }


    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        if(contactInfo == null) {
            return;
        }
        // Only EntityBase contacts are handled: a Member carrying just their object id and id is
        // built and passed to the presenter's addMembers.
        Object obj = contactInfo.getContact();
        String teamId = "";
        String actFlowId = "";
        if (obj instanceof EntityBase) {
            Member participant = new Member();
            teamId = ((EntityBase) obj).getObjectId();
            actFlowId = ((EntityBase) obj).getId();
            participant.setObjectId(teamId);
            participant.setId(actFlowId);

            if (presenter != null) {
                presenter.addMembers(Arrays.asList(participant));
            }
        }
    }

    @Override
    public void onContactsUpdated(List<ContactInfo> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        // The presenter is told only when addContacts returns true, and it then receives the
        // list's full contacts, not only the new ones.
        if (contactPicker != null && contactPicker.addContacts(list)) {
            // The list may have been hidden while the meet had no members.
            if (membersLayout != null) {
                membersLayout.setVisibility(View.VISIBLE);
            }
            presenter.showContacts(contactPicker.getContacts());
        }
    }
}
