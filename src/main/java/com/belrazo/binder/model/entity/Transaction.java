/*
 * Task entity for a transaction inside a user binder, tying workflow task data to the binder that
 * owns it. It parses the JSON list view into display strings once and caches them, derives unread
 * count, activity, tags and binder id from the binder, and submits a step by sending the id of
 * that step's primary action. Equality adds the binder's board id to the task's own equality, and
 * hashCode mixes in the same id so the two stay consistent.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.util.Log;

import java.util.Map;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Transaction extends WorkflowTask {

    private final String tag = Transaction.class.getSimpleName();

    /**
     * Keys dropped from the list view, compared case-insensitively, so a key spelled "ID" is
     * excluded as well.
     */
    private static final String[] EXCLUDED_KEYS = {"id", "amount_color"};
    /**
     * Owning binder, fixed at creation; several getters delegate to it and equality depends on its
     * board id.
     */
    private final UserBinder binder;

    // Cached list view
    private String[] listViewValues;

    private Transaction(String innerBoardId, String transactionId, UserBinder binder) {
        super(innerBoardId, transactionId);
        this.binder = binder;
    }

    /**
     * The task is keyed by the binder's inner board id, while equality and getBinderId use the
     * binder's board id.
     */
    static Transaction create(UserBinder binder, String id) {
        return new Transaction(binder.getInnerBoardId(), id, binder);
    }

    public String[] getListViewValues() {
        // Parsing happens once; after a parse failure the field stays null, so each later call
        // parses again and a malformed list view keeps returning null.
        if (listViewValues == null) {
            try {
                //parse the list view values
                LinkedList<String> listViewList = new LinkedList<>();
                // Expects a JSON array of objects; for example
                // [{"id":"7","name":"Rent","amount":"5"}] yields ["Rent","5"], in the order the
                // object's keys iterate.
                JSONArray listViewArray = new JSONArray(getListView());
                for (int i = 0; i < listViewArray.length(); ++i) {
                    JSONObject jObj = listViewArray.getJSONObject(i);
                    Iterator<String> iter = jObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        //exclude some keys like "id",
                        boolean isExcluded = false;
                        for(String excludedKey : EXCLUDED_KEYS) {
                            if(excludedKey.equalsIgnoreCase(key)) {
                                isExcluded = true;
                                break;
                            }
                        }

                        if (!isExcluded) {
                            // Values of any type are turned into strings, so numbers and nested
                            // objects end up as their JSON text.
                            listViewList.add(jObj.get(key).toString());
                        }
                    }
                }

                // Assigned only after every entry has parsed, so a failure midway leaves no
                // partial cache.
                listViewValues = listViewList.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(tag, "Malformed listview, {}", getListView());
            }
        }

        return listViewValues;
    }

    /**
     * Taken from the binder, which reports 0 whenever the binder is inactive.
     */
    public int getUnreadCount() {
        return binder.getUnreadFeedCount();
    }

    public UserBinder getBinder() {
        return binder;
    }

    /**
     * True when the binder was last accessed after the task's creation time.
     */
    public boolean isAccessedSinceCreated() {
        return (binder.getAccessedTime() > getCreatedTime());
    }

    public void submitStep(final TaskStep step, final ResultCallback<Void> callback) {
        // Get the primary button
        String btnId = null;
        // Only the first action flagged primary is used; later primary actions are ignored.
        for (StepAction action : step.getActions()) {
            if (action.isPrimary) {
                btnId = action.id;
                break;
            }
        }

        // A step with no primary action, or whose primary action has an empty id, fails through
        // the callback with code -1 and sends nothing.
        if (TextUtils.isEmpty(btnId)) {
            Log.w(tag, "Malformed step, {}" + step);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
            }
            return;
        }

        Request req = new Request("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.setId(id);
        req.addParam("step_id", step.getId());
        req.addParam("btn_id", btnId);
        Log.d(tag, "submit step, req={}", req);

        // The outcome arrives in the response callback; with a null callback both success and
        // error are dropped.
        client.sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(Response resp, String reqId) {
                Log.d(tag, "submit step, resp={}", resp);
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    // Success
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match, so other task types never equal a transaction even when their ids
        // match.
        if (o == null || Transaction.class != o.getClass()) {
            return false;
        }

        // Task-level equality first, then the binder's board id, so equal task data in two
        // different binders compares unequal.
        if (!super.equals(o)) {
            return false;
        }

        Transaction that = (Transaction) o;
        return binder.getBoardId().equals(that.binder.getBoardId());
    }

    @Override
    public int hashCode() {
        // Uses the same board id that equals compares, so equal transactions get equal hashes.
        return Objects.hash(super.hashCode(), binder.getBoardId());
    }

    @Override
    public final String getBinderId() {
        return binder.getBoardId();
    }

    @Override
    public int getViewHeight() {
        return 300;
    }

    /**
     * A transaction stays active while its binder is not inactive.
     */
    public boolean isActive() {
        return !binder.isInactive();
    }

    /**
     * The binder's tags as name to value.
     */
    public Map<String, String> getTagMap() {
        // Built fresh on each call from the binder's tags; when two tags share a name, the later
        // one's value wins.
        Map<String, String> tags = new HashMap<>();
        for (Tag tag : binder.getTags()) {
            tags.put(tag.getName(), tag.getValue());
        }
        return tags;
    }
}
