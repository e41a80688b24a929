/*
 * Shows UserBinder conversations, each row a cover image and the chat title. Taps are passed, with
 * the tapped view and conversation, to a ConversationClickListener. The caller fills the list
 * through setItems and then triggers the refresh itself. Rows and holders are built in code.
 */
package com.belrazo.mepsdk.profile.presence;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations a profile's user shares with the signed-in user: cover and name; a tap goes to
 * the listener.
 */
public class ShareConversationAdapter extends RecyclerView.Adapter<ShareConversationAdapter.ConversationHolder> {

    public interface ConversationClickListener {
        void onConversationClick(View view, UserBinder binder);
    }

    private final ConversationClickListener listener;
    private final List<UserBinder> items = new ArrayList<>();

    public ShareConversationAdapter(ConversationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the adapter's own list, and null just empties it. It does not notify, so the
     * caller must.
     */
    public void setItems(List<UserBinder> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels; at density 3 this is 48 px on the sides and 24 px at top and bottom.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same padding sizes the cover and indents the name.
        return new ConversationHolder(row, padding);
    }

    @Override
    public void onBindViewHolder(ConversationHolder holder, int position) {
        final UserBinder binder = items.get(position);
        AvatarBinder.bindCover(holder.cover, binder);
        holder.name.setText(ConversationUtils.getChatTitle(binder));
        // Passes the item captured for this position when the row was bound.
        holder.itemView.setOnClickListener(v -> listener.onConversationClick(v, binder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ConversationHolder extends RecyclerView.ViewHolder {
        final MXCoverView cover;
        final TextView name;

        ConversationHolder(LinearLayout row, int padding) {
            super(row);
            cover = new MXCoverView(row.getContext());
            // The cover is a square twice the padding, 32 dp, which is 96 px at density 3.
            row.addView(cover, new LinearLayout.LayoutParams(padding * 2, padding * 2));
            name = new TextView(row.getContext());
            name.setPadding(padding, 0, 0, 0);
            // The name fills the width left beside the cover.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
