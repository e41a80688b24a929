/*
 * Wraps a chat entry of a board whose kind is fixed at construction by commentType: 1 for a
 * comment, any other value for a shared file. getParticipant asks the server which roster entry is
 * behind the message, sending GET_COMMENT_ROSTER with comment_id or GET_FILE_ROSTER with file_id.
 * It holds the answer in a field that is replaced only when the roster id changes. The name falls
 * back to the first page's name, and that Page wrapper is cached the same way.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.RosterEntry;

import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class ChatMessage extends EntityBase implements RosterEntry {

    /**
     * 1 marks a comment; getParticipant and getFile branch on this value.
     */
    private int commentType = 1;

    private MeetingParticipant participant;

    private Page page;

    public ChatMessage(ApiClient client, String objectId,
                       String id, int commentType) {
        super(client, objectId, id);
        this.commentType = commentType;
    }

    public String getText() {
        String text;
        ApiClient client = this.client;
        // Without a client the text is "" and no property is read.
        if (client == null) {
            return "";
        }
        text = super.getStringProperty("text");
        return text;
    }

    public int getCommentType() {
        return commentType;
    }

    @Override
    public MeetingParticipant getParticipant() {
        if (commentType == 1) {
            // query comment roster
            Request req = new Request("GET_COMMENT_ROSTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(objectId);
            req.addParam("comment_id", id);
            client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    if (response.isSuccess()) {
                        ResponseData data = response.getData();
                        String rosterId = data.getString("roster_id");
                        // participant is assigned only in this method, always as a
                        // RosterParticipant or null, so the cast holds.
                        if (participant == null ||
                                !StringUtils.equals(((RosterParticipant) participant).getId(), rosterId)) {
                            participant = new RosterParticipant(client, objectId, rosterId);
                        }
                    } else {
                        // A failed lookup clears the held participant, so the method then returns
                        // null.
                        participant = null;
                    }
                }
            });
        } else {
            // query file roster
            Request req = new Request("GET_FILE_ROSTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(objectId);
            req.addParam("file_id", id);
            client.sendSyncRequest(req, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    if (response.isSuccess()) {
                        ResponseData data = response.getData();
                        String rosterId = data.getString("roster_id");
                        if (participant == null ||
                                !StringUtils.equals(((RosterParticipant) participant).getId(), rosterId)) {
                            participant = new RosterParticipant(client, objectId, rosterId);
                        }
                    } else {
                        participant = null;
                    }
                }
            });
        }
        return participant;
    }

    @Override
    public long getCreatedTime() {
        long time = super.getLongProperty("created_time");
        return time;
    }

    public String getName() {
        String name = super.getStringProperty("name");
        // An empty name property falls back to the first page's name.
        if (StringUtils.isEmpty(name)) {
            Page page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }
        return name;
    }

    public Page getFirstPage() {
        String obj = super.getStringProperty("first_page");
        if (!StringUtils.isEmpty(obj)) {
            // A new Page is made only when the stored id differs from the held one.
            if (page == null || !StringUtils.equals(obj, page.getId())) {
                page = new Page();
                page.setId(obj);
                page.setObjectId(objectId);
            }
        } else {
            page = null;
        }
        return page;
    }

    /**
     * The shared file of a file message (any type but 1): the message id is the file's id.
     */
    public BinderFile getFile() {
        if (commentType == 1) {
            return null;
        }
        BinderFile file = new BinderFile();
        file.setId(id);
        file.setObjectId(objectId);
        return file;
    }
}
