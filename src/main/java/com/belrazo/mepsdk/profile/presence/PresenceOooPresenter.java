/*
 * Presenter contract for the out-of-office editor: saving or disabling the status, and listing or
 * deleting messages.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.core.mvp.Presenter;

import java.util.List;

public interface PresenceOooPresenter extends Presenter<PresenceOooView, Void> {

    void saveSettings(long startTime, long endTime, OooMessage message);

    List<OooMessage> getMessages();

    void deleteMessage(OooMessage message);

    void disableOoo();
}
