/*
 * Presenter contract paired with CobrowseView that supplies meet info, participants, sharing state
 * and a video view, and takes page index changes and participant selections.
 */
package com.belrazo.binder.ui.meet;

import android.view.View;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.RosterParticipant;

import java.util.List;

public interface CobrowsePresenter extends Presenter<CobrowseView, Void> {

    RosterParticipant getMeetInfo();

    List<RosterParticipant> getParticipants();

    void setPageIndex(int index);

    void onItemSelected(RosterParticipant participant);

    boolean isSharing();

    View getVideoView();
}
