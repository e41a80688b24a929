package com.belrazo.mepsdk.newchat;

/**
 * The name step of a new project.
 */
public interface ProjectNameView {

    /**
     * Hears whether the name typed so far can be used (not blank).
     */
    interface Listener {
        void onValidityChanged(boolean valid);
    }

    String getProjectName();

    void setListener(Listener listener);
}
