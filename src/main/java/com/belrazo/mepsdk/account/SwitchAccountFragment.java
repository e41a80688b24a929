/*
 * Shows the user's accounts and lets them switch between them, log out, log back in, or add a new
 * one. onCreate takes an AccountViewModel scoped to the host activity. onViewCreated builds the
 * toolbar, the list adapter and the click handling. onStart attaches five LiveData observers and a
 * local broadcast receiver and then asks the view model for the list, and onStop detaches all of
 * them. The observers feed view-model results into the AccountListAdapter (the whole list, the
 * selected account, single changed rows) and drive progress, snackbars and the main window.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.common.VerticalButtonDialog;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.MailUtils;
import com.belrazo.binder.ui.util.TaskQueue;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.util.Log;

import java.util.List;

/**
 * The host must be an AppCompatActivity, because onViewCreated casts it to one. The Edit menu item
 * only does something when the host also implements AccountStateListener.
 */
public class SwitchAccountFragment extends BaseFragment {

    /**
     * Obtained through ViewModelProviders.of(getActivity()), so every fragment of the same
     * activity that asks for AccountViewModel gets this same instance.
     */
    private AccountViewModel viewModel;
    private RecyclerView recyclerView;
    private AccountListAdapter adapter;
    /**
     * Holds only the session-expired dialog. The logout and logged-out dialogs are not kept, so
     * onStop can dismiss only this one.
     */
    private AlertDialog dialog;

