/*
 * Shows pending chats, each with the chat title, the time the owner's last invitation was sent,
 * and a resend control whose look follows a per-chat state kept in resendStates. setPending
 * replaces the full list and reruns the current query through PendingFilter. addPending and
 * removePending edit the list and rebuild the displayed list directly, reporting the full count to
 * the listener. Resend clicks go to the listener, and setResendState records progress and redraws
 * the rows after a short delay.
 */
package com.belrazo.mepsdk.inbox;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PendingConversationAdapter extends RecyclerView.Adapter<PendingConversationAdapter.PendingViewHolder> {
    private List<UserBinder> pending = new ArrayList<>();
    private String query;
    private InboxEntryFragment.PendingActionListener listener;
    private List<UserBinder> filteredPending = new ArrayList<>();
    protected Filter filter;
    protected final Object lock = new Object();
    private boolean clearOnEmpty;
    /**
     * Holds only states 1 and 3 when written through setResendState; a chat missing from the map
     * is drawn as state 0.
     */
    private Map<UserBinder, Integer> resendStates = new HashMap<>();

    public Filter getFilter() {
        if (filter == null) {
            filter = new PendingFilter();
        }

        return filter;
    }

    /**
     * Matches the query against the chat title with AppUtils.matchesAnyToken. An empty query
     * matches every chat, and an empty title matches none.
     */
    protected boolean matchesQuery(UserBinder chat) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String name = ConversationUtils.getChatTitle(chat);
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return AppUtils.matchesAnyToken(name, query);
    }

    @Override
    public PendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_pending_conversation, parent, false);
        return new PendingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PendingViewHolder holder, int position) {
        final UserBinder binder = filteredPending.get(position);

        String name = ConversationUtils.getChatTitle(binder);
        holder.title.setText(name);

        // Each displayed chat is expected to have an owner member, whose invite time fills the
        // subtitle.
        Member owner = BoardRelationCache.findOwnerMemberOfBoard(binder);
        String lastInvite = BinderAppManager.getFormattedString(R.string.Last_invitation_sent_x, RelativeDateFormatter.formatDayOrTime(owner.getInviteTime()));
        holder.subtitle.setText(lastInvite);

        holder.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResendClicked(binder);
                }
            }
        });

        bindResendState(holder, binder);
    }

    private void bindResendState(PendingViewHolder holder, UserBinder binder) {
        ((MEPClientDelegate) MEPClient.getClientDelegate()).getResendInvitationListener();
        holder.resendGroup.setVisibility(View.VISIBLE);

        // State 1 shows the progress bar and hides the button. State 3 shows the button disabled
        // with the Sent label. Any other state shows an enabled Resend button. A stored 0 is
        // removed from the map when read.
        Integer state = this.resendStates.get(binder);
        if (state == null) {
            state = 0;
        } else if (state == 0) {
            this.resendStates.remove(binder);
        }

        holder.resendProgress.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        holder.resendButton.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
        holder.resendButton.setText((state == 3) ? R.string.Sent : R.string.Resend);
        holder.resendButton.setEnabled(state != 3);
    }

    @Override
    public int getItemCount() {
        return filteredPending != null ? filteredPending.size() : 0;
    }

    /**
     * New chats go to the front of both lists and are shown without checking the current query.
     * The reported count is the size of the full pending list.
     */
    public void addPending(List<UserBinder> chats) {
        pending.addAll(0, chats);
        filteredPending.addAll(0, chats);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onCountChanged(pending.size(), false);
        }
    }

    /**
     * Matches chats by board id rather than object identity. When anything is removed, the
     * displayed list becomes the whole remaining pending list, with no query filter, until the
     * next setQuery.
     */
    public void removePending(List<UserBinder> removed) {
        boolean modified = false;

        Iterator iterator = pending.iterator();
        while (iterator.hasNext()) {
            UserBinder chat = (UserBinder) iterator.next();
            for (UserBinder rm : removed) {
                if (chat.getBoardId().equals(rm.getBoardId())) {
                    modified = true;
                    iterator.remove();
                }
            }
        }

        if (modified) {
            filteredPending.clear();
            filteredPending.addAll(pending);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCountChanged(pending.size(), false);
            }
        }
    }

    /**
     * The second argument becomes clearOnEmpty for this pass, and the displayed list changes only
     * when the asynchronous filter publishes.
     */
    public void setQuery(String query, boolean listener) {
        this.query = query;
        this.clearOnEmpty = listener;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setListener(InboxEntryFragment.PendingActionListener listener) {
        this.listener = listener;
    }

    public List<UserBinder> getPending() {
        return filteredPending;
    }

    /**
     * Reapplies the stored query with clearOnEmpty false, so an empty query shows every chat.
     */
    public void setPending(List<UserBinder> pending) {
        this.pending = pending;
        setQuery(this.query, false);
    }

    /**
     * States 1 and 3 are stored; any other value clears the chat's entry, which then draws as the
     * default Resend button. The redraw is posted 200 ms later through a Handler created on the
     * calling thread, which therefore needs a Looper.
     */
    void setResendState(UserBinder binder, int state) {
        if (state == 1 || state == 3) {
            this.resendStates.put(binder, state);
        } else {
            this.resendStates.remove(binder);
        }

        // refresh UI for resend state
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 200);
    }

    class PendingFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // A fresh list each pass keeps the published list from being edited by a later pass.
            List<UserBinder> filtered = new ArrayList<>();

            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    if (clearOnEmpty) {
                        filtered.clear();
                    } else {
                        filtered.clear();
                        filtered.addAll(pending);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            } else {
                // With a non-empty prefix, chats are kept in order when matchesQuery accepts them
                // against the stored query; the prefix only decides the branch.
                filtered.clear();
                for (int index = 0; index < pending.size(); index++) {
                    UserBinder contact = pending.get(index);
                    if (matchesQuery(contact)) {
                        filtered.add(contact);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredPending = (List<UserBinder>) results.values;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCountChanged(results.count, results.count == 0 && !TextUtils.isEmpty(PendingConversationAdapter.this.query));
            }
        }
    }

    /**
     * Looks up the row views once for each inflated row; resendGroup is made visible on every
     * bind.
     */
    class PendingViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup resendGroup;
        private TextView title;
        private TextView subtitle;
        private BrandingTextView resendButton;
        private ProgressBar resendProgress;

        public PendingViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pending_conversation_title);
            subtitle = itemView.findViewById(R.id.pending_conversation_subtitle);
            resendButton = itemView.findViewById(R.id.tv_resend);
            resendGroup = itemView.findViewById(R.id.group_resend);
            resendProgress = itemView.findViewById(R.id.pb_resend);
        }
    }
}
