/*
 * Lets the user turn an out-of-office status on or off, choose a start and end date, and pick one
 * of the presenter's messages, then save it or disable the status through PresenceOooPresenter.
 * The presenter is attached in onViewCreated and answers through the PresenceOooView callbacks.
 * showPresenceInfo2 builds the working OooSettings and sets the switch, and the switch listener
 * then refreshes the dates and the message list. A bitmask of dirty flags, set by the switch, the
 * date pickers and the message adapter, decides whether the save button is enabled. Navigation is
 * handed to an OooListener that the host activity sets.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.widget.calendar.DatePickerDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Calendar;
import java.util.List;

public class EditOooFragment extends BaseFragment implements PresenceOooView, View.OnClickListener {
    private static final String logTag = EditOooFragment.class.getSimpleName();

    /**
     * Callbacks to the host: the back button and presenter close report a close, and the message
     * list asks to edit an existing message or add a new one.
     */
    interface OooListener {

        void onClose();

        void onEdit(OooMessage message);

        void onAdd();
    }

    /**
     * Mutable working copy of the out-of-office state. Zero times mean unset. A messageIndex of -1
     * means the message position is not yet known and is resolved by matching id and text in
     * updateMessages.
     */
    private static final class OooSettings {
        long startTime = 0L;
        long endTime = 0L;
        int messageIndex = -1;
        String messageId;
        String messageText = "";

        /**
         * Reads the times and message stored on the member; the message's defaultIndex becomes the
         * index.
         */
        static OooSettings fromEntity(OrgMember orgMember) {
            OooSettings ooo = new OooSettings();
            ooo.startTime = orgMember.getOutOfOfficeStartTime();
            ooo.endTime = orgMember.getOutOfOfficeEndTime();
            PresenceInteractor.PresenceDetails data = orgMember.getOutOfOfficeMessage();
            ooo.messageIndex = data.defaultIndex;
            ooo.messageId = data.title;
            ooo.messageText = data.message;
            return ooo;
        }

        static OooSettings fromPresenceInfo(PresenceInteractor.PresenceData data) {
            OooSettings oooSettings = new OooSettings();
            oooSettings.startTime = data.startTime;
            oooSettings.endTime = data.endTime;
            oooSettings.messageIndex = data.index;
            oooSettings.messageId = data.title;
            oooSettings.messageText = data.message;
            return oooSettings;
        }

        /**
         * Field-by-field copy, used to freeze a baseline that later edits to the working settings
         * do not change.
         */
        static OooSettings copyOf(OooSettings target) {
            OooSettings other = new OooSettings();
            other.startTime = target.startTime;
            other.endTime = target.endTime;
            other.messageIndex = target.messageIndex;
            other.messageId = target.messageId;
            other.messageText = target.messageText;
            return other;
        }
    }

    /**
     * One bit per edited area. The save button is enabled exactly when any bit is set. Returning
     * the switch to its initial state clears the active and message bits but leaves the date bit.
     */
    private static final int DIRTY_START_TIME = 0b000000000001;
    private static final int DIRTY_MESSAGE = 0b000000000010;
    private static final int DIRTY_ACTIVE = 0b000000000100;

    private ImageButton leftButton;
    private TextView titleText;
    private BrandingImageButton rightButton;
    private int dirtyFlags = 0;
    private OooListener listener;
    private SwitchCompat statusSwitch;
    private View activeItemsView;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Switch state seen on the first showPresenceInfo2 call. It stays null until then, so the
     * programmatic setChecked made there is not counted as an edit.
     */
    private Boolean initialActive;
    private OrgMember currentUser;
    private final PresenceOooPresenter presenter;
    /**
     * Working settings edited by the pickers; null until showPresenceInfo2 assigns it.
     */
    private OooSettings oooSettings;
    /**
     * Baseline taken on the first updateMessages call, holding the resolved selection, against
     * which message changes are compared.
     */
    private OooSettings savedSettings;
    private MessageAdapter messageAdapter;

    /**
     * Field initializers run before this body, so messageListener already exists when it is handed
     * to the adapter.
     */
    public EditOooFragment() {
        this.currentUser = SessionManager.getInstance().getCurrentUser();
        this.presenter = new PresenceOooPresenterImpl(currentUser);
        this.messageAdapter = new MessageAdapter(messageListener);
    }

    /**
     * Dims the save button to half opacity only when it is disabled on Android 10 or later in dark
     * mode; otherwise it is fully opaque.
     */
    private void updateSaveButton() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && rightButton != null && AppUtils.isDarkMode(getContext()) && !rightButton.isEnabled()) {
            rightButton.setAlpha(0.5f);
        } else {
            rightButton.setAlpha(1.0f);
        }
    }

    /**
     * Returns true when either side is null. If the baseline has both id and text, both must match
     * the current message. If it has only text, the text alone is compared. With no baseline text,
     * nothing counts as a change.
     */
    private boolean isSettingsChanged(OooSettings initial, OooMessage current) {
        if (initial == null || current == null) {
            return true;
        }
        if (!TextUtils.isEmpty(initial.messageId) && !TextUtils.isEmpty(initial.messageText)) {
            return !(initial.messageId.equals(current.id) && initial.messageText.equals(current.text));
        } else if (!TextUtils.isEmpty(initial.messageText)) {
            return !initial.messageText.equals(current.text);
        }
        return false;
    }

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Example: the switch starts on and the user turns it off, so ACTIVE is set and save
            // is enabled; turning it back on clears ACTIVE and MESSAGE. While initialActive is
            // null, as during showPresenceInfo2, editStatus is false.
            boolean editStatus = (initialActive != null) && initialActive != isChecked;
            dirtyFlags = editStatus ? (dirtyFlags | DIRTY_ACTIVE) : (dirtyFlags & ~(DIRTY_ACTIVE | DIRTY_MESSAGE));
            rightButton.setEnabled(dirtyFlags != 0);
            updateSaveButton();
            if (isChecked) {
                // Refreshing here fills in default dates and reloads the message list each time
                // the section is revealed.
                activeItemsView.setVisibility(View.VISIBLE);
                updateTimeTexts();
                updateMessages();
            } else {
                activeItemsView.setVisibility(View.GONE);
            }
        }
    };

    private final MessageAdapter.Listener messageListener = new MessageAdapter.Listener() {
        @Override
        public void onDeleteRequested(OooMessage message) {
            showDeleteDialog(message);
        }

        @Override
        public void onEditRequested(OooMessage message) {
            if (listener != null) {
                listener.onEdit(message);
            }
        }

        @Override
        public void onSelectionChanged(int last, int curr) {
            OooMessage selected = messageAdapter.getSelectedMessage();
            // A different selected position, or a selected message whose id or text differs from
            // the baseline, marks the message as edited; choosing the original again clears the
            // bit.
            boolean editStatus = (savedSettings != null) && savedSettings.messageIndex != curr;
            if (editStatus || isSettingsChanged(savedSettings, selected)) {
                editStatus = true;
            } else {
                editStatus = false;
            }
            dirtyFlags = editStatus ? (dirtyFlags | DIRTY_MESSAGE) : (dirtyFlags & ~DIRTY_MESSAGE);
            rightButton.setEnabled(dirtyFlags != 0);
            updateSaveButton();
        }
    };

    /**
     * Packs the message into the dialog arguments under "entity" and tags the dialog, so
     * onClickPositive can recognise it and rebuild the message. This fragment handles both
     * buttons.
     */
    private void showDeleteDialog(OooMessage message) {
        FragmentActivity activity = getActivity();
        if (activity == null || message == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder alertDialogBuilder = new CommonDialog.AlertDialogBuilder(activity);
        alertDialogBuilder.setTitle(R.string.Delete_Message);
        alertDialogBuilder.setMessage(R.string.You_wont_be_able_to_recover);
        alertDialogBuilder.setPositiveButton(R.string.Delete, this, BinderAppManager.getColor2(R.color.mxColorDanger));
        alertDialogBuilder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putBundle("entity", message.toBundle());
        alertDialogBuilder.setArguments(bundle);
        showDialog(alertDialogBuilder.create(), "delete_ooo_message");
    }

    private void showDatePicker(final boolean isStart, final Calendar initialDate) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The earliest selectable day is today for the start picker, and the later of today and
        // the current start for the end picker, so an end before the start cannot be picked. Only
        // the end picker gets a Clear button.
        long minDate = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(isStart ? System.currentTimeMillis() : Math.max(minDate, oooSettings.startTime));
        DatePickerDialog.DatePickerBuilder pickerBuilder = new DatePickerDialog.DatePickerBuilder(activity);
        pickerBuilder.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        pickerBuilder.setAccentColor(ThemeManager.getInstance().getAccentColor());
        pickerBuilder.withPositiveButton(BinderAppManager.getLocalizedString(R.string.OK).toUpperCase(), null);
        pickerBuilder.withNegativeButton(BinderAppManager.getLocalizedString(R.string.Cancel).toUpperCase(), null);
        pickerBuilder.setMinDate(cal);
        pickerBuilder.setSelectedDate(initialDate);
        pickerBuilder.setDialogTitle(BinderAppManager.getLocalizedString(R.string.Select_Date));
        pickerBuilder.withNeutralButton(isStart ? null : BinderAppManager.getLocalizedString(R.string.Clear).toUpperCase(), null);
        pickerBuilder.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean isOk) {
                // Any result, including a non-OK one, marks the dates dirty.
                dirtyFlags |= DIRTY_START_TIME;
                rightButton.setEnabled(dirtyFlags != 0);
                updateSaveButton();
                // Start dates are pinned to 00:00:01.000 and end dates to 23:59:59.000 of the
                // chosen day, so picking the same day for both still gives an end after the start.
                // The Calendar passed in is modified in place.
                if (isOk) {
                    initialDate.set(year, monthOfYear, dayOfMonth);
                    if (isStart) {
                        initialDate.set(Calendar.HOUR_OF_DAY, 0);
                        initialDate.set(Calendar.MINUTE, 0);
                        initialDate.set(Calendar.SECOND, 1);
                        initialDate.set(Calendar.MILLISECOND, 0);
                        oooSettings.startTime = initialDate.getTimeInMillis();
                    } else {
                        initialDate.set(Calendar.HOUR_OF_DAY, 23);
                        initialDate.set(Calendar.MINUTE, 59);
                        initialDate.set(Calendar.SECOND, 59);
                        initialDate.set(Calendar.MILLISECOND, 0);
                        oooSettings.endTime = initialDate.getTimeInMillis();
                    }
                } else {
                    // A non-OK result clears the end date to 0, which updateTimeTexts shows as Not
                    // set.
                    oooSettings.endTime = 0L;
                }
                updateTimeTexts();
            }
        });
        pickerBuilder.show();
    }

    private void updateTimeTexts() {
        // An unset start defaults to today at 00:00:01.000, the same time of day the start picker
        // uses.
        if (oooSettings.startTime == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MILLISECOND, 0);
            oooSettings.startTime = cal.getTimeInMillis();
        }

        // An end that falls before the start is dropped. For example, moving the start to the 10th
        // when the end is the 5th at 23:59:59 resets the end to 0.
        if (oooSettings.endTime > 0 && oooSettings.endTime < oooSettings.startTime) {
            oooSettings.endTime = 0L;
            endTimeText.setText(R.string.Not_set);
        }

        startTimeText.setText(RelativeDateFormatter.formatDateWithPrefix(oooSettings.startTime));
        if (oooSettings.endTime > 0) {
            endTimeText.setText(RelativeDateFormatter.formatDateWithPrefix(oooSettings.endTime));
        } else {
            endTimeText.setText(R.string.Not_set);
        }
    }

    @Override
    public void updateMessages() {
        Log.d(logTag, "updateMessages()");
        List<OooMessage> messages = presenter.getMessages();
        // i starts at -1 and is incremented before each comparison, so on a match it equals that
        // message's position; for messages A, B, C a match on B selects 1. With no match or no
        // stored text, the first message is selected.
        int i = -1;
        int selection = oooSettings.messageIndex;
        if (selection < 0) {
            selection = 0;
            if (!TextUtils.isEmpty(oooSettings.messageId) && !TextUtils.isEmpty(oooSettings.messageText)) {
                for (OooMessage target : messages) {
                    i++;
                    if (oooSettings.messageId.equals(target.id) && oooSettings.messageText.equals(target.text)) {
                        selection = i;
                        break;
                    }
                }
            } else if (!TextUtils.isEmpty(oooSettings.messageText)) {
                for (OooMessage target : messages) {
                    i++;
                    if (oooSettings.messageText.equals(target.text)) {
                        selection = i;
                        break;
                    }
                }
            }
        }
        // Only the first call records the baseline, so later refreshes after adding or deleting
        // messages keep comparing against what was first loaded.
        if (savedSettings == null) {
            savedSettings = OooSettings.copyOf(oooSettings);
            savedSettings.messageIndex = selection;
        }
        messageAdapter.setMessages(presenter.getMessages(), selection);
    }

    @Override
    public void showError(int errorCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder alertDialogBuilder = new CommonDialog.AlertDialogBuilder(activity);
        if (errorCode == 3000) { // Network error
            alertDialogBuilder.setTitle(R.string.No_Internet_Connection);
            alertDialogBuilder.setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
            alertDialogBuilder.setPositiveButton(R.string.OK, this);
        } else {
            alertDialogBuilder.setTitle(R.string.Something_went_wrong);
            alertDialogBuilder.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
            alertDialogBuilder.setPositiveButton(R.string.OK, this);
        }
        showDialog(alertDialogBuilder.create(), "error");
    }

    void setListener(OooListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_custom) {
            if (listener != null) {
                listener.onClose();
            }
        } else if (id == R.id.btn_right_custom) {
            // With the switch on, the current dates and the adapter's selected message are saved;
            // with it off, the status is disabled instead and the dates are ignored.
            if (statusSwitch.isChecked()) {
                presenter.saveSettings(oooSettings.startTime, oooSettings.endTime, messageAdapter.getSelectedMessage());
            } else {
                presenter.disableOoo();
            }
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        // The Bundle stored by showDeleteDialog is turned back into an OooMessage for the
        // presenter; other dialogs only get the base handling.
        if ("delete_ooo_message".equals(dialog.getTag())) {
            Bundle arguments = dialog.getArguments();
            OooMessage message = OooMessage.fromBundle(arguments.getBundle("entity"));
            presenter.deleteMessage(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_ooo, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only detaches the view here. Full presenter cleanup waits for onDestroy, so the same
        // presenter can take a recreated view.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leftButton = view.findViewById(R.id.btn_left_custom);
        leftButton.setOnClickListener(this);

        titleText = view.findViewById(R.id.tv_title_custom);
        titleText.setText(R.string.Presence_OOO);

        rightButton = view.findViewById(R.id.btn_right_custom);
        rightButton.setOnClickListener(this);
        // Save starts disabled, and the switch stays disabled until showPresenceInfo2 has supplied
        // real settings.
        rightButton.setEnabled(false);

        statusSwitch = view.findViewById(R.id.edit_ooo_status_switch);
        statusSwitch.setEnabled(false);
        statusSwitch.setOnCheckedChangeListener(checkedListener);

        activeItemsView = view.findViewById(R.id.edit_ooo_active_items);
        startTimeText = view.findViewById(R.id.edit_ooo_start_time_text);
        View startGroup = view.findViewById(R.id.edit_ooo_start_time_group);
        startGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The start picker opens on the stored start, or on now if that is already past.
                cal.setTimeInMillis(Math.max(oooSettings.startTime, System.currentTimeMillis()));
                showDatePicker(true, cal);
            }
        });

        endTimeText = view.findViewById(R.id.edit_ooo_end_time_text);
        View endGroup = view.findViewById(R.id.edit_ooo_end_time_group);
        endGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                long minDate = System.currentTimeMillis();
                // The end picker opens on the latest of now, the start and the stored end.
                long startDate = Math.max(minDate, oooSettings.startTime);
                cal.setTimeInMillis(Math.max(startDate, oooSettings.endTime));
                showDatePicker(false, cal);
            }
        });

        RecyclerView messageList = view.findViewById(R.id.edit_ooo_msg_list);
        messageList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        messageList.setAdapter(messageAdapter);

        View addMessage = view.findViewById(R.id.edit_ooo_msg_add);
        addMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdd();
                }
            }
        });

        // Attached last so that any callback from the presenter finds every view already bound.
        presenter.attachView(this);
    }

    @Override
    public void showPresenceInfo2(PresenceInteractor.PresenceData presenceData) {
        Log.d(logTag, "showPresenceInfo(), {}", presenceData.toString());
        statusSwitch.setEnabled(true);

        // Data flagged busy is used directly; otherwise the settings stored on the current user
        // are used.
        if (presenceData.isBusy()) {
            oooSettings = OooSettings.fromPresenceInfo(presenceData);
        } else {
            oooSettings = OooSettings.fromEntity(currentUser);
        }
        // A non-busy state whose start is already past turns the switch off and clears both times,
        // so turning it back on starts from today's default. oooSettings is assigned before
        // setChecked because the switch listener reads it.
        if (!presenceData.isBusy() && oooSettings.startTime < System.currentTimeMillis()) {
            statusSwitch.setChecked(false);
            oooSettings.startTime = 0L;
            oooSettings.endTime = 0L;
        } else {
            statusSwitch.setChecked(true);
        }
        // Recorded after setChecked, so the listener saw a null value and did not mark the change
        // as an edit; later calls keep the first value.
        if (initialActive == null) {
            initialActive = statusSwitch.isChecked();
        }
    }
}
