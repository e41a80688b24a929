/*
 * Binds RelationItem rows: a relation's display name and e-mail or, without a relation, the
 * conversation's title, plus the conversation's unread count. Taps on rows with a relation go to
 * the ChatClickListener; taps on rows without one open the board through OpenChat. setMembers
 * replaces the whole list and refreshes it.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.upgrade.AvatarBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's team: each relation with the unread count of its conversation. A tap on a relation
 * opens the chat with it; a conversation without a known relation opens directly.
 */
public class TeamMembersAdapter extends RecyclerView.Adapter<RowHolder> {

    /**
     * A relation tapped.
     */
    public interface ChatClickListener {
        void onChatClick(UserRelation userRelation);
    }

    private final Context context;
    /**
     * May be null; taps on relation rows then do nothing.
     */
    private final ChatClickListener listener;
    private final List<RelationItem> members = new ArrayList<>();

    public TeamMembersAdapter(Context context, ChatClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMembers(List<RelationItem> members) {
        this.members.clear();
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final RelationItem item = members.get(position);
        final UserRelation relation = item.getRelation();
        final UserBinder binder = item.getBinder();
        // Without a relation the title comes from the binder, so each item needs at least one of
        // the two.
        String name = relation != null ? ContactNameUtils.getDisplayName(relation) : ConversationUtils.getChatTitle(binder);
        // For example, a relation with no default board shows its name, its e-mail as the subtitle
        // and 0 unread.
        holder.bind(name, relation != null ? relation.getEmail() : null, binder == null ? 0 : binder.getUnreadFeedCount());
        if (relation != null) {
            // Replaces the initial that RowHolder.bind put on the cover; rows without a relation
            // keep that initial.
            AvatarBinder.bindAvatar(holder.cover, relation, true);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The relation is checked first: a row with both goes through the listener, which
                // receives only the relation.
                if (relation != null) {
                    if (listener != null) {
                        listener.onChatClick(relation);
                    }
                } else if (binder != null) {
                    new OpenChat(context, null).openChat(binder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }
}
