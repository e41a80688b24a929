package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.common.framework.R;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.RoomController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video area of a meet: one entry per participant with whether their video is on, in roster
 * order; it is shown inside its owner view (the meet screen's video container).
 */
public class VideoView extends FrameLayout implements RoomController.RoomListener {

    private final Map<String, RosterParticipant> participants = new LinkedHashMap<>();
    private final Map<String, Boolean> videoOn = new LinkedHashMap<>();
    private MXVideoThumbsContainerView.ThumbsMode viewMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    public VideoView(Context context) {
        super(context);
    }

    public void addParticipant(RosterParticipant participant) {
        participants.put(participant.getParticipantId(), participant);
    }

    public void updateParticipant(RosterParticipant participant) {
        if (participants.containsKey(participant.getParticipantId())) {
            participants.put(participant.getParticipantId(), participant);
        }
    }

    public void updateParticipantAudio(RosterParticipant participant) {
        updateParticipant(participant);
    }

    public void removeParticipant(RosterParticipant participant) {
        participants.remove(participant.getParticipantId());
        videoOn.remove(participant.getParticipantId());
    }

    public List<RosterParticipant> getParticipants() {
        return new ArrayList<>(participants.values());
    }

    public boolean isVideoOn(String participantId) {
        return Boolean.TRUE.equals(videoOn.get(participantId));
    }

    @Override
    public void onParticipantVideoChanged(MeetingParticipant participant, boolean on) {
        videoOn.put(participant.getParticipantId(), on);
    }

    /**
     * Moves this view into the owner (null: out of any owner).
     */
    public void setOwnerView(ViewGroup owner) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (owner != null) {
            owner.addView(this);
        }
    }

    /**
     * Keeps the video clear of the meet screen's footer.
     */
    public void setBottomOffset(int offset) {
        // the meet's content ends above a shown footer already
        View footer = getRootView().findViewById(R.id.action_bar_footer);
        if (footer != null && footer.getVisibility() == VISIBLE) {
            offset = Math.max(0, offset - footer.getHeight());
        }
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), offset);
    }

    /**
     * Normal shows the active speaker large (thumbnails collapsed); the thumbs mode lists them all.
     */
    public void setVideoWindowMode(VideoWindowMode mode) {
        setViewMode(mode == VideoWindowMode.kAVVideoWindowModeThumbs
                ? MXVideoThumbsContainerView.ThumbsMode.EXPANDED_MODE : MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE);
    }

    public MXVideoThumbsContainerView.ThumbsMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(MXVideoThumbsContainerView.ThumbsMode viewMode) {
        this.viewMode = viewMode;
    }
}
