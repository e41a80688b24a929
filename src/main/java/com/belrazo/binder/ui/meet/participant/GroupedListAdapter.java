package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter over groups of children: each group is a header row followed by its
 * children. Subclasses give the counts, the layouts by row type and the binding; the flat position
 * of a row is worked out here.
 */
public abstract class GroupedListAdapter extends RecyclerView.Adapter<GroupedViewHolder> {
    private static final int GROUP_FLAG = 1 << 16;

    protected final Context context;

    public GroupedListAdapter(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract int getGroupType(int groupPosition);

    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    public abstract boolean hasChildren(int groupPosition);

    public abstract int getGroupLayoutId(int groupType);

    public abstract int getChildLayoutId(int childType);

    public abstract boolean isGroupSelectable(int groupPosition);

    public abstract void bindGroupView(GroupedViewHolder holder, int groupPosition);

    public abstract void bindChildView(GroupedViewHolder holder, int groupPosition, int childPosition);

    /**
     * Binds what a group without children shows under its header (nothing by default).
     */
    public abstract void onBindGroupFooter(GroupedViewHolder holder, int groupPosition);

    /** Redraws the whole list. */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /** Redraws the whole list. */
    public void refresh() {
        notifyDataChanged();
    }

    private int childCount(int group) {
        return hasChildren(group) ? getChildrenCount(group) : 0;
    }

    /** {group, child} of a flat position; child -1 for the group's header. */
    private int[] locate(int position) {
        int p = position;
        for (int g = 0; g < getGroupCount(); g++) {
            if (p == 0) {
                return new int[]{g, -1};
            }
            p--;
            int n = childCount(g);
            if (p < n) {
                return new int[]{g, p};
            }
            p -= n;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += 1 + childCount(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? GROUP_FLAG | getGroupType(at[0]) : getChildType(at[0], at[1]);
    }

    @Override
    public GroupedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = (viewType & GROUP_FLAG) != 0 ? getGroupLayoutId(viewType & ~GROUP_FLAG) : getChildLayoutId(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new GroupedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupedViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            bindGroupView(holder, at[0]);
            if (!hasChildren(at[0])) {
                onBindGroupFooter(holder, at[0]);
            }
        } else {
            bindChildView(holder, at[0], at[1]);
        }
    }
}
