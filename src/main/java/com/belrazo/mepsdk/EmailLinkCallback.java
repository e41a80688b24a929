/*
 * Carries an email link request across an asynchronous account-status lookup. If the lookup
 * returns a stored account whose status is LOGGED_OUT, it removes that account and resumes the
 * login through EmailLinkLogoutListener. In every other outcome, including a failed lookup, it
 * logs in at once via linkWithEmailInternal.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

final class EmailLinkCallback implements ResultCallback<AccountEntity> {
    /**
     * Package-visible so EmailLinkLogoutListener can replay the same arguments once the account
     * has been removed.
     */
    final String email;
    final String password;
    final String verificationCode;
    final boolean forceLink;
    final ApiCallback callback;

    EmailLinkCallback(String email, String password, String verificationCode, boolean forceLink,
                      ApiCallback callback)
    {
        this.email = email;
        this.password = password;
        this.verificationCode = verificationCode;
        this.forceLink = forceLink;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity accountEntity)
    {
        Log.d("MEPClientInternal", "linkWithEmail(), account={}, state={}", accountEntity, accountEntity != null ?
                accountEntity.getStatus() : null);
        // A null account, or any status other than LOGGED_OUT, skips the removal, so the lookup
        // result never blocks the login.
        if (accountEntity != null && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().removeAccount(accountEntity, new EmailLinkLogoutListener(this));
        } else {
            MepClientInternal.linkWithEmailInternal(email, password, verificationCode, forceLink, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg)
    {
        Log.d("MEPClientInternal", "linkWithEmail(), account lookup failed, code={}, msg={}", errorCode, errorMsg);
        MepClientInternal.linkWithEmailInternal(email, password, verificationCode, forceLink, callback);
    }
}
