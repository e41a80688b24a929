package com.belrazo.binder.ui.meet.participant;

/**
 * The meet's participant grid as a screen of its own (More > Participants).
 */
public class ParticipantListFragment extends ParticipantFragment {
}
