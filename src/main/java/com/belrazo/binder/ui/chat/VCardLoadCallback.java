/*
 * Receives a loaded vCard, stores it on the decorated feed and rebinds the row through the helper.
 * It then drops its loader from vCardTasks under the binding id it was created with.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.vcard.VCardLoader;

import ezvcard.VCard;

class VCardLoadCallback implements VCardLoader.Callback {

    final String key;
    final ContactVCardListener contactListener;

    VCardLoadCallback(ContactVCardListener contactListener, String key) {
        this.contactListener = contactListener;
        this.key = key;
    }

    @Override
    public void onVCardLoaded(VCard vCard) {
        contactListener.decoratedFeed.setVCard(vCard);
        contactListener.helper.bindVCard(contactListener.row, contactListener.decoratedFeed, vCard);
        // The removal is skipped when the helper's task map is null, but the card has already been
        // stored and bound above.
        if (contactListener.helper.vCardTasks != null) {
            contactListener.helper.vCardTasks.remove(key);
        }
    }
}
