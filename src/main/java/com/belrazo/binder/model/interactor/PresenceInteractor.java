/*
 * Declares presence lookup, publishing, scheduling and change listening, and defines the value
 * types that carry a user's presence. PresenceData keeps the raw status and times and takes its
 * title, index and message from a JSON details string through PresenceDetails.parse, and
 * PresenceDetails can write those fields back with toJson.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {

    void getPresences(Collection<String> userIds, final ResultCallback<List<PresenceData>> callback);

    void setPresence(int presence, String title, String message, ResultCallback<Void> callback);

    void scheduleStatus(long start, long end, int presence, String title, ResultCallback<Void> callback);

    void addListener(PresenceListener listener);

    void removeListener(PresenceListener listener);

    void cleanup();

    interface PresenceListener {
        void onPresenceChanged(List<PresenceData> presenceDataList);
    }

    @SuppressWarnings("WeakerAccess")
    final class PresenceData {
        public final String userId;
        public final int status;
        public final String title;
        public final String message;
        public final int index;
        public final long startTime;
        public final long endTime;
        public final boolean customized;

        /**
         * begin and end become startTime and endTime. Details may be null, empty or malformed; the
         * title and message are then empty and the index is -1.
         */
        public PresenceData(String userId, int status, long begin, long end, String details, boolean customized) {
            this.userId = userId;
            this.status = status;
            this.startTime = begin;
            this.endTime = end;
            PresenceDetails det = PresenceDetails.parse(details);
            this.title = det.title;
            this.index = det.defaultIndex;
            this.message = det.message;
            this.customized = customized;
        }

        public boolean isBusy() {
            return status == 400;
        }

        @Override
        public String toString() {
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + customized +
                    '}';
        }
    }

    @SuppressWarnings("WeakerAccess")
    final class PresenceDetails {
        public final String title;
        public final int defaultIndex;
        public final String message;

        /**
         * A null title becomes empty, and the message is kept only when defaultIndex is negative.
         * For example, index 2 with message hi gives an empty message, while index -1 with hi
         * keeps it.
         */
        PresenceDetails(String title, int defaultIndex, String message) {
            this.title = title == null ? "" : title;
            this.defaultIndex = defaultIndex;
            this.message = defaultIndex >= 0 || message == null ? "" : message;
        }

        /**
         * Returns a value for any input: an empty string or a JSON failure gives an empty title,
         * index -1 and an empty message. A missing title or msg key reads as empty through
         * optString, a missing DefaultIndex gives -1, and a DefaultIndex that cannot be read as an
         * int throws inside the try and takes the same fallback.
         */
        public static PresenceDetails parse(String details) {
            if (!TextUtils.isEmpty(details)) {
                try {
                    JSONObject json = new JSONObject(details);
                    String title = json.optString("title");
                    int index = json.has("DefaultIndex") ? json.getInt("DefaultIndex") : -1;
                    String msg = json.optString("msg");
                    return new PresenceDetails(title, index, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new PresenceDetails("", -1, "");
        }

        /**
         * Writes only the fields that carry a value: an empty title or message is omitted, and so
         * is an index below zero. parse therefore reads the result back to the same values, except
         * that any negative index comes back as -1.
         */
        String toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(title)) {
                    json.put("title", title);
                }
                if (defaultIndex >= 0) {
                    json.put("DefaultIndex", defaultIndex);
                }
                if (!TextUtils.isEmpty(message)) {
                    json.put("msg", message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
