/*
 * Drives an email invitation screen through InviteEmailPresenterImpl. Each keystroke is passed to
 * the presenter. Add asks the presenter to turn the typed address into a row and mirrors that row
 * as a checked CheckBox, and Send hands the work to the presenter. The presenter is built in
 * onCreate and outlives the view, so onViewCreated redraws its rows. It is attached last, detached
 * in onDestroyView and cleaned up in onDestroy. It calls back to enable Send, set row checks and
 * report that all invites went out.
 */
package com.belrazo.mepsdk.invitation.email;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.mepsdk.R;

/**
 * Invite clients, or internal users ("arg_invite_is_internal"), by email: the user types an
 * address (Add keeps it as a checked row, so several can be invited at once) and Send invites them
 * all; the screen closes once every invitation went out.
 */
public class EmailInvitationFragment extends BaseFragment implements InviteEmailView {

    private InviteEmailPresenterImpl presenter;
    private EditText emailInput;
    private LinearLayout rowsView;
    private View sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The presenter is built here rather than in onViewCreated, so added rows survive a view
        // recreation. Missing arguments mean neither a private meeting nor an internal invite.
        presenter = new InviteEmailPresenterImpl(args != null && args.getBoolean("invite_enable_private_meeting"));
        presenter.initialize(args != null && args.getBoolean("arg_invite_is_internal"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_email_invitation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_email_invitation);
        toolbar.setTitle(R.string.mep_Invite_by_Email);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> close());
        emailInput = view.findViewById(R.id.edit_invitation_email);
        rowsView = view.findViewById(R.id.invitation_email_rows);
        sendButton = view.findViewById(R.id.btn_invitation_send);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change, including the clear after Add, makes the presenter store the
                // trimmed address and refresh the Send button.
                presenter.setEmail(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.btn_invitation_add).setOnClickListener(v -> {
            // A -1 means the address is invalid or already a row. Otherwise the index equals the
            // new CheckBox's child index in rowsView, because rows are only ever appended.
            int position = presenter.addRow();
            if (position >= 0) {
                addRowView(position, presenter.getRows().get(position));
                emailInput.setText("");
            }
        });
        sendButton.setOnClickListener(v -> presenter.sendInvites());
        // An address typed elsewhere (Contacts' +INVITE) comes in filled.
        if (getArguments() != null && getArguments().getString("arg_invite_email") != null) {
            emailInput.setText(getArguments().getString("arg_invite_email"));
        }
        TextView messageView = view.findViewById(R.id.tv_invitation_message);
        String message = presenter.getMessage();
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        // Rebuilds the rows the presenter kept from an earlier view, in order, so child i in
        // rowsView stays row i.
        for (int i = 0; i < presenter.getRows().size(); i++) {
            addRowView(i, presenter.getRows().get(i));
        }
        // Attached last, so the first updateSend reaches views that have all been found.
        presenter.attachView(this);
    }

    private void addRowView(final int position, String email) {
        CheckBox row = new CheckBox(getContext());
        row.setText(email);
        row.setChecked(true);
        // The captured position is the row's index in the presenter's lists. The presenter flips
        // its own flag and then sets this box to match.
        row.setOnClickListener(v -> presenter.toggleRow(position));
        rowsView.addView(row);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    private void close() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    /**
     * The position is the child index in rowsView, which equals the presenter's row index because
     * rows are only appended, in order.
     */
    @Override
    public void setRowChecked(int position, boolean checked) {
        ((CheckBox) rowsView.getChildAt(position)).setChecked(checked);
    }

    /**
     * An internal invitation is also announced ("action_invite_internal_user_success").
     */
    @Override
    public void onInvitesSent() {
        if (getArguments() != null && getArguments().getBoolean("arg_invite_is_internal") && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action_invite_internal_user_success"));
        }
        // Reached only when no invite failed, so the screen closes only after a complete success.
        close();
    }
}
