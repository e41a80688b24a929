/*
 * Keeps the chat of a live session in step with the server and lets callers post text and files to
 * it. joinChat marks the provider active and subscribes through ApiClient to the session binder's
 * "comments" list, and also to its "files" list when the group allows meeting file sharing. Each
 * initial list or update goes into a map keyed by id and a list sorted by created time, and the
 * changed entries are passed to the ParticipantListener. Text goes out as a CREATE_COMMENT request
 * and files go through a ChatFileInteractor created on first use. cleanup drops the subscriptions,
 * the client, the interactor and all cached entries.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ChatMessage;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ChatInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.session.ComponentListener;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatProvider implements ParticipantList, ComponentListener {
    private final static String TAG = "ChatProvider";
    private LiveSessionInteractor liveSessionInteractor;
    private ChatInteractor chatInteractor;
    private Subscription subscription;
    private ParticipantListener listener;
    private OnChatContentFilteredListener contentFilteredListener;
    /**
     * Holds the same entries as chats, keyed by comment or file id. It is used to find the entry
     * for UPDATE and DELETE items. Every add puts an entry in both collections, and every delete
     * takes it out of both.
     */
    private Map<String, RosterEntry> chatsById = new HashMap<>();
    /**
     * Re-sorted with chatComparator after any batch that adds entries. A delete leaves the
     * remaining order intact, so it needs no sort.
     */
    private List<RosterEntry> chats = new ArrayList<>();
    private ApiClient apiClient;
    /**
     * Set only by joinChat and cleared only by cleanup. It gates comment handling, quitChat,
     * getParticipants and removeParticipant, but not the file handlers.
     */
    private boolean active = false;
    /**
     * Created once in the constructor, so every subscribeChatMessages call reuses this id.
     * filesSubscriptionId is instead made new on each file subscription and set to null once its
     * listener is removed.
     */
    private String messagesSubscriptionId;
    private String filesSubscriptionId;
    /**
     * Collections.sort is stable, so entries with equal created times keep the order in which they
     * were appended.
     */
    private final Comparator<RosterEntry> chatComparator = new Comparator<RosterEntry>() {
        @Override
        public int compare(RosterEntry lhs, RosterEntry rhs) {
            // Orders by getCreatedTime ascending; 0 is returned when both created times are equal.
            return lhs.getCreatedTime() < rhs.getCreatedTime() ? -1 : lhs.getCreatedTime() > rhs.getCreatedTime() ? 1 : 0;
        }
    };

    /**
     * Cancelled and cleared by quitChat. It is supplied from outside through setSubscription.
     */
    public interface Subscription {
        void cancel();
    }

    /**
     * Told when this chat has been quit, so its session can release it.
     */
    public interface ChatListener {
        void onStopped();
    }

    /**
     * Notified as the last step of a successful quitChat, after the caller's callback has
     * completed.
     */
    private ChatListener stopListener;

    public void setStopListener(ChatListener listener) {
        this.stopListener = listener;
    }

    public ChatProvider(ApiClient apiClient, LiveSessionInteractor liveSessionInteractor) {
        Log.w(TAG, "ChatProviderImpl ");
        this.apiClient = apiClient;
        this.liveSessionInteractor = liveSessionInteractor;
        messagesSubscriptionId = UUID.randomUUID().toString();
    }

    /**
     * Builds the interactor only once, so later calls do nothing. On creation it passes
     * removeMessage a Board carrying the session binder id, then installs whatever content-filter
     * listener the field holds at that moment.
     */
    private void createChatInteractor() {
        if (this.chatInteractor == null) {
            chatInteractor = new ChatFileInteractor();
            Board meetChat1 = new Board();
            meetChat1.setObjectId(liveSessionInteractor.getSessionBinderId());
            this.chatInteractor.removeMessage(meetChat1);
            this.chatInteractor.setChatContentFilteredListener(contentFilteredListener);
        }
    }

    /**
     * Handles the first answer of the files subscription, where "data" is a string array of file
     * ids. Each id becomes a ChatMessage built with kind 2, apart from those whose file type is
     * 80. A non-success status adds nothing, but the listener check below still runs.
     */
    private void handleFilesResponse(Response response) {
        if (response != null && liveSessionInteractor != null) {
            String binderID = liveSessionInteractor.getSessionBinderId();
            List toNotifyList = new ArrayList();
            boolean dataUpdate = false;
            if(response.getStatus() == Response.ResponseStatus.SUCCESS) {
                String datas[] = response.getStringArray("data");
                  if (datas != null) {
                      for (String file : datas) {
                          ChatMessage meetChat = new ChatMessage(apiClient, binderID, file, 2);
                          // Entries whose file has type 80 are left out
                          if (meetChat.getFile() != null && meetChat.getFile().getType() == 80) {
                              continue;
                          }
                          dataUpdate = true;
                          toNotifyList.add(meetChat);
                          chatsById.put(file, meetChat);
                          chats.add(meetChat);
                      }
                  }
            }

            // The sort runs only if an entry was added. For example, three ids of which one has
            // type 80 give two appended entries, one sort, and a two-item notification.
            if (dataUpdate) {
                Collections.sort(chats, chatComparator);
            }

            // The collections are already updated by this point. A missing listener only means the
            // change is not reported.
            if(listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
                return;
            }

            // The new entries are sorted on their own before being passed to
            // onParticipantsRemoved, so the listener sees them in created-time order.
            if (toNotifyList.size() > 0) {
                Collections.sort(toNotifyList, chatComparator);
                listener.onParticipantsRemoved(this, toNotifyList);
            }
        } else {
            Log.w(TAG, "handleFilesResponse(), no response content!");
        }
    }

    /**
     * Applies the items of a files subscription update, read from "files" as id/operation pairs.
     * ADD builds a kind-2 entry with the same type-80 exclusion. DELETE takes a known entry out of
     * both collections. An unknown id, or any other operation, changes nothing.
     */
    private void handleFilesUpdate(Response response) {
        if (response != null && liveSessionInteractor != null) {
            if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                List toNotifyList = new ArrayList();
                List toNotifyList1 = new ArrayList();
                List<RosterEntry> toAddList = new ArrayList<>();
                boolean filesUpdate = false;

                ResponseData responseData = response.getData();
                String binderID = liveSessionInteractor.getSessionBinderId();
                if (responseData != null) {
                    List<ResponseData> cmtArray = responseData.getDataList("files");
                    if (cmtArray != null) {
                        for (ResponseData file : cmtArray) {
                            String cmtId = file.getString("id");
                            String operation = file.getString("operation");
                            if ("ADD".equals(operation)) {
                                ChatMessage meetChat = new ChatMessage(apiClient, binderID, cmtId, 2);
                                if (meetChat.getFile() != null && meetChat.getFile().getType() == 80) {
                                    continue;
                                }

                                filesUpdate = true;
                                toNotifyList.add(meetChat);
                                chatsById.put(cmtId, meetChat);
                                chats.add(meetChat);
                            } else if ("UPDATE".equals(operation)) {
                                RosterEntry meetChat = chatsById.get(cmtId);
                                if (meetChat != null) {
                                    toNotifyList1.add(meetChat);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // Removing from the map returns the stored object, so the same
                                // instance can then be taken out of the list.
                                RosterEntry meetChat = chatsById.remove(cmtId);
                                if (meetChat != null) {
                                    chats.remove(meetChat);
                                    toAddList.add(meetChat);
                                }
                            }
                        }
                    }
                }

                if (filesUpdate) {
                    Collections.sort(chats, chatComparator);
                }

                if(listener == null) {
                    Log.e(TAG, "onChatsOperated NO Event Listener!");
                    return;
                }

                // New entries go to onParticipantsRemoved and deleted ones to onParticipantsAdded.
                // Both calls can fire for one update.
                if (toNotifyList.size() > 0) {
                    Collections.sort(toNotifyList, chatComparator);
                    listener.onParticipantsRemoved(this, toNotifyList);
                }

                if (toAddList.size() > 0) {
                    listener.onParticipantsAdded(this, toAddList);
                }
            }
        } else {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
        }
    }

    /**
     * Applies the items of a comments list, read from "comments". Any id not yet known is added as
     * a kind-1 entry, whatever its operation; for example, {id "c9", operation "DELETE"} for an
     * unseen "c9" creates an entry. A known id with ADD also builds a fresh entry. A known id with
     * no recognised operation is only logged.
     */
    private void handleChatsOperated(ResponseData result) {
       // Responses that arrive after cleanup, or before joinChat, are dropped here.
       if (!active) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }

        log("onChatsOperated respData=" + result);
        // result must not be null, because it is dereferenced at once. The subscription listener
        // only passes data from successful responses.
        List<ResponseData> cmtArray = result.getDataList("comments");
        if (cmtArray == null) {
            return;
        }
        List toNotifyList = new ArrayList();
        List toNotifyList1 = new ArrayList();
        List<RosterEntry> toAddList = new ArrayList<>();
        boolean orderUpdated = false;

        // Read once before the loop. liveSessionInteractor is non-null while active is true, since
        // cleanup clears both.
        String binderID = liveSessionInteractor.getSessionBinderId();
        for (ResponseData cmt : cmtArray) {
            String cmtId = cmt.getString("id");
            String operation = cmt.getString("operation");
            RosterEntry meetChat = chatsById.get(cmtId);
            // Unknown ids and ADD operations create a new entry
            if (meetChat == null || "ADD".equals(operation)) {
                ChatMessage meetChat1 = new ChatMessage(apiClient, binderID, cmtId, 1);
                toNotifyList.add(meetChat1);
                chatsById.put(cmtId, meetChat1);
                chats.add(meetChat1);
                orderUpdated = true;
            } else if ("DELETE".equals(operation)) {
                meetChat = chatsById.remove(cmtId);
                if (meetChat != null) {
                    chats.remove(meetChat);
                    toAddList.add(meetChat);
                }
            } else if ("UPDATE".equals(operation)) {
                meetChat = chatsById.get(cmtId);
                if (meetChat != null) {
                    toNotifyList1.add(meetChat);
                }
            } else {
                Log.e(TAG, "onChatsOperated Invalid Chat!!!");
            }
        }

        // New entries may carry any created time, so the whole list is re-sorted once per batch
        // rather than once per insert.
        if (orderUpdated) {
            Collections.sort(chats, chatComparator);
        }

        if(listener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }

        if (toNotifyList.size() > 0) {
            Collections.sort(toNotifyList, chatComparator);
            listener.onParticipantsRemoved(this, toNotifyList);
        }

        if (toAddList.size() > 0) {
            listener.onParticipantsAdded(this, toAddList);
        }
    }

    /**
     * Removes any earlier files listener first, so only one files handler stays registered. It
     * then registers under a new id before subscribing, so the server's replies for that id
     * already have a handler.
     */
    private void subscribeChatFile() {
        log("subscribeChatFile");
        unsubscribeChatFile();
        Request request = new Request("RETRIEVE_LIST");
        filesSubscriptionId = UUID.randomUUID().toString();
        apiClient.addSubscribeListener(filesSubscriptionId, new ApiClient.SubscribeListener() {
            @Override
            public void onInitialResponse(Response response, String reqId) {
                handleFilesResponse(response);
            }

            // onExecute and onResponse forward to the initial and update handlers, so every
            // delivery path ends in the same processing.
            public void onExecute(Response response, String reqId) {
                onInitialResponse(response, reqId);
            }

            @Override
            public void onSubscriptionUpdate(Response response, String reqId) {
                handleFilesUpdate(response);
            }

            public void onResponse(Response response, String reqId) {
                onSubscriptionUpdate(response, reqId);
            }
        });
        request.setRequestId(filesSubscriptionId);
        request.setObjectId(liveSessionInteractor.getSessionBinderId());
        request.setSubscribe(true);
        // Asks the session binder for its "files" property. The subscribe flag keeps sending later
        // changes as subscription updates.
        request.addDataItem("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", request);
        apiClient.subscribe(request);
    }

    /**
     * Unlike the files subscription, this does no unsubscribe first and reuses the fixed
     * messagesSubscriptionId. A second call therefore registers again under the same id.
     */
    private void subscribeChatMessages() {
        log("subscribeChatMessages");
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(messagesSubscriptionId);
        request.setObjectId(liveSessionInteractor.getSessionBinderId());
        request.setSubscribe(true);
        request.addDataItem("property", "comments");
        apiClient.addSubscribeListener(messagesSubscriptionId, new ApiClient.SubscribeListener() {
            @Override
            public void onInitialResponse(Response response, String reqId) {
                // Only successful responses are passed on, because handleChatsOperated reads from
                // the data without checking it.
                if (response.isSuccess()) {
                    handleChatsOperated(response.getData());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            public void onExecute(Response response, String reqId) {
                onInitialResponse(response, reqId);
            }

            @Override
            public void onSubscriptionUpdate(Response response, String reqId) {
                if (response.isSuccess()) {
                    handleChatsOperated(response.getData());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }

            public void onResponse(Response response, String reqId) {
                onSubscriptionUpdate(response, reqId);
            }
        });
        apiClient.subscribe(request);
    }

    /**
     * StringUtils.isEmpty covers both null and "". The id is cleared afterwards, so a second call
     * does nothing.
     */
    private void unsubscribeChatFile() {
        if(!StringUtils.isEmpty(filesSubscriptionId)) {
            apiClient.removeSubscribeListener(filesSubscriptionId);
            filesSubscriptionId = null;
        }
    }

    /**
     * A content URI is preferred over a file path. A null or invalid file reports error 771
     * through callback, which must not be null in that case. A valid file with neither a URI nor a
     * non-empty path calls neither callback method.
     */
    private void attachFile(FileInfo file, final ResultCallback<BinderFile> callback) {
        if (file != null && file.isValid()) {
            createChatInteractor();
            if (file.getUri() != null) {
                chatInteractor.sendAttachment(null, file.getUri(), file.getName(), false, null, callback);
            } else if (!StringUtils.isEmpty(file.getPath())) {
                chatInteractor.prepareMessage(null, file.getPath(), file.getName(), false, null, callback);
            }
        } else {
            callback.onError(771, "File not exist");
        }
    }

    /**
     * active is cleared and the listener dropped first, so comment replies still in flight are
     * ignored. The file handlers stop once liveSessionInteractor is null. The "cleanup" event is
     * logged before that field is cleared, so it still reaches the server log.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + listener + " mLiveSessionInteractor=" + this.liveSessionInteractor + " mBinderSdk=" + apiClient);
        log("cleanup");
        this.active = false;
        this.listener = null;
        this.chatsById.clear();
        this.chats.clear();
        // Both listeners are removed only while a client is still held, so a second cleanup skips
        // this block.
        if (apiClient != null) {
            unsubscribeChatFile();
            apiClient.removeSubscribeListener(messagesSubscriptionId);
            this.apiClient = null;
        }

        this.liveSessionInteractor = null;
        if (this.chatInteractor != null) {
            this.chatInteractor.cleanup();
            this.chatInteractor = null;
        }
        contentFilteredListener = null;
    }

    /**
     * The listener and active flag are set before subscribing, so the initial responses are both
     * processed and reported. callback completes straight away, without waiting for any server
     * response.
     */
    public void joinChat(ParticipantListener listener, MeetCallback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + listener);
        log("joinChat");
        this.listener = listener;
        this.active = true;
        this.subscribeChatMessages();
        // File subscription depends on the current group's meeting file-sharing setting at join
        // time.
        boolean isSupportFile = CoreSdk.getInstance().getGroupManager().getGroup().isMeetingFileSharingAllowed();
        if (isSupportFile) {
            this.subscribeChatFile();
        }

        if(callback != null)
            callback.onCompleted(null);
    }

    /**
     * Sends the message to the session's server event log while the interactor exists, and only to
     * the local log after cleanup.
     */
    public void log(String message) {
        if (this.liveSessionInteractor != null) {
            this.liveSessionInteractor.logServerEvent("ChatProviderImpl", message);
        } else {
            Log.w("ChatProviderImpl", message);
        }
    }

    /**
     * Fails with error 260 when the provider is not active. Otherwise it cancels the external
     * subscription, completes callback and then notifies stopListener. active, the cached entries
     * and the ApiClient listeners are left as they are until cleanup.
     */
    public void quitChat(MeetCallback<Void> callback) {
        this.log("quitChat");
        if(!this.active) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(260));
            }
            Log.e(TAG, "quitChat failed because of invalid component");
            return;
        }

        if(this.subscription != null) {
            this.subscription.cancel();
            this.subscription = null;
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
        if (stopListener != null) {
            stopListener.onStopped();
        }
    }

    public void setSubscription(ChatProvider.Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * Returns a new sorted copy, so callers can change the list without touching internal state.
     * When inactive it returns an empty list instead.
     */
    @Override
    public List<RosterEntry> getParticipants() {
        if (!this.active) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList();
        } else {
            List list = new ArrayList(this.chats);
            Collections.sort(list, chatComparator);
            return list;
        }
    }

    /**
     * Forwards file to attachFile and maps its ResultCallback onto the MeetCallback. The resulting
     * BinderFile is dropped, and error codes are wrapped with MeetErrors.create.
     */
    @Override
    public void loadParticipants(FileInfo file, final MeetCallback<Void> callback) {
        this.attachFile(file, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.create(errCode, errMsg));
                }
            }
        });
    }

    /**
     * The three session-state callbacks leave the chat state unchanged.
     */
    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionEnded() {

    }

    /**
     * Posts msg as the text of a CREATE_COMMENT request on the session binder, or fails with error
     * 260 when inactive. A failed response is reported with its own error code and message; with
     * no callback, failures are only logged and success is silent.
     */
    @Override
    public void removeParticipant(String msg, final MeetCallback<Void> callback) {
        this.log("sendMessage msg=" + msg + " mComponentValid=" + this.active);
        if(!this.active) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(260));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
        } else {
            Request req = new Request("CREATE_COMMENT");
            // Each send gets a new random request id, separate from the subscription ids.
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.liveSessionInteractor.getSessionBinderId());
            req.addDataItem("text", msg);
            this.apiClient.sendRequest(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String reqId) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onFailed(MeetErrors.create(response.getErrorCode(), response.getErrorMessage()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + response);
                    }

                }
            });
        }
    }
}
