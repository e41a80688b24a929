package com.belrazo.sdk.meet.impl;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.model.Meet;

/**
 * A host app's handling of incoming meet rings: registered (kind "MeetRingController"), its
 * accept listener takes the accepted meet instead of the built-in join.
 */
public class MeetRingControllerImpl {
    private final ActionListener<Meet> acceptActionListener;

    public MeetRingControllerImpl(ActionListener<Meet> acceptActionListener) {
        this.acceptActionListener = acceptActionListener;
        ActionListenerManager.getInstance().put(null, "MeetRingController", this);
    }

    public ActionListener<Meet> getAcceptActionListener() {
        return acceptActionListener;
    }
}
