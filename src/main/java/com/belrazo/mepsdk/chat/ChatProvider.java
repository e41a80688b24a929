/*
 * Hosts the contact list as a child fragment and wires three views to it. The search field pushes
 * its trimmed text into the list. The chip bar mirrors the list's picks and reports changes back.
 * Send reads the list's current picks. The list reports each pick change through onContactChanged,
 * which updates the chips and the Send button together. Send stays disabled while nothing is
 * picked, and the close icon finishes the whole host activity.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contacts.ContactsFragment;
import com.belrazo.mepsdk.invite.InviteContactFragment;
import com.belrazo.mepsdk.invite.InviteContactView;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;

/**
 * The invite picker: the contact list (InviteContactFragment, multiple choice, with this
 * fragment's arguments) under a search field whose text can also be invited as an email address
 * or a phone number, the picked contacts as chips, and Send, which hands the picks to the host.
 */
public class ChatProvider extends BaseFragment implements ChatController, InviteContactView.InviteListener {
    public static final String TAG = "ChatProvider";

    /**
     * Null until the host sets it; while it is unset, tapping Send does nothing.
     */
    private ChatListener chatListener;
    private InviteContactView contactView;
    private MXAddMemberLayout addedView;
    private View sendButton;

    public ChatProvider() {
    }

    @Override
    public void setChatListener(ChatListener listener) {
        this.chatListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_invite_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_invite_picker);
        toolbar.setTitle(R.string.mep_Invite);
        // The contact list styles the host's action bar, so the toolbar is it.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        // The list is looked up first because after a re-creation the child fragment manager
        // restores it, and adding another would stack a duplicate list.
        Fragment contacts = getChildFragmentManager().findFragmentById(R.id.invite_contacts_container);
        if (contacts == null) {
            // A copy, so the child does not share the host's Bundle; without arguments the child
            // gets an empty one.
            Bundle args = getArguments() == null ? new Bundle() : new Bundle(getArguments());
            contacts = InviteContactFragment.newInstanceWithArgs(args, 1, 0);
            getChildFragmentManager().beginTransaction().add(R.id.invite_contacts_container, contacts).commit();
        }
        // The child must implement InviteContactView and must also be a ContactsFragment for the
        // search casts below.
        contactView = (InviteContactView) contacts;
        // The listener is set before addedView is assigned, which is why onContactChanged checks
        // addedView for null.
        contactView.setListener(this);

        addedView = view.findViewById(R.id.invite_added_members);
        addedView.setContactListController(contactView);
        // Changes in the chips recompute Send as well.
        addedView.setOnContactsListener(this::updateSendButton);

        final Fragment list = contacts;
        EditText search = view.findViewById(R.id.edit_invite_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list filters by the keyword only in its search mode.
                ((ContactsFragment) list).setSearchMode(s.toString().trim().length() > 0, false);
                ((ContactsFragment) list).onSearchKeyword(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton = view.findViewById(R.id.btn_invite_send);
        sendButton.setOnClickListener(v -> {
            if (chatListener != null) {
                // Picks are read from the list at tap time, not from the chips.
                chatListener.onContactsSelected(contactView.getSelectedContacts());
            }
        });
        // Sets the initial state. sendButton is assigned after contactView, so once the button
        // exists updateSendButton always has a list to read.
        updateSendButton();
    }

    private void updateSendButton() {
        if (sendButton != null) {
            sendButton.setEnabled(!contactView.getSelectedContacts().isEmpty());
        }
    }

    @Override
    public void onContactChanged(ContactInfo contactInfo) {
        // Before the chip bar exists, only Send is recomputed.
        if (addedView != null) {
            addedView.updateContact(contactInfo);
        }
        updateSendButton();
    }

    /**
     * Empty-state changes of the list are ignored here.
     */
    @Override
    public void onEmptyStateChanged(boolean empty) {
    }
}
