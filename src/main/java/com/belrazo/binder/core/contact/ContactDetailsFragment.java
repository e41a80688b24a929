/*
 * Builds its whole UI in code from a BinderFileVO argument, turned into a BinderFile whose
 * original resource is asked for a local content path. When the path arrives, a VCardLoader parses
 * it and calls onVCardLoaded, which adds a text line for each name, phone and email present, then
 * the Save button. With no argument, file or resource, the view stays an empty padded column.
 */
package com.belrazo.binder.core.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.vcard.VCardLoader;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.ui.util.ContactVcardUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

/**
 * A contact card shared in a chat (argument "BinderFileVO", a .vcf file): its name, phone numbers
 * and email addresses, and a button that adds the contact to the device.
 */
public class ContactDetailsFragment extends Fragment implements VCardLoader.Callback {
    private LinearLayout root;
    private VCard vCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(getContext(), 16);
        root.setPadding(pad, pad, pad, pad);
        BinderFileVO vo = getArguments() == null ? null : (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        BinderFile file = vo == null ? null : vo.toBinderFile();
        final PageResource resource = file == null ? null : file.getOriginalResource();
        if (resource != null) {
            // The path comes back through onStringChanged; the long and int changes are not used.
            resource.requestContentPath(new EntityBase.EntityListener() {
                @Override
                public void onStringChanged(String key, String path) {
                    // The loader's first argument is true only when the content length exceeds
                    // 64000, so a length of 70000 gives true and 64000 gives false.
                    new VCardLoader(resource.getContentLength() > 64000L, ContactDetailsFragment.this).execute(path);
                }

                @Override
                public void onLongChanged(String key, long oldVal, long newVal) {
                }

                @Override
                public void onIntChanged(String key, int oldVal, String newVal) {
                }
            });
        }
        return root;
    }

    @Override
    public void onVCardLoaded(VCard card) {
        // The card is kept even when nothing is drawn, since the Save button reads this field when
        // clicked.
        this.vCard = card;
        // The loader may answer after the view is destroyed or the fragment is detached; then
        // nothing is drawn.
        if (root == null || card == null || getContext() == null) {
            return;
        }
        // Lines go in a fixed order: the name, then every phone, then every email; addLine skips
        // nulls, so a card without a formatted name starts with its phones.
        addLine(card.getFormattedName() == null ? null : card.getFormattedName().getValue());
        for (Telephone tel : card.getTelephoneNumbers()) {
            addLine(tel.getText());
        }
        for (Email email : card.getEmails()) {
            addLine(email.getValue());
        }
        Button save = new Button(getContext());
        save.setText(R.string.Save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the card held in vCard, the same one these lines were built from.
                ContactVcardUtil.saveContact(getActivity(), vCard);
            }
        });
        root.addView(save);
    }

    private void addLine(String text) {
        if (text == null) {
            return;
        }
        TextView line = new TextView(getContext());
        line.setText(text);
        root.addView(line);
    }
}
