package com.belrazo.mepsdk.profile.presence;

/**
 * Adds or edits one custom presence status (a template that keeps its status; a new one is
 * Available): its title and description.
 */
public class PresenceDetailFragment extends OooMessageEditFragment {

    public static PresenceDetailFragment newInstance(OooMessage message) {
        return withMessage(new PresenceDetailFragment(), message);
    }

    @Override
    protected int getStatus(OooMessage message) {
        return message == null ? 100 : message.status;
    }
}
