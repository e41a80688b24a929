package com.belrazo.binder.ui.conversation;

import android.app.Activity;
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
    boolean openRepository(Activity activity, BinderFolder folder);

    void uploadContact(BinderFolder folder, String path, String name);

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
     * A file picked on one of the user's desktop agents (AgentActivity): the agent uploads it here.
     */
    void onEventType183(ActionPayload actionPayload);

    /**
     * Called only when payload extras are present and REQUEST_FROM is not "MEET".
     */
    void onEventType123(ActionPayload actionPayload);

    void uploadLocation(MediaPickResult.PhotoItem file, BinderFolder folder, String address);

    void uploadPhoto(MediaPickResult.PhotoItem file, BinderFolder folder);

    void uploadPhotos(List<MediaPickResult.PhotoItem> items, BinderFolder folder);

    void uploadScannedDoc(BinderFolder folder, String path, String name);

    void inviteMembers(InviteesVO invitees);

    void startMeet(UserBinder userBinder);

    void onMeetingEvent(ActionPayload actionPayload);

    void locateItem(String type, long sequence);

    /**
     * A file or to-do of a binder, named by its own sequence, is to be shown (ChatControllerImpl
     * openFile/openTodo: event 217); kind is "file" or "todo". Other binders' requests are ignored.
     */
    void openItem(String kind, long sequence, String binderId);

    void joinMeet(UserBinder obj);

    void createWhiteboard(BinderFolder folder, int width, int height, String title);

    void uploadVideo(MediaPickResult.VideoItem item, BinderFolder folder);

    void uploadFiles(List<Uri> uris, BinderFolder folder);
}
