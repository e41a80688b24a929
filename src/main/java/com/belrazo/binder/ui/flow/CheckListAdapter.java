/*
 * Shows checklist rows in a RecyclerView. Each row has a check box or a read-only indicator, plus
 * a title that is either an inline edit field with mention support or static text. The backing
 * list is filled through setItems, addItem or addItems and changed through the remove methods;
 * none of these notify the RecyclerView, so callers send the matching notify call afterwards.
 * editable and readOnly are read during every bind, but only setReadOnly triggers a rebind on its
 * own. Check and title changes go out through CheckListItemListener, and every row's edit field
 * shares the one mention adapter.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.vo.ChecklistItem;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class CheckListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Null until setItems, addItem or addItems supplies a list; countItems reports 0 meanwhile.
     */
    private List<ChecklistItem> items;

    private CheckListItemListener listener;

    private MentionListAdapter mentionAdapter;

    /**
     * When false, check boxes are disabled and every title is shown as static text.
     */
    private boolean editable;

    /**
     * When true, bind hides the check box and shows the indicator instead, and it tags the edit
     * field so title changes are not reported.
     */
    private boolean readOnly = false;

    public CheckListAdapter(CheckListItemListener listener, MentionListAdapter mentionAdapter) {
        this.listener = listener;
        this.mentionAdapter = mentionAdapter;
    }

    /**
     * Takes effect on the next bind only; no notify is sent here.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void updateTask(Task task) {
        if (items != null && !items.isEmpty() && task != null) {
            for (ChecklistItem item : items) {
                // Compares by reference, so only an item that already holds this very Task
                // instance matches, and the loop stops at the first one.
                if (item.getTask() == task) {
                    item.setTask(task);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return countItems();
    }

    /**
     * This method does not <b>notifyItemInserted();</b> for the new added item, you need to invoke it by yourself
     */
    public void addItem(ChecklistItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    /**
     * This method does not <b>notifyItemInserted();</b> for the new added items, you need to invoke it by yourself
     */
    public void addItems(List<ChecklistItem> insertingItems) {
        if (items == null) {
            // The caller's list itself becomes the backing store, so later adds and removals here
            // change that list too.
            items = insertingItems;
        } else {
            items.addAll(insertingItems);
        }
    }

    public List<ChecklistItem> getTitleItems() {
        List<ChecklistItem> titles = new ArrayList<>();
        if (items != null) {
            for (ChecklistItem item : items) {
                // Keeps only type 1 items whose text is non-empty; a type 1 item with null or
                // empty text is skipped.
                if (item.getType() == 1 && !TextUtils.isEmpty(item.getText())) {
                    titles.add(item);
                }
            }
        }

        return titles;
    }

    protected int countItems() {
        return items != null ? items.size() : 0;
    }

    public List<ChecklistItem> getSelectedItems() {
        List<ChecklistItem> selectedItems = new ArrayList<>();
        if (items != null) {
            for (ChecklistItem item : items) {
                // Types 1 and 2 are never returned, whatever their selected flag.
                if (item.getType() == 1 || item.getType() == 2) {
                    continue;
                }
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever viewType is.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_check_list, parent, false);
        return new CheckListItemViewHolder(v);
    }

    public ChecklistItem removeItemAt(int position) {
        // A position outside 0..size-1, for example 3 in a list of 3, changes nothing and returns
        // null.
        if (position >= 0 && position < items.size()) {
            ChecklistItem item = items.remove(position);
            // A type 1 item is still removed but null is returned, so a null result does not mean
            // the list is unchanged.
            if (item.getType() != 1) {
                return item;
            }
        }
        return null;
    }

    public boolean removeTask(Task task) {
        if (items != null && !items.isEmpty() && task != null) {
            for (ChecklistItem item : items) {
                if (item.getTask() == task) {
                    // Returning right after the removal keeps the enhanced for loop from stepping
                    // on over a list it has just modified.
                    items.remove(item);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean removeItem(ChecklistItem ckli) {
        if (items != null && !items.isEmpty() && ckli != null) {
            for (ChecklistItem item : items) {
                // Matches by identity; the search stops at the first hit.
                if (item == ckli) {
                    items.remove(ckli);
                    return true;
                }
            }
        }
        return false;
    }

    public void setItems(List<ChecklistItem> items) {
        // Stores the list as given, without copying it or notifying.
        this.items = items;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Rebinds all rows so the check box, the indicator and the edit field's tag pick up the
        // new mode.
        notifyDataSetChanged();
    }

    class CheckListItemViewHolder extends BaseViewHolder {
        private AutoMentionedTextView titleEdit;

        private TextView titleText;

        private CheckBox checkBox;

        private final ImageView indicator;

        public CheckListItemViewHolder(View itemView) {
            super(itemView);

            titleEdit = (AutoMentionedTextView) itemView.findViewById(R.id.ed_task_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.chk_task);
            titleText = (TextView) itemView.findViewById(R.id.tv_task_name);
            indicator = (ImageView) itemView.findViewById(R.id.iv_task_indication);
            // Hidden until bind decides from readOnly whether it shows.
            indicator.setVisibility(View.GONE);
        }

        @Override
        public void bind(final int position) {
            // The item read here is the one the listeners below capture and act on.
            final ChecklistItem item = items.get(position);
            // Read-only rows swap the check box for the indicator; editable only enables or
            // disables the box.
            checkBox.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            checkBox.setEnabled(editable);
            indicator.setVisibility(readOnly ? View.VISIBLE : View.GONE);
            // The indicator's icon and tint follow the checked state, with both colors taken from
            // ThemeManager.
            if (item.isChecked()) {
                indicator.setImageResource(R.drawable.ic_todo_xs);
                indicator.setColorFilter(ThemeManager.getInstance().getCheckedColor());
            } else {
                indicator.setImageResource(R.drawable.ic_cb_inactive);
                indicator.setColorFilter(ThemeManager.getInstance().getUncheckedColor());
            }

            // A row is editable only when the adapter is editable and the item is unchecked; a
            // checked item always shows static text.
            boolean isMutable = (editable && !item.isChecked());

            if (isMutable) {
                titleEdit.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                titleText.setFocusableInTouchMode(true);
            } else {
                titleEdit.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setFocusable(false);
            }

            // Both views receive the text so the row is correct whichever one is visible.
            titleText.setText(item.getText());
            titleEdit.setText(item.getText());

            checkBox.setChecked(item.isChecked());

            // The strike-through bit is set or cleared explicitly because holders are recycled;
            // otherwise a row reused for an unchecked item would keep the stroke of a checked one.
            if (item.isChecked()) {
                titleEdit.setPaintFlags(titleEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleEdit.setPaintFlags(titleEdit.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                titleText.setPaintFlags(titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChecklistItem item = items.get(position);
                    if (listener != null && !readOnly) {
                        // NOTE: we need negate the old checked status.
                        listener.onItemChecked(item, !checkBox.isChecked());
                    }
                }
            });

            // By the time onClick runs the box has already toggled, so this reports the new state;
            // tapping an unchecked box reports true.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemChecked(item, checkBox.isChecked());
                    }
                }
            });

            // The tag records the readOnly value at bind time, and the focus listener reads it
            // back to decide whether to report a title change.
            titleEdit.setTag(readOnly);
            titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Titles are committed only when the edit field loses focus.
                    if (!hasFocus) {
                        String inputTitle = titleEdit.getText().toString();
                        String oldTitle = item.getText();
                        // do not allow empty title
                        if (!TextUtils.isEmpty(inputTitle)) {
                            // An unchanged title does nothing. A changed one updates the item
                            // locally even in read-only mode, but the listener hears of it only
                            // when the tag is false; for example, old Buy and input Buy milk
                            // reports Buy milk.
                            if (!TextUtils.equals(inputTitle, oldTitle)) {
                                item.setText(inputTitle);
                                if (!((Boolean) titleEdit.getTag())) {//don't send change title if it's NOT editable
                                    if (listener != null) {
                                        listener.onItemTitleChanged(item, inputTitle);
                                    }
                                }
                                titleText.setText(inputTitle);
                            }
                        } else {
                            // For example, clearing Buy and leaving the field shows Buy again in
                            // both views, and nothing is reported.
                            titleEdit.setText(oldTitle);
                            titleText.setText(oldTitle);
                        }
                    }
                }
            });


            // Long presses on either text view are passed to the row itself, so a long-press
            // handler on the row fires wherever the row is pressed; returning true stops the text
            // view's own handling.
            titleText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CheckListItemViewHolder.this.itemView.performLongClick();
                    return true;
                }
            });

            titleEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CheckListItemViewHolder.this.itemView.performLongClick();
                    return true;
                }
            });

            // A null mention adapter makes both mention callbacks below do nothing.
            titleEdit.setAdapter(mentionAdapter);
            titleEdit.setOnAutoMentionedListener(new AutoMentionedTextView.AutoMentionListener() {
                @Override
                public void onAutoMentionStart() {
                    if (mentionAdapter != null) {
                        MemberListHelper.syncMembersToServer(mentionAdapter);
                    }
                }

                @Override
                public void onAutoMentionQuery(CharSequence query) {
                    if (mentionAdapter != null) {
                        // Each query narrows the shared adapter, so every row's edit field sees
                        // the same filtered list.
                        mentionAdapter.filter(query.toString());
                    }
                }
            });

        }

        @Override
        public void onItemClick(View v, int position) {

        }

    }

    /**
     * Listen the checklist event which will be applied to check list item
     */
    public interface CheckListItemListener {
        /**
         * Called on focus loss with a non-empty title that differs from the stored one, and only
         * while the row was bound as not read-only.
         */
        void onItemTitleChanged(ChecklistItem item, String newTitle);

        /**
         * Called from a check box click with the box's state after the toggle.
         */
        void onItemChecked(ChecklistItem item, boolean checked);
    }
}
