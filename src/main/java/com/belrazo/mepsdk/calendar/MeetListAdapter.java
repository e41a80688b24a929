/*
 * Backs a RecyclerView that lists meets grouped by calendar day, where each row's day is
 * DateKeyUtils.toKey of its date. Rows are expected to be in time order so that a day's rows sit
 * together. onBindViewHolder relies on this to show a header only on a day's first row, and
 * findPositionForDate relies on it to locate a day. removeEntry and updateEntry return the day key
 * a row leaves when that row was the day's only entry. setItems, addItems and ensureTodayHeader
 * change the list without notifying the RecyclerView, and addItem, removeEntry and updateEntry
 * notify only when asked to.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.DateKeyUtils;
import com.belrazo.binder.ui.vo.DatedNamedItem;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Mixes meet rows (items with a binder, view type 100) with date placeholder rows (no binder, view
 * type 101).
 * The first row of each day shows that day's date header.
 */
public class MeetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Null until setItems, addItem or addItems runs; getItemCount treats null as zero rows.
     */
    private List<DatedNamedItem> items;
    private View.OnClickListener clickListener;
    private DateHeaderRenderer headerRenderer;

    public MeetListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.headerRenderer = new DateHeaderRenderer(context);
    }

    @Override
    public int getItemViewType(int position) {
        // A missing item at an out-of-range position also counts as a placeholder.
        if (getItem(position) != null && getItem(position).getBinder() != null) {
            return 100;
        } else {
            return 101;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public DatedNamedItem getItem(int index) {
        if (items != null && index > -1 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    /**
     * Appends without sorting; the list is created on the first add.
     */
    public void addItem(DatedNamedItem addItem, boolean refresh) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(addItem);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Only rows whose day key equals today's are touched: today's placeholders are removed and
     * today's meets are counted. The scan stops at the first meet seen after a removal, so later
     * placeholders stay. If no meet for today was seen and the list is not empty, a placeholder
     * dated now is appended at the end, which needs sortItems to move into place. Example:
     * [yesterday meet, today placeholder] becomes [yesterday meet, new placeholder].
     */
    public void ensureTodayHeader() {
        if (items != null) {
            boolean dateRemoved = false;
            int meetsForToday = 0;
            Iterator<DatedNamedItem> iter = items.iterator();
            while (iter.hasNext()) {
                DatedNamedItem item = iter.next();
                Date d = item.getDate();
                String today = DateKeyUtils.toKey(new Date().getTime());
                String itemDate = DateKeyUtils.toKey(d.getTime());
                if (!TextUtils.equals(today, itemDate)) {
                    continue;
                }
                if (item.getBinder() != null) {
                    meetsForToday++;
                    if (dateRemoved) {
                        break;
                    } else {
                        continue;
                    }
                } else {
                    iter.remove();
                    dateRemoved = true;
                }
            }
            if (meetsForToday == 0 && !items.isEmpty()) {
                Date d = new Date();
                String key = DateKeyUtils.toKey(d.getTime());
                items.add(new DatedNamedItem(d, key, null));
            }
        }
    }

    /**
     * Returns the first row on the given day, or else the first later row, or else the last index.
     * Gives -1 when the list is null or empty. With rows on the 3rd, 5th and 9th, asking for the
     * 6th gives index 2.
     */
    public int findPositionForDate(Date date) {
        int pos = -1;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                String today = DateKeyUtils.toKey(date.getTime());
                DatedNamedItem item = items.get(i);
                String itemDate = DateKeyUtils.toKey(item.getDate().getTime());
                if (TextUtils.equals(today, itemDate) || item.getDate().getTime() > date.getTime()) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                pos = items.size() - 1;
            }
        }
        return pos;
    }

    /**
     * Inserts at pos without notifying; pos must lie within 0 to size or addAll throws.
     */
    public void addItems(List<DatedNamedItem> additions, int pos) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(pos, additions);
    }

    /**
     * Counts rows per day key, placeholders included, while finding the last row whose binder
     * equals the given one. When found, that row is removed, and its day key is returned if it was
     * the day's only row; otherwise the result is empty. A day holding the meet and a placeholder
     * counts 2, so nothing is returned.
     */
    public String removeEntry(UserBinder binder, boolean refresh) {
        if (binder == null) {
            return "";
        }
        DatedNamedItem itemToRemove = null;
        int numForDay = 0;
        String dateLabel = "";
        if (items != null) {
            HashMap<String, Integer> numberOfDates = new HashMap<>();
            for (DatedNamedItem item : items) {
                EntityBase eb = item.getBinder();
                String itemDate = DateKeyUtils.toKey(item.getDate().getTime());
                int count = numberOfDates.containsKey(itemDate) ? numberOfDates.get(itemDate) : 0;
                numberOfDates.put(itemDate, count + 1);
                if (eb == null) {
                    continue;
                }
                if (eb.equals(binder)) {
                    itemToRemove = item;
                }
            }

            if (itemToRemove != null) {
                String itemDate = DateKeyUtils.toKey(itemToRemove.getDate().getTime());
                numForDay = numberOfDates.get(itemDate);
                if(numForDay <= 1) {
                    dateLabel = itemDate;
                }
                items.remove(itemToRemove);
            }
        }
        if (refresh) {
            notifyDataSetChanged();
        }
        return dateLabel;
    }

    /**
     * Counts rows and picks the returned day key exactly as removeEntry does, but keeps the
     * matched row. It redates the row to the date parsed back from the day key of its binder's
     * chat display time and renames it to that key. With refresh the list is re-sorted and
     * redrawn; without it the row may sit out of order.
     */
    public String updateEntry(UserBinder binder, boolean refresh) {
        if (binder == null) {
            return "";
        }
        DatedNamedItem itemToRemove = null;
        int numForDay = 0;
        String dateLabel = "";
        if (items != null) {
            HashMap<String, Integer> numberOfDates = new HashMap<>();
            for (DatedNamedItem item : items) {
                EntityBase eb = item.getBinder();
                String itemDate = DateKeyUtils.toKey(item.getDate().getTime());
                int count = numberOfDates.containsKey(itemDate) ? numberOfDates.get(itemDate) : 0;
                numberOfDates.put(itemDate, count + 1);
                if (eb == null) {
                    continue;
                }
                if (eb.equals(binder)) {
                    itemToRemove = item;
                }
            }
            if (itemToRemove != null) {
                String itemDate = DateKeyUtils.toKey(itemToRemove.getDate().getTime());
                numForDay = numberOfDates.get(itemDate);
                if(numForDay <= 1) {
                    dateLabel = itemDate;
                }
                long date = ConversationUtils.getChatDisplayTime(binder);
                String label = DateKeyUtils.toKey(date);
                itemToRemove.setDate(DateKeyUtils.fromKey(label));
                itemToRemove.setName(label);
            }
        }
        if (refresh) {
            sortItems();
        }
        return dateLabel;
    }

    /**
     * Keeps the caller's list itself, so later edits here also change it, and does not notify.
     */
    public void setItems(List<DatedNamedItem> items) {
        this.items = items;
    }

    public void sortItems() {
        Collections.sort(items, timeComparator);
        notifyDataSetChanged();
    }

    /**
     * True when no row is a meet row, so a list holding only placeholders counts as empty.
     */
    public boolean isEmpty() {
        boolean emptyList = true;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                emptyList = false;
                break;
            }
        }
        return emptyList;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when rows are inserted or removed before it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A placeholder row is only its day's header.
        View header = holder.itemView.findViewById(R.id.layout_date_header);
        // Both row layouts must contain layout_date_header, since it is looked up for every row.
        // For rows on days A, A, B, headers show on rows 0 and 2.
        String day = DateKeyUtils.toKey(items.get(position).getDate().getTime());
        boolean firstOfDay = position == 0 || !TextUtils.equals(day,
                DateKeyUtils.toKey(items.get(position - 1).getDate().getTime()));
        header.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
        headerRenderer.bindHeader(header, items.get(position), position);
        if (getItemViewType(position) == 100) {
            ((MeetViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 100) {
            View view = LayoutInflater.from(context).inflate(R.layout.mx_meet_list_item, parent,
                false);
            // Only meet rows get the click listener; placeholder rows inflate the empty layout and
            // are given none here.
            return new MeetViewHolder(context, view, clickListener);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.mx_meet_list_item_empty, parent,
                false);
            return new EmptyViewHolder(view);
        }
    }

    /**
     * Meet rows sort by their binder's chat display time and placeholders by their own date, so a
     * redated meet still orders by its exact time within the day. Only the sign of the long
     * difference is returned, with no narrowing cast to int.
     */
    private Comparator<DatedNamedItem> timeComparator = new Comparator<DatedNamedItem>() {
        @Override
        public int compare(DatedNamedItem lhs, DatedNamedItem rhs) {
            UserBinder binder1 = lhs.getBinder();
            UserBinder binder2 = rhs.getBinder();
            long time1 = 0L, time2 = 0L;
            if (binder1 != null) {
                time1 = ConversationUtils.getChatDisplayTime(binder1);
            } else {
                time1 = lhs.getDate().getTime();
            }
            if (binder2 != null) {
                time2 = ConversationUtils.getChatDisplayTime(binder2);
            } else {
                time2 = rhs.getDate().getTime();
            }
            if(time1 == time2) {
                return 0;
            }
            return time1 - time2 > 0 ? 1 : -1;
        }
    };

    /**
     * Holds only the placeholder row's view; all of its binding happens in onBindViewHolder.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
