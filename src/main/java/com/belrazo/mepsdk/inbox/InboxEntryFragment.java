/*
 * The inbox screen, driven by an InboxEntryPresenter for which this fragment is the
 * InboxEntryView. The presenter is initialized in onCreate and attached once both lists, their
 * listeners and the search box are wired. It is detached when the view goes and cleaned up in
 * onDestroy, so it outlives a recreated view. The two adapters report their visible row counts
 * back, and updateHeaders turns those counts into header and empty-view visibility. Row taps go to
 * the presenter, and its answers come back through the view methods to the adapters, progress bar,
 * toasts and dialogs.
 */
package com.belrazo.mepsdk.inbox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import java.util.List;

/**
 * The inbox: conversations with a client who has not joined yet (resend the invitation) and the
 * contacts added lately (start a conversation). A search box filters both lists.
 */
public class InboxEntryFragment extends BaseFragment implements InboxEntryView {
    private static final String TAG = "InboxEntryFragment";

    /**
     * Row actions of the contacts list.
     */
    public interface ContactActionListener {
        void onContactClicked(UserRelation contact);

        void onCountChanged(int count, boolean noMatch);
    }

    /**
     * Row actions of the pending conversations list.
     */
    public interface PendingActionListener {
        void onResendClicked(UserBinder chat);

        void onCountChanged(int count, boolean noMatch);
    }

    /**
     * Created with the fragment, not the view, so it persists between detachView and a later
     * attachView.
     */
    private final InboxEntryPresenter presenter = new InboxEntryPresenter();
    private final ContactAdapter contactAdapter = new ContactAdapter();
    private final PendingConversationAdapter pendingAdapter = new PendingConversationAdapter();
    private ProgressBar progressBar;
    private TextView pendingHeader;
    private TextView contactsHeader;
    private TextView emptyView;
    /**
     * The visible row counts last reported by each adapter's onCountChanged; both start at 0.
     */
    private int contactCount;
    private int pendingCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized once per fragment, before any view exists.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.inbox_progress);
        pendingHeader = (TextView) view.findViewById(R.id.inbox_pending_header);
        contactsHeader = (TextView) view.findViewById(R.id.inbox_contacts_header);
        emptyView = (TextView) view.findViewById(R.id.inbox_empty);
        RecyclerView pendingList = (RecyclerView) view.findViewById(R.id.inbox_pending_list);
        pendingList.setLayoutManager(new LinearLayoutManager(getContext()));
        pendingList.setAdapter(pendingAdapter);
        RecyclerView contactList = (RecyclerView) view.findViewById(R.id.inbox_contacts_list);
        contactList.setLayoutManager(new LinearLayoutManager(getContext()));
        contactList.setAdapter(contactAdapter);
        pendingAdapter.setListener(new PendingActionListener() {
            @Override
            public void onResendClicked(UserBinder chat) {
                // a host app may take the resend over
                if (!presenter.notifyResend(chat)) {
                    // The row goes to resend state 1 before the request; onResendResult later sets
                    // 3 on success or 0 on failure.
                    pendingAdapter.setResendState(chat, 1);
                    presenter.resend(chat);
                }
            }

            @Override
            public void onCountChanged(int count, boolean noMatch) {
                pendingCount = count;
                updateHeaders();
            }
        });
        contactAdapter.setOnContactClickListener(new ContactActionListener() {
            @Override
            public void onContactClicked(UserRelation contact) {
                // The spinner stays visible until onLocalBoardCreated or showError hides it.
                showProgress();
                presenter.fetchInviteLink(contact);
            }

            @Override
            public void onCountChanged(int count, boolean noMatch) {
                contactCount = count;
                updateHeaders();
            }
        });
        EditText searchEdit = (EditText) view.findViewById(R.id.inbox_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed, so leading and trailing spaces don't affect matching, and
                // the same query goes to both lists.
                String query = s.toString().trim();
                pendingAdapter.setQuery(query, false);
                contactAdapter.setQuery(query, false);
            }
        });
        // The last step, taken after every view that the InboxEntryView methods touch has been
        // found and wired.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Pairs with attachView in onViewCreated, so a recreated view attaches again; cleanup
        // waits for onDestroy.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    private void updateHeaders() {
        // For example, pending 0 and contacts 2 hides the pending header, shows the contacts
        // header and hides the empty view. Only 0 and 0 shows the empty view.
        pendingHeader.setVisibility(pendingCount > 0 ? View.VISIBLE : View.GONE);
        contactsHeader.setVisibility(contactCount > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(pendingCount + contactCount == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showContacts(List<UserRelation> contacts) {
        contactAdapter.setContacts(contacts);
    }

    @Override
    public void showPendingChats(List<UserBinder> chats) {
        pendingAdapter.setPending(chats);
    }

    @Override
    public void onPendingChatsAdded(List<UserBinder> chats) {
        // An empty list of changes is dropped before it reaches the adapter.
        if (!chats.isEmpty()) {
            pendingAdapter.addPending(chats);
        }
    }

    @Override
    public void onPendingChatsRemoved(List<UserBinder> chats) {
        if (!chats.isEmpty()) {
            pendingAdapter.removePending(chats);
        }
    }

    @Override
    public void onResendResult(UserBinder chat, boolean success) {
        // Either outcome replaces the state 1 set in onResendClicked.
        pendingAdapter.setResendState(chat, success ? 3 : 0);
    }

    @Override
    public void onResendError(int errorCode, UserBinder chat) {
        // Only the board id and error code reach the log. The user gets the generic message, and
        // showError also hides the spinner.
        Log.w(TAG, "resend to {} failed: {}", chat.getBoardId(), errorCode);
        showError(getString(R.string.Something_went_wrong));
    }

    /**
     * The invitation can't be mailed again (no e-mail address): the user is told to send the link
     * from the conversation, which opens on OK.
     */
    @Override
    public void showResendOptions(final UserBinder chat) {
        // A detached fragment has no activity to build the dialog on, so the call is dropped.
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(ConversationUtils.getChatTitle(chat))
                .setMessage(R.string.To_reactivate_send_an_invitation_with_a_link_to_join_the_conversation_again)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the conversation so the user can send the invitation link from
                        // there; Cancel only closes the dialog.
                        new OpenChat(getActivity(), null).openChat(chat);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    @Override
    public void onLocalBoardCreated(String chatId) {
        // Ends the spinner started by a contact tap before the new conversation opens.
        hideProgress();
        MEPClient.openChat(chatId, 0, null);
    }

    @Override
    public void showProgress() {
        // progressBar is null until onViewCreated has run, so progress calls made before that are
        // ignored.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String message) {
        hideProgress();
        // Without a context, as after detaching, no toast is shown, though the spinner is still
        // hidden.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
