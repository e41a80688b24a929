/*
 * Holds its own copy of the options and the selected index, which is -1 for none. A tap on a row
 * calls select, which stores the index and redraws all rows so that only that radio is checked. It
 * then notifies the listener, which can read the pick through getSelectedOption.
 */
package com.belrazo.mepsdk.meetedit;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a recurring meet's scope (this meeting, this and following, all) as a single
 * choice list; the listener hears of each pick.
 */
public class RecurringOptionsAdapter extends RecyclerView.Adapter<RecurringOptionsAdapter.OptionHolder> {

    public interface OnOptionSelectedListener {
        void onOptionSelected();
    }

    private final List<String> options = new ArrayList<>();
    private int selected = -1;
    private OnOptionSelectedListener listener;

    public void setOptions(List<String> options) {
        this.options.clear();
        this.options.addAll(options);
        // New options clear any earlier pick, since the old index may not fit the new list.
        selected = -1;
        notifyDataSetChanged();
    }

    public void setItems(List<String> options) {
        setOptions(options);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The option picked, or null before any pick.
     */
    public String getSelectedOption() {
        return selected < 0 ? null : options.get(selected);
    }

    public void select(int position) {
        selected = position;
        // A full redraw is needed so the previous row's radio clears, not only the new row's.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onOptionSelected();
        }
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckedTextView view = new CheckedTextView(parent.getContext());
        view.setCheckMarkDrawable(android.R.drawable.btn_radio);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, final int position) {
        holder.view.setText(options.get(position));
        holder.view.setChecked(position == selected);
        // The listener is rebound on each bind, so the position it captures is the current one
        // after notifyDataSetChanged.
        holder.view.setOnClickListener(v -> select(position));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final CheckedTextView view;

        OptionHolder(CheckedTextView view) {
            super(view);
            this.view = view;
        }
    }
}
