/*
 * Listens to an entity behind a contact card row. When the entity reports a string change, it
 * starts a VCardLoader for that binding id and records the task in the helper's vCardTasks.
 * VCardLoadCallback later puts the loaded card on the feed and row, then removes that entry. The
 * int and long change callbacks do nothing.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import com.belrazo.binder.core.vcard.VCardLoader;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class ContactVCardListener implements EntityBase.EntityListener {

    final ChatListHelper helper;
    final PageResource pageResource;
    final DecoratedFeed decoratedFeed;
    final ChatListHelper.ViewHolder row;

    ContactVCardListener(ChatListHelper helper,
                         PageResource pageResource,
                         DecoratedFeed decoratedFeed,
                         ChatListHelper.ViewHolder row) {
        this.helper = helper;
        this.pageResource = pageResource;
        this.decoratedFeed = decoratedFeed;
        this.row = row;
    }

    @Override
    public void onIntChanged(String entityId, int type, String bindingId) {

    }

    @Override
    public void onStringChanged(String entityId, String bindingId) {
        // The first flag is true only when the resource content length is above 64000. For
        // example, 70000 gives true and 64000 gives false.
        VCardLoader vCardLoader = new VCardLoader(pageResource.getContentLength() > 64000L,
                new VCardLoadCallback(this, bindingId));
        vCardLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bindingId);
        // Stored under bindingId, the same key VCardLoadCallback receives and removes once the
        // card has loaded.
        helper.vCardTasks.put(bindingId, vCardLoader);
    }

    @Override
    public void onLongChanged(String entityID, long type, long value) {

    }
}
