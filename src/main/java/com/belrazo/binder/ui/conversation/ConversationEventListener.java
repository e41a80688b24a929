package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

/**
 * Receiver for ConversationEventRouter. The router holds it only weakly, so the owner must keep
 * its own reference for events to arrive.
 */
public interface ConversationEventListener extends Presenter<ConversationView, UserBinder> {
    boolean canImportFile(Context context, BinderFolder folder);

    void onBinderUpdated(BinderFolder folder, String type, String action);

    /**
     * The router calls onEventTypeN for payload type N, e.g. type 128 goes to onEventType128 and
     * type 165 to onMeetingEvent.
     */
    void onEventType128(ActionPayload actionPayload);

    void onEventType129(ActionPayload actionPayload);

    void onEventType132(ActionPayload actionPayload);

    void onEventType136(ActionPayload actionPayload);

    void onEventType145(ActionPayload actionPayload);

    void onEventType162(ActionPayload actionPayload);

    void onEventType198(ActionPayload actionPayload);

    /**
     * Called only when payload extras are present and REQUEST_FROM is not "MEET".
     */
    void onEventType123(ActionPayload actionPayload);

    void onFileAdded(MediaPickResult.PhotoItem file, BinderFolder folder, String action);

    void onFileChanged(MediaPickResult.PhotoItem file, BinderFolder folder);

    void onFilesAdded(List<MediaPickResult.PhotoItem> items, BinderFolder folder);

    void onFolderUpdated(BinderFolder folder, String type, String action);

    void onInviteesSelected(InviteesVO invitees);

    void onItemUpdated(UserBinder userBinder);

    void onMeetingEvent(ActionPayload actionPayload);

    void onMemberUpdated(String action, long timestamp);

    void onPageAction(UserBinder obj);

    void onProgressUpdated(BinderFolder folder, int maxValue, int currentValue, String message);

    void onSelectionChanged(MediaPickResult.VideoItem item, BinderFolder folder);

    void onUrisPicked(List<Uri> uris, BinderFolder folder);
}
