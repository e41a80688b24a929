/*
 * Keeps its own copy of a to-do's fields (name, note, completion, flag, due date, reminder,
 * assignee, attachment count) and draws that copy into whichever views the layout has. Data comes
 * in through bindFlow, which copies the flow's to-do fields, or through the single setters, and
 * refreshViews redraws everything and applies the edit rights. Taps on the card's controls and
 * blurs of its two text inputs are passed back as Listener calls; the card does not change the
 * flow itself. Subclasses hook in through onItemStateChanged, initViews, canEdit, isTodoEnabled,
 * getTitle and onItemClick.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.DateLabels;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * Header card of a flow screen (position 0 of the FlowAdapter). It shows the flow and its base
 * object: name, note, to-do state, flag, due date, reminder, assignee, attachments, creator and
 * binder name, and reports the user's edits to its Listener, the flow fragment. A general flow uses
 * it as is; subclasses bind their own object type and extra views. Every view is optional.
 */
public class BaseFileItemHolder<T extends EntityBase> extends BaseViewHolder implements View.OnClickListener {
    private static final String TAG = "BaseFileItemHolder";

    /** onItemStateChanged: the bound flow or object changed. */
    public static final int STATE_UPDATED = 0;
    /** onItemStateChanged: edit rights or to-do availability changed. */
    public static final int STATE_EDITABLE = 1;

    /**
     * What the card asks of its screen. AbsFlowDetailsFragment implements it.
     */
    public interface Listener {
        void onTodoCompleted(boolean completed);

        void onUpdateTodoName(String name);

        void onUpdateTodoDescription(String description);

        void updateFlowName(String name);

        void onDueDateClick();

        void showRemindPicker();

        void openTodoPicker();

        void onSetPriority();

        void openSettingsFragment();

        void openFlowInfo();

        void onBinderNameClick(View view);

        void onAttachmentRemoved(EntityBase attachment);

        void onCloseRequested();

        void onUnsupported();
    }

    /**
     * The context given to the constructor; it formats the due-date and reminder texts.
     */
    protected final Context context;
    /** The activity hosting the card, set by the screen. */
    protected Context hostContext;
    protected Listener listener;
    /**
     * Null until bindFlow; refreshViews counts checklist items from it, or from entity when it is
     * null.
     */
    protected BinderFlow flow;
    /**
     * Set by bindBaseObject; stays null for a card that only has a flow.
     */
    protected T entity;
    protected boolean multiChoice;
    /**
     * Enables the inputs (through canEdit) and the checkbox; changing it through setEditable fires
     * STATE_EDITABLE.
     */
    protected boolean editable;
    /**
     * Tracks the name input's focus (set in onFocusChanged); while it is true setName leaves the
     * input's text alone so typing is not overwritten.
     */
    protected boolean focused;
    /** False until the name has been validated once; the first blank blur stays silent. */
    protected boolean titleValidated;
    /** Set while the name input has focus; a touch on the screen's controls releases it. */
    public boolean scrollLocked;
    /**
     * Returned by isTodoEnabled; the checkbox is enabled only when this and editable are both
     * true.
     */
    protected boolean todoAllowed = true;
    protected boolean hidePlaceholder;
    protected boolean showBinderName;
    protected boolean showBaseInfo = true;

    protected View contentLayout;
    public View inputContainer;
    public EditText inputView;
    protected EditText noteView;
    protected CompoundButton checkBox;
    protected View priorityView;
    protected View dueDateLayout;
    protected TextView dueDateView;
    protected View reminderLayout;
    protected TextView reminderView;
    protected View assigneeLayout;
    protected TextView assigneeView;
    protected View attachmentsLayout;
    protected TextView attachmentsView;
    protected View checklistLayout;
    protected TextView checklistView;
    protected TextView createdTimeView;
    protected TextView creatorNameView;
    protected TextView binderNameView;
    protected View closeButton;

    /**
     * The last values given to the setters, kept so refreshViews can draw them again after the
     * edit rights or the views change.
     */
    private String name;
    private String note;
    private boolean checked;
    private boolean flagged;
    private long dueTime;
    private long reminderTime;
    private Member assignee;
    private int attachmentsCount;

