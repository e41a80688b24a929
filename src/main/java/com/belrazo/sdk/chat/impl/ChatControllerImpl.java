package com.belrazo.sdk.chat.impl;

import android.os.Bundle;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The host app's customization of one chat: its config and its hooks. Creating one registers it
 * in ActionListenerManager under the chat id and "ChatController", where the chat screens look it
 * up; cleanup removes it. A hook left null keeps the built-in behaviour.
 */
public class ChatControllerImpl implements ChatController {
    private final Chat chat;
    private ChatConfig chatConfig;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ActionListener<Void> addFilesActionListener;
    private CallButtonListener callButtonListener;
    private OnChatContentFilteredListener chatContentFilteredListener;
    private ChatMessageFilter chatMessageFilter;
    private EventListener<Chat> copyFileEventListener;
    private ActionListener<Meet> editMeetActionListener;
    private List<ChatTab> extraTabs;
    private ActionListener<Meet> joinMeetActionListener;
    private ActionListener<User> memberAvatarLongClickedActionListener;
    private EventListener<Void> onChatDeleteEventListener;
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private ActionListener<User> onMissedCallClickedListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<UserBinder> resendInvitationActionListener;
    private ResendInviteCallback resendInviteCallback;
    private ResendRelationInvitationListener resendRelationInvitationListener;

    public ChatControllerImpl(Chat chat) {
        this.chat = chat;
        ActionListenerManager.getInstance().put(chat.getId(), "ChatController", this);
    }

    public void cleanup() {
        ActionListenerManager.getInstance().remove(chat.getId(), "ChatController");
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public void setChatConfig(ChatConfig chatConfig) {
        this.chatConfig = chatConfig;
    }

    /**
     * Asked before a protected action (opening a message menu, adding files); the action goes on
     * when the callback answers true.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public CallButtonListener getCallButtonListener() {
        return callButtonListener;
    }

    public OnChatContentFilteredListener getChatContentFilteredListener() {
        return chatContentFilteredListener;
    }

    public ChatMessageFilter getChatMessageFilter() {
        return chatMessageFilter;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public ActionListener<Meet> getEditMeetActionListener() {
        return editMeetActionListener;
    }

    public List<ChatTab> getExtraTabs() {
        return extraTabs;
    }

    public ActionListener<Meet> getJoinMeetActionListener() {
        return joinMeetActionListener;
    }

    public ActionListener<User> getMemberAvatarLongClickedActionListener() {
        return memberAvatarLongClickedActionListener;
    }

    public EventListener<Void> getOnChatDeleteEventListener() {
        return onChatDeleteEventListener;
    }

    /**
     * Told once when the chat hides messages older than the plan's history window, with the
     * window in days.
     */
    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    public ActionListener<User> getOnMissedCallClickedListener() {
        return onMissedCallClickedListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public ActionListener<UserBinder> getResendInvitationActionListener() {
        return resendInvitationActionListener;
    }

    public ResendInviteCallback getResendInviteCallback() {
        return resendInviteCallback;
    }

    public ResendRelationInvitationListener getResendRelationInvitationListener() {
        return resendRelationInvitationListener;
    }

    /**
     * Opens the file with this sequence in this chat's binder screen (a global search hit): the
     * open binder screen gets event 217 {kind "file", the binder id} and shows the file.
     */
    public void openFile(String fileSequence) {
        requestOpen("file", fileSequence);
    }

    /**
     * Opens the to-do with this sequence in this chat's binder screen, as openFile does a file.
     */
    public void openTodo(String todoSequence) {
        requestOpen("todo", todoSequence);
    }

    private void requestOpen(String kind, String sequence) {
        ActionPayload payload = new ActionPayload(sequence, 217);
        Bundle extras = new Bundle();
        extras.putString("kind", kind);
        extras.putString("binder_id", chat == null ? null : chat.getId());
        payload.setExtras(extras);
        EventBus.getDefault().post(payload);
    }
}
