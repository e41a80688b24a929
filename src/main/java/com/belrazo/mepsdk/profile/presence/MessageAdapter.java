/*
 * Shows out-of-office messages as radio rows and tracks one selected position. setMessages
 * replaces the list and the selection. A tap on a radio moves the selection, rebinds every row and
 * reports the old and new positions to the Listener. The edit and delete buttons appear only on
 * rows whose index is negative, and they hand their message to the Listener. getSelectedMessage
 * reads the shared selection field back for the caller.
 */
package com.belrazo.mepsdk.profile.presence;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The out-of-office messages with one selected; a saved (not predefined) message can be edited or
 * deleted from its row.
 */
class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {

    interface Listener {
        void onDeleteRequested(OooMessage message);

        void onEditRequested(OooMessage message);

        void onSelectionChanged(int last, int curr);
    }

    private final Listener listener;
    private final List<OooMessage> messages = new ArrayList<>();
    /**
     * -1 means nothing is selected, and getSelectedMessage then returns null.
     */
    private int selection = -1;

    MessageAdapter(Listener listener) {
        this.listener = listener;
    }

    void setMessages(List<OooMessage> messages, int selection) {
        this.messages.clear();
        this.messages.addAll(messages);
        // A negative selection is kept as is, so no row is checked. A selection past the end falls
        // back to 0, e.g. selection 5 with three messages gives 0. With an empty list 0 is kept,
        // and getSelectedMessage still returns null.
        this.selection = selection < this.messages.size() ? selection : 0;
        notifyDataSetChanged();
    }

    OooMessage getSelectedMessage() {
        return selection >= 0 && selection < messages.size() ? messages.get(selection) : null;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MessageHolder(row);
    }

    @Override
    public void onBindViewHolder(final MessageHolder holder, int position) {
        final OooMessage message = messages.get(position);
        // A row with a non-empty id shows the id as a first line above the text; otherwise it
        // shows only the text.
        holder.radio.setText(TextUtils.isEmpty(message.id) ? message.text : message.id + "\n" + message.text);
        holder.radio.setChecked(position == selection);
        holder.radio.setOnClickListener(v -> {
            int last = selection;
            // The holder's current position is read at tap time rather than the position captured
            // when the row was bound.
            selection = holder.getAdapterPosition();
            // A full rebind is what unchecks the previously selected radio, since each row's
            // checked state is set only in onBindViewHolder.
            notifyDataSetChanged();
            listener.onSelectionChanged(last, selection);
        });
        // Predefined messages carry index 0 and up, so only messages with an index below zero get
        // edit and delete buttons.
        boolean editable = message.index < 0;
        holder.edit.setVisibility(editable ? ViewGroup.VISIBLE : ViewGroup.GONE);
        holder.delete.setVisibility(editable ? ViewGroup.VISIBLE : ViewGroup.GONE);
        // The spoken labels of both buttons name the message by its id.
        holder.edit.setContentDescription(holder.itemView.getContext().getString(R.string.Edit_x, message.id));
        holder.delete.setContentDescription(holder.itemView.getContext().getString(R.string.Delete_x, message.id));
        holder.edit.setOnClickListener(v -> listener.onEditRequested(message));
        holder.delete.setOnClickListener(v -> listener.onDeleteRequested(message));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final ImageButton edit;
        final ImageButton delete;

        MessageHolder(LinearLayout row) {
            super(row);
            radio = new RadioButton(row.getContext());
            // Width 0 with weight 1 lets the radio take the space left over after the two buttons.
            row.addView(radio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            edit = new ImageButton(row.getContext());
            edit.setImageResource(android.R.drawable.ic_menu_edit);
            row.addView(edit);
            delete = new ImageButton(row.getContext());
            delete.setImageResource(android.R.drawable.ic_menu_delete);
            row.addView(delete);
        }
    }
}
