package com.belrazo.sdk.meet.impl;

import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;

/**
 * A host app's controller of one meet: registered under the meet id (kind
 * "MeetSessionController"), it holds what the host app allows in that meet.
 */
public class MeetSessionControllerImpl {
    private final MeetSessionConfig meetSessionConfig = new MeetSessionConfig();

    public MeetSessionControllerImpl(String meetId) {
        ActionListenerManager.getInstance().put(meetId, "MeetSessionController", this);
    }

    public MeetSessionConfig getMeetSessionConfig() {
        return meetSessionConfig;
    }
}
