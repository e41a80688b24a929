/*
 * Shows the details of one meet item (a UserBinder) and turns taps on it into join, start, edit,
 * delete, decline, accept, share and recording actions. The meet either comes from the base
 * class's flow or arrives as a parcelled copy in the arguments built by newInstance. In that
 * second case onCreate unwraps it into flowItem, and onViewCreated pushes it into the holder and
 * presenter through setMeet. MeetFlowHolder reports taps through the MeetActionListener methods.
 * Work goes to MeetEditPresenter, which answers through MeetEditView callbacks such as
 * showSearchResults, showRecords and onOperationDone. The confirmation dialogs share one
 * positive-click handler keyed by dialog tag.
 */
package com.belrazo.mepsdk.meetedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.MeetFile;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.handler.JoinMeetHandler;
import com.belrazo.mepsdk.handler.StartMeetHandler;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

public class MeetDetailsFragment
        extends AbsFlowDetailsFragment<MeetEditPresenter, UserBinder, MeetFlowHolder>
        implements MeetEditView, MeetFlowHolder.MeetActionListener {
    public static final String TAG = MeetDetailsFragment.class.getSimpleName();
    /**
     * Holder created in createViewModel; the view callbacks check it for null because the
     * presenter can answer before it exists.
     */
    private MeetFlowHolder detailsHolder;
    /**
     * Receives the meet when onJoinMeet in join mode cannot join directly. It is kept in a field,
     * not in the arguments bundle.
     */
    private ActionListener actionListener;
    /**
     * One-shot flag set by onRecordMore and consumed by onCreateFeedContextMenu, so the "Copy to"
     * entry only appears for a recording's more button.
     */
    private boolean contextMenuEnabled = false;
    /**
     * Record id captured by onRecordMore and used later by onContextItemSelected once the user
     * picks a menu entry.
     */
    private String selectedRecordId = null;
    /**
     * True when the fragment was opened without a flow; onViewCreated then binds the meet taken
     * from the arguments.
     */
    private boolean fromCalendar = false;
    // set from "arg_handler": join/start through the handlers instead of returning a result
    private boolean joinMode = false;
    /**
     * Adapter of the recurring-delete dialog, created in getView and read back by
     * getRecurringScope when Confirm is pressed.
     */
    private RecurringOptionsAdapter optionsAdapter;

    /**
     * Maps the option chosen in the recurring-delete dialog to the scope value for
     * presenter.onMenuAction by comparing its text with the same string resources getView used. It
     * returns 20 for "This and following meetings" and 30 for "All meetings". It falls back to 10
     * when no adapter exists, when "This meeting" is chosen, or when the text matches none of the
     * options.
     */
    private int getRecurringScope() {
        int ret = 10;
        if (optionsAdapter != null) {
            String opt = optionsAdapter.getSelectedOption();
            if (!TextUtils.equals(opt, getString(R.string.This_meeting))) {
                if (TextUtils.equals(opt, getString(R.string.This_and_following_meetings))) {
                    ret = 20;
                } else if (TextUtils.equals(opt, getString(R.string.All_meetings))) {
                    ret = 30;
                }
            }
        }
        return ret;
    }

    /**
     * Opens the edit screen in a new stack activity, passing a parcelled copy of the current meet
     * under the "UserBinderVO" key.
     */
    private void openEditScreen() {
        UserBinderVO bindervo = new UserBinderVO();
        bindervo.copyFrom(flowItem);
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserBinderVO", Parcels.wrap(bindervo));
        UiUtils.startActivityWithFragment(getActivity(), MXStackActivity.class,
                MeetEditFragment.class.getName(), bundle, MeetEditFragment.TAG);
    }

    /**
     * Builds the fragment with the meet parcelled under "arg_meet_from_calendar" and the join flag
     * under "arg_handler"; onCreate reads both keys back. The action listener is set directly on
     * the instance rather than placed in the bundle.
     */
    public static Fragment newInstance(final UserBinder meet, final ActionListener actionListener,
            boolean joinMode) {
        MeetDetailsFragment fragment = new MeetDetailsFragment();
        Bundle bundle = new Bundle();

        UserBinderVO bindervo = new UserBinderVO();
        bindervo.copyFrom(meet);
        bundle.putBoolean("arg_handler", joinMode);
        bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(bindervo));
        fragment.setArguments(bundle);
        fragment.setActionListener(actionListener);
        return fragment;
    }

    /**
     * Opens the recording's URL through UiUtils.openUrl; a null record or a record without a URL
     * is only logged.
     */
    private void playRecording(PageResource selectedRecord) {
        if (null == selectedRecord) {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
            return;
        }
        String uri = selectedRecord.getUrl();
        if (uri != null) {
            UiUtils.openUrl(this.getActivity(), uri);
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
        }
    }

    /**
     * Empty or null text is not copied, so the clipboard keeps its previous contents.
     */
    private void copyText(String text) {
        if (!TextUtils.isEmpty(text)) {
            ClipboardUtils.copyToClipboard(BinderAppManager.getAppContext(), text);
        }
    }

    /**
     * Uses the same message as the plain delete dialog, but its own tag routes Delete to
     * presenter.updateByMeetType in onClickPositive.
     */
    private void showDeleteExpiredRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder =
                new CommonDialog.AlertDialogBuilder(this.getActivity());
        builder.setMessage(BinderAppManager.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setColoredPositiveButton(R.string.Delete, this, BinderAppManager.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "delete_expired_recurring_confirm_dlg");
    }

    /**
     * Tag "delete_confirm_dlg" makes onClickPositive call presenter.deleteMeet.
     */
    private void showDeleteConfirmDialog() {
        CommonDialog.AlertDialogBuilder builder =
                new CommonDialog.AlertDialogBuilder(this.getActivity());
        builder.setMessage(BinderAppManager.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setColoredPositiveButton(R.string.Delete, this, BinderAppManager.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "delete_confirm_dlg");
    }

    /**
     * The body comes from getView through setViewProvider(this), which builds the option list. It
     * is not cancelable, so the dialog ends only through Confirm or Cancel.
     */
    private void showDeleteRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder =
                new CommonDialog.AlertDialogBuilder(this.getActivity());
        builder.setTitle(BinderAppManager.getString(R.string.Delete_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setCancelable(false);
        super.showDialog(builder.create(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * bJoin picks between the "unable to join" and "unable to start" messages.
     */
    private void showJoinError(final boolean bJoin) {
        Context context = BinderAppManager.getAppContext();
        String msg = BinderAppManager
                .getString(bJoin ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet);
        MXAlertDialog.showAlert(context, msg, null);
    }

    @Override
    public void onDeleteMeet() {
        if (flowItem.isMeetStarted() && !flowItem.isMeetEnded()) {
            showMeetInProgress();
        } else {
            onJoinOrDeleteClicked();
        }
    }

    @Override
    public void onRecordMore(View v, String recordId) {
        this.contextMenuEnabled = true;
        this.selectedRecordId = recordId;
    }

    @Override
    public void onStartMeet() {
        ActionListener<Meet> startMeetCallback =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
        if (null != startMeetCallback) {
            Log.i(TAG, "Click start button: notify callback");
            startMeetCallback.onAction(null, new MeetImpl(flowItem));
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                showJoinError(false);
            } else {
                if (joinMode) {
                    StartMeetHandler startHandler = new StartMeetHandler(getActivity(), flowItem);
                    startHandler.start();
                } else {
                    Intent data = new Intent();
                    UserBinderVO bindervo = new UserBinderVO();
                    bindervo.copyFrom(flowItem);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(bindervo));
                    data.putExtra("join_meer_flag", false);
                    data.putExtras(bundle);
                    if (presenter != null) {
                        presenter.cleanup();
                    }
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onPlayRecord(View v, PageResource record) {
        this.playRecording(record);
    }

    @Override
    public void onEventSaved() {
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Copied_Successfully);
    }

    @Override
    protected void updateInputBoxVisibility() {
        // comments on meets are controlled by a feature flag
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            if (null != this.inputBox) {
                this.inputBox.setVisibility(View.GONE);
            }
        } else {
            super.updateInputBoxVisibility();
        }
    }

    @Override
    public void refreshUi() {
        // Redraws only adapter position 0 rather than the whole feed.
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void setHost(Member m) {
        if (detailsHolder != null) {
            detailsHolder.showCreatorName(m);
        }
    }

    @Override
    protected void onAfterBind() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.Meeting_Details);
        }
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.Meeting_Details);
            }
        }
    }

    @Override
    protected MeetFlowHolder createViewModel() {
        // Inflates the details layout without a parent and passes this fragment as both listeners
        // of the holder. The holder is kept so the presenter callbacks can reach it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_meet_details, null, false);
        detailsHolder = new MeetFlowHolder(this.getContext(), view, this, this);
        return detailsHolder;
    }

    @Override
    protected boolean canEditBinder() {
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }
        return super.canEditBinder();
    }

    @Override
    protected MeetEditPresenter createPresenter() {
        return new MeetEditPresenter();
    }

    @Override
    public void showRecords(List<PageResource> recordList, boolean bChange) {
        if (detailsHolder != null) {
            detailsHolder.showRecords(recordList, bChange);
        }
    }

    @Override
    public void onOperationDone() {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.item_customize_toast,null);

        TextView tv =  (TextView) layout.findViewById(R.id.tv_message);

        int w = AppUtils.getScreenSize(getActivity())[0] - UiUtils.dpToPx(getActivity(), 48.0F);
        tv.getLayoutParams().width = w;
        tv.setText(getString(R.string.Meeting_successfully_deleted));
        UiUtils.showCustomToast(getActivity(), layout);
    }

    @Override
    public void showSearchResults(final List<MeetFile> files) {
        UserBinder meet = flowItem;
        // Only meet items produce share text.
        if (null == meet || !meet.isMeetFlag()) {
            return;
        }
        String text = flowItem.getMeetUrl();

        MeetFile callInNumberFile = null;
        if (null != files) {
            for (MeetFile file : files) {
                if (file.isDefault()) {
                    callInNumberFile = file;
                    break;
                }
            }
        }
        boolean needPassword = false;
        if (null != flowItem) {
            needPassword = flowItem.isPasswordProtected()
                    && !TextUtils.isEmpty(flowItem.getPassword());
        }

        if (null != callInNumberFile && needPassword) {
            text = String.format(BinderAppManager.getString(
                    com.belrazo.common.framework.R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x),
                    flowItem.getMeetUrl(), flowItem.getPassword(), flowItem.getMeetSessionKey(),
                    callInNumberFile.getLabel() + " " + callInNumberFile.getNumber(),
                    BinderAppManager.getInstance().getDialInUrl());
        } else if (null == callInNumberFile && needPassword) {
            text = String.format(BinderAppManager.getString(
                    R.string.I_would_like_to_share_a_meeting_link_with_you), flowItem.getPassword(),
                    flowItem.getMeetUrl());
        } else if (null != callInNumberFile && !needPassword) {
            text = String.format(BinderAppManager.getString(
                    com.belrazo.common.framework.R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers),
                    flowItem.getMeetUrl(), flowItem.getMeetSessionKey(),
                    callInNumberFile.getLabel() + " " + callInNumberFile.getNumber(),
                    BinderAppManager.getInstance().getDialInUrl());
        }
        copyText(text);
    }

    @Override
    public void showMembers(final List<Member> list) {
        if (detailsHolder != null) {
            detailsHolder.showParticipants(list);
        }
    }

    @Override
    public void onDeclineMeet() {
        InviteesVO mInvts = new InviteesVO();
        User2 owner = flowItem.getInnerBoard().getOwner();
        if (owner != null) {
            if (!TextUtils.isEmpty(owner.getEmail())) {
                List<String> myArrayList = new ArrayList<>();
                myArrayList.add(owner.getEmail());
                mInvts.setEmails(myArrayList);
            } else {
                List<String> myArrayList = new ArrayList<>();
                myArrayList.add(owner.getUserId());
                mInvts.setUserIds(myArrayList);
            }
        }
        if (presenter != null) {
            presenter.saveMeetWithInvitees(flowItem, mInvts);
        }
    }

    @Override
    public void showRecordUpdating() {
        // Skips the progress overlay once the fragment is detached.
        if (!super.isDetached()) {
            ProgressHud.show(getActivity(), BinderAppManager.getString(R.string.Copying));
        }
    }

    @Override
    public void onEditMeet() {
        ActionListener<Meet> editMeetCallback =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getEditMeetListener();
        if (null != editMeetCallback) {
            Log.i(TAG, "Click edit button: notify callback");
            editMeetCallback.onAction(null, new MeetImpl(flowItem));
        } else {
            openEditScreen();
        }
    }

    @Override
    protected void bindActionMenu(View view) {
        // Meet details never show the bookmark control from the base action menu.
        super.bindActionMenu(view);
        if (bookmarkView != null) {
            bookmarkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMemberRemoveFailed() {
        ProgressHud.dismiss();
        UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onMenuAction(getRecurringScope());
            }
        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.updateByMeetType();
            }
        }
        super.onClickPositive(dialog);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 11) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 1:
                if (presenter != null) {
                    presenter.removeMemberById(selectedRecordId);
                }
                break;
            // Item 2 ("Copy to") opens the binder picker with folders only and without the current
            // binder. It passes the chosen record id so the copy targets that recording.
            case 2:
                Bundle args = new Bundle();
                args.putInt("action_id", 107);
                args.putBoolean("only_show_folders", true);
                args.putBoolean("show_current_binder", false);
                args.putString("action_type", "action_copy");
                args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
                args.putString("record_id", selectedRecordId);
                UiUtils.startActivityWithFragment(this.getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args,
                        "select_binder_fragment");
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // opened without a flow
        if (null == flow) {
            fromCalendar = true;
        }

        // Replaces flowItem with the meet passed by newInstance when that argument is present.
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            UserBinderVO v = Parcels.unwrap(super.getArguments().getParcelable("arg_meet_from_calendar"));
            flowItem = v.toUserBinder();
        }
        if (super.getArguments().containsKey("arg_handler")) {
            joinMode = getArguments().getBoolean("arg_handler");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // flowItem is set in onCreate, before any view exists. Once the view is created, a meet
        // opened from the calendar is bound here through setMeet.
        super.onViewCreated(view, savedInstanceState);

        //disable flow input
        if (null != this.inputHelper) {
            this.inputHelper.setInputEnabled(false);
        }

        if (fromCalendar) {
            if (flowItem != null) {
                setMeet(flowItem);
            }
        }
    }

    @Override
    public void onParticipantsClick() {
        boolean isFlowMember = false;
        boolean isBoardMember = false;

        //check if user is in the flow
        if (MEPClient.isLinked() && flowItem != null) {
            UserBinder ub = flowItem;

            List<Member> membersInFlow = ub.getInnerBoard().getMembers();
            for (Member m : membersInFlow) {
                if (m.getUserId().equals(SessionManager.getInstance().getCurrentUser().getUserId())) {
                    isFlowMember = true;
                    break;
                }
            }
        }

        //check if user is in the board
        if (MEPClient.isLinked() && (binder != null)) {
            List<Member> members = binder.getMembers();
            for (Member m : members) {
                if (m.getUserId().equals(SessionManager.getInstance().getCurrentUser().getUserId())) {
                    isBoardMember = true;
                    break;
                }
            }
        }

        if (isFlowMember || isBoardMember) {
            Bundle bundle = new Bundle();
            UserBinderVO bindervo = new UserBinderVO();
            bindervo.copyFrom(flowItem);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(bindervo));
            UiUtils.pushFragment(getActivity(), new MeetParticipantsFragment(), bundle, true,
                    MeetParticipantsFragment.TAG);
        }
    }

    @Override
    public void onJoinMeet() {
        ActionListener<Meet> joinMeetCallback =
                ((MEPClientDelegate) MEPClient.getClientDelegate()).getJoinMeetListener();
        if (null != joinMeetCallback) {
            Log.i(TAG, "Click join button: notify callback");
            joinMeetCallback.onAction(null, new MeetImpl(flowItem));
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                if (!LiveMeetManager.isCurrentSession(flowItem.getMeetSessionKey())) {
                    showJoinError(true);
                    return;
                }
            }

            // In join mode a linked user joins directly if they are among the meet's members. A
            // user who is not internal may also join directly when the meet has no password. Every
            // other case hands the meet to actionListener, and nothing happens if no listener is
            // set.
            if (joinMode) {
                if (MEPClient.isLinked()) {
                    UserBinder ub = flowItem;

                    boolean isFlowMember = false;
                    List<Member> memberList = ub.getMembers2();
                    for (Member member : memberList) {
                        if (member.isMyself()) {
                            isFlowMember = true;
                            break;
                        }
                    }

                    if (isFlowMember) {
                        JoinMeetHandler joinHandler = new JoinMeetHandler(getActivity(), flowItem);
                        joinHandler.join();
                    } else {
                        if (!SessionManager.getInstance().getCurrentUser().isInternalUser()
                                && !ub.isPasswordProtected()) {
                            JoinMeetHandler joinHandler = new JoinMeetHandler(getActivity(), flowItem);
                            joinHandler.join();
                        } else {
                            if (null != actionListener) {
                                actionListener.onAction(null, flowItem);
                            }
                        }
                    }
                } else {
                    if (null != actionListener) {
                        actionListener.onAction(null, flowItem);
                    }
                }
            } else {
                Intent data = new Intent();
                UserBinderVO bindervo = new UserBinderVO();
                bindervo.copyFrom(flowItem);
                Bundle bundle = new Bundle();
                bundle.putParcelable("arg_meet_from_calendar", Parcels.wrap(bindervo));
                data.putExtra("join_meer_flag", true);
                data.putExtras(bundle);
                if (presenter != null) {
                    presenter.cleanup();
                }
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    protected void onCreateFeedContextMenu(final ContextMenu menu,
            final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuEnabled) {
            contextMenuEnabled = false;
            menu.add(11, 2, ContextMenu.NONE, R.string.Copy_to);
        }
    }

    @Override
    public void onShareLink(View view) {
        final String url = (String) view.getTag();
        if (!TextUtils.isEmpty(url)) {
            copyText(url);
        } else {
            if (presenter != null) {
                presenter.searchMeets(flowItem.getMeetSessionKey());
            }
        }
    }

    @Override
    public void showError3(final int errorCode, final String errorMessage) {
        if (errorCode == 110) {
            UiUtils.showToast(BinderAppManager.getAppContext(),
                    R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Failed_to_forward);
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Binds the holder to the new meet, hands it to the presenter, and empties the feed before
     * showing the meet's board members as participants. Every step is skipped when its object does
     * not exist yet.
     */
    public void setMeet(UserBinder t) {
        flowItem = t;

        if (detailsHolder != null) {
            detailsHolder.bindBaseObject(t); detailsHolder.bind(0);
        }

        if (presenter != null) {
            presenter.setMeet(t);
        }

        if (feedAdapter != null) {
            feedAdapter.setItems(null);
            feedAdapter.notifyDataSetChanged();
        }

        if (detailsHolder != null) {
            detailsHolder.showParticipants(flowItem.getInnerBoard().getMembers());
        }
    }

    @Override
    public void onAcceptMeet() {
        if (presenter != null) {
            presenter.updateMeetStatus(flowItem);
        }
    }

    @Override
    public void onMemberRemoved(String name) {
        ProgressHud.dismiss();
        MXAlertDialog.showAlert(BinderAppManager.getAppContext(), name, null);
    }

    /**
     * Recurring meets that have not ended get a recurrence-aware dialog: the plain delete dialog
     * if ConversationUtils reports them expired, else the scope chooser. All other meets get the
     * plain confirm dialog.
     */
    public void onJoinOrDeleteClicked() {
        if (flowItem != null && flowItem.isRecurring() && !flowItem.isMeetEnded()) {
            if (ConversationUtils.isExpired(flowItem)) {
                showDeleteExpiredRecurringDialog();
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteConfirmDialog();
        }
    }

    @Override
    protected String getBinderId() {
        String id = null;
        if (flow != null) {
            id = flow.getBinderId();
        } else if (flowItem != null) {
            id = flowItem.getBoardId();
        } else {
            id = "";
        }

        return id;
    }

    public void showMeetInProgress() {
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Meet_In_Progress), null);
    }

    @Override
    public View getView(CommonDialog dialog) {
        View contentView = null;
        if ("delete_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View contentView1 = layoutInflater.inflate(R.layout.dialog_with_recycler_view, null);
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.This_meeting));
            if (!MeetRecurrenceUtil.hasUpcomingOccurrence(flowItem)) {
                options.add(getString(R.string.This_and_following_meetings));
            }
            options.add(getString(R.string.All_meetings));
            RecyclerView recyclerView = (RecyclerView) contentView1.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            optionsAdapter = new RecurringOptionsAdapter();
            optionsAdapter.setOptions(options);
            optionsAdapter.setOnOptionSelectedListener(new RecurringOptionsAdapter.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected() {
                    dialog.setPositiveButtonEnabled(true);
                }
            });
            recyclerView.setAdapter(optionsAdapter);
            dialog.setPositiveEnabled(false);
            contentView = contentView1;
        }

        return contentView;
    }
}
