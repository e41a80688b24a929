/*
 * Implements the account operations by building a named Request with a fresh random request id and
 * handing it to the ApiClient from SessionManager. Logout, decline, delete and add are sent
 * asynchronously and report through an optional callback, either completion or the response's
 * error code and message. Listing is synchronous, and both lookups reuse it, so each lookup costs
 * one full LIST_ACCOUNT round trip.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountInteractorImpl implements AccountInteractor {
    /**
     * The account must be non-null, since its object id is read unconditionally. A null callback
     * is allowed; the outcome is then dropped.
     */
    @Override
    public void logoutAccount(AccountEntity account, boolean keepDeviceToken, ResultCallback<Void> callback) {
        Log.d("AccountListInteractor", "logoutAccount: ");
        Request request = new Request("LOGOUT_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.addParam("account_id", account.getObjectId());
        request.addParam("keep_device_token", keepDeviceToken);
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Either id may be null or empty, and its param is then left out, so passing neither sends a
     * DECLINE_MEET_BY_ACCOUNT request with no ids.
     */
    @Override
    public void declineMeet(String accountId, String boardId, ResultCallback<Void> callback) {
        Log.d("AccountListInteractor", "declineMeet: ");
        Request request = new Request("DECLINE_MEET_BY_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        if (!TextUtils.isEmpty(boardId)) {
            request.addParam("board_id", boardId);
        }
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns the first listed account whose user id equals contactId, or null when contactId is
     * null or empty or nothing matches. TextUtils.equals makes the match exact and case-sensitive.
     */
    @Override
    public AccountEntity findAccountByUserId(String contactId) {
        if (!TextUtils.isEmpty(contactId)) {
            List<AccountEntity> accountEntities = listAccounts();
            for (AccountEntity accountEntity : accountEntities) {
                if (TextUtils.equals(contactId, accountEntity.getUserId())) {
                    return accountEntity;
                }
            }
        }
        return null;
    }

    /**
     * Blocks on the synchronous request and builds one AccountEntity per entry of the accounts
     * list, using only its id. A null or unsuccessful response, missing data or a missing list
     * each yield an empty list rather than null, so callers can iterate without checks.
     */
    @Override
    public List<AccountEntity> listAccounts() {
        Log.d("AccountListInteractor", "retrieve: ");
        // The capacity of 2 is only a sizing hint; the list grows for any number of accounts.
        List<AccountEntity> list = new ArrayList<>(2);
        Request request = new Request("LIST_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        // The synchronous send returns the completed response.
        Response response = SessionManager.getApiClient().sendSyncRequest(request, null);
        if (response != null && response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> accountDataList = data.getList("accounts");
                if (accountDataList != null) {
                    for (ResponseData accountData : accountDataList) {
                        String accountId = accountData.getString("id");
                        AccountEntity accountEntity = new AccountEntity(accountId);
                        list.add(accountEntity);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Uses the same linear scan as findAccountByUserId but matches on the object id; returns null
     * for an empty id or no match.
     */
    @Override
    public AccountEntity findAccountById(String accountId) {
        if (!TextUtils.isEmpty(accountId)) {
            List<AccountEntity> accountEntities = listAccounts();
            for (AccountEntity accountEntity : accountEntities) {
                if (TextUtils.equals(accountId, accountEntity.getObjectId())) {
                    return accountEntity;
                }
            }
        }
        return null;
    }

    /**
     * A null account is logged and ignored without calling the callback, so the caller gets no
     * outcome in that case.
     */
    @Override
    public void deleteAccount(AccountEntity accountEntity, ResultCallback<Void> callback) {
        Log.d("AccountListInteractor", "deleteAccount: ");
        if (accountEntity == null) {
            Log.w("AccountListInteractor", "deleteAccount: invalid account!");
            return;
        }
        Request request = new Request("DELETE_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.addParam("account_id", accountEntity.getObjectId());
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Only non-empty fields of info are sent, and the reserved field goes under the password key;
     * info itself must be non-null because its fields are read directly. On success the new entity
     * is built from the account_id in the response data.
     */
    @Override
    public void addAccount(AccountEntity.AccountInfo info, ResultCallback<AccountEntity> callback) {
        Log.d("AccountListInteractor", "addAccount: info={}", info);
        Request request = new Request("ADD_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        if (!TextUtils.isEmpty(info.domain)) {
            request.addParam("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.email)) {
            request.addParam("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            request.addParam("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.reserved)) {
            request.addParam("password", info.reserved);
        }
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    String accountId = data.getString("account_id");
                    if (null != callback) {
                        AccountEntity entity = new AccountEntity(accountId);
                        callback.onCompleted(entity);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
