package com.belrazo.binder.ui.call;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the org members a phone number belongs to (a call's peer known only by its number).
 */
public class CallContactSearch {
    private static final CallContactSearch INSTANCE = new CallContactSearch();

    public static CallContactSearch getInstance() {
        return INSTANCE;
    }

    /**
     * An empty list when nobody in the org has the number.
     */
    public void searchContacts(String phoneNumber, final ResultCallback<List<OrgUser>> callback) {
        new OrgMemberInteractor().fetchByKey(phoneNumber, new ResultCallback<OrgUser>() {
            @Override
            public void onCompleted(OrgUser user) {
                callback.onCompleted(user == null ? Collections.<OrgUser>emptyList() : new ArrayList<>(Collections.singletonList(user)));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }
}
