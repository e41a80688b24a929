/*
 * Shows the address from the "email" argument and copies it on request. The toolbar's back icon
 * and the copy button share onClick, and the back icon acts as the activity's back press.
 */
package com.belrazo.mepsdk.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

/**
 * The conversation's email address (argument "email"): mail sent to it is posted into the
 * conversation. Copy puts the address on the clipboard.
 */
public class EmailFragment extends BaseFragment implements View.OnClickListener {

    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments email stays null, and the address view shows nothing.
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_chat_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.chat_email_toolbar);
        toolbar.setTitle(R.string.Email_Address);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(this);
        ((TextView) view.findViewById(R.id.chat_email_address)).setText(email);
        view.findViewById(R.id.btn_chat_email_copy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_chat_email_copy) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label is the localized "Email Address" string; its text is the address
            // itself.
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.Email_Address), email));
            UiUtils.showToast(getContext(), R.string.mep_Copied);
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
