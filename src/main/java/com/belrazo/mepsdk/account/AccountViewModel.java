/*
 * Exposes account operations (add, log out, switch and list refresh) to the UI as LiveData streams
 * of Resource values that go from REQUESTING to COMPLETED or FAILED. Add, logout and switch go
 * through the shared AccountManager singleton, while listing and the duplicate-domain check use
 * this model's own AccountInteractorImpl. A logout can finish in three ways, and each way fills a
 * different mix of the logout, switch and status streams. LiveData's setValue must run on the main
 * thread, so these calls and their callbacks are expected to run there.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.belrazo.binder.core.session.BinderSession;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.util.Log;

import java.util.List;

/**
 * to get notify the update of account.
 */
public class AccountViewModel extends AndroidViewModel {
    private static final String TAG = "AccountViewModel";

    // the list of accounts.
    private final MutableLiveData<Resource<List<AccountEntity>>> accountListLiveData = new MutableLiveData<>();

    // to get noticed when some account is updated.
    private final MutableLiveData<Resource<AccountEntity>> accountUpdateLiveData = new MutableLiveData<>();

    // to get noticed when the account is added.
    private final MutableLiveData<Resource<AccountEntity>> addAccountLiveData = new MutableLiveData<>();

    // to get noticed when the account is logged out.
    private final MutableLiveData<Resource<AccountEntity>> logoutAccountLiveData = new MutableLiveData<>();

    // to get noticed when the account is switched.
    private final MutableLiveData<Resource<AccountEntity>> switchAccountLiveData = new MutableLiveData<>();

    // to get noticed when the account is logged out, deleted or switched.
    private final MutableLiveData<AccountActionState> logoutStatusLiveData = new MutableLiveData<>();

    /**
     * Used only for reading the stored account list; every change to accounts goes through
     * AccountManager.getInstance().
     */
    private final AccountInteractor accountManager;

    public AccountViewModel(Application application) {
        super(application);
        accountManager = new AccountInteractorImpl();
    }

    public MutableLiveData<Resource<List<AccountEntity>>> getAccountListLiveData() {
        return accountListLiveData;
    }

    /**
     * Same stream as getAccountListLiveData; both names return one object.
     */
    public MutableLiveData<Resource<List<AccountEntity>>> getAccounts() {
        return getAccountListLiveData();
    }