    /**
     * Opens the activity class that ActivityNavigator returns for 23 and passes the domain under
     * the "domain" extra. showSessionExpiredDialog builds the same intent inline.
     */
    private static void startLoginActivity(Context context, String domain) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(23));
        intent.putExtra("domain", domain);
        context.startActivity(intent);
    }

    /**
     * Opens the same activity class as startLoginActivity, but with no domain extra and for a
     * result. onActivityResult here only forwards to super, so the request code is not checked.
     */
    private static void startAddAccountForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), ActivityNavigator.getActivityClass(23));
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the first account whose isMyself() is true. It returns null for a null list, an
     * empty list, or a list with no match. accountsObserver uses the result as the selected row.
     */
    private AccountEntity findMyself(List<AccountEntity> accountEntities) {
        if (accountEntities == null)
            return null;
        for (AccountEntity accountEntity : accountEntities) {
            if (accountEntity.isMyself())
                return accountEntity;
        }
        return null;
    }

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    /**
     * The account must be non-null, since its fields are read at once. They are copied into locals
     * so the three listeners capture fixed values. Contact Support opens mail to the support
     * address, Dismiss calls viewModel.logout, and Log In opens login for the account's domain.
     */
    private void showLoggedOutDialog(AccountEntity account) {
        String brand = account.getBrandName();
        String supportEmail = account.getSupportEmail();
        String domain = account.getDomain();
        VerticalButtonDialog.VerticalButtonDialogBuilder builder = new VerticalButtonDialog.VerticalButtonDialogBuilder(getContext());
        builder.setTitle(getContext().getString(R.string.Brand_Name_Account_Logged_Out, brand));
        builder.setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error);
        builder.setPositiveButton(R.string.Contact_Support, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MailUtils.sendEmail(getContext(), supportEmail, null, null);
            }
        });
        builder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                viewModel.logout(account);
            }
        });
        builder.setNeutralButton(R.string.Log_In, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                startLoginActivity(getContext(), domain);
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation. Only the positive button calls viewModel.logout, and Cancel has no
     * listener. The buttons are recolored after builder.show() because AlertDialog.getButton
     * returns the buttons only once the dialog has been shown.
     */
    private void showLogoutDialog(AccountEntity account) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        viewModel.logout(account);
                    }
                })
                .setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog = builder.show();
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(BinderAppManager.getColor(R.color.mxColorDanger));
        Button accentBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        accentBtn.setTextColor(ThemeManager.getInstance().getAccentColor());
        // On Android Q and later, force dark is turned off for the Cancel button so the accent
        // color set just above is kept as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accentBtn.setForceDarkAllowed(false);
        }
    }

    /**
     * Logs a warning and returns on a null context or a null account. The dialog uses the context
     * passed in, not getContext() at click time.
     */
    private void showSessionExpiredDialog(Context context, AccountEntity account) {
        Log.d("SwitchAccountFragment", "showSessionExpiredDialog: a={}", account);
        if (context == null) {
            Log.w("SwitchAccountFragment", "showSessionExpiredDialog: invalid context!");
            return;
        }
        if (account != null) {
            // Deferred so that either outcome of readGroupObject below can run it.
            Runnable show = () -> {
                TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);
                builder.setTitle(BinderAppManager.getFormattedString(R.string.Brand_name_Session_expired, account.getBrandName()))
                        .setMessage(BinderAppManager.getString(R.string.To_continue_please_log_in_again))
                        .setPositiveButton(BinderAppManager.getString(R.string.Log_In), (DialogInterface dialogInterface, int i) -> {
                            Log.d("SwitchAccountFragment", "showSessionExpiredDialog: click positive button");
                            dialogInterface.dismiss();
                            Intent intent = new Intent(context, ActivityNavigator.getActivityClass(23));
                            intent.putExtra("domain", account.getDomain());
                            context.startActivity(intent);
                        }).setNegativeButton(BinderAppManager.getString(R.string.Dismiss), (dialogInterface, i) -> {
                    Log.d("SwitchAccountFragment", "showSessionExpiredDialog: click negative button");
                    dialogInterface.dismiss();
                }).setCancelable(false);
                // Stored in the field so onStop can dismiss it if it is still showing.
                dialog = builder.show();
                dialog.setOnDismissListener((DialogInterface d) -> {
                });
                Log.d("SwitchAccountFragment", "showSessionExpiredDialog: expired for {}...", account.getDomain());
            };
            // The group object is read first, and the dialog is shown on success and on error
            // alike. The read therefore only delays the dialog and never prevents it.
            account.readGroupObject(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    show.run();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("SwitchAccountFragment", "readGroupObject: errorCode={}, message={}", errorCode, message);
                    show.run();
                }
            });
        } else {
            Log.w("SwitchAccountFragment", "showSessionExpiredDialog: invalid account!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Id 2 is the Log Out item added by the context-menu listener in onViewCreated. The menu info
     * position selects the account. With null menu info nothing happens, and super's result is
     * returned in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (id == 2 && acmi != null) {
            // Log out
            showLogoutDialog(adapter.getAccount(acmi.position));
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity. It runs before onViewCreated and onStart, both of which use
        // viewModel.
        viewModel = ViewModelProviders.of(getActivity()).get(AccountViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The label is upper-cased and tinted with the theme accent color through a span over its
        // full length. The item id 0x01 is what onOptionsItemSelected checks for.
        SpannableString spanStr = new SpannableString(getResources().getString(R.string.Edit).toUpperCase());
        spanStr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().getAccentColor()), 0, spanStr.length(), 0);
        MenuItem editItem = menu.add(Menu.NONE, 0x01, Menu.NONE, spanStr);
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_account, container, false);
    }

    /**
     * Home triggers the activity's back press. The Edit item (0x01) forwards to the host only if
     * it is an AccountStateListener and is ignored otherwise. super's result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (id == 0x01) {
            if (getActivity() instanceof AccountStateListener) {
                ((AccountStateListener) getActivity()).showEditAccountFragment();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // observe account list change;
        viewModel.getAccounts().observe(this, accountsObserver);
        // Each observer uses this fragment as its lifecycle owner, so callbacks run only while the
        // fragment is at least started.
        viewModel.getAccountUpdates().observe(this, accountUpdateObserver);
        viewModel.getLogoutAccountLiveData().observe(this, loginObserver);
        viewModel.getSwitchAccountLiveData().observe(this, switchObserver);
        viewModel.getLogoutStatusLiveData().observe(this, sessionObserver);
        // Called after all observers are attached, so the refreshed list reaches accountsObserver.
        viewModel.retrieveAccountList();
        IntentFilter filter = new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED");
        // Registered here and unregistered in onStop, so unread-count updates refresh rows only
        // while the screen is visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(unreadCountReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(unreadCountReceiver);
        // Dismissed so the session-expired dialog does not stay on screen after this fragment
        // stops. The field is cleared so a later stop does not touch the old dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // removeObservers(this) detaches every observer tied to this owner, mirroring the five
        // observe calls in onStart.
        viewModel.getAccounts().removeObservers(this);
        viewModel.getAccountUpdates().removeObservers(this);
        viewModel.getLogoutAccountLiveData().removeObservers(this);
        viewModel.getSwitchAccountLiveData().removeObservers(this);
        viewModel.getLogoutStatusLiveData().removeObservers(this);
    }

    /**
     * The adapter starts with a null list and is filled by accountsObserver. Row change animations
     * are turned off, so notifyItemChanged redraws a row in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_switch_account);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when the toolbar has become a usable action
                // bar.
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(R.id.recyclerview_switch_account_account_list);
        adapter = new AccountListAdapter(getContext(), null, new AccountListAdapter.AccountItemListener() {
            @Override
            public void onLogoutClick(AccountEntity account, int position) {
                showLogoutDialog(account);
            }

            // For LOGGED_IN, the account is switched only if it is not already selected and
            // checkSwitchConditions accepts it. For LOGGED_OUT, an expired session gets the
            // session-expired dialog and otherwise the logged-out dialog. Any other status also
            // gets the logged-out dialog.
            @Override
            public void onItemClick(AccountEntity account, int position) {
                AccountEntity.AccountStatus status = account.getStatus();
                if (status == AccountEntity.AccountStatus.LOGGED_IN) {
                    // Clicking the account that is already selected does nothing.
                    if (!account.equals(adapter.getSelectedAccount())) {
                        MepClientInternal.checkSwitchConditions(getContext(), account, new MepClientInternal.AccountSwitchListener() {
                            @Override
                            public void onAccountSelected(AccountEntity account) {
                                // The switch progress and its result arrive through
                                // switchObserver.
                                viewModel.switchAccount(account, true);
                            }

                            @Override
                            public void onCancel() {
                                // do nothing.
                            }
                        });
                    }
                } else if (status == AccountEntity.AccountStatus.LOGGED_OUT) {
                    if (AccountManager.isSessionExpired(account)) {
                        showSessionExpiredDialog(getContext(), account);
                    } else {
                        showLoggedOutDialog(account);
                    }
                } else {
                    showLoggedOutDialog(account);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        // Adds a single red Log Out item with id 0x02, which onContextItemSelected matches as 2.
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                SpannableString spanStr = new SpannableString(getResources().getString(R.string.Log_Out));
                spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mxColorDanger)), 0, spanStr.length(), 0);
                menu.add(Menu.NONE, 0x02, Menu.NONE, spanStr);
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.btn_switch_account_add_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is not handled by onActivityResult here.
                startAddAccountForResult(SwitchAccountFragment.this, 0);
            }
        });
    }

    /**
     * A null resource is ignored. The status is not checked, so any emitted resource replaces the
     * whole list, even when its data is null. The selected row is then recomputed with findMyself,
     * and the whole list is redrawn.
     */
    private final Observer<Resource<List<AccountEntity>>> accountsObserver = new Observer<Resource<List<AccountEntity>>>() {
        @Override
        public void onChanged(Resource<List<AccountEntity>> listResource) {
            if (listResource != null) {
                List<AccountEntity> accountList = listResource.getData();
                adapter.setAccounts(accountList);
                adapter.setSelectedAccount(findMyself(accountList));
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Acts only on COMPLETED updates. indexOfAccount returns a negative value for an account not
     * in the list, and such updates are skipped, so only a row already on screen is redrawn.
     */
    private final Observer<Resource<AccountEntity>> accountUpdateObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(Resource<AccountEntity> uResource) {
            if (uResource != null && uResource.getStatus() == Resource.Status.COMPLETED) {
                AccountEntity account = uResource.getData();
                int position = adapter.indexOfAccount(account);
                Log.v("SwitchAccountFragment", "Update account: {}, position: {}", account, position);
                if (position >= 0) {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    };

    /**
     * Follows the logout LiveData. REQUESTING shows progress. COMPLETED hides it and writes the
     * returned account into the adapter. FAILED only hides progress, and any other status is
     * ignored.
     */
    private final Observer<Resource<AccountEntity>> loginObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(Resource<AccountEntity> rResource) {
            if (rResource != null) {
                Resource.Status status = rResource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    adapter.updateAccount(rResource.getData());
                    adapter.notifyDataSetChanged();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                }
            }
        }
    };

    /**
     * REQUESTING shows a switching snackbar rather than progress. COMPLETED marks the new
     * selection, redraws the list, hides progress and calls MepClientInternal.showWindow on the
     * activity. FAILED only hides progress.
     */
    private final Observer<Resource<AccountEntity>> switchObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(Resource<AccountEntity> rResource) {
            if (rResource != null) {
                Resource.Status status = rResource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    AccountManager.getInstance().showSwitchingSnackbar(getActivity());
                } else if (status == Resource.Status.COMPLETED) {
                    adapter.setSelectedAccount(rResource.getData());
                    adapter.notifyDataSetChanged();
                    hideProgress();
                    MepClientInternal.showWindow(getActivity(), true);
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                }
            }
        }
    };

    /**
     * SWITCHED and LOGGEDOUT queue the logged-out snackbar on TaskQueue, which later hands it an
     * activity. DELETED shows the snackbar at once on this fragment's activity. Both paths then
     * reset the LiveData to IDLE for the same account. Since LiveData redelivers its latest value
     * to a newly attached observer, this stops the snackbar from repeating after the next onStart.
     * IDLE matches no branch, so the reset does not loop.
     */
    private final Observer<AccountActionState> sessionObserver = new Observer<AccountActionState>() {
        @Override
        public void onChanged(AccountActionState state) {
            if (state != null) {
                AccountActionState.AccountActionType type = state.getState();
                if (type == AccountActionState.AccountActionType.SWITCHED || type == AccountActionState.AccountActionType.LOGGEDOUT) {
                    TaskQueue.getInstance().enqueue(new ActivityTask() {
                        @Override
                        public void execute(Activity activity) {
                            AccountManager.getInstance().showLoggedOutSnackbar(activity, state.getAccount());
                        }

                        // Delegates to execute, so both entry points show the same snackbar.
                        public void run(Activity activity) {
                            execute(activity);
                        }
                    });
                    if (viewModel != null) {
                        viewModel.getLogoutStatusLiveData().setValue(new AccountActionState(state.getAccount(), AccountActionState.AccountActionType.IDLE));
                    }
                } else if (type == AccountActionState.AccountActionType.DELETED) {
                    AccountManager.getInstance().showLoggedOutSnackbar(getActivity(), state.getAccount());
                    if (viewModel != null) {
                        viewModel.getLogoutStatusLiveData().setValue(new AccountActionState(state.getAccount(), AccountActionState.AccountActionType.IDLE));
                    }
                }
            }
        }
    };

    /**
     * Only the selected row is redrawn on an unread-count update, and a position of -1 means no
     * row is selected.
     */
    private final BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                int position = adapter.getSelectedPosition();
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    };
}
