package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserCallLog;

import java.util.List;

public interface CallLogInteractor {

    void getCallLogs(ResultCallback<List<UserCallLog>> listResultCallback);

    void updateCallLog(UserCallLog callLog, int duration, String source, String destination, ResultCallback<Void> callback);

    void setCallLogStatus(UserCallLog callLog, int status, ResultCallback<Void> callback);

    void cleanup();

    /**
     * Unlike getCallLogs and getAllCallLogs, this delivers a single UserCallLog rather than a
     * list.
     */
    void createCallLog(CallLogQuery query, ResultCallback<UserCallLog> callback);

    void getAllCallLogs(ResultCallback<List<UserCallLog>> callback);

    /**
     * This has mutable public fields and no constructor. Any field left unset stays 0 for ints or
     * null for Strings.
     */
    class CallLogQuery {
        public int type;
        public int offset;
        public int limit;
        public String key;
        public String value;
        public String title;
        public int total;
        public String subtitle;
    }

    /**
     * Unlike BinderListener, this has no completion callback.
     */
    interface CallLogListener {

        /**
         * Get call log created list
         *
         * @param callLogs List of {@link UserCallLog} created
         */
        void onUserCallLogsCreated(List<UserCallLog> callLogs);

        /**
         * Get call log updated list
         *
         * @param callLogs List of {@link UserCallLog} updated
         */
        void onUserCallLogsUpdated(List<UserCallLog> callLogs);

        /**
         * Get call log deleted list
         *
         * @param callLogs List of {@link UserCallLog} deleted
         */
        void onUserCallLogsDeleted(List<UserCallLog> callLogs);

    }

    /**
     * Add listener for call logs
     * @param user {@link User2}
     * @param listener {@link CallLogListener}
     */
    void attach(User2 user, CallLogListener listener);
}
