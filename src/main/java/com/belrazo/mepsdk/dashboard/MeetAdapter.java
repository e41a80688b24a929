/*
 * Lists upcoming meets sorted by scheduled start time, each row showing the name and, when known,
 * the formatted start date and time. setMeets replaces the list, addMeets and updateMeets upsert,
 * and removeMeets deletes. Every change re-sorts where needed and notifies the adapter itself. A
 * row tap passes the meet to the MeetListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The upcoming meets, soonest first: name and scheduled start. A tap opens the meet's options.
 */
public class MeetAdapter extends RecyclerView.Adapter<RowHolder> {

    /**
     * A meet tapped: show what can be done with it (details, join, start).
     */
    public interface MeetListener {
        void showCallOptions(UserBinder meet);
    }

    /**
     * Ascending by scheduled start; Collections.sort is stable, so meets with equal times keep
     * their relative order.
     */
    private static final Comparator<UserBinder> BY_START = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder m1, UserBinder m2) {
            return Long.compare(m1.getScheduledStartTime(), m2.getScheduledStartTime());
        }
    };

    private final Context context;
    private final MeetListener listener;
    private final List<UserBinder> meets = new ArrayList<>();

    public MeetAdapter(Context context, MeetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMeets(List<UserBinder> meets) {
        this.meets.clear();
        // A null list clears the meets instead of failing.
        if (meets != null) {
            this.meets.addAll(meets);
        }
        Collections.sort(this.meets, BY_START);
        notifyDataSetChanged();
    }

    /**
     * Known meets are replaced by the given objects, new ones are added.
     */
    public void addMeets(List<UserBinder> meets) {
        for (UserBinder meet : meets) {
            // UserBinder equality decides which meet is replaced; the new object takes its slot
            // before re-sorting.
            int index = this.meets.indexOf(meet);
            if (index >= 0) {
                this.meets.set(index, meet);
            } else {
                this.meets.add(meet);
            }
        }
        // Re-sorted because an update can change a meet's start time and new meets are appended at
        // the end.
        Collections.sort(this.meets, BY_START);
        notifyDataSetChanged();
    }

    public void updateMeets(List<UserBinder> meets) {
        addMeets(meets);
    }

    public void removeMeets(List<UserBinder> meets) {
        // Removal keeps the remaining order, so no re-sort is needed.
        this.meets.removeAll(meets);
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final UserBinder meet = meets.get(position);
        long start = meet.getScheduledStartTime();
        // A start of 0 or less leaves the subtitle null; the unread count is always 0 for meets.
        holder.bind(meet.getName(), start > 0 ? DateUtils.formatDateTime(context, start,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : null, 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showCallOptions(meet);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return meets.size();
    }
}
