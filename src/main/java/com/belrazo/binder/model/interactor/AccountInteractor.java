/*
 * Declares the account operations: logout, meet decline, deletion and addition report through a
 * ResultCallback, while lookup and listing return their result directly to the caller.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AccountEntity;

import java.util.List;

public interface AccountInteractor {

    void logoutAccount(AccountEntity accountEntity, boolean keepDeviceToken, ResultCallback<Void> callback);

    void declineMeet(String accountId, String boardId, ResultCallback<Void> callback);

    AccountEntity findAccountByUserId(String userId);

    List<AccountEntity> listAccounts();

    AccountEntity findAccountById(String accountId);

    void deleteAccount(AccountEntity account, ResultCallback<Void> callback);

    void addAccount(AccountEntity.AccountInfo info, ResultCallback<AccountEntity> callback);
}
