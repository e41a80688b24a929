/*
 * Shows the address stored under the "binder_email" argument, with buttons to copy it or to
 * compose a mail to it. onCreateView builds a vertical layout padded by 16 dp: the address text
 * first, then Copy, then the mail button. Copy passes the address to ClipboardUtils. The mail
 * button starts an ACTION_SENDTO intent whose data is a mailto: URI built from the address.
 */
package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

/**
 * The conversation's email address (argument "binder_email"): mail sent there lands in the chat.
 * The user can copy it or write a mail to it.
 */
public class BinderEmailFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The address is null when the fragment has no arguments or the key is absent, and every
        // view below uses this same value.
        final String email = getArguments() == null ? null : getArguments().getString("binder_email");
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp into pixels for the current screen density, then uses that value on all
        // four sides.
        int pad = UiUtils.dpToPx(getContext(), 16);
        root.setPadding(pad, pad, pad, pad);
        TextView address = new TextView(getContext());
        address.setText(email);
        root.addView(address);
        Button copy = new Button(getContext());
        copy.setText(R.string.Copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // email is captured from onCreateView, so the address copied is the one read when
                // the view was built.
                ClipboardUtils.copyToClipboard(getActivity(), email);
            }
        });
        root.addView(copy);
        Button mail = new Button(getContext());
        mail.setText(R.string.Email_Address);
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI targets apps that handle mail, and the address
                // becomes the recipient.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            }
        });
        root.addView(mail);
        return root;
    }
}
