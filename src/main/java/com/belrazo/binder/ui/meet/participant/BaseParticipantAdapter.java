package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.common.framework.R;

import java.util.Comparator;

/**
 * The meet's participants as list items: the audio icon of a participant, their order (host,
 * presenter, me, then by name) and whether the invite entry is usable (not in a locked meet).
 */
public abstract class BaseParticipantAdapter extends ThreadSafeListAdapter<RosterParticipant> {

    public BaseParticipantAdapter(Context context) {
        super(context);
    }

    public void addItem(RosterParticipant participant) {
        add2(participant);
    }

    public void sortBy(Comparator<RosterParticipant> comparator) {
        sort(comparator);
    }

    /**
     * Puts the items in display order.
     */
    public abstract void sortItems();

    /**
     * No one can be let into a locked meet, so the invite entry is shown disabled there.
     */
    protected boolean isInviteDisabled() {
        return LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isLocked();
    }

    /**
     * The icon of the participant's audio: phone or internet audio, muted or not; -1 without
     * audio. light: the icon is drawn on a dark cell.
     */
    protected int getAudioStateIcon(RosterParticipant participant, boolean light) {
        if (participant.isInTelephonySession()) {
            return participant.isTelephonyMuted() ? R.drawable.liveshare_phone_muted : R.drawable.liveshare_phone_on;
        }
        if (participant.isInVoipChannel()) {
            return participant.isVoipMuted() ? R.drawable.liveshare_audio_muted : R.drawable.liveshare_audio_on;
        }
        return -1;
    }

    protected static int compareParticipants(RosterParticipant lhs, RosterParticipant rhs) {
        int byRole = rank(lhs) - rank(rhs);
        if (byRole != 0) {
            return byRole;
        }
        String l = lhs.getName() == null ? "" : lhs.getName();
        String r = rhs.getName() == null ? "" : rhs.getName();
        return TextUtils.isEmpty(l) == TextUtils.isEmpty(r) ? l.compareToIgnoreCase(r) : (TextUtils.isEmpty(l) ? 1 : -1);
    }

    private static int rank(RosterParticipant p) {
        if (p.isHost()) {
            return 0;
        }
        if (p.isPresenter()) {
            return 1;
        }
        return p.isMyself() ? 2 : 3;
    }
}
