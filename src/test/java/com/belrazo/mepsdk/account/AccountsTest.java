package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.isdk.core.BackendWebServer;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The accounts screens and their manager (C9, A20, A18): a user signed in through the SDK adds a
 * second account, sees the list, and logs accounts out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private BackendWebServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendWebServer.start();
        MEPClient.initialize(RuntimeEnvironment.getApplication());
        MEPClient.setupDomain(server.getDomainUrl(), null);
        idle();
        MepClientInternal.linkWithEmail2("alice@example.com", "alice-pass", null, false, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                throw new AssertionError("link failed: " + errorCode);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        BinderAppManager.getInstance().cleanup(true);
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AccountEntity addAccount(AccountViewModel viewModel, String email, String password) {
        // One account per domain: the signed-in user's own account holds the server's domain.
        viewModel.addAccount("https://second.example.com", email, password, false);
        idle();
        Resource<AccountEntity> added = viewModel.getAddAccountLiveData().getValue();
        assertEquals(Resource.Status.COMPLETED, added.getStatus());
        return added.getData();
    }

    /**
     * A20: adding an account with the right password stores it; a wrong password is refused.
     */
    @Test
    public void addAccountStoresTheAccount() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountViewModel viewModel = android.arch.lifecycle.ViewModelProviders.of(controller.get()).get(AccountViewModel.class);

        AccountEntity account = addAccount(viewModel, "bob@example.com", "bob-pass");
        assertTrue(AccountManager.getInstance().getAccountList().contains(account));

        viewModel.addAccount("other.example", "carol@example.com", "wrong", false);
        idle();
        assertEquals(Resource.Status.FAILED, viewModel.getAddAccountLiveData().getValue().getStatus());
    }

    /**
     * C9: the accounts screen lists the stored accounts, and logging one out from it removes it.
     */
    @Test
    public void accountsScreenListsAccountsAndLogsOneOut() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountViewModel viewModel = android.arch.lifecycle.ViewModelProviders.of(controller.get()).get(AccountViewModel.class);
        AccountEntity account = addAccount(viewModel, "bob@example.com", "bob-pass");
        viewModel.retrieveAccountList();
        idle();

        RecyclerView list = controller.get().findViewById(R.id.recyclerview_switch_account_account_list);
        List<AccountEntity> stored = AccountManager.getInstance().getAccountList();
        assertEquals(stored.size(), list.getAdapter().getItemCount());

        viewModel.logoutAccount(account);
        idle();
        assertEquals(Resource.Status.COMPLETED, viewModel.getLogoutAccountLiveData().getValue().getStatus());
        assertFalse(AccountManager.getInstance().getAccountList().contains(account));
    }

    /**
     * A18: an account whose session expired gets the expired dialog; Dismiss logs that account out.
     */
    @Test
    public void sessionExpiredDialogDismissLogsTheAccountOut() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountViewModel viewModel = android.arch.lifecycle.ViewModelProviders.of(controller.get()).get(AccountViewModel.class);
        AccountEntity account = addAccount(viewModel, "bob@example.com", "bob-pass");

        AlertDialog dialog = MepClientInternal.showSessionExpiredDialogForAccount(controller.get(), account, null, null, null);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(AccountManager.getInstance().getAccountList().contains(account));
    }
}