    public MutableLiveData<AccountActionState> getLogoutStatusLiveData() {
        return logoutStatusLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getAddAccountLiveData() {
        return addAccountLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getLogoutAccountLiveData() {
        return logoutAccountLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getSwitchAccountLiveData() {
        return switchAccountLiveData;
    }

    public MutableLiveData<Resource<AccountEntity>> getAccountUpdateLiveData() {
        return accountUpdateLiveData;
    }

    /**
     * Same stream as getAccountUpdateLiveData.
     */
    public MutableLiveData<Resource<AccountEntity>> getAccountUpdates() {
        return getAccountUpdateLiveData();
    }

    public void addAccount(String domain, String username, String key, boolean isPhoneNumber) {
        Log.d(TAG, "addAccount(), domain={}, account={}, isPhoneNumber={}", domain, username, isPhoneNumber);
        // REQUESTING is published before the domain check, so observers of a rejected add see
        // REQUESTING followed by FAILED.
        addAccountLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        if (!isAccountAvailable(domain)) {
            // Error code 1 marks a domain that is already stored; it is set locally and never
            // comes from the server.
            addAccountLiveData.setValue(new Resource<>(Resource.Status.FAILED, 1));
            return;
        }

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.domain = domain;
        // The username goes into exactly one of email or phoneNumber, and the other is left null.
        accountInfo.email = isPhoneNumber ? null : username;
        accountInfo.phoneNumber = isPhoneNumber ? username : null;
        accountInfo.reserved = key;

        AccountManager.getInstance().addAccount(accountInfo, new ResultCallback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                // The session callback is told the new account id before COMPLETED is published;
                // if no callback is registered, only the LiveData is updated.
                BinderSession callback = MepClientInternal.getAccountCallback();
                if (null != callback)
                    callback.onAccountAdded(account.getId());
                addAccountLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode, message);
                addAccountLiveData.setValue(new Resource<>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    public void logoutAccount(AccountEntity account) {
        Log.d(TAG, "logoutAccount() account={}", account);
        // The account is attached even to REQUESTING so observers know which account is being
        // logged out.
        logoutAccountLiveData.setValue(new Resource<>(account, Resource.Status.REQUESTING));
        AccountManager.getInstance().logoutAccount(account, new AccountManager.AccountListener() {
            @Override
            public void onLastAccountRemoved(AccountEntity account) {
                logoutAccountLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
                // Last account gone: observers get LOGGEDOUT, and the switch stream is not
                // touched.
                logoutStatusLiveData.setValue(new AccountActionState(account, AccountActionState.AccountActionType.LOGGEDOUT));
            }

            @Override
            public void onAccountRemoved(AccountEntity account) {
                logoutAccountLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
                logoutStatusLiveData.setValue(new AccountActionState(account, AccountActionState.AccountActionType.DELETED));
            }

            @Override
            public void onAccountSwitched(AccountEntity preAccount, AccountEntity currentAccount) {
                // When another account takes over, the old account completes on the logout stream,
                // the new one completes on the switch stream, and the status carries both.
                logoutAccountLiveData.setValue(new Resource<>(preAccount, Resource.Status.COMPLETED));
                switchAccountLiveData.setValue(new Resource<>(currentAccount, Resource.Status.COMPLETED));
                logoutStatusLiveData.setValue(new AccountActionState(preAccount, currentAccount, AccountActionState.AccountActionType.SWITCHED));
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failure carries no code or message, and logoutStatusLiveData is not updated,
                // so status observers see nothing for a failed logout.
                logoutAccountLiveData.setValue(new Resource<>(account, Resource.Status.FAILED));
            }
        });
    }

    public void logout(AccountEntity account) {
        logoutAccount(account);
    }

    /**
     * The list is published right away, and each account's group object and status are then
     * refreshed asynchronously. Each successful refresh emits that same account on
     * accountUpdateLiveData, so one account can produce up to two update events.
     */
    public void retrieveAccountList() {
        Log.d(TAG, "retrieveAccountList()");
        List<AccountEntity> accounts = accountManager.listAccounts();
        Log.d(TAG, "retrieveAccountList(), {}", accounts);
        // When the interactor returns null, nothing is published, and observers keep whatever list
        // they held before.
        if (accounts != null) {
            for (AccountEntity account : accounts) {
                account.readGroupObject(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        accountUpdateLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "readGroupObject() onError, errorCode={}, message={}", errorCode, message);
                    }
                });
                account.queryStatus(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        accountUpdateLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "queryStatus() onError, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
            accountListLiveData.setValue(new Resource<>(accounts));
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Asks AccountManager to cancel switching when this ViewModel goes away, since a switch
        // started through switchAccount may still be pending.
        AccountManager.getInstance().cancelSwitching();
    }

    public void switchAccount(final AccountEntity account, final boolean keepLastLogin) {
        Log.d(TAG, "switchAccount() account={}", account);
        // REQUESTING is sent without an account; only COMPLETED carries the account that was asked
        // for.
        switchAccountLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        AccountManager.getInstance().switchAccountInternal(account, keepLastLogin, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                switchAccountLiveData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                switchAccountLiveData.setValue(new Resource<>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    // to verify the domain is available.
    public boolean isAccountAvailable(String domain) {
        List<AccountEntity> list = accountManager.listAccounts();
        if (list == null)
            return true;
        for (AccountEntity account : list) {
            if (account.getDomain().equals(domain))
                return false;
        }
        return true;
    }
}
