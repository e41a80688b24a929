package support.core.account;

import android.content.Context;

import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;

/**
 * Whether accounts (multi-account mode) are stored on this device; they live in the client's
 * store, so none are known before the SDK is set up.
 */
public class AccountPrefs {

    public static boolean hasAccounts(Context context) {
        return SessionManager.getApiClient() != null && !new AccountInteractorImpl().listAccounts().isEmpty();
    }
}
