package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One response of the core, parsed from its JSON: the request id and type it answers, a status,
 * the data, and an error code and message when it failed.
 */
public class Response {

    /**
     * PENDING is in progress (an acknowledgement or a subscription that stays open); every other
     * status completes the request. The value is the status code the core reports.
     */
    public enum ResponseStatus {
        PENDING(0), SUCCESS(1), ERROR(2), NOT_FOUND(3), CANCELED(4);

        private final int value;

        ResponseStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ResponseStatus fromValue(int value) {
            for (ResponseStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return ERROR;
        }
    }

    private String requestId;
    private ResponseStatus status = ResponseStatus.ERROR;
    private ResponseData data;
    private int errorCode;
    private String errorMessage;
    private JSONObject object;
    private final String json;

    public Response(String json) {
        this.json = json;
        if (json == null) {
            return;
        }
        try {
            object = new JSONObject(json);
            requestId = object.optString("request_id", null);
            status = ResponseStatus.valueOf(object.optString("status", "ERROR"));
            JSONObject content = object.optJSONObject("data");
            data = content == null ? null : new ResponseData(content);
            errorCode = object.optInt("error_code");
            errorMessage = object.optString("error_message", null);
        } catch (JSONException | IllegalArgumentException e) {
            status = ResponseStatus.ERROR;
            errorMessage = e.getMessage();
        }
    }

    /**
     * The status given apart from the content, as the core's direct result gives it.
     */
    public Response(int status, String content) {
        this(content);
        this.status = ResponseStatus.fromValue(status);
    }

    public String getRequestId() {
        return requestId;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public ResponseStatus getType() {
        return getStatus();
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isCompleted() {
        return status != ResponseStatus.PENDING;
    }

    public boolean isInProgress() {
        return status == ResponseStatus.PENDING;
    }

    public boolean isNotFound() {
        return status == ResponseStatus.NOT_FOUND;
    }

    public boolean isError() {
        return status == ResponseStatus.ERROR;
    }

    public boolean isCanceled() {
        return status == ResponseStatus.CANCELED;
    }

    /**
     * The data, or null when the response has none.
     */
    public ResponseData getData() {
        return data;
    }

    public ResponseData getContent() {
        return getData();
    }

    /**
     * The ids listed under a key of the response: a list of id strings as they are, or, for an
     * object of lists (such as the data of a list response), the "id" of every row in them. Null
     * when the key holds neither.
     */
    public String[] getStringArray(String key) {
        Object value = object == null ? null : object.opt(key);
        List<String> ids = new ArrayList<>();
        if (value instanceof JSONArray) {
            addIds((JSONArray) value, ids);
        } else if (value instanceof JSONObject) {
            JSONObject lists = (JSONObject) value;
            for (Iterator<String> it = lists.keys(); it.hasNext(); ) {
                JSONArray rows = lists.optJSONArray(it.next());
                if (rows != null) {
                    addIds(rows, ids);
                }
            }
        } else {
            return null;
        }
        return ids.toArray(new String[0]);
    }

    private static void addIds(JSONArray rows, List<String> ids) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ids.add(row != null ? row.optString("id") : rows.optString(i));
        }
    }

    /**
     * Releases the parsed content once the response has been handled; it then reads as empty.
     */
    public void close() {
        data = null;
        object = null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return getErrorMessage();
    }

    @Override
    public String toString() {
        return status + " " + json;
    }
}
