/*
 * Contract for listing boards shared with a user: initialize with a client and user, then call
 * fetchSharedBinders2.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.ApiClient;

import java.util.List;

public interface SharedBoardInteractor {

    void initialize(ApiClient sdkClient, User2 binder);

    void cleanup();

    void fetchSharedBinders2(final ResultCallback<List<UserBinder>> callback);

}
