/*
 * Lets a container drive the channel picker: it forwards send clicks and supplies a ChannelControl
 * for selection, validity and sending updates.
 */
package com.belrazo.mepsdk.social;

public interface SelectChannelCallback {

    interface ChannelControl {
        void setSelectionValid(boolean valid);

        void setSelectedItem(ChannelAdapter.ChannelItem item);

        void setSending(boolean sending);
    }

    void onSendClicked();

    void setControlListener(ChannelControl control);

}
