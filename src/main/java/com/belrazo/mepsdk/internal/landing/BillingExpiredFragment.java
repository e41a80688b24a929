/*
 * Shows a non-cancellable sheet telling the user that the company account has expired, with a
 * contact button and a logout button. A caller builds it with newInstance and a type, then shows
 * it with showDialog; onCreate reads the type back, and onViewCreated binds the views and fills
 * them through updateMessages, using the type and the current user's role. The contact button
 * opens an email to the group's support address. The logout button logs out, unlinks or closes the
 * sheet depending on link and network state, and onDestroy clears any progress HUD that logout
 * left on the top activity.
 */
package com.belrazo.mepsdk.internal.landing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;

import com.belrazo.binder.ui.util.AppUtils;

public class BillingExpiredFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = BillingExpiredFragment.class.getSimpleName();

    private final static String ARG_TYPE = "arg_type";

    private AppCompatTextView titleView;
    private AppCompatTextView contentView;
    private MaterialButton actionButton;
    private MaterialButton logoutButton;

    /**
     * The default is replaced in onCreate by the value from the arguments. Only the values 1 and 2
     * change which message updateMessages picks.
     */
    private int type = 3;

    private DismissListener dismissListener;

    /**
     * Stores type in the argument bundle so it survives fragment recreation. onCreate reads it
     * back from there, so the fragment is expected to be built through this method.
     */
    public static BillingExpiredFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        BillingExpiredFragment fragment = new BillingExpiredFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MXBillingExpired);
        // Back presses and outside touches cannot close the sheet, so it goes away only through
        // the logout paths below.
        setCancelable(false);

        Bundle args = getArguments();
        type = args.getInt(ARG_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.billing_expired_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (AppCompatTextView) view.findViewById(R.id.tv_billing_expired_title);
        contentView = (AppCompatTextView) view.findViewById(R.id.tv_billing_expired_content);
        actionButton = (MaterialButton) view.findViewById(R.id.button_billing_expired);
        actionButton.setOnClickListener(this);
        logoutButton = (MaterialButton) view.findViewById(R.id.button_billing_expired_logout);
        logoutButton.setOnClickListener(this);

        updateMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears a progress HUD that logout may have put on the top activity, so the HUD does not
        // outlive the sheet.
        ProgressHud.dismissFor(ActivityTracker.getInstance().getTopActivity());
    }

    private void updateMessages() {
        String title = "";
        String content = "";
        String actionText = "";
        boolean actionVisible = true;
        User2 me = SessionManager.getInstance().getCurrentUser();
        // The order of checks decides the message. An org admin gets the admin-portal text with no
        // action button, even when type is 1 or 2. Otherwise owner or type 1 gives the
        // contact-administrator text, and external or type 2 gives the contact-business text. For
        // example, a non-owner external user created with type 1 sees Contact Administrator,
        // because that branch is checked first.
        if (me.isOrgAdmin()) {
            title = BinderAppManager.getLocalizedString(R.string.Your_companys_account_has_expired);
            content = BinderAppManager.getLocalizedString(R.string.Please_access_your_admin_portal_on_the_web_for_more_information);
            actionVisible = false;
        } else if (me.isOwner() || type == 1) {
            title = BinderAppManager.getLocalizedString(R.string.Your_companys_account_has_expired);
            content = BinderAppManager.getLocalizedString(R.string.Please_contact_your_administrator_for_more_information);
            actionText = BinderAppManager.getLocalizedString(R.string.Contact_Administrator);
        } else if (me.isExternal() || type == 2) {
            title = BinderAppManager.getLocalizedString(R.string.This_companys_account_has_expired);
            content = BinderAppManager.getLocalizedString(R.string.Please_contact_the_business_for_more_information);
            actionText = BinderAppManager.getLocalizedString(R.string.Contact_Business);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
        if (contentView != null) {
            contentView.setText(content);
        }
        if (actionButton != null) {
            // The button is hidden only in the org-admin branch; the other two branches show it
            // with the label they chose.
            actionButton.setVisibility(!actionVisible ? View.GONE : View.VISIBLE);
            actionButton.setText(actionText);
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void showDialog(FragmentManager manager) {
        // The host shows the sheet on every resume and when the org reports it unpaid: one at a time.
        if (manager.findFragmentByTag(TAG) == null) {
            show(manager, TAG);
        }
    }

    private void sendEmail() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // Builds a mailto URI from the current group's support address. The resolveActivity check
        // means nothing happens when no installed app can handle it.
        sendIntent.setData(Uri.parse("mailto:" + CoreSdk.getInstance().getGroupManager().getGroup().getSupportEmailAddress()));
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    private void logout() {
        // There are three outcomes. Linked and online logs out the current account through
        // AccountManager behind a HUD. Linked but offline unlinks the client with no HUD. Not
        // linked notifies the dismiss listener and closes the sheet.
        if (MEPClient.isLinked()) {
            if (AppUtils.isNetworkConnected(getContext())) {
                ProgressHud.show(ActivityTracker.getInstance().getTopActivity());
                AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountListener() {
                    @Override
                    public void onLastAccountRemoved(AccountEntity accountEntity) {
                        // Here only the HUD is cleared, and the sheet stays up.
                        ProgressHud.dismiss2();
                    }

                    @Override
                    public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                        // When another account takes over, the sheet closes and the main window is
                        // shown again on the top activity before the HUD is cleared.
                        dismiss();
                        MepClientInternal.showWindow(ActivityTracker.getInstance().getTopActivity());
                        ProgressHud.dismiss2();
                    }

                    @Override
                    public void onAccountRemoved(AccountEntity accountEntity) {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
            } else {
                MEPClient.unlink(null);
            }
        } else {
            // The listener runs before dismiss, and this is the only branch that calls it.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_billing_expired) {
            sendEmail();
        } else if (v.getId() == R.id.button_billing_expired_logout) {
            logout();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
