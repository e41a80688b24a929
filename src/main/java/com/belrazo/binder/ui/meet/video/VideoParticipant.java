/*
 * Holds the display state of one participant tile in a video meeting. It is filled from a
 * RosterParticipant, and refreshPermissions updates its roster flags later. copyFrom can overwrite
 * it from another tile. isSameParticipant matches on identity only, while isSameState compares
 * every displayed field, so a caller can tell whether an existing tile must be redrawn. Window
 * mode, active and blocked do not come from the roster: they start as null or false until their
 * setters run.
 */
package com.belrazo.binder.ui.meet.video;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.meetsdk.VideoStream;

public class VideoParticipant {
    private String participantId;
    private String name;
    private VideoStream.Size windowMode;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean videoStarted;
    private boolean myself;
    private boolean active;
    private boolean blocked;

    /**
     * Maps roster flags onto fields with different names: videoStarted comes from isBroadcast,
     * audioEnabled from isHost and videoEnabled from isPresenter.
     */
    public VideoParticipant(RosterParticipant rosterParticipant) {
        videoStarted = rosterParticipant.isBroadcast();
        name = rosterParticipant.getName();
        audioEnabled = rosterParticipant.isHost();
        videoEnabled = rosterParticipant.isPresenter();
        myself = rosterParticipant.isMyself();
        participantId = rosterParticipant.getParticipantId();
    }

    /**
     * Compares participant ids only. A null id on either side gives false, so two tiles that both
     * lack an id never match here. In isSameState, by contrast, two null ids count as equal.
     */
    public boolean isSameParticipant(VideoParticipant participant) {
        if (participant == null) {
            return false;
        }

        String id1 = getParticipantId();
        String id2 = participant.getParticipantId();
        if (id1 != null && id2 != null) {
            return id1.equals(id2);
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getParticipantId() {
        return participantId;
    }

    public VideoStream.Size getWindowMode() {
        return windowMode;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isMyself() {
        return myself;
    }

    /**
     * Returns videoEnabled, which holds the roster presenter flag set by the constructor,
     * refreshPermissions or copyFrom.
     */
    public boolean isPresenter() {
        return videoEnabled;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setWindowMode(VideoStream.Size windowMode) {
        this.windowMode = windowMode;
    }

    public boolean isVideoStarted() {
        return videoStarted;
    }

    public void setVideoStarted(boolean videoStarted) {
        this.videoStarted = videoStarted;
    }

    /**
     * Compares field by field to detect a change. Ids and names are equal when both are null or
     * equals() holds. Window modes are equal when both are null or their width and height match.
     * The five boolean flags are checked last, and myself is not compared.
     */
    public boolean isSameState(VideoParticipant participant) {
        if (participant == null) {
            return false;
        }
        if (participantId == null) {
            if (participant.getParticipantId() != null) {
                return false;
            }
        } else {
            String id = participant.getParticipantId();
            if (!participantId.equals(id)) {
                return false;
            }
        }

        if (name == null) {
            if (participant.getName() != null) {
                return false;
            }
        } else {
            String name2 = participant.getName();
            if (!name.equals(name2)) {
                return false;
            }
        }

        // Sizes are compared by width and height, not by reference. For example, two separate Size
        // objects of 320x180 count as equal, while one null and one non-null size differ.
        VideoStream.Size windowMode2 = participant.getWindowMode();
        if (windowMode != null && windowMode2 != null) {
            if (windowMode.width != windowMode2.width || windowMode.height != windowMode2.height) {
                return false;
            }
        } else {
            if (windowMode != null) {
                return false;
            } else if (windowMode2 != null) {
                return false;
            }
        }
        return videoStarted == participant.isVideoStarted() && blocked == participant.isBlocked()
                && active == participant.isActive() && audioEnabled == participant.isAudioEnabled()
                && videoEnabled == participant.isPresenter();
    }

    /**
     * Updates only the two roster-driven flags and leaves name, id, window mode and the local
     * active, blocked and videoStarted state unchanged.
     */
    public void refreshPermissions(RosterParticipant participant) {
        audioEnabled = participant.isHost();
        videoEnabled = participant.isPresenter();
    }

    /**
     * Overwrites every field, including the identity, from another tile. The window mode reference
     * is assigned, so both tiles share the same Size object. A null argument throws
     * NullPointerException.
     */
    public void copyFrom(VideoParticipant participant) {
        videoStarted = participant.isVideoStarted();
        name = participant.getName();
        audioEnabled = participant.isAudioEnabled();
        videoEnabled = participant.isPresenter();
        myself = participant.isMyself();
        participantId = participant.getParticipantId();
        active = participant.isActive();
        blocked = participant.isBlocked();
        windowMode = participant.getWindowMode();
    }

    /**
     * Produces debug text of the form name:id videoStart=.. isBlocked=.. isPresenter=..; a null
     * name or id prints as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        sb.append(":");
        sb.append(getParticipantId());
        sb.append(" videoStart=");
        sb.append(isVideoStarted());
        sb.append(" isBlocked=");
        sb.append(blocked);
        sb.append(" isPresenter=");
        sb.append(isPresenter());
        return sb.toString();
    }
}
