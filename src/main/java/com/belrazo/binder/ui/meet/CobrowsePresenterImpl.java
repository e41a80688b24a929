/*
 * Presenter for the co-browse screen, working over the co-browse MeetingUi taken from
 * LiveMeetManager. The session title holds the id of the participant being shown: onItemSelected
 * writes it, and getMeetInfo looks it up among the joined participants. setPageIndex passes tool
 * values to setBrandColor, with the view's progress shown until either callback arrives.
 * initialize registers for event bus events and cleanup unregisters, while the session listener
 * set in the constructor refreshes the view on each reported URL change.
 */
package com.belrazo.binder.ui.meet;

import android.view.View;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingUi;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CobrowsePresenterImpl implements CobrowsePresenter {

    /**
     * Order: the user first, then the host, then presenters, then by name using String.compareTo.
     * Example: host A, self B, presenter C and plain D sort as B, A, C, D.
     */
    private final Comparator<RosterParticipant> participantOrder = new Comparator<RosterParticipant>() {
        @Override
        public int compare(RosterParticipant o1, RosterParticipant o2) {
            if (o1.isMyself() && !o2.isMyself()) {
                return -1;
            } else if (!o1.isMyself() && o2.isMyself()) {
                return 1;
            }

            if (o1.isHost() && !o2.isHost()) {
                return -1;
            } else if (!o1.isHost() && o2.isHost()) {
                return 1;
            }

            if (o1.isPresenter() && !o2.isPresenter()) {
                return -1;
            } else if (!o1.isPresenter() && o2.isPresenter()) {
                return 1;
            }

            return ContactNameUtils.getNameOrDefault(o1).compareTo(ContactNameUtils.getNameOrDefault(o2));
        }
    };
    private final MeetingUi meetSession;
    private final CobrowseView view;
    private MeetingUi.UiListener statusListener = new MeetingUi.UiListener() {
        @Override
        public void onUrlChanged(String pdfUrl) {
            view.onViewReady();
        }
    };

    CobrowsePresenterImpl(CobrowseView view) {
        this.view = view;
        meetSession = LiveMeetManager.getInstance().getCoBrowse();
        meetSession.setListener(statusListener);
    }

    @Override
    public void attachView(CobrowseView view) {
        this.view.onViewReady();
    }

    @Override
    public RosterParticipant getMeetInfo() {
        // Falls back to the host roster entry when no joined participant has the title as its id.
        String url = meetSession.getTitle();
        for (RosterParticipant participant : getParticipants()) {
            if (url.equals(participant.getParticipantId())) {
                return participant;
            }
        }
        return LiveMeetManager.getInstance().getHostRoster2();
    }

    @Override
    public List<RosterParticipant> getParticipants() {
        List<MeetingParticipant> participants =
                LiveMeetManager.getInstance().getParticipants();
        List<RosterParticipant> results = new ArrayList<>(participants.size());
        for (MeetingParticipant participant : participants) {
            // Every participant from LiveMeetManager must be a RosterParticipant or the cast
            // throws. Only joined ones are kept, and they are then sorted.
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            if (rosterParticipant.getInviteState() ==
                    RosterParticipant.InviteState.JOINED) {
                results.add(rosterParticipant);
            }
        }
        Collections.sort(results, participantOrder);
        return results;
    }

    @Override
    public void detachView() {
        meetSession.setListener(null);
    }

    @Override
    public void cleanup() {
        meetSession.setListener(null);
        MeetEventBus.unregister(this);
    }

    @Override
    public View getVideoView() {
        return meetSession.getView();
    }

    @Override
    public void onItemSelected(RosterParticipant info) {
        // Progress is hidden on success and on failure alike.
        view.showProgress();

        meetSession.setTitle(info.getParticipantId(), new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                view.hideProgress();
            }

            @Override
            public void onFailed(MeetError meetError) {
                view.hideProgress();
            }
        });
    }

    @Override
    public boolean isSharing() {
        return LiveMeetManager.getInstance().isScreenSharing();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent event) {
        int code = event.getCode();
        // For code 1027 events about the participant currently shown, the selection moves back to
        // the host.
        if (code == 1027) {
            RosterParticipant info = event.entity;
            if (info != null && info.getParticipantId().equals(meetSession.getTitle())) {
                onItemSelected(LiveMeetManager.getInstance().getHostRoster2());
            }
        }
    }

    @Override
    public void setPageIndex(int index) {
        view.showProgress();

        // Same progress pattern as onItemSelected, with the index sent as the session's brand
        // color value.
        meetSession.setBrandColor(index, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                view.hideProgress();
            }

            @Override
            public void onFailed(MeetError meetError) {
                view.hideProgress();
            }
        });
    }

    @Override
    public void initialize(Void aVoid) {
        // CobrowseFragment calls this in onCreate and calls cleanup in onDestroy, so events arrive
        // only between those two calls.
        MeetEventBus.register(this);
    }

}
