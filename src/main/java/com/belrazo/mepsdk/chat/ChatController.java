package com.belrazo.mepsdk.chat;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * A contact picker as its host sees it: the host hears which contacts were picked.
 */
public interface ChatController {

    interface ChatListener {
        void onContactsSelected(List<ContactInfo> contacts);
    }

    void setChatListener(ChatListener listener);
}