    /**
     * Defaults: single choice and editable.
     */
    public BaseFileItemHolder(Context context, View itemView, Listener listener) {
        this(context, itemView, listener, false);
    }

    public BaseFileItemHolder(Context context, View itemView, Listener listener, boolean isMultiChoice) {
        this(context, itemView, listener, isMultiChoice, true);
    }

    public BaseFileItemHolder(Context context, View itemView, Listener listener, boolean isMultiChoice, boolean editable) {
        super(itemView);
        this.context = context;
        this.listener = listener;
        this.multiChoice = isMultiChoice;
        this.editable = editable;
        // Taps on the card itself come back to onClick, where they fall through to the itemView
        // branch and onItemClick.
        itemView.setOnClickListener(this);
        // a press held on the card opens its screen's menu for it (position 0), as on the rows
        itemView.setLongClickable(true);
        // Runs after the fields above are set, so the focus listeners can already see listener; a
        // subclass override runs before the subclass's own field initializers and constructor
        // body.
        initViews(itemView);
    }

    /**
     * Looks up the card's views; each one the layout lacks stays null.
     */
    protected void initViews(View view) {
        contentLayout = view.findViewById(R.id.layout_content_container);
        inputContainer = view.findViewById(R.id.layout_et_input);
        inputView = (EditText) view.findViewById(R.id.ed_task_name);
        noteView = (EditText) view.findViewById(R.id.ed_todo_des);
        checkBox = (CompoundButton) view.findViewById(R.id.checkbox);
        priorityView = view.findViewById(R.id.layout_priority);
        dueDateLayout = view.findViewById(R.id.layout_due_date);
        dueDateView = (TextView) view.findViewById(R.id.tv_due_date);
        reminderLayout = view.findViewById(R.id.layout_remind_me);
        reminderView = (TextView) view.findViewById(R.id.tv_remind);
        assigneeLayout = view.findViewById(R.id.layout_assign);
        assigneeView = (TextView) view.findViewById(R.id.tv_assign_name);
        attachmentsLayout = view.findViewById(R.id.layout_attachment_container);
        attachmentsView = (TextView) view.findViewById(R.id.tv_attachment);
        checklistLayout = view.findViewById(R.id.layout_checklist);
        checklistView = (TextView) view.findViewById(R.id.tv_sub_task_count);
        createdTimeView = (TextView) view.findViewById(R.id.tv_create_date);
        creatorNameView = (TextView) view.findViewById(R.id.tv_actor_name);
        binderNameView = (TextView) view.findViewById(R.id.tv_sub_title);
        closeButton = view.findViewById(R.id.btn_close);
        // Each control that exists sends its taps to onClick; the two text inputs are left out
        // because their edits are reported when they lose focus.
        for (View v : new View[]{checkBox, priorityView, dueDateLayout, reminderLayout, assigneeLayout, attachmentsLayout,
                checklistLayout, binderNameView, closeButton}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        if (inputView != null) {
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Both the public lock and onFocusChanged follow the same focus change;
                    // onFocusChanged records focused and may report a new name.
                    scrollLocked = hasFocus;
                    onFocusChanged(v, hasFocus);
                }
            });
        }
        if (noteView != null) {
            noteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Reports a changed note only on blur, comparing with the stored note (null
                    // counts as ""): a stored null and an empty field give no call. The stored
                    // note is not changed here.
                    String newNote = noteView.getText().toString();
                    if (!hasFocus && listener != null && !TextUtils.equals(newNote, note == null ? "" : note)) {
                        listener.onUpdateTodoDescription(newNote);
                    }
                }
            });
        }
    }

    public void setMentionAdapter(MentionListAdapter<User2> adapter) {
        // Only an input that supports mentions takes the adapter; otherwise the call does nothing.
        if (inputView instanceof EmojiconAutoMentionedTextView) {
            ((EmojiconAutoMentionedTextView) inputView).setAdapter(adapter);
        }
    }

    public void setShowBinderName(boolean showBinderName) {
        // Takes effect at the next refreshViews.
        this.showBinderName = showBinderName;
    }

    public void setShowBaseInfo(boolean showBaseInfo) {
        this.showBaseInfo = showBaseInfo;
    }

    /**
     * Redraws the card after the screen reloaded its flow.
     */
    public void setRefreshing(boolean refreshing) {
        refreshViews();
    }

    public void setActivity(Activity activity) {
        this.hostContext = activity;
    }

    public void setEditable(boolean editable) {
        // STATE_EDITABLE fires only on a real change, but the card is redrawn either way.
        if (this.editable != editable) {
            this.editable = editable;
            onItemStateChanged(STATE_EDITABLE);
        }
        refreshViews();
    }

    /**
     * The flow the card belongs to. A to-do flow shows its to-do fields.
     */
    public void bindFlow(BinderFlow flow) {
        this.flow = flow;
        // A null flow keeps the previously set fields; STATE_UPDATED still fires.
        if (flow != null) {
            bindTodoFields(flow);
        }
        onItemStateChanged(STATE_UPDATED);
    }

    /**
     * The flow's base object (file, page, to-do, meet, transaction ...).
     */
    @SuppressWarnings("unchecked")
    public void bindBaseObject(EntityBase baseObject) {
        // The cast is unchecked (generics are erased), so an object of another type passes here
        // and only fails where a subclass uses entity as T.
        this.entity = (T) baseObject;
        onItemStateChanged(STATE_UPDATED);
    }

    /**
     * Sets every to-do field of the card from the item, then redraws.
     */
    protected void bindTodoFields(TodoItem todo) {
        // Each setter draws its own view at once; the closing refreshViews then applies the edit
        // rights.
        setName(todo.getName());
        setNote(todo.getNote());
        setChecked(todo.isCompleted());
        setFlagged(todo.isMarked());
        setDueTime(todo.getDueTime());
        setReminderTime(todo.getReminderTime());
        setAssignee(todo.getAssignee());
        // A null attachment list counts as zero.
        setAttachmentsCount(todo.getAttachments() == null ? 0 : todo.getAttachments().size());
        showCreatorInfo(todo.getCreator(), todo.getCreatedTime());
        refreshViews();
    }

    /**
     * Called when the bound data (STATE_UPDATED) or the edit rights (STATE_EDITABLE) change.
     */
    protected void onItemStateChanged(int state) {
    }

    public void setName(String name) {
        this.name = name;
        // Skipped while the input has focus, and when the text already matches, so the caret is
        // not reset; a null name is shown as "".
        if (inputView != null && !focused && !TextUtils.equals(inputView.getText().toString(), name == null ? "" : name)) {
            inputView.setText(name == null ? "" : name);
        }
    }

    public void setNote(String note) {
        this.note = note;
        // A focused note keeps what the user is typing; the stored value still changes.
        if (noteView != null && !noteView.hasFocus()) {
            noteView.setText(note == null ? "" : note);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
        if (priorityView != null) {
            priorityView.setActivated(flagged);
        }
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
        if (dueDateView != null) {
            // Only a positive time counts as set; 0 or less clears the text.
            dueDateView.setText(dueTime > 0 ? context.getString(R.string.set_due_date, DateLabels.formatDateOrToday(dueTime)) : "");
        }
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
        if (reminderView != null) {
            reminderView.setText(reminderTime > 0 ? context.getString(R.string.remind_me_on, DateLabels.formatDateOrToday(reminderTime)) : "");
        }
    }

    public void setAssignee(Member assignee) {
        this.assignee = assignee;
        if (assigneeView != null) {
            // A null assignee clears the name.
            assigneeView.setText(assignee == null ? "" : ContactNameUtils.getTeamOrActorName(assignee));
        }
    }

    public void setAttachmentsCount(int count) {
        this.attachmentsCount = count;
        if (attachmentsView != null) {
            // Zero attachments show nothing; 3 shows "3".
            attachmentsView.setText(count > 0 ? String.valueOf(count) : "");
        }
    }

    /**
     * Shows "by <creator>" and the creation date; a null creator clears the name.
     */
    protected void showCreatorInfo(User2 creator, long createdTime) {
        if (creatorNameView != null) {
            creatorNameView.setText(creator == null ? "" : BinderAppManager.getFormattedString(R.string.by_whom, ContactNameUtils.getDisplayName(creator)));
        }
        if (createdTimeView != null) {
            createdTimeView.setText(createdTime > 0 ? DateLabels.formatDateOrToday(createdTime) : "");
        }
    }

    /**
     * Draws the stored fields into the views.
     */
    public void refreshViews() {
        // Read once so every control below uses the same answer; subclasses may override canEdit.
        boolean canEdit = canEdit();
        // Passes each stored value back through its setter, so subclass overrides of the setters
        // also run on every redraw.
        setName(name);
        setNote(note);
        setChecked(checked);
        setFlagged(flagged);
        setDueTime(dueTime);
        setReminderTime(reminderTime);
        setAssignee(assignee);
        setAttachmentsCount(attachmentsCount);
        if (inputView != null) {
            inputView.setEnabled(canEdit);
        }
        if (noteView != null) {
            noteView.setEnabled(canEdit);
        }
        if (checkBox != null) {
            checkBox.setEnabled(editable && isTodoEnabled());
        }
        if (checklistView != null && (flow != null || entity != null)) {
            // with no flow bound (a to-do opened from its list) the item's own ids name its flow
            BinderFlow counted = flow;
            // A throwaway flow carrying the item's object id and id; it is only asked for its
            // checklist count.
            if (counted == null) {
                counted = new BinderFlow();
                counted.setObjectId(entity.getObjectId());
                counted.setId(entity.getId());
            }
            // A count of zero leaves the text empty.
            checklistView.setText(counted.getChecklistCount() > 0 ? String.valueOf(counted.getChecklistCount()) : "");
        }
        if (binderNameView != null) {
            binderNameView.setVisibility(showBinderName ? View.VISIBLE : View.GONE);
        }
        // These controls also follow the edit rights; a disabled view gets no taps, so onClick is
        // not called for them.
        for (View v : new View[]{dueDateLayout, reminderLayout, assigneeLayout, priorityView}) {
            if (v != null) {
                v.setEnabled(canEdit);
            }
        }
    }

    @Override
    public void bind(int position) {
        // The position is not used; the card always redraws from its stored fields.
        refreshViews();
    }

    /**
     * Whether the to-do can be completed from the card.
     */
    protected boolean isTodoEnabled() {
        return todoAllowed;
    }

    protected boolean canEdit() {
        return editable;
    }

    protected String getTitle() {
        return name;
    }

    /**
     * A blurred name input that changed is reported as the flow's new name (mentions assign it).
     */
    protected void onFocusChanged(View view, boolean hasFocus) {
        // Cleared before the report on blur, so a setName that follows can put text into the input
        // again.
        focused = hasFocus;
        if (!hasFocus && inputView != null && listener != null) {
            String newName = inputView.getText().toString();
            // A name of only spaces is not reported, nor one equal to getTitle; "  " trims to
            // empty and gives no call.
            if (!TextUtils.isEmpty(newName.trim()) && !TextUtils.equals(newName, getTitle())) {
                listener.updateFlowName(newName);
            }
        }
        titleValidated = true;
    }

    /**
     * A tap on the card outside its controls.
     */
    public void onItemClick(View v, int position) {
        if (listener != null) {
            // By default a tap on the card itself is answered as unsupported; subclasses override
            // this.
            listener.onUnsupported();
        }
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: {}", view);
        // With no listener no tap does anything, including taps on the card itself.
        if (listener == null) {
            return;
        }
        if (view == checkBox) {
            // A CompoundButton has already toggled when its click arrives, so isChecked is the new
            // state.
            listener.onTodoCompleted(checkBox.isChecked());
        } else if (view == priorityView) {
            listener.onSetPriority();
        } else if (view == dueDateLayout) {
            listener.onDueDateClick();
        } else if (view == reminderLayout) {
            listener.showRemindPicker();
        } else if (view == assigneeLayout) {
            listener.openTodoPicker();
        } else if (view == attachmentsLayout) {
            listener.openSettingsFragment();
        } else if (view == checklistLayout) {
            listener.openFlowInfo();
        } else if (view == binderNameView) {
            listener.onBinderNameClick(view);
        } else if (view == closeButton) {
            listener.onCloseRequested();
        } else if (view == itemView) {
            onItemClick(view, getAdapterPosition());
        }
    }
}
