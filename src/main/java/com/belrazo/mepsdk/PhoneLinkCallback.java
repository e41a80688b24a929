/*
 * Phone-number counterpart of the email link callback. After the account-status lookup, it removes
 * a stored account whose status is LOGGED_OUT and resumes through PhoneLinkLogoutListener.
 * Otherwise, or when the lookup fails, it logs in at once via linkWithPhoneInternal.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

final class PhoneLinkCallback implements ResultCallback<AccountEntity> {
    /**
     * Package-visible so PhoneLinkLogoutListener can pass the same values to the login after the
     * removal.
     */
    final String phoneNumber;
    final String password;
    final String verificationCode;
    final boolean forceLink;
    final ApiCallback callback;

    PhoneLinkCallback(String phoneNumber, String password, String verificationCode,
                      boolean forceLink, ApiCallback callback)
    {
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.verificationCode = verificationCode;
        this.forceLink = forceLink;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity accountEntity)
    {
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", accountEntity, accountEntity != null ?
                accountEntity.getStatus() : null);
        if (accountEntity != null && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().removeAccount(accountEntity, new PhoneLinkLogoutListener(this));
        } else {
            MepClientInternal.linkWithPhoneInternal(phoneNumber, password, verificationCode, forceLink, callback);
        }
    }

    /**
     * Unlike the email variant this logs nothing; a failed lookup simply goes on to log in with
     * the same arguments.
     */
    @Override
    public void onError(int errorCode, String errorMsg)
    {
        MepClientInternal.linkWithPhoneInternal(phoneNumber, password, verificationCode, forceLink, callback);
    }
}
