/*
 * Meeting screen fragment. onCreate creates and initializes a LiveMeetPresenter. onViewCreated
 * makes sure one ParticipantFragment sits in the control container and then attaches the
 * presenter. Finishing the meet closes a visible participant list before the shared finish steps.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.common.framework.R;

public class MeetFragment extends AbsMeetFragment {

    private ParticipantFragment participantFragment;

    @Override
    protected void finishMeet() {
        if (null != meetView && meetView.isParticipantVisible()) {
            if (null != participantFragment) {
                participantFragment.hideParticipantList();
            }
        }
        super.finishMeet();
    }

    @Override
    protected void onMeetFinishing() {
        super.finishActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized app manager, the activity is finished and no presenter is made,
        // so meetView stays null, which the later null checks allow for. The isFinishing test
        // avoids finishing twice.
        if (!BinderAppManager.isInitialized() && !getActivity().isFinishing()) {
            getActivity().finish();
            return;
        }

        meetView = new LiveMeetPresenter();
        meetView.initialize(null);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FragmentManager fm = super.getRetainedChildFragmentManager();

        // Reuses a participant fragment already held by the retained child manager, so recreation
        // does not add a second one.
        participantFragment = (ParticipantFragment)
                DialogUtils.findFragment(fm, R.id.meet_control_container);

        if (null == participantFragment) {

            participantFragment = new ParticipantFragment();

            DialogUtils.addFragment(fm, participantFragment, null, R.id.meet_control_container);
        }

        participantFragment.setListener(this);
        if (null != meetView) {
            meetView.attachView(this);
        }
    }
}
