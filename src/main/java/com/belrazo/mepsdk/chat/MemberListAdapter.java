/*
 * Binds a conversation's members to rows of mep_item_conversation_member. setData copies the given
 * list into the adapter's own, so later changes to the caller's list don't appear until setData
 * runs again. Each bind reads one member and wires both taps to whichever listener is set at the
 * moment of the tap.
 */
package com.belrazo.mepsdk.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The member rows of a conversation (chat settings, members list): avatar, name, the member's role
 * (owner) or state (invited), and a more button that opens the member's actions.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {

    /**
     * Told when a row or its more button is tapped.
     */
    public interface OnMemberActionListener {
        void onItemClick(Member member);

        /**
         * view is the tapped more button.
         */
        void onItemMenu(View view, Member member);
    }

    private final Context context;
    private final List<Member> members = new ArrayList<>();
    /**
     * May stay null, and taps are then ignored.
     */
    private OnMemberActionListener listener;

    public MemberListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null clears the list. Every call replaces all rows and redraws them all.
     */
    public void setData(List<Member> list) {
        members.clear();
        if (list != null) {
            members.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setItemListener(OnMemberActionListener listener) {
        this.listener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mep_item_conversation_member, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final Member member = members.get(position);
        AvatarBinder.bindAvatar(holder.avatarView, member, !member.isPending());
        holder.nameView.setText(ContactNameUtils.getContactDisplayName(member));
        // Admin is checked first, so an admin who hasn't joined still shows Owner. Rows are
        // recycled, so each branch sets the label's visibility itself; a joined non-admin hides a
        // label left over from an earlier bind.
        if (member.isAdmin()) {
            holder.roleView.setText(R.string.Owner);
            holder.roleView.setVisibility(View.VISIBLE);
        } else if (!member.isJoined()) {
            holder.roleView.setText(R.string.Invited);
            holder.roleView.setVisibility(View.VISIBLE);
        } else {
            holder.roleView.setVisibility(View.GONE);
        }
        // Listeners are set again on every bind so a recycled row reports the member it now shows,
        // captured as final.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so a listener set after binding still takes
                // effect.
                if (listener != null) {
                    listener.onItemClick(member);
                }
            }
        });
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemMenu(v, member);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView avatarView;
        final TextView nameView;
        final TextView roleView;
        final View moreView;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = (MXCoverView) itemView.findViewById(R.id.member_avatar);
            nameView = (TextView) itemView.findViewById(R.id.member_name);
            roleView = (TextView) itemView.findViewById(R.id.member_role);
            moreView = itemView.findViewById(R.id.member_more);
        }
    }
}
