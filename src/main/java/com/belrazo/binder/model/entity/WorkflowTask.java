/*
 * Workflow task entity built from stored properties. It reads and caches title, content, card,
 * status and dates on demand, and parses the custom_data JSON for list view, filter and step
 * groups. Its steps are loaded on first need by a synchronous RETRIEVE_LIST request into a TreeSet
 * ordered by step order, then sequence. Nested types wrap the parts: TaskStep caches per-step
 * status, order, assignee, actions and action logs, while StepAction, MandatoryRead, StepGroup and
 * DisplayStatus are parsed from JSON. isMyTurn walks the sorted steps to the first open order and
 * checks its assignees. getMandatoryReadAttachments matches custom_data entries to sorted
 * transaction references for one step.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.isdk.ApiClient.ResponseCallback;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowTask extends EntityBase {
    private static final String TAG = "WorkflowTask";

    /**
     * Button action of a step, parsed from one object of the step's actions JSON array; missing
     * string keys become empty strings through optString.
     */
    public static class StepAction {
        public final String id;
        public final String style;
        public final String text;
        public final String payload;
        public final String feedMsg;
        /**
         * Records whether the JSON had a primary key at all, so an explicit false can be told
         * apart from an absent key.
         */
        private final boolean hasPrimary;
        public final boolean isPrimary;

        private StepAction(String actionId, String style, String buttonText,
                           String payload, String feedMsg, boolean hasPrimary, boolean isPrimary) {
            id = actionId;
            this.style = style;
            text = buttonText;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.hasPrimary = hasPrimary;
            this.isPrimary = isPrimary;
        }

        static StepAction fromJson(JSONObject action) {
            return new StepAction(action.optString("id"),
                    action.optString("style"),
                    action.optString("text"),
                    action.optString("payload"),
                    action.optString("feed_msg"),
                    action.has("primary"),
                    action.optBoolean("primary", false));
        }

        @Override
        public String toString() {
            return "StepAction{" +
                    "mId='" + id + '\'' +
                    ", mText='" + text + '\'' +
                    ", mPayload='" + payload + '\'' +
                    ", mFeedMsg='" + feedMsg + '\'' +
                    ", mIsPrimary=" + isPrimary +
                    '}';
        }
    }

    /**
     * Log entry of a step, looked up by id, exposing its click_btn_id property.
     */
    public static class ActionLog extends EntityBase {
        ActionLog(String itemId, String orgId) {
            super(itemId, orgId);
        }

        public String getClickButtonId() {
            return super.getStringProperty("click_btn_id");
        }
    }

    /**
     * Step entity whose fields cache property reads: -1 means not read yet for sequence, order and
     * status. The action and log lists are filled on first use.
     */
    public static class TaskStep extends EntityBase {
        private long sequence = -1;
        private int order = -1;
        private Member assignee;
        private int status = -1;
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public TaskStep(String itemId, String objectId) {
            super(itemId, objectId);
        }

        private static boolean isStatusCompleted(int status) {
            // Status 20 and above counts as completed, and getStatus stops rereading once that is
            // reached.
            return (status >= 20);
        }

        public int getStatus() {
            // Rereads while the cached status is unset or below 20, so an open step picks up
            // changes. For example, a cached 10 is reread, while a cached 20 is returned as is.
            if (status < 0 || !isStatusCompleted(status)) {
                status = getIntProperty("status");
            }
            return status;
        }

        public long getSequence() {
            // A stored sequence of -1 matches the sentinel and is reread on each call.
            if (sequence == -1) {
                sequence = getLongProperty("sequence");
            }
            return sequence;
        }

        public boolean hasActionLogs() {
            // Checks the cached list first to skip a property read; otherwise getActionLogs loads
            // and caches the logs.
            return !actionLogs.isEmpty() || !getActionLogs().isEmpty();
        }

        public boolean isCompleted() {
            return isStatusCompleted(getStatus());
        }

        public boolean isOptional() {
            return getBooleanProperty("is_optional");
        }

        public List<ActionLog> getActionLogs() {
            // Logs are built only while the cache is empty, so a step without logs rereads
            // action_logs on every call.
            if (actionLogs.isEmpty()) {
                List<String> actionLogIds = getStringListProperty("action_logs");
                if (actionLogIds != null && !actionLogIds.isEmpty()) {
                    for (String actionLogId : actionLogIds) {
                        actionLogs.add(new ActionLog(objectId, actionLogId));
                    }
                }
            }
            // Returns a copy, so callers cannot change the cache.
            return new ArrayList<>(actionLogs);
        }

        public List<StepAction> getActions() {
            // Parsing happens only while the cache is empty. A bad element stops the loop, and the
            // actions parsed before it stay cached and are returned on later calls.
            if (actions.isEmpty()) {
                String strActions = getStringProperty("actions");
                if (!TextUtils.isEmpty(strActions)) {
                    try {
                        JSONArray jsonArray = new JSONArray(strActions);
                        for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                            JSONObject action = jsonArray.getJSONObject(i);
                            actions.add(StepAction.fromJson(action));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Malformed actions={}", strActions);
                    }
                }
            }
            return new ArrayList<>(actions);
        }

        public Member getAssignee() {
            // The assignee is created once from the assignee id and kept; with no id it stays null
            // and the property is reread on the next call.
            if (assignee == null) {
                String strId = getStringProperty("assignee");
                if (!TextUtils.isEmpty(strId)) {
                    assignee = new Member(objectId, strId);
                }
            }
            return assignee;
        }

        public int getOrder() {
            if (order == -1) {
                try {
                    // Missing or non-integer text such as "1.5" makes parseInt throw, giving order
                    // 0, which sorts before positive orders. A parsed -1 equals the sentinel and
                    // is reparsed on each call.
                    order = Integer.parseInt(getStringProperty("order_number"));
                } catch (NumberFormatException e) {
                    order = 0;
                }
            }
            return order;
        }
    }

    /**
     * Attachment that must be read, with the step sequences it applies to; steps is null when the
     * JSON had no steps array, and then the attachment shows in every step.
     */
    public static class MandatoryRead {
        public final ReferencingFile attachment;
        private final long[] steps;
        public final String readButtonLabel;
        public final String readDisclaimer;
        public final boolean readUntilLastPage;

        private MandatoryRead(ReferencingFile attachment, long[] steps,
                              String readButtonLabel, String readDisclaimer, boolean readUntilLastPage) {
            this.attachment = attachment;
            this.steps = steps;
            this.readButtonLabel = readButtonLabel;
            this.readDisclaimer = readDisclaimer;
            this.readUntilLastPage = readUntilLastPage;
        }

        static MandatoryRead fromJson(ReferencingFile attachment, JSONObject read) {
            long[] steps = null;
            JSONArray stepIds = read.optJSONArray("steps");
            if (stepIds != null) {
                steps = new long[stepIds.length()];
                for (int i = 0; i < stepIds.length(); ++i) {
                    // A non-numeric entry becomes -1.
                    steps[i] = stepIds.optLong(i, -1);
                }
            }
            return new MandatoryRead(attachment, steps,
                    read.optString("read_button_label"),
                    read.optString("read_disclaimer"),
                    read.optBoolean("read_until_last_page"));
        }
    }

    /**
     * Group of steps sharing an order number, with how many of its assignees are required.
     */
    public static class StepGroup {
        private final int order;
        private final int requiredAssignees;
        private final String groupName;

        private StepGroup(int order, int requiredAssignees, String groupName) {
            this.order = order;
            this.requiredAssignees = requiredAssignees;
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOrder() {
            return order;
        }

        public int getRequiredAssignees() {
            return requiredAssignees;
        }

        static StepGroup fromJson(JSONObject jsonObject, List<TaskStep> steps) {
            int order = jsonObject.optInt("order_number");
            // An explicit req_assignees wins, even when it is 0.
            if (jsonObject.has("req_assignees")) {
                return new StepGroup(order, jsonObject.optInt("req_assignees"), jsonObject.optString
                        ("group_name"));
            }
            //without "req_assignees", all steps with the same order are required
            int count = 0;
            // Example: group order 2 with steps of orders 1, 2, 2 and 3 gives 2 required
            // assignees. An empty step list gives 0.
            for (TaskStep step : steps) {
                if (step.getOrder() == order) {
                    count++;
                }
            }
            return new StepGroup(order, count, jsonObject.optString("group_name"));
        }

    }

    public static class DisplayStatus {
        public final String text;
        public final String style;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            this.text = text;
            this.style = style;
        }

        /**
         * Missing text or style keys become empty strings; a nested customized_style object, when
         * present, is parsed too.
         */
        static DisplayStatus fromJson(JSONObject status) {
            JSONObject customizedStyle = status.optJSONObject("customized_style");
            CustomizedStyle style = customizedStyle == null ? null : CustomizedStyle.fromJson(
                    customizedStyle);
            return new DisplayStatus(status.optString("text"),
                    status.optString("style"),
                    style);
        }
    }

    public static class CustomizedStyle {
        //the colors are not stored.
        CustomizedStyle(String textColor, String backgroundColor) {

        }

        static CustomizedStyle fromJson(JSONObject status) {
            return new CustomizedStyle(status.optString("text_color"),
                    status.optString("background_color"));
        }
    }


    private Member creator;
    private String title;
    private String subTitle;
    private String content;
    private String card;
    private String listView;//deserialized from custom_data
    private String callbackUrl;//deserialized from callback_url
    private boolean customDataParsed;//if custom data is parsed.
    private ArrayMap<String,String> filter;//deserialized from custom_data's "filter" property.

    /**
     * Orders steps by order number, then sequence. The TreeSet below uses this for equality, so
     * two steps with the same order and sequence keep only the first one added. Each comparison
     * may trigger property reads through getOrder and getSequence.
     */
    private final Comparator<TaskStep> stepComparator = new Comparator<TaskStep>() {
        @Override
        public int compare(TaskStep o1, TaskStep o2) {
            int order1 = o1.getOrder();
            int order2 = o2.getOrder();
            if (order1 < order2) return -1;
            if (order1 > order2) return 1;
            return Long.compare(o1.getSequence(), o2.getSequence());
        }
    };

    /**
     * Ascending reference sequence, used to sort transaction references.
     */
    private final Comparator<ReferencingFile> actionComparator = new Comparator<ReferencingFile>() {
        @Override
        public int compare(ReferencingFile o1, ReferencingFile o2) {
            return Long.compare(o1.getSequence(), o2.getSequence());
        }
    };

    private final TreeSet<TaskStep> steps = new TreeSet<>(stepComparator);
    /**
     * Cached values, where 0 means not read yet.
     */
    private long expirationDate = 0;
    private long stepTimeout = 0;
    private long createdTime = 0;
    private int status = 0;
    private ArrayList<StepGroup> stepGroups = new ArrayList<>();

    public static WorkflowTask create(String id, String objectId) {
        return new WorkflowTask(id, objectId);
    }

    public WorkflowTask() {
    }

    public WorkflowTask(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Status 30 and above counts as started; getStatus caches the status from then on, and
     * isStarted uses the same bound.
     */
    private static boolean isStartedStatus(int status) {
        return status >= 30;
    }

    public String getCallbackUrl(){
        // Reread while empty and cached once non-empty; getCard, getContent, getTitle and
        // getSubTitle follow the same rule.
        if(TextUtils.isEmpty(callbackUrl)){
            callbackUrl = getStringProperty("callback_url");
        }
        return callbackUrl;
    }


    private void parseCustomData() {
        // The flag is set before reading, so empty or malformed custom_data is not parsed again.
        // listView, filter and stepGroups keep whatever was set before any failure.
        customDataParsed = true;
        String customData = getStringProperty("custom_data");
        if (TextUtils.isEmpty(customData)) {
            return;
        }
        try {
            JSONObject customDataObject = new JSONObject(customData);
            listView = customDataObject.optString("listview");

            JSONObject filterObj = customDataObject.optJSONObject("filter");
            if(filterObj!= null){
                JSONArray keyset = filterObj.names();
                // names() returns null for an object with no keys, which gives an empty map rather
                // than null here.
                int sz = keyset == null ? 0 : keyset.length();
                filter = new ArrayMap<>(sz);
                for(int i = 0;i<sz;++i){
                    String key = keyset.optString(i);
                    if(TextUtils.isEmpty(key)){
                        continue;
                    }
                    filter.put(key,filterObj.optString(key));
                }
            }
            JSONArray steps_groups = customDataObject.optJSONArray("steps_groups");
            if (steps_groups != null) {
                int n = steps_groups.length();
                // Loading steps here may send the synchronous steps request, since
                // StepGroup.fromJson counts steps by order.
                stepGroups = new ArrayList<>(n);
                List<TaskStep> steps = getSteps();
                for (int i = 0; i < n; ++i) {
                    StepGroup group = StepGroup.fromJson(steps_groups.getJSONObject(i), steps);
                    stepGroups.add(group);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed custom_data={}", customData);
        }
    }

    public String getListView() {
        if (!customDataParsed) {
            //parse custom data if not yet.
            parseCustomData();
        }
        // An empty string when the listview key is missing; null when custom_data is empty or not
        // a JSON object.
        return listView;
    }

    public final String getCard() {
        if (TextUtils.isEmpty(card)) {
            card = getStringProperty("card");
        }
        return card;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getStringProperty("content");
        }
        return content;
    }

    public final Member getCreator() {
        if (creator == null) {
            String strId = super.getStringProperty("creator");
            if (!TextUtils.isEmpty(strId)) {
                creator = new Member(objectId, strId);
            }
        }
        return creator;
    }

    public final DisplayStatus getDisplayStatus() {
        // Parsed on every call, not cached; null for an empty or malformed value.
        String strStatus = super.getStringProperty("display_status");
        if (!TextUtils.isEmpty(strStatus)) {
            try {
                return DisplayStatus.fromJson(new JSONObject(strStatus));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", strStatus);
                return null;
            }
        }
        return null;
    }

    public final long getExpirationDate() {
        // Rereads while the cached date is 0 or negative.
        if (expirationDate <= 0) {
            expirationDate = getLongProperty("expiration_date");
        }
        return expirationDate;
    }

    public Map<String,String> getFilter(){
        if (!customDataParsed) {
            //parse custom data if not yet.
            parseCustomData();
        }
        // Null when custom_data has no filter object; otherwise a map of the filter's non-empty
        // keys to their string values.
        return filter;
    }

    public final List<MandatoryRead> getMandatoryReadAttachments(TaskStep step, StepAction action) {
        // Collections.emptyList is immutable, so callers must not add to the result of an early
        // return.
        List<MandatoryRead> attachments = Collections.emptyList();
        // Skipped only for an action whose JSON set primary to false. Actions without the key, or
        // with primary true, look up attachments; for example, an action with primary false
        // returns the empty list at once.
        if (!(action.hasPrimary && !action.isPrimary)) {
            List<ReferencingFile> actions = getTransactionReferences();
            if (CollectionUtils.isEmpty(actions)) {
                return attachments;
            }

            String customData = getStringProperty("custom_data");
            if (TextUtils.isEmpty(customData)) {
                return attachments;
            }
            try {
                JSONObject customDataObject = new JSONObject(customData);
                JSONArray mandatoryReadList = customDataObject.optJSONArray("mandatory_read_attachments");
                if (mandatoryReadList != null) {
                    int n = mandatoryReadList.length();
                    attachments = new ArrayList<>(n);
                    for (int i = 0; i < n; ++i) {
                        JSONObject mandatoryReadItem = mandatoryReadList.optJSONObject(i);
                        if(mandatoryReadItem == null){
                            continue;
                        }
                        //find item by id
                        long referenceId = mandatoryReadItem.optLong("id");
                        ReferencingFile refFile = null;
                        for(ReferencingFile file:actions){
                            if(file.getSequence() == referenceId){
                                refFile = file;
                                break;
                            }
                        }
                        if(refFile == null){
                            continue;
                        }
                        MandatoryRead attachment = MandatoryRead.fromJson(refFile,mandatoryReadItem);
                        //When attachment is specified to be readable in multiple steps,
                        //we must display the attachment in all these steps.
                        boolean addAttachment = false;
                        if(attachment.steps == null){
                            //no steps specified.
                            addAttachment = true;
                        }else {
                            // Example: steps [3, 7] with this step's sequence 7 adds the
                            // attachment, while sequence 5 skips it.
                            long theStepId = step.getSequence();
                            for (long aStep : attachment.steps) {
                                if (aStep == theStepId) {
                                    addAttachment = true;
                                    break;
                                }
                            }
                        }
                        if(addAttachment){
                            attachments.add(attachment);
                        }
                    }
                }
            } catch (Exception e) {
                // Entries added before the failure are still returned.
                Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}", customData);
            }
        }

        return attachments;
    }

    public final List<ReferencingFile> getTransactionReferences() {
        List<ReferencingFile> attachments = new ArrayList<>();
        ArrayList<String> references = super.getStringListProperty("transaction_references");
        if (references != null) {
            for (String ref : references) {
                // Only files whose original is not deleted and that resolve to at least one
                // reference are kept.
                ReferencingFile file = new ReferencingFile(objectId, ref);
                List<EntityBase> refs = file.retrieveReferences();
                if (!file.isOriginalFileDeleted() && refs != null && !refs.isEmpty()) {
                    attachments.add(file);
                }
            }
        }
        //sort by sequence
        Collections.sort(attachments,actionComparator);
        return attachments;
    }

    public final long getSequence() {
        return super.getLongProperty("sequence");
    }

    public final String getTitle() {
        if (TextUtils.isEmpty(title)) {
            title = getStringProperty("title");
        }
        return title;
    }

    public int getStatus() {
        // Until the status reaches 30 it is reread on each call; from then on the cached value is
        // returned without reading.
        if (!isStartedStatus(status)) {
            //get latest status.
            status = getIntProperty("status");
        }
        return status;
    }

    public List<StepGroup> getStepGroups() {
        if (!customDataParsed) {
            parseCustomData();
        }
        // A copy of the parsed groups, empty when custom_data has no steps_groups.
        return new ArrayList<>(stepGroups);
    }

    public long getStepTimeout() {
        if(stepTimeout == 0){
            // The stored value is clamped: 0 becomes 30000, below 10000 becomes 10000, and above
            // 180000 becomes 180000. For example, 5000 gives 10000 and 60000 stays. The result is
            // never 0, so the property is read only once.
            long to = getIntProperty("step_timeout");
            stepTimeout = to;
            if (stepTimeout == 0) {
                to = 30000;
            } else if(to < 10000){
                to = 10000;
            } else if(to > 180000) {
                to = 180000;
            }
            stepTimeout = to;
        }
        return stepTimeout;
    }

    public final List<TaskStep> getSteps() {
        // Steps are requested only while the set is empty. A failed, data-less or empty response
        // leaves the set empty, so the next call retries.
        if (CollectionUtils.isEmpty(steps)) {
            String requestId = UUID.randomUUID().toString();
            Request getSteps = new Request("RETRIEVE_LIST");
            getSteps.setRequestId(requestId);
            getSteps.setId(id);
            getSteps.setTargetId(objectId);
            getSteps.addParam("property", "steps");
            client.sendSyncRequest(getSteps, new ResponseCallback() {
                @Override
                public void onResponse(Response response, String requestId) {
                    if (!response.isSuccess()) {
                        Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}", response.getErrorCode(), response.getErrorMessage());
                        return;
                    }
                    ResponseData data = response.getData();
                    if (data == null) {
                        Log.w(TAG, "retrieve steps, empty data, resp={}", response);
                        return;
                    }
                    List<ResponseData> stepObjs = data.getDataList("steps");
                    if (CollectionUtils.isEmpty(stepObjs)) {
                        Log.w(TAG, "retrieve steps, empty steps, resp={}", response);
                        return;
                    }
                    // Clears the set before filling, then adds one TaskStep per returned id, which
                    // the comparator keeps sorted by order and sequence.
                    steps.clear();
                    for (ResponseData obj : stepObjs) {
                        String id = obj.getString("id");
                        steps.add(new TaskStep(objectId, id));
                    }
                }
            });
        }
        // Returns a sorted copy.
        return new ArrayList<>(steps);
    }

    public final String getSubTitle() {
        if (TextUtils.isEmpty(subTitle)) {
            subTitle = getStringProperty("sub_title");
        }
        return subTitle;
    }

    public String getSubtitle() {
        return getSubTitle();
    }

    public int getViewHeight() {
        // The listview check comes first, so a task with both a listview and a card gets 300;
        // isMyTurn treats 100 as the generic view.
        if (!TextUtils.isEmpty(getListView())) {
            //listview = 300
            return 300;
        }
        if(TextUtils.isEmpty(getCard())){
            //generic view = 100
            return 100;
        }
        //card view = 200
        return 200;
    }

    public final boolean isMyTurn() {
        // Only a task whose status is exactly 10 can be the user's turn.
        if (getStatus() != 10) {
            return false;
        }
        Collection<WorkflowTask.TaskStep> steps = this.getSteps();
        Integer currentOrder = null;
        for (WorkflowTask.TaskStep step : steps) {
            // Evaluated as (generic view and has action logs) or completed. Completed steps are
            // always skipped, and in the generic view a step with any action log is skipped too.
            if (getViewHeight() == 100 && step.hasActionLogs() || step.isCompleted()) {
                continue;
            }
            int order = step.getOrder();
            // Steps arrive sorted by order, so the first open step fixes the current order, and
            // any later, higher order ends the search. Example: orders 1 (completed), 2 (other
            // user), 2 (me) give true; with me only at order 3 the result is false.
            if (currentOrder == null) {
                currentOrder = order;
            } else if (order > currentOrder) {
                return false;
            }
            User2 assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                return true;
            }
        }
        return false;
    }

    public boolean isStarted(){
        return getStatus() >= 30;
    }

    public long getCreatedTime(){
        if(createdTime == 0){
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    public long getUpdatedTime(){
        return super.getLongProperty("updated_time");
    }

    public String getBinderId(){
        // The binder id is the object id this task belongs to.
        return objectId;
    }

    public int getType() {
        return getIntProperty("type");
    }

    public boolean isCompleted() {
        return getBooleanProperty("is_completed");
    }

    public boolean isTransaction() {
        return getBooleanProperty("is_transaction");
    }
}
