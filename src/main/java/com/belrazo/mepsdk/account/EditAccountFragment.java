/*
 * Shows the accounts stored on the device in the switch-account layout, with the add button
 * hidden, and lets the user log one out after confirming in a dialog. The account list and the
 * logout result both come from an AccountViewModel shared with the hosting activity. Observers are
 * attached in onStart and removed in onStop, and each onStart asks the view model to load the list
 * again. A logout first reports REQUESTING and then a final status; only COMPLETED takes the
 * account out of the adapter.
 */
package com.belrazo.mepsdk.account;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.Resource;

import java.util.List;

/**
 * Edits the accounts stored on this device: the same list as SwitchAccountFragment, each row with
 * a menu to log that account out. Back returns to the switch list (AccountActivity).
 */
public class EditAccountFragment extends BaseFragment {

    private AccountViewModel viewModel;
    private AccountListAdapter adapter;

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, not to this fragment, so other fragments of
        // the same activity get the same instance and its live data.
        viewModel = ViewModelProviders.of(getActivity()).get(AccountViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the switch-account layout; every id looked up in onViewCreated comes from it.
        return inflater.inflate(R.layout.fragment_switch_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar_switch_account);
        toolbar.setTitle(R.string.Edit);
        // Making the toolbar the activity's action bar is what lets the up arrow's tap arrive as
        // android.R.id.home in onOptionsItemSelected.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Without this call, onOptionsItemSelected is not called for this fragment, so the up
            // arrow would do nothing here.
            setHasOptionsMenu(true);
        }
        view.findViewById(R.id.btn_switch_account_add_account).setVisibility(View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_switch_account_account_list);
        // Tapping a row does nothing on this screen; only the logout action of a row leads
        // anywhere.
        adapter = new AccountListAdapter(getContext(), null, new AccountListAdapter.AccountItemListener() {
            @Override
            public void onItemClick(AccountEntity account, int index) {
            }

            @Override
            public void onLogoutClick(final AccountEntity account, int index) {
                // The account goes to the view model only from the positive button; Cancel just
                // closes the dialog and the list stays as it was.
                new TintedAlertDialogBuilder(getContext())
                        .setMessage(R.string.Are_you_sure_you_want_to_log_out)
                        .setPositiveButton(R.string.Log_Out, (dialog, which) -> viewModel.logoutAccount(account))
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
            }
        });
        adapter.setMoreMode(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observing with the fragment as owner, paired with the removal in onStop, so results only
        // reach the adapter while the screen is started.
        viewModel.getAccountListLiveData().observe(this, accountsObserver);
        viewModel.getLogoutAccountLiveData().observe(this, logoutObserver);
        // Runs on every start, so the list is fresh after returning from another screen.
        viewModel.retrieveAccountList();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getAccountListLiveData().removeObservers(this);
        viewModel.getLogoutAccountLiveData().removeObservers(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key; nothing happens when the fragment is no longer
        // attached.
        if (item.getItemId() == android.R.id.home && getActivity() != null) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any non-null resource replaces the adapter's whole list with its data, whatever its status,
     * and then every row is redrawn.
     */
    private final Observer<Resource<List<AccountEntity>>> accountsObserver = resource -> {
        if (resource != null) {
            adapter.setAccounts(resource.getData());
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A logged-out account leaves the list.
     */
    private final Observer<Resource<AccountEntity>> logoutObserver = resource -> {
        if (resource == null) {
            return;
        }
        // Any status other than REQUESTING hides the progress, so a failed logout also hides it
        // but leaves the list unchanged.
        if (resource.getStatus() == Resource.Status.REQUESTING) {
            showProgress();
        } else {
            hideProgress();
            if (resource.getStatus() == Resource.Status.COMPLETED) {
                adapter.removeAccount(resource.getData());
                adapter.notifyDataSetChanged();
            }
        }
    };
}
