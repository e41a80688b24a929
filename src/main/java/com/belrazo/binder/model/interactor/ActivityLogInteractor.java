package com.belrazo.binder.model.interactor;

/**
 * Posts user activity records (audit) to the server.
 */
public interface ActivityLogInteractor {

    void postActivityLog(String userId, String actionGroupId, String actionTypeId, String ipAddress, String binderId,
            String myMessage, ResultCallback<Void> callback);

    void cleanup();
}
