/*
 * Runs the screen for starting a call or meeting with a set of contacts, as the view half of a
 * presenter pair. onCreate reads the video flag and invitees from the arguments, builds the
 * contact list and a CallNowPresenterImpl seeded with the invitees. onViewCreated binds the title
 * field and attaches the view, which makes the presenter push its contacts straight back through
 * onContactsLoaded. The Start button leads through a permission request to presenter.startCall.
 * The presenter reports back through the CallNowView callbacks, which show progress, open the meet
 * or call screen, or finish the activity.
 */
package com.belrazo.mepsdk.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.AudioCallController;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.sdk.common.impl.UserImpl;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import com.belrazo.binder.ui.util.AppUtils;

public class CallNowFragment extends BaseFragment implements ActionBarProvider, CallNowView, ContactListView.ContactActionListener, View.OnClickListener {
    private ContactListView contactListView;
    /**
     * Fallback meet title built in onCreate from the user's first name, or the full name when the
     * first name is empty; also the initial text of meetNumberInput.
     */
    private String defaultTitle;
    private EditText meetNumberInput;
    protected LinearLayout membersLayout;
    /**
     * Captured when the action bar calls configure; onResume uses it to enable the Start button.
     */
    private ActionBarView actionBarView;
    /**
     * From the arg_video_enabled argument, default false; copied into the call options and into
     * the live meet video config.
     */
    private boolean videoEnabled;
    /**
     * Created in onCreate, detached in onDestroyView and cleaned up in onDestroy.
     */
    private CallNowPresenter presenter;


