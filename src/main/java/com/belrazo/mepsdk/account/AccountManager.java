package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.VerticalButtonDialog;
import com.belrazo.binder.ui.util.ConnectionWatcher;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountManager {
    static final String TAG = "AccountManager";

    /**
     * Error code sent to callbacks when a switch is refused because the target domain's
     * session-timeout flag is set.
     */
    private static final int SESSION_TIMEOUT_ERROR = 408;

    /**
     * Session timeout in seconds, used for accounts whose own timeout is 0;
     * getSessionTimeoutMillis multiplies it by 1000.
     */
    public static long defaultSessionTimeout = 0;

    /**
     * Position in getAccountList() where handleAllAccountState resumes. It persists between calls
     * and returns to 0 only after the walk passes the end of the list.
     */
    private int handleIndex;
    /**
     * Account whose domain matched the SDK base domain at the last updateCurrentAccount.
     * afterAccountRemoved compares against it to decide whether the removed account was the active
     * one.
     */
    private AccountEntity lastAccount;

    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    private AlertDialog dialog;

    /**
     * FIFO queue that allows concurrent add and poll.
     */
    private ConcurrentLinkedQueue<AccountEntity> pendingAccounts = new ConcurrentLinkedQueue<>();
    private final AccountInteractor accountInteractor;
    private AccountListener listener;

    /**
     * Watcher for the switch in progress. Each online switch replaces it, and cancelSwitching
     * clears it.
     */
    ConnectionWatcher progressHelper;

    public interface AccountListener {
        void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount);

        void onAccountRemoved(AccountEntity account);

        void onLastAccountRemoved(AccountEntity account);

        void onError(int errorCode, String errorMsg);
    }

    private AccountManager() {
        accountInteractor = new AccountInteractorImpl();
    }

    /**
     * Holder idiom: the JVM builds the instance lazily on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        public static final AccountManager instance = new AccountManager();
    }

    public static AccountManager getInstance() {
        return InstanceHolder.instance;
    }

    public boolean hasPendingAccounts() {
        return !pendingAccounts.isEmpty();
    }

    public void addPendingAccount(AccountEntity account) {
        pendingAccounts.add(account);
    }

    /**
     * Returns null when the queue is empty.
     */
    public AccountEntity pollPendingAccount() {
        return pendingAccounts.poll();
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut.set(loggingOut);
    }

    /**
     * Dismisses any dialog still showing, so only one is on screen. The account must be non-null.
     * The dialog is not cancelable, so it closes only through one of its three buttons.
     */
    public void showLoggedOutDialog(Context context, AccountEntity account,
                                    DialogInterface.OnClickListener positiveClickListener,
                                    DialogInterface.OnClickListener negativeClickListener,
                                    DialogInterface.OnClickListener neutralClickListener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String brandName = account.getBrandName();
        VerticalButtonDialog.VerticalButtonDialogBuilder builder =
                new VerticalButtonDialog.VerticalButtonDialogBuilder(context);
        builder.setTitle(context.getString(R.string.Brand_Name_Account_Logged_Out, brandName));
        builder.setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error);
        builder.setPositiveButton(R.string.Contact_Support, positiveClickListener);
        builder.setNegativeButton(R.string.Dismiss, negativeClickListener);
        builder.setNeutralButton(R.string.Log_In, neutralClickListener);
        builder.setCancelable(false);

        dialog = builder.show();
    }

    /**
     * Does nothing when activity or account is null.
     */
    public void showLoggedOutSnackbar(Activity activity, AccountEntity account) {
        if (activity == null || account == null) {
            return;
        }
        View rootView = activity.findViewById(android.R.id.content);
        String brandName = account.getBrandName();
        String msg = BinderAppManager.getFormattedString(R.string.You_have_logged_out_of_brand_name, brandName);
        SnackbarUtils.makeSnackbarFromText(rootView, msg, Snackbar.LENGTH_LONG);
    }

    /**
     * Returns the shown snackbar so the caller can dismiss it when the switch ends. Returns null
     * when activity is null.
     */
    public Snackbar showSwitchingSnackbar(Activity activity) {
        if (activity == null) {
            return null;
        }

        View rootView = activity.findViewById(android.R.id.content);
        Snackbar switchSnackbar = SnackbarUtils.makeSnackbar(
                rootView.getContext(),
                rootView,
                BinderAppManager.getLocalizedString(R.string.switching),
                Snackbar.LENGTH_LONG,
                true);
        switchSnackbar.show();
        return switchSnackbar;
    }

    public void switchAccount(AccountEntity account, final ResultCallback<Void> callback) {
        switchAccountInternal(account, false, callback);
    }

    /**
     * Online mode queries the server status first and continues on success or failure, so a failed
     * query leaves the cached status in charge. Offline mode skips the query and completes without
     * waiting for a connection. The account must be non-null.
     */
    public void switchAccountInternal(final AccountEntity account,
                              boolean offline, final ResultCallback<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);

        if (account.isMyself()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (null != callback) {
                callback.onError(500, "cannot switch to self");
            }
            return;
        }

        // Checked from local preferences only, before any network call.
        if(isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (null != callback) {
                callback.onError(SESSION_TIMEOUT_ERROR, "session timeout");
            }
            return;
        }

        final Runnable switchTask = () -> {
            Log.d(TAG, "account state = {}", account.getStatus());
            // Checked here, after queryStatus, so that a status the query has just updated is
            // seen.
            if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                if (null != callback) {
                    callback.onError(500, "this account has been logged out");
                }
                return;
            }

            String domain = account.getDomain();
            Log.d(TAG, "switchAccount: baseDomain={}", domain);

            if (TextUtils.isEmpty(domain)) {
                if (null != callback) {
                    callback.onError(3000, null);
                }
                return;
            }

            Log.d(TAG, "switchAccount: mLastAccount={}", lastAccount);
            // Stamps the account being left so its idle time counts from this switch. A timed-out
            // account is left unstamped.
            if (null != lastAccount && !isSessionTimedOut(lastAccount.getDomain())) {
                Log.d(TAG, "switchAccount: not timed out");
                setLastActiveTimestamp(lastAccount.getDomain(), System.currentTimeMillis());
            }

            Log.v(TAG, "setupDomain(), domain={}", domain);
            // init sdk
            MEPClient.setupDomain(domain, null);

            if (offline) {
                completeSwitch(account, domain, callback);
            } else { // wait for the connection state before completing the switch
                progressHelper = new ConnectionWatcher();
                progressHelper.startListening(new ConnectionStateListener(this, account, domain, callback));
            }
        };

        if (offline) {
            switchTask.run();
        } else {
            account.queryStatus(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "queryStatus: success");
                    switchTask.run();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, errorMsg);
                    switchTask.run();
                }
            });
        }
    }

    /**
     * Looks for a logged-in account other than myself. When none is found, the listener gets
     * onLastAccountRemoved for the given account.
     */
    public void switchToNextAccount(AccountEntity account, AccountListener listener) {
        if (accountInteractor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }
        queryLoggedInAccount(new NextAccountCallback(this, listener, account), true);
    }

    /**
     * The callback fires only after the timeout flag is cleared, the timestamp is set, the base
     * domain is stored and lastAccount is refreshed.
     */
    void completeSwitch(AccountEntity account, String domain, ResultCallback<Void> callback) {
        removeSessionTimeout(account.getDomain());
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        // set default
        SharedPrefsUtils.putPreference(BinderAppManager.getAppContext(), "key_pref_app_base_domain", domain);
        // update status
        AccountManager.getInstance().updateCurrentAccount();

        if (null != callback) {
            callback.onCompleted(null);
        }
    }

    /**
     * Calls readOrg on every account and sets lastAccount to the one whose domain equals the SDK
     * base domain. If several match, the last one wins. If none match, lastAccount keeps its old
     * value.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");
        List<AccountEntity> accountList = getAccountList();
        for (AccountEntity account:accountList){
            account.readOrg(null);
            if(TextUtils.equals(ChatClientDelegateImpl.getInstance().getBaseDomain(), account.getDomain())){
                lastAccount = account;
            }
        }
    }

    public void addAccount(AccountEntity.AccountInfo accountInfo, final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "addAccount()");
        accountInteractor.addAccount(accountInfo, new AddAccountCallback(this, callback));
    }

    public void cancelSwitching() {
        if (progressHelper != null) {
            progressHelper.stopListening();
            progressHelper = null;
        }
    }

    /**
     * Null when no listed account is myself.
     */
    public AccountEntity getMyselfAccount() {
        List<AccountEntity> accountList = accountInteractor.listAccounts();
        for (AccountEntity account : accountList) {
            if (account.isMyself()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Always completes with the account, even when the server query fails. In that case the
     * account carries its previously cached status.
     */
    public void queryAccountStatus(final AccountEntity account, final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);
        // query account status from server
        account.queryStatus(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "queryAccountStatus() onCompleted");
                if (null != callback) {
                    callback.onCompleted(account);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (null != callback) {
                    callback.onCompleted(account);
                }
            }
        });
    }

    /**
     * An unknown or null domain completes with null rather than an error.
     */
    public void queryAccountStatusByDomain(final String domain, final ResultCallback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);
        AccountEntity acc = getAccountByDomain(domain);
        if (acc != null) {
            final AccountEntity account = acc;
            // query account status from server
            account.queryStatus(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");
                    if (null != callback) {
                        callback.onCompleted(account);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMsg);
                    if (null != callback) {
                        callback.onCompleted(account);
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.onCompleted(null);
            }
        }
    }

    public List<AccountEntity> getAccountList() {
        return accountInteractor.listAccounts();
    }

    /**
     * Checks accounts one at a time, starting each query from the previous callback. Completes
     * with the first account that is LOGGED_IN, has no timeout flag, and is not myself when
     * excludeMe is set. Completes with null when the list is empty or no account qualifies. Each
     * checked account is removed through the iterator.
     */
    public void queryLoggedInAccount(final ResultCallback<AccountEntity> callback, final boolean excludeMe) {
        final List<AccountEntity> accountList = getAccountList();

        final Iterator<AccountEntity> iterator = accountList.listIterator();

        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accountList.size(), excludeMe);
        if (iterator.hasNext()) {
            AccountEntity account = iterator.next();
            iterator.remove();
            this.checkAccountStatus(account, new ResultCallback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity account) {
                    boolean isSessionTimeout = isSessionTimedOut(account.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}",
                            account, account.getStatus(), isSessionTimeout);
                    if (isSessionTimeout || account.getStatus() != AccountEntity.AccountStatus.LOGGED_IN
                            || (excludeMe && account.isMyself())) {
                        // check next
                        checkAccountIfLoggedIn(account);
                    } else {
                        if (null != callback) {
                            callback.onCompleted(account);
                        }
                    }
                }

                // checkAccountStatus reports only through onCompleted, so this path is not reached
                // from it.
                @Override
                public void onError(int errorCode, String errorMsg) {
                }

                private void checkAccountIfLoggedIn(AccountEntity account) {
                    if (iterator.hasNext()) {
                        AccountEntity acc = iterator.next();
                        iterator.remove();
                        checkAccountStatus(acc, this);
                    } else { // not found any account
                        if (null != callback) {
                            callback.onCompleted(null);
                        }
                    }
                }
            });
        } else {
            if (null != callback) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * The callback can fire several times. It fires once right away with the cached total. When
     * more than one account is listed, it fires again after each other account's query succeeds,
     * with a running sum that starts from the live unread count. Example: live count 3, others
     * answering 2 then 5, gives the cached total, then 5, then 10. A failed query adds nothing and
     * sends no call. With exactly one account, the second call carries just the live count.
     */
    public void queryTotalBadgeNumber(final ResultCallback<Integer> callback) {
        final List<AccountEntity> accountList = getAccountList();
        if (callback != null) {
            int cacheTotal = calculateTotalBadge(accountList);
            Log.v(TAG, "queryTotalBadgeNumber(), cacheTotal={}", cacheTotal);
            callback.onCompleted(cacheTotal);
        }

        if (accountList != null) {
            int initialCount = MEPClient.getUnreadMessageCount();
            final AtomicInteger total = new AtomicInteger(initialCount);
            Log.v(TAG, "queryTotalBadgeNumber() accountListSize={}, initialCount={}",
                    accountList.size(), initialCount);
            if (accountList.size() > 1) {
                for (final AccountEntity account : accountList) {
                    if (account.isMyself()) {
                        continue;
                    }
                    account.queryStatus(new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            total.addAndGet(account.getBadgeNum());
                            Log.v(TAG, "queryTotalBadgeNumber(), total={}", total.get());
                            if (callback != null) {
                                callback.onCompleted(total.get());
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.w(TAG, "queryTotalBadgeNumber() onError, errorCode={}, message={}",
                                    errorCode, errorMsg);
                        }
                    });
                }
            } else {
                if (callback != null) {
                    callback.onCompleted(total.get());
                }
            }
        }
    }

    /**
     * Calculate total badge from cached account list
     *
     * @return the sum of the badge numbers of all given accounts
     */
    public int calculateTotalBadge(List<AccountEntity> accountList) {
        int total = 0;
        if (accountList != null && accountList.size() > 0) {
            // Example: my live unread count 3 and two other accounts cached at 2 and 5 give 10. A
            // null or empty list gives 0.
            for (AccountEntity account : accountList) {
                // Me: use from sdk
                // others: use from account cache
                total += (account.isMyself() ? MEPClient.getUnreadMessageCount() : account.getBadgeNum());
            }
        }
        return total;
    }

    /**
     * Returns the first account whose domain equals the given one. A null domain returns null
     * without searching.
     */
    public AccountEntity getAccountByDomain(String domain) {
        List<AccountEntity> accountList = accountInteractor.listAccounts();
        if (domain != null) {
            for (AccountEntity account : accountList) {
                if (Objects.equals(account.getDomain(), domain)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * A timed-out account is answered from local state with no server query. Otherwise
     * queryAccountStatus completes even on error.
     */
    private void checkAccountStatus(AccountEntity account, ResultCallback<AccountEntity> callback) {
        // Is session timeout so we just validate from local
        if (isSessionTimedOut(account.getDomain())) {
            if (callback != null) {
                callback.onCompleted(account);
            }
            return;
        }
        this.queryAccountStatus(account, callback);
    }

    /**
     * On success, both per-domain preferences are cleared, so an account re-added on this domain
     * starts without a stale flag or timestamp. On failure, they stay and the error is forwarded.
     */
    public void deleteAccount(final AccountEntity account, final ResultCallback<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);
        accountInteractor.deleteAccount(account, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "deleteAccount() onCompleted");

                //Clear session timeout flag
                removeSessionTimeout(account.getDomain());
                // remove last active ts
                SharedPrefsUtils.removePreference(
                        BinderAppManager.getAppContext(),
                        String.format("%s.last_active_ts", account.getDomain()));

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    public void removeAccount(final AccountEntity account, final ResultCallback<Void> callback) {
        deleteAccount(account, callback);
    }

    /**
     * Sets the logging-out flag, which only setLoggingOut(false) clears. The readOrg result is
     * ignored; removal proceeds either way. The account must be non-null.
     */
    public void logoutAccount(final AccountEntity account, final AccountListener listener) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isMyself());
        setLoggingOut(true);
        account.readOrg(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                afterAccountRemoved(account, listener);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                afterAccountRemoved(account, listener);
            }
        });
    }

    /**
     * No-op when no account is myself.
     */
    public void logoutCurrentAccount(AccountListener listener) {
        AccountEntity account = getMyselfAccount();
        if (account != null) {
            logoutAccount(account, listener);
        }
    }

    public void logoutAccountWithNotificationEnabled(AccountEntity account, ResultCallback<Void> resultCallback) {
        if (accountInteractor != null) {
            accountInteractor.logoutAccount(account, true, resultCallback);
        } else {
            Log.w(TAG, "logoutAccountWithNotificationEnabled: invalid interactor instance!");
        }
    }

    /**
     * Same removal path as logoutAccount, but it leaves the logging-out flag alone. A null account
     * is ignored.
     */
    public void deleteAndSwitchAccount(final AccountEntity account, final AccountListener listener) {
        if (account == null) {
            Log.w(TAG, "deleteAndSwitchAccount: invalid account!");
            return;
        }

        Log.d(TAG, "deleteAndSwitchAccount() account={}", account);
        account.readOrg(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                afterAccountRemoved(account, listener);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                afterAccountRemoved(account, listener);
            }
        });
    }

    private void afterAccountRemoved(final AccountEntity account, final AccountListener listener) {
        // Taken before deletion, and compared against lastAccount rather than using isMyself().
        final boolean isMyself = account.equals(lastAccount);
        deleteAccount(account, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                List<AccountEntity> accountList = getAccountList();
                Log.v(TAG, "Current account list size={}, isMyself={}", accountList.size(), isMyself);
                // No accounts left gives onLastAccountRemoved. Removing the active account
                // switches to the next logged-in one. Removing any other account gives
                // onAccountRemoved.
                if (accountList.size() == 0) {
                    if (null != listener) {
                        listener.onLastAccountRemoved(account);
                    }
                } else {
                    if (!isMyself) { // remove other account
                        if (null != listener) {
                            listener.onAccountRemoved(account);
                        }
                    } else {
                        switchToNextAccount(account, listener);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (null != listener) {
                    listener.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Checks one account per callback, starting at handleIndex. A logged-out account without the
     * timeout flag is deleted, and the walk stops there without advancing handleIndex. Past the
     * end, handleIndex resets to 0 and the stored listener is cleared.
     */
    public void handleAllAccountState(AccountListener listener) {
        List<AccountEntity> accountList = getAccountList();

        Log.d(TAG, "handleAllAccountState(), accountSize={}, mHandleIndex={}",
                accountList.size(), handleIndex);
        // A null argument keeps the stored listener, which the recursive calls pass back in.
        if (listener != null) {
            this.listener = listener;
        }

        if (accountList.size() > handleIndex) {
            final AccountEntity account = accountList.get(handleIndex);
            checkAccountStatus(account, new ResultCallback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity result) {
                    Log.v(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, state={}",
                            result, result.getStatus());
                    if (!isSessionTimedOut(result.getDomain()) && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                        deleteAndSwitchAccount(account, AccountManager.this.listener);
                    } else {
                        handleIndex++;
                        handleAllAccountState(AccountManager.this.listener);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        } else {
            handleIndex = 0;
            this.listener = null;
        }
    }

    /**
     * Returns milliseconds; the account value and defaultSessionTimeout are in seconds. Example:
     * 1800 s gives 1,800,000 ms. An account value of 0 falls back to the default. A null account
     * gives 0.
     */
    private static long getSessionTimeoutMillis(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
            return 0;
        }

        long interval =  account.getSessionTimeout();
        if (interval == 0) {
            interval = defaultSessionTimeout;
        }

        Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", interval, account.getDomain());

        return interval * 1000;
    }

    /**
     * Clears the "<domain>.session_timeout" flag. Empty or null domains are ignored.
     */
    public static void removeSessionTimeout(String domain) {
        Log.d(TAG, "removeSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtils.removePreference(
                    BinderAppManager.getAppContext(),
                    String.format("%s.session_timeout", domain));
        }
    }

    /**
     * Sets the flag read by isSessionTimedOut. Empty or null domains are ignored.
     */
    public static void saveSessionTimeout(String domain) {
        Log.d(TAG, "saveSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtils.putPreference(
                    BinderAppManager.getAppContext(),
                    String.format("%s.session_timeout", domain), true);
        }
    }

    /**
     * Stored under "<domain>.last_active_ts". Callers here pass System.currentTimeMillis().
     */
    public static void setLastActiveTimestamp(String domain, long lastActiveTs) {
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", domain, lastActiveTs);
        SharedPrefsUtils.putPreference(
                BinderAppManager.getAppContext(),
                String.format("%s.last_active_ts", domain), lastActiveTs);
    }

    /**
     * A timestamp of 0 (none stored, or the account is logged out) never counts as expired.
     * Example: a stamp of 1,000,000 with a 1,800,000 ms interval expires once now reaches
     * 2,800,000. If both timeouts are 0, the interval is 0 and any past stamp counts as expired.
     */
    public static boolean isSessionExpired(AccountEntity account) {
        long interval = getSessionTimeoutMillis(account);
        long lastActiveTs = getLastActiveTimestamp(account);
        return (lastActiveTs != 0 && System.currentTimeMillis() - lastActiveTs >= interval);
    }

    /**
     * Returns 0 for a null or logged-out account. For the current base domain while interaction is
     * blocked, it first stamps now, so that account reads as just active.
     */
    public static long getLastActiveTimestamp(AccountEntity account) {
        if (null == account) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0L;
        }

        if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0;
        }

        if (TextUtils.equals(account.getDomain(), ChatClientDelegateImpl.getInstance().getBaseDomain()) &&
                BinderAppManager.getInstance().isInteractionBlocked()) {
            setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        }

        long lastActiveTs = (long) SharedPrefsUtils.getPreference(
                BinderAppManager.getAppContext(),
                String.format("%s.last_active_ts", account.getDomain()), 0L);

        Log.d(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", account.getDomain(), lastActiveTs);

        return lastActiveTs;
    }

    /**
     * Reads the flag written by saveSessionTimeout, false if absent. Unlike the setters it has no
     * empty check. A null domain formats to "null.session_timeout", which saveSessionTimeout never
     * writes, so it reads false.
     */
    public static boolean isSessionTimedOut(String domain) {
        Log.d(TAG, "isSessionTimedOut: domain={}", domain);
        boolean ret = (boolean) SharedPrefsUtils.getPreference(
                BinderAppManager.getAppContext(),
                String.format("%s.session_timeout", domain), false);
        Log.d(TAG, "isSessionTimedOut: ret={}", ret);
        return ret;
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }
}
