/*
 * Carries the context, prompt flag and listener for one clipboard check. MeetLinkHandler queues it
 * as a delayed message tagged MesgId, and when it runs it posts a ClipboardUriTask to that same
 * handler.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;

class ClipboardCheckTask implements Runnable {
    final static int MesgId = 0x100;

    final MeetLinkHandler outer;

    final Context context;

    final boolean showPrompt;

    final MeetLinkHandler.MeetLinkListener listener;

    ClipboardCheckTask(MeetLinkHandler jHandler, Context ctx, boolean flag, MeetLinkHandler.MeetLinkListener listener2) {
        outer = jHandler;
        context = ctx;
        showPrompt = flag;
        listener = listener2;
    }

    @Override
    public void run() {
        outer.handler.post(new ClipboardUriTask(this));
    }
}