    /**
     * Rebuilds the binder from the parcelled UserBinderVO argument; returns null when there are no
     * arguments or the key is absent.
     */
    private UserBinder getUserBinder() {
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            return vo.toUserBinder();
        }
        return null;
    }
    /** {@inheritDoc} */
    @Override
    public ActionBarConfig getActionBarConfig(boolean backPress) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                CallNowFragment.this.actionBarView = actionBarView;
                actionBarView.setTitle(R.string.Call);
                actionBarView.setRightText(R.string.Start);
                actionBarView.setLeftText(R.string.Cancel);
            }
        };
    }

    private void startCall() {
        requestPermissions(new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                // The title is read inside the permission callback, so it is the field's text at
                // that moment; an empty field falls back to defaultTitle.
                String title = meetNumberInput.getText().toString();
                if (StringUtils.isEmpty(title)) title = defaultTitle;
                AppUtils.hideKeyboard(getActivity(), meetNumberInput);
                if (presenter != null && contactListView != null) {
                    AudioCallController.CallOptions options = new AudioCallController.CallOptions();
                    options.audioEnabled = true;
                    options.videoEnabled = videoEnabled;
                    // Meet permission comes from the group setting; the presenter may later
                    // replace options.binder or set peerMeetAllowed.
                    options.meetAllowed = CoreSdk.getInstance().getGroupManager().getGroup().isMeetingEnabled();
                    options.binder = getUserBinder();
                    presenter.startCall(title, getUserBinder(), options, contactListView.getContacts());
                }
            }
        });
    }

    /**
     * Asks for microphone and camera together under request code 8210; when the fragment has no
     * activity, nothing is requested and the callback is not invoked.
     */
    private void requestPermissions(final PermissionHelper.PermissionCallback callback) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.RECORD_AUDIO);
        list.add(Manifest.permission.CAMERA);
        mPermissionHelper.requestPermissions(activity, list.toArray(new String[0]), 8210, callback);
    }

    /**
     * While another meet is in progress, shows the unable-to-start alert instead of starting a
     * call.
     */
    private void startOrJoinMeet() {
        if (LiveMeetManager.isMeetInProgress()) {
            showMeetUnavailable(false);
        } else {
            startCall();
        }
    }

    /**
     * isJoin picks the join or the start message; the alert is shown on the application context,
     * not on the activity.
     */
    private void showMeetUnavailable(boolean isJoin) {
        String message = BinderAppManager.getLocalizedString(isJoin ?
                R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet);
        MXAlertDialog.showAlert(BinderAppManager.getAppContext(), message, null);
    }

    /**
     * Called once the meet id exists; applies the video choice before opening the live meet
     * screen.
     */
    @Override
    public void onMeetCreated() {
        LiveMeetManager.getInstance().updateVideoConfig(true, videoEnabled);
        ActivityNavigator.navigateToLiveMeet(BinderAppManager.getAppContext(), null);
    }

    /**
     * Reached synchronously from presenter.attachView; the contacts are then handed back for a
     * presence lookup, whose result arrives in onPresenceQueried.
     */
    @Override
    public void onContactsLoaded(List<ContactInfo> list) {
        contactListView.setContacts(list, true);
        presenter.queryPresenceStatus(contactListView.getContacts());
    }

    @Override
    public void showStartingProgress() {
        ProgressHud.showMessage(getActivity(), BinderAppManager.getLocalizedString(R.string.Starting));
    }

    @Override
    public void onCallPeerStarted(User2 user) {
        // Passes the peer to the meet screen as a UserImpl under the call_peer_user key.
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(user));
        ActivityNavigator.navigateToMeet(getContext(), null, args);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Request code 100 matches the invite screen started in onItemAction; a successful result
        // appends the picked contacts and re-queries presence for the whole list, and other codes
        // go to the base class.
        switch (reqCode) {
            case 100:
                if (resCode == Activity.RESULT_OK) {
                    ArrayList parcelable = data.getParcelableArrayListExtra("contacts");
                    if (parcelable != null) {
                        contactListView.addContacts(parcelable);
                        presenter.queryPresenceStatus(contactListView.getContacts());
                    }
                }
                break;
            default:
                super.onActivityResult(reqCode, resCode, data);
                break;
        }
    }

    @Override
    public void onItemAction(View view) {
        // Opens the invite screen pre-filled with the current contacts, passing whether the
        // current binder is a relation; its result returns through onActivityResult with code 100.
        startActivityForResult(InviteActivity.createIntentWithOptions(getActivity(), contactListView.getContacts(),
                true, presenter.isCallEnabled()), 100);
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {

    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // The right text button starts the call and the left one closes, matching the Start and
        // Cancel labels set in getActionBarConfig.
        int id = v.getId();
        if (R.id.btn_right_text == id) {
            startOrJoinMeet();
        } else if(R.id.btn_left_text == id) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        AppUtils.hideKeyboard(getActivity(), meetNumberInput);
        getActivity().finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // invitees stays null without arguments or the key; init treats null as an empty
        // selection.
        List invitees = null;
        if (getArguments() != null) {
            videoEnabled = getArguments().getBoolean("arg_video_enabled", false);
            if (getArguments().containsKey("invitees")) {
                invitees = Parcels.unwrap(getArguments().getParcelable("invitees"));
            }
        }
        // Built here, before any view exists, so onViewCreated can give it a container and
        // onContactsLoaded can fill it.
        contactListView = new ContactListView(getActivity(), 0, false, this);
        contactListView.setCheckable(false);
        String firstName = SessionManager.getInstance().getCurrentUser().getFirstName();
        String helpName = TextUtils.isEmpty(firstName) ? SessionManager.getInstance().getCurrentUser().getName() : firstName;
        defaultTitle = BinderAppManager.getFormattedString(R.string._Meet, helpName);
        // The presenter is seeded now but receives the view only in onViewCreated.
        presenter = new CallNowPresenterImpl();
        presenter.init(invitees);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mep_fragment_call_now, container, false);
        mRootView = view;
        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter's interactors, then dismisses any progress HUD still shown for
        // this activity.
        if (presenter != null) presenter.cleanup();
        ProgressHud.dismissFor(getActivity());
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the presenter's view, so later async results, which check it for null, no longer
        // reach this fragment.
        if (presenter != null) presenter.detachView();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Enables Start only when the title field has text; an empty field does not disable it
        // here.
        if (meetNumberInput != null && !TextUtils.isEmpty(meetNumberInput.getText().toString())){
            actionBarView.setRightButtonTextEnable(true);
        }
        long delay = 300;
        // The keyboard opens 300 ms after resume.
        UiUtils.showKeyboardDelayed(meetNumberInput, getActivity(), delay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        meetNumberInput = (EditText) view.findViewById(R.id.et_meet_number);
        // Pre-fills the title with defaultTitle, which onCreate has already built.
        meetNumberInput.setText(defaultTitle);
        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        // Set before attachView, which calls onContactsLoaded at once and fills the list.
        contactListView.setContainer(membersLayout);
        if (presenter != null) presenter.attachView(this);
    }

    @Override
    public void onPresenceQueried(List<ContactInfo> selectedContacts) {
        // A null or empty result skips the refresh.
        if (selectedContacts == null || selectedContacts.size() <= 0) {
            return;
        }
        if (contactListView != null) contactListView.refresh();
    }

    @Override
    public void showConnectingProgress() {
        ProgressHud.showMessage(getActivity(), BinderAppManager.getLocalizedString(R.string.Connecting));
    }
}
