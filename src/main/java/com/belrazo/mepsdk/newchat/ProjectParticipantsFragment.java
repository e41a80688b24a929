package com.belrazo.mepsdk.newchat;

import android.support.v4.app.Fragment;

/**
 * The participants of a new project (a group conversation): the first step before its name.
 */
public class ProjectParticipantsFragment extends GroupFragment {
    public static final String TAG = "ProjectParticipantsFragment";

    public static Fragment newInstance() {
        return new ProjectParticipantsFragment();
    }
}
