/*
 * Screen for composing a new to-do in one binder: it gathers a title with @mentions, a
 * description, a priority flag, a due date, a reminder date and time, and an assignee, and shows
 * each choice in its own row. onCreate unwraps the UserBinderVO argument, creates the mention
 * adapter and initializes an AddTodoPresenterImpl. onViewCreated binds the views and only then
 * attaches itself to the presenter, which fills mentionAdapter with member lists and asks for
 * submit-state refreshes. The Add button is enabled only while the trimmed title is non-empty and
 * presenter.canSubmit() is true. On Add, all collected values go to presenter.addTodo, which
 * closes the screen once every request has finished.
 */
package com.belrazo.binder.ui.todo.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.todo.CustomButtonDatePickerDialog;
import com.belrazo.binder.ui.todo.detail.assignee.AssigneeSelectFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MemberListHelper;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddTodoFragment extends BasePresenterFragment<AddTodoPresenter> implements AddTodoView,
        CustomButtonDatePickerDialog.OnCustomButtonListener,
        ActionBarProvider, View.OnClickListener {

    public static final String TAG = AddTodoFragment.class.getSimpleName();
    protected BrandingStateImageView todoIcon;
    protected AutoMentionedTextView titleEdit;
    protected BrandingStateImageView descriptionIcon;
    protected EditText descriptionEdit;
    protected View priorityLayout;
    protected BrandingStateImageView priorityIcon;
    protected TextView priorityText;
    protected View dueDateLayout;
    protected BrandingStateImageView dueDateIcon;
    protected TextView dueDateText;
    protected View assignLayout;
    protected BrandingStateImageView assigneeIcon;
    protected MXAvatarImageView assigneeAvatar;
    protected TextView assigneeNameText;

    protected View remindLayout;
    protected BrandingStateImageView remindIcon;
    protected TextView remindText;

    protected ActionBarView actionBar;

    /**
     * Holds both the bot list and the member list the presenter pushes in; the title field
     * suggests mentions from it, and Add uses its items to turn mentioned names into member ids.
     */
    private MentionListAdapter mentionAdapter;
    private UserBinder userBinder;

    /**
     * Toggled by each tap on the priority row; only true is sent on to the presenter as a separate
     * request.
     */
    private boolean priority = false;

    /**
     * Set only from the assignee picker's result; null means unassigned and clears the assignee
     * row.
     */
    private User2 assignee = null;

    /**
     * Due date in epoch milliseconds; 0 means none, and every check uses dueDate > 0.
     */
    private long dueDate = 0;

    /**
     * picked time in milliseconds since January 1, 1970 00:00:00 UTC.
     */
    long remindTime = 0;

    /**
     * Each configure call keeps the action bar for later enable updates, then sets title and
     * button labels and computes the Add state with null guards, so it tolerates running before
     * onCreate has made the presenter or before onViewCreated has bound titleEdit.
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean actionModeOn) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {

                // Store the actionBarView for future usage.
                actionBar = actionBarView;

                // Configure the properties for ActionBar
                actionBarView.setTitle(getString(R.string.New_To_Do));
                actionBarView.setLeftButtonText(R.string.Cancel);
                actionBarView.setRightButtonText(R.string.Add);
                // A missing presenter or title field counts as "cannot submit", so Add starts
                // disabled.
                boolean sendEnabled = presenter != null ? presenter.canSubmit() : false;
                boolean hasTitle = titleEdit != null ? titleEdit.getText().toString().trim().length() > 0 : false;
                if (actionBar != null) {
                    actionBar.setRightButtonTextEnable(hasTitle && sendEnabled);
                }
            }
        };
    }

    /**
     * Bots and members fill the same mentionAdapter through separate MemberListHelper reload
     * calls.
     */
    @Override
    public void showBinderMembers(List<Bot> bots) {
        MemberListHelper.reloadBots2(mentionAdapter, bots);
    }

    @Override
    public void showTeamMembers(List<Member> members) {
        MemberListHelper.reloadBinderMembers2(mentionAdapter, members);
    }

    @Override
    public void onDataChanged() {
        updateSubmitState();
    }

    @Override
    public void onClose() {
        UiUtils.closeActivity(getActivity());
    }

    /**
     * Applies the same rule as configure and the title watcher: a non-blank title and
     * presenter.canSubmit(). It does nothing until configure has stored the action bar.
     */
    @Override
    public void updateSubmitState() {
        if (actionBar != null) {
            actionBar.setRightButtonTextEnable(titleEdit.getText().toString().trim().length() > 0 && presenter.canSubmit());
        }
    }

    /**
     * The arguments must contain a parceled UserBinderVO under "UserBinderVO"; it becomes the
     * UserBinder the presenter and getBinderId work on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable parcelable = getArguments().getParcelable("UserBinderVO");
        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(parcelable);
        userBinder = userBinderVO.toUserBinder();
        mentionAdapter = new MentionListAdapter(getActivity(), new ArrayList<Member>());
        // initialize runs here, before attachView in onViewCreated, because the presenter's
        // attachView uses the interactor that initialize creates.
        presenter = new AddTodoPresenterImpl();
        presenter.initialize(userBinder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_todo, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        todoIcon = (BrandingStateImageView) view.findViewById(R.id.iv_todo_icon);
        titleEdit = (AutoMentionedTextView) view.findViewById(R.id.tv_todo_title);
        String hint1 = getString(R.string.Add_Subject);
        ForegroundColorSpan span = new ForegroundColorSpan(BinderAppManager.getColor2(R.color.mxRed));
        // Appends a red "*" to the hint. For a hint of length n, the span covers only [n, n+1), so
        // just the asterisk is coloured.
        SpannableStringBuilder sb = new SpannableStringBuilder(hint1 + "*");
        sb.setSpan(span, hint1.length(), hint1.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleEdit.setHint(sb);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The title is trimmed, so a title of spaces alone keeps the title icon off and
                // Add disabled.
                String title = s.toString().trim();
                if (title.length() > 0) {
                    todoIcon.setEnabled(true);
                } else {
                    todoIcon.setEnabled(false);
                }
                if (actionBar != null) {
                    actionBar.setRightButtonTextEnable(title.length() > 0 && presenter.canSubmit());
                }
            }
        });
        // Mention suggestions come from mentionAdapter. Starting a mention syncs its members
        // through MemberListHelper, and each query after that filters the adapter by the typed
        // text.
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
                    mentionAdapter.filter(query.toString());
                }
            }
        });
        descriptionIcon = (BrandingStateImageView) view.findViewById(R.id.iv_des_icon);
        descriptionEdit = (EditText) view.findViewById(R.id.ed_todo_des);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the title, the description is not trimmed, so a description of spaces
                // alone still lights its icon.
                if (s.toString().length() > 0) {
                    descriptionIcon.setEnabled(true);
                } else {
                    descriptionIcon.setEnabled(false);
                }
            }
        });

        priorityLayout = view.findViewById(R.id.layout_priority);
        priorityLayout.setOnClickListener(this);
        priorityIcon = (BrandingStateImageView) view.findViewById(R.id.iv_priority_icon);
        priorityText = (TextView) view.findViewById(R.id.tv_priority);

        dueDateLayout = view.findViewById(R.id.layout_due_date);
        dueDateLayout.setOnClickListener(this);
        dueDateIcon = (BrandingStateImageView) view.findViewById(R.id.iv_due_date_icon);
        dueDateText = (TextView) view.findViewById(R.id.tv_due_date);

        assignLayout = view.findViewById(R.id.layout_assign);
        assignLayout.setOnClickListener(this);
        assigneeIcon = (BrandingStateImageView) view.findViewById(R.id.iv_assignee_icon);
        assigneeAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_assign_avatar);
        assigneeNameText = (TextView) view.findViewById(R.id.tv_assign_name);
        remindLayout = view.findViewById(R.id.layout_remind_me);
        remindLayout.setOnClickListener(this);
        remindIcon = (BrandingStateImageView) view.findViewById(R.id.iv_remind_icon);
        remindText = (TextView) view.findViewById(R.id.tv_remind);

        // All row icons start disabled, the look of an unset value; each update method enables its
        // icon once a value is chosen.
        todoIcon.setEnabled(false);
        descriptionIcon.setEnabled(false);
        priorityIcon.setEnabled(false);
        dueDateIcon.setEnabled(false);
        assigneeIcon.setEnabled(false);
        remindIcon.setEnabled(false);

        // Attached last, so presenter callbacks that touch the action bar, titleEdit or
        // mentionAdapter find them ready.
        presenter.attachView(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // One handler serves the row layouts, whose listeners are set in onViewCreated, and the
        // btn_left_text and btn_right_text ids.
        if (id == R.id.btn_left_text) {
            onClose();
        } else if (id == R.id.layout_priority) {
            // Each tap flips the flag. Two taps return it to false, and the row goes back to its
            // blank text.
            priority = !priority;
            updatePriorityView();
        } else if (id == R.id.layout_assign) {
            openAssignPicker();
        } else if (id == R.id.layout_remind_me) {
            openRemindDatePicker();
        } else if (id == R.id.layout_due_date) {
            onDueDateClicked();
        } else if (id == R.id.btn_right_text) {
            // The raw title is sent untrimmed. The isEmpty check blocks only a truly empty title,
            // so blank titles rely on the Add button staying disabled.
            String name = titleEdit.getText().toString();
            String description = descriptionEdit.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                List<Member> members = mentionAdapter.getItems();
                // Mentioned ids are worked out from the title against whatever members the adapter
                // holds at the moment of the tap.
                List<String> ids = MemberListHelper.getMentionedMemberIds(name, members);
                presenter.addTodo(name, description, priority, dueDate, assignee, remindTime, ids);
            }
        }
    }

    private void openDueDatePicker() {
        Log.d(TAG, "onDueDateClicked");
        CustomButtonDatePickerDialog datePickerDialog = new CustomButtonDatePickerDialog();
        final Calendar date = Calendar.getInstance();
        // With no due date, the picker opens on today and without the custom button. With one, it
        // opens on that day and shows the custom button, which onCustomButtonClick handles by
        // clearing the value.
        if (dueDate > 0) {
            date.setTimeInMillis(dueDate);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day are replaced, so the stored due date keeps the time of
                // day that Calendar.getInstance() had. A day picked at 14:30 gives a dueDate at
                // 14:30 on that day, or at the old due date's time when one was set.
                date.set(year, monthOfYear, dayOfMonth);
                dueDate = date.getTimeInMillis();
                updateDueDateView();
            }

        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Days before today cannot be picked.
        datePickerDialog.setMinDate(now);
        datePickerDialog.setAccentColor(ThemeManager.getInstance().getAccentColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AppUtils.isDarkMode(getContext()));
        }
        AppUtils.showDatePicker(this, datePickerDialog, "FLOW_DUE_DATE_DLG");
    }

    private void openRemindDatePicker() {
        CustomButtonDatePickerDialog datePickerDialog = new CustomButtonDatePickerDialog();
        final Calendar date = Calendar.getInstance();
        // Same rule as the due-date picker: the custom button appears only when a reminder already
        // exists to clear.
        if (remindTime > 0) {
            date.setTimeInMillis(remindTime);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(args);
        }
        datePickerDialog.setOnCustomButtonListener(this);

        // The date listener and the later time listener share this Calendar. The date step sets
        // the day, and the time step adds hour and minute and writes remindTime.
        datePickerDialog.initialize(new RemindDateListener(this, date),
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AppUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(now);
        datePickerDialog.setAccentColor(ThemeManager.getInstance().getAccentColor());
        AppUtils.showDatePicker(this, datePickerDialog, "REMIND_DATE_PICKER");
    }

    private void onDueDateClicked() {
        openDueDatePicker();
    }

    private void updatePriorityView() {
        if (priority) {
            priorityIcon.setEnabled(true);
            priorityText.setText(getResources().getString(R.string.Important));
        } else {
            priorityIcon.setEnabled(false);
            priorityText.setText("");
        }
    }

    /**
     * Team members show a fixed team avatar and the bare team name. Other assignees show their own
     * avatar and an "Assigned to" string. With no assignee, the row icon is shown again and the
     * avatar hidden.
     */
    protected void updateAssigneeView() {
        if (assignee != null) {
            assigneeIcon.setEnabled(true);
            assigneeIcon.setVisibility(View.INVISIBLE);
            assigneeAvatar.setVisibility(View.VISIBLE);
            if (assignee instanceof Member && ((Member) assignee).isTeam()) {
                assigneeAvatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                String name = ((Member) assignee).getTeamName();
                assigneeNameText.setText(name);
            } else {
                String photoUrl = AvatarUtils.getAvatarPath(assignee);
                String userName = ContactInfo.formatUserName(assignee);
                assigneeAvatar.setAvatar(photoUrl, userName);
                String name = ContactNameUtils.getNameOrDefault(assignee);
                name = BinderAppManager.getFormattedString(R.string.Assigned_to_, name);
                assigneeNameText.setText(name);
            }
        } else {
            assigneeIcon.setEnabled(false);
            assigneeIcon.setVisibility(View.VISIBLE);
            assigneeNameText.setText("");
            assigneeAvatar.setAvatarPictureResource(0);
            assigneeAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the assignee picker for this binder. Its result comes back in onActivityResult, which
     * must check for this same request code, 100.
     */
    private void openAssignPicker() {
        Bundle args = new Bundle();
        args.putString("binder_id", getBinderId());
        int req = 100;
        UiUtils.startFragmentForResult(getActivity(), this, req, ActivityNavigator.getActivityClass(8), AssigneeSelectFragment.class.getName(), args);
    }

    protected void updateDueDateView() {
        if (dueDate > 0) {
            dueDateIcon.setEnabled(true);
            String date = AppUtils.formatTimestamp(dueDate);
            date = getString(R.string.due_x, date);
            dueDateText.setText(date);
            // A due date that is today or earlier is drawn in the danger colour. Later dates use
            // the normal text colour.
            if ((DateUtils.isToday(dueDate)) || (RelativeDateFormatter.isBeforeToday(dueDate))) {
                dueDateText.setTextColor(getResources().getColor(R.color.mxColorDanger));
            } else {
                dueDateText.setTextColor(getResources().getColor(R.color.flow_text_color_1));
            }
        } else {
            dueDateIcon.setEnabled(false);
            dueDateText.setText("");
        }
    }

    /**
     * Shows the reminder in short date format under the remind_me_on string. Public, because
     * RemindTimeListener calls it after writing remindTime.
     */
    public void updateRemindView() {
        if (remindTime != 0) {
            remindIcon.setEnabled(true);
            String date = AppUtils.formatDateShort(remindTime);
            date = getString(R.string.remind_me_on, date);
            remindText.setText(date);
        } else {
            remindIcon.setEnabled(false);
            remindText.setText("");
        }
    }

    /**
     * These tags must equal the ones passed to AppUtils.showDatePicker, "FLOW_DUE_DATE_DLG" and
     * "REMIND_DATE_PICKER". The custom button resets the matching value to 0 and redraws its row.
     */
    @Override
    public void onCustomButtonClick(String tag, View view) {
        if ("FLOW_DUE_DATE_DLG".equals(tag)) {
            dueDate = 0;
            updateDueDateView();
        } else if ("REMIND_DATE_PICKER".equals(tag)) {
            remindTime = 0;
            updateRemindView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, leaves the current assignee as it
        // was.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Parcelable parcelable = data.getParcelableExtra("vo");
                Object vo = Parcels.unwrap(parcelable);
                if (vo instanceof BinderMemberVO) {
                    assignee = ((BinderMemberVO) vo).toBinderMember();
                } else if (vo instanceof TeamMemberVO) {
                    assignee = ((TeamMemberVO) vo).toTeamMember();
                } else {
                    assignee = null;
                }
            } else {
                assignee = null;
            }

            updateAssigneeView();

        }
    }

    /**
     * Returns an empty string when no UserBinder was loaded.
     */
    protected String getBinderId() {
        if (userBinder != null) {
            return userBinder.getBoardId();
        }
        return "";
    }
}
