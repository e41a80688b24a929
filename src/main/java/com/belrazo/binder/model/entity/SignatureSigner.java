/*
 * Models one signer of a signature file, reading its submission state, counts, decline message and
 * actor from stored properties. getStatus combines the signer's own flags with the current
 * signature file's active signees, file status and signing order to produce a small integer code.
 * getActor resolves the stored actor id to a member of the same board when one exists, falls back
 * to a plain user object otherwise, and keeps both between calls. getElements fetches the signer's
 * elements with a list request and wraps each returned id as a handle.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

public class SignatureSigner extends EntityBase {
    /**
     * Replaced by getActor whenever the stored actor id changes; it keeps holding the plain user
     * even when getActor returns a matched member instead.
     */
    public User2 actor;
    //This will be set if the actor actually exists as a member/removed member of the board with this userId
    private Member matchedActor;

    /**
     * Builds a board handle on the same object id and scans current members first, then removable
     * members, comparing user ids exactly; the first hit wins and null means the user was in
     * neither list.
     */
    private Member findMatch(String userId) {
        Board board = new Board();
        board.setObjectId(objectId);

        for (Member member : board.getMembers()) {
            if (member.getUserId().equals(userId)) {
                return member;
            }
        }

        //if we didn't find the match then search in the "getRemovableMembers"
        for (Member member : board.getRemovableMembers()) {
            if (member.getUserId().equals(userId)) {
                return member;
            }
        }

        //If we didn't find any user we return null
        return null;
    }

    public SignatureFile getCurrentSignatureFile() {
        String targetId = getStringProperty("current_signature");
        // A fresh handle is built on every call rather than cached; an empty or missing id yields
        // null, which getStatus treats as not taking part.
        if (!com.belrazo.isdk.util.StringUtils.isEmpty(targetId)) {
            SignatureFile file = new SignatureFile();
            file.setId(targetId);
            file.setObjectId(objectId);
            return file;
        }
        return null;
    }

    public int getStatus() {
        SignatureFile targetFile = getCurrentSignatureFile();

        // With no current file, or when this signer is not among the file's active signees, the
        // result is 0 before any other state is looked at.
        if (targetFile == null || !targetFile.getActiveSignees().contains(this)) {
            return 0;
        }

        // Submission is checked before file status, so for example a submitted signer with zero
        // submitted elements gets 3 and one with two gets 4 even if the file status is 40.
        if (isSubmitted()) {
            return getSubmittedElementsCount() == 0 ?
                    3
                    : 4;
        }
        if (targetFile.getStatus() == 40) {
            return 5;
        }

        // For an unsubmitted signer on a file not signed by order the result is 2; with ordering
        // it is 2 only when this signer is the file's next signee, otherwise 1.
        if (!targetFile.isSignByOrder()) {
            return 2;
        }

        if (targetFile.getNextSignee().equals(this)) {
            return 2;
        }

        return 1;
    }

    public int getSubmittedElementsCount(){
        return super.getIntProperty("submitted_elements_count");
    }

    public boolean isAnonymous(){
        return super.getBooleanProperty("is_anonymous");
    }

    public boolean isSubmitted(){
        return super.getBooleanProperty("is_submitted");
    }

    public String getDeclineReason(){
        return getStringProperty("msg");
    }

    public long getUpdatedTime(){
        return super.getLongProperty("updated_time");
    }

    public boolean isCompleted(){
        // Stricter than isSubmitted: a submission with zero submitted elements counts as submitted
        // but not completed.
        return isSubmitted() && getSubmittedElementsCount() > 0;
    }

    public User2 getActor() {
        // The member lookup is tied to the actor id, so it runs again only when that id changes;
        // membership changes made later are not seen until then.
        String newActorId = super.getStringProperty("actor");
        if (!StringUtils.isEmpty(newActorId)) {
            // Create a new actor if the new id is different
            if (actor == null || !StringUtils.equals(actor.getId(), newActorId)) {
                actor = new User2(objectId, newActorId);
                //try to find the matching userId exists in the current board/signer list
                matchedActor=findMatch(actor.getUserId());
            }
        } else {
            // Both are cleared together so a stale matched member cannot outlive an actor id that
            // has been removed.
            actor = null;
            matchedActor=null;
        }
        // A matched board member takes precedence over the bare user object built from the id.
        return matchedActor==null?actor:matchedActor;
    }

    public int getElementsCount() {
        return super.getIntProperty("elements_count");
    }

    public List<SignatureElement> getElements() {
        final List<SignatureElement> elements = new ArrayList();

        // The request targets this signer's id within its object; each returned element is wrapped
        // with only its id and object id, and its other properties are read later through its own
        // getters.
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(this.id);
        req.setObjectId(objectId);
        req.addParam("property", "elements");
        client.sendSyncRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("elements");
                    if (list != null) {
                        for (ResponseData ele : list) {
                            String id = ele.getString("id");
                            SignatureElement element = new SignatureElement();
                            element.setId(id);
                            element.setObjectId(objectId);
                            elements.add(element);
                        }
                    }
                }
            }
        });
        // The list is returned after sendSyncRequest, holding whatever the callback added; a
        // failed response or a missing elements list leaves it empty.
        return elements;
    }
}
