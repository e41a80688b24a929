/*
 * Shows the waiting room for a meet and works as a small state machine. State 3 is the name-entry
 * form for joining by session code, state 1 is waiting after the host was notified, and state 2
 * means the host is unavailable. onViewCreated chooses the starting state from the arguments and
 * then attaches the presenter. The presenter calls back into the view methods to move between
 * states or to enter the meet. The shared floating window's timer and onResume both use a
 * ten-minute limit to switch from waiting to host unavailable.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class WaitingRoomFragment extends BaseFragment implements WaitingRoomView, ActionBarProvider, TextWatcher, View.OnClickListener, WaitingRoomFloatingWindow.HostStatusListener {
    private LinearLayout anonymousJoinLayout, waitingLayout;
    private ImageView statusImage;

    private Bundle arguments;
    private Button enterButton;
    private ActionBarView actionBar;
    private EditText nameInput;
    private TextView waitingRoomTitle;
    private TextView statusText;
    /**
     * Time state 1 was entered, in milliseconds; 0 means it was never set, and onResume skips its
     * timeout check in that case.
     */
    private long lastActivityTime;
    private int state;
    private BinderObjectVO binderObject;
    private String sessionCode;
    private WaitingRoomPresenter presenter;
    private TextView waitText;

    /**
     * Joins with the "sessioncode" argument as it was passed in. The typed name is not used here.
     */
    private void joinMeet() {
        if (arguments != null && presenter != null) {
            String sessionCode = arguments.getString("sessioncode");
            presenter.joinWithSessionCode(sessionCode);
        }
    }

    /**
     * Moves to state 2: the right button becomes Close, the presenter leaves the waiting room, and
     * the status image changes. The owner-name texts are filled only when a board is known.
     */
    @Override
    public void onHostUnavailable() {
        state = 2;
        if (actionBar != null) {
            actionBar.hideRightImageButton();
            actionBar.showRightTextButton(R.string.Close, null);
        }
        if (presenter != null) {
            presenter.leaveWaitingRoom();
        }
        statusImage.setImageResource(R.drawable.host_not_available);
        if (binderObject != null) {
            waitText.setText(String.format(BinderAppManager.getLocalizedString(R.string.host_not_available), binderObject.toBinderObject().getOwner().getName()));
            statusText.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_may_be_busy_at_the_moment), binderObject.toBinderObject().getOwner().getName()));
        }
    }

    @Override
    public void joinWithBinderObject(String sessionCode, Board binderObject) {
        if (presenter != null) {
            presenter.joinWithBinderObject(sessionCode, binderObject, nameInput.getText().toString());
        }
    }

    /**
     * Removes the bubble and cancels the timer before navigating, so the timer cannot leave the
     * meet after the user has entered it. The audio and video flags default to off when absent.
     */
    @Override
    public void joinMeetNow() {
        WaitingRoomFloatingWindow.getInstance().removeView();
        WaitingRoomFloatingWindow.getInstance().cancelTimeout();
        if (arguments != null) {
            LiveMeetManager.getInstance().updateVideoConfig(arguments.getBoolean("isAudioOn", false), arguments.getBoolean("isVideoOn", false));
        }
        ActivityNavigator.navigateToLiveMeet(BinderAppManager.getAppContext(), null);
        UiUtils.closeActivity(getActivity());
    }

    /**
     * The board is copied only the first time, so a value set earlier, such as one from the
     * arguments, is kept. The time is recorded for the onResume check.
     */
    @Override
    public void showHostNotified(Board binderObject, String sessionCode) {
        state = 1;
        if (this.binderObject == null) {
            this.binderObject = new BinderObjectVO();
            this.binderObject.copyFrom(binderObject);
        }
        WaitingRoomFloatingWindow.getInstance().scheduleTimeout();
        lastActivityTime = System.currentTimeMillis();
        if (actionBar != null) {
            actionBar.showRightImageButton();
        }
        waitingLayout.setVisibility(View.VISIBLE);
        statusText.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_has_been_notified), this.binderObject.toBinderObject().getOwner().getName()));
        anonymousJoinLayout.setVisibility(View.GONE);
    }

    @Override
    public void finishActivity() {
        UiUtils.closeActivity(getActivity());
    }

    @Override
    public void showJoinFailed() {
        MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                BinderAppManager.getLocalizedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
    }

    /**
     * Needs a session code. An empty name field joins anonymously; any other text joins with that
     * name as typed.
     */
    @Override
    public void joinWithDisplayName() {
        if (presenter != null && !TextUtils.isEmpty(sessionCode)) {
            String name = nameInput.getText().toString();
            if (TextUtils.isEmpty(name)) {
                presenter.joinAnonymously(sessionCode);
            } else {
                presenter.joinWithName(name, sessionCode);
            }
        }
    }

    @Override
    public ActionBarConfig createActionBarCallback(boolean needBackIcon) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                WaitingRoomFragment.this.actionBar = actionBar;
                actionBar.showLeftTextButton(R.string.Cancel, null);
                if (state == 3) {
                    actionBar.hideRightButton();
                    actionBar.setTitle(R.string.Join);
                } else if (state == 2) {
                    actionBar.setTitle(R.string.waiting_room);
                    actionBar.hideRightImageButton();
                    actionBar.showRightTextButton(R.string.Close, null);
                } else {
                    actionBar.setTitle(R.string.waiting_room);
                }
                actionBar.setOnClickListener(WaitingRoomFragment.this);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean needBackIcon) {
        return createActionBarCallback(needBackIcon);
    }

    @Override
    public void joinWithCode(String code) {
        if (presenter != null) {
            String name = nameInput.getText().toString();
            presenter.joinWithName(name, code);
        }
    }

    /**
     * A retry request ends up in the host-unavailable state.
     */
    @Override
    public void onRetryRequested() {
        onHostUnavailable();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requested here because the floating window needs overlay permission when the user
        // minimizes.
        AppUtils.requestOverlayPermission(this);
    }

    @Override
    public void onClick(View view) {
        // Enter joins. Cancel leaves and stops the timer. The right image button minimizes to the
        // bubble and keeps the timer running. Close stops the timer.
        if (view.getId() == R.id.btn_enter) {
            joinMeet();
        } else if (view.getId() == R.id.btn_left_text) {
            if (presenter != null) {
                presenter.leaveWaitingRoom();
            }
            WaitingRoomFloatingWindow.getInstance().cancelTimeout();
            UiUtils.closeActivity(getActivity());
        } else if (view.getId() == R.id.btn_right_image) {
            // The board is added to the arguments so that reopening from the bubble goes straight
            // into the waiting state.
            if (binderObject != null) {
                arguments.putParcelable("BinderObjectVO", Parcels.wrap(binderObject));
            }
            WaitingRoomFloatingWindow.getInstance().show(arguments);
            UiUtils.closeActivity(getActivity());
        } else if (view.getId() == R.id.btn_right_text) {
            UiUtils.closeActivity(getActivity());
            WaitingRoomFloatingWindow.getInstance().cancelTimeout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_anonymous_waiting_room, container, false);
        presenter = new WaitingRoomPresenterImpl();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the singleton's listener so a later timeout does not call into this destroyed
        // fragment.
        WaitingRoomFloatingWindow.getInstance().setListener(null);
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FloatingMeetController.getInstance().hide();

        // The host has not answered within the waiting timeout
        if (state == 1) {
            if (System.currentTimeMillis() - lastActivityTime >= 600000L && lastActivityTime > 0) {
                onHostUnavailable();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enter is enabled only when the text has a non-blank character: "  " disables it, while "
        // a " enables it.
        if (TextUtils.isEmpty(s)) {
            enterButton.setEnabled(false);
        } else {
            if (!TextUtils.isEmpty(s.toString().trim())) {
                if (!enterButton.isEnabled()) {
                    enterButton.setEnabled(true);
                }
            } else {
                enterButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.arguments = getArguments();
        anonymousJoinLayout = (LinearLayout) mRootView.findViewById(R.id.anonymous_join_layout);
        waitingLayout = (LinearLayout) mRootView.findViewById(R.id.waiting_layout);
        waitingRoomTitle = (TextView) mRootView.findViewById(R.id.waiting_room_title);
        nameInput = (EditText) mRootView.findViewById(R.id.et_name);
        nameInput.addTextChangedListener(this);
        enterButton = (Button) mRootView.findViewById(R.id.btn_enter);
        enterButton.setOnClickListener(this);
        statusText = (TextView) mRootView.findViewById(R.id.tx_join_status);
        statusImage = (ImageView) mRootView.findViewById(R.id.status_img);
        waitText = (TextView) mRootView.findViewById(R.id.tx_wait);
        // The listener is set before any branch below can schedule the timeout, so a timer that
        // fires reaches this fragment.
        WaitingRoomFloatingWindow.getInstance().setListener(this);
        binderObject = (BinderObjectVO) Parcels.unwrap(super.getArguments().getParcelable("BinderObjectVO"));
        sessionCode = arguments.getString("sessioncode");
        // Type 2 starts in the host-unavailable state. If not, a board in the arguments starts the
        // waiting state. If neither applies, a session code starts the name-entry form. When none
        // match, the state stays 0.
        if (arguments.getInt("type", 1) == 2) {
            state = 2;
            waitingLayout.setVisibility(View.VISIBLE);
            anonymousJoinLayout.setVisibility(View.GONE);
            onHostUnavailable();
        } else if (binderObject != null) {
            state = 1;
            lastActivityTime = System.currentTimeMillis();
            // The action bar may not be configured yet; if so, its configure callback sets the
            // buttons from the state set here.
            if (actionBar != null) {
                actionBar.showRightImageButton();
            }
            waitingLayout.setVisibility(View.VISIBLE);
            anonymousJoinLayout.setVisibility(View.GONE);
            statusText.setText(String.format(BinderAppManager.getLocalizedString(R.string.x_has_been_notified), binderObject.toBinderObject().getOwner().getName()));
            WaitingRoomFloatingWindow.getInstance().scheduleTimeout();
        } else if (arguments != null && !TextUtils.isEmpty(sessionCode)) {
            state = 3;
            waitingRoomTitle.setText(arguments.getString("topic", ""));
            anonymousJoinLayout.setVisibility(View.VISIBLE);
            waitingLayout.setVisibility(View.GONE);
        }

        // The presenter is initialized with the board, or null when there is none, and only then
        // given this view.
        if (presenter != null) {
            BinderObjectVO binderObjectVO = binderObject;
            presenter.init(binderObjectVO == null ? null : binderObjectVO.toBinderObject());
            presenter.attachView(this);
        }
    }

    /**
     * Maps the listed codes to localized messages; 404 and 406 share the check-the-ID message. Any
     * other code shows no dialog.
     */
    @Override
    public void showJoinError(int code, String message) {
        String errorMessage = null;
        switch (code) {
            case 3000:
                errorMessage = BinderAppManager.getLocalizedString(R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
                break;
            case 403:
                errorMessage = BinderAppManager.getLocalizedString(R.string.meet_is_locked);
                break;
            case 60010:
                errorMessage = BinderAppManager.getLocalizedString(R.string.The_Meet_has_not_started);
                break;
            case 60020:
                errorMessage = BinderAppManager.getLocalizedString(R.string.Meet_ended);
                break;
            case 404:
            case 406:
                errorMessage = BinderAppManager.getLocalizedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
                break;
        }
        if (errorMessage != null) {
            MXAlertDialog.showAlert(BinderAppManager.getAppContext(), errorMessage, null);
        }
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
