/*
 * Binds a pending-client row's views to a view model and keeps them in step with the model's
 * invite status. bind looks up the views, routes resend clicks to the listener and registers
 * statusObserver on the activity's lifecycle, after detaching it from any earlier view model. Each
 * status change then calls refreshStatus, which sets the indicator colour, texts and resend button
 * from the client status and position, then ends with updateResendButton to apply the invite
 * status. setStatus and showProgress only write into that status, so they reach the views through
 * the observer. The views are null until bind runs, which is why refreshStatus checks each one.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.common.framework.R;

public class ChatClientPendingHolder {
    public interface OnResendClickListener {
        public void onResendClick(View view);
    }

    /**
     * Replaced on each bind; while null, setStatus, showProgress and refreshStatus do nothing.
     */
    private ChatClientPendingViewModel viewModel;

    /**
     * Set from the activity in bind and used for every string and colour lookup.
     */
    private Context context;
    private TextView statusView;
    private TextView sendTimeView;
    public TextView resendView;
    private ImageView indicatorView;
    private ProgressBar progressBar;
    private OnResendClickListener listener;
    /**
     * Compared with 10 in refreshStatus to choose between the two sets of texts shown when the
     * client status is not 10.
     */
    private int position = 0;
    /**
     * A single instance kept in a field so bind can pass the same object to removeObserver when it
     * moves to a new view model.
     */
    private final Observer<Integer> statusObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            refreshStatus();
        }
    };

    public ChatClientPendingHolder() {
    }

    private void updateResendButton() {
        // Stays 0 with no view model, which gives the enabled-resend case below.
        int status = 0;
        if (viewModel != null) {
            status = viewModel.getInviteStatus().getValue();
        }
        // Any value other than 100, 200 or 0 leaves the resend button and progress bar as
        // refreshStatus set them.
        switch (status) {
            // 100 is the value showProgress writes: resend is hidden and the spinner shown.
            case 100:
                resendView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 200:
                resendView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The Invite_Sent text replaces the Send_Invite or Resend_Invite text that
                // refreshStatus set just before.
                resendView.setEnabled(false);
                resendView.setText(context.getString(R.string.Invite_Sent));
                break;
            case 0:
                resendView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Enabled again because an earlier 200 may have left this view disabled.
                resendView.setEnabled(true);
                break;
        }
    }

    /**
     * The activity must be a LifecycleOwner because of the cast below. Views are looked up again
     * on every bind, and the observer from the previous bind is replaced.
     */
    public void bind(Activity activity,
                     ChatClientPendingViewModel viewModel,
                     View view,
                     int position,
                     OnResendClickListener listener) {
        this.context = activity;
        if (this.viewModel != null) {
            this.viewModel.getInviteStatus().removeObserver(statusObserver);
        }
        this.viewModel = viewModel;
        this.listener = listener;
        this.position = position;

        indicatorView = (ImageView) view.findViewById(R.id.iv_indicator);
        statusView = (TextView) view.findViewById(R.id.tv_status);
        sendTimeView = (TextView) view.findViewById(R.id.tv_send_time);
        resendView = (TextView) view.findViewById(R.id.tv_resend);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The listener field is read at click time, so the listener from the latest bind is the
        // one called.
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatClientPendingHolder.this.listener != null) {
                    ChatClientPendingHolder.this.listener.onResendClick(v);
                }
            }
        });

        // Registered only after every view is found, so a refreshStatus call from the observer
        // already sees the views.
        this.viewModel.getInviteStatus().observe((LifecycleOwner) activity, statusObserver);
    }

    public void setStatus(int status) {
        if (viewModel != null) {
            viewModel.getInviteStatus().setValue(status);
        }
    }

    public void showProgress() {
        if (viewModel != null) {
            viewModel.getInviteStatus().setValue(100);
        }
    }

    public void refreshStatus() {
        if (viewModel == null) {
            return;
        }
        // A client status other than 10 gives the warning colour and invitation texts. Exactly 10
        // gives the waiting text with the last invite time.
        if (viewModel.getClientStatus() != 10) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_unfollow_client_warn));
            }
            if (statusView != null) {
                if (position != 10) {
                    statusView.setText(context.getString(R.string.Client_Left_Conversation));
                } else {
                    statusView.setText(context.getString(R.string.Client_Unfollowed_Account));
                }
            }

            if (sendTimeView != null) {
                if (position != 10) {
                    sendTimeView.setText(context.getString(R.string.To_reactivate_send_an_invitation_with_a_link_to_join_the_conversation_again));
                } else {
                    sendTimeView.setText(context.getString(R.string.asking_follow_account));
                }
            }

            if (resendView != null) {
                resendView.setVisibility(View.VISIBLE);
                resendView.setText(context.getString(R.string.Send_Invite));
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusView != null) {
                statusView.setText(context.getString(R.string.Waiting_for_Client_to_Join));
            }

            if (sendTimeView != null) {
                // The invite time is formatted by RelativeDateFormatter and passed as the argument
                // of the Last_invitation_sent string.
                sendTimeView.setText(context.getString(R.string.Last_invitation_sent, RelativeDateFormatter.formatSmartDateFull(viewModel.getInviteTime(), false, false)));
            }

            if (resendView != null) {
                resendView.setVisibility(View.VISIBLE);
                resendView.setText(context.getString(R.string.Resend_Invite));
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // Runs last so the invite status can override the visibility set above. For example,
        // status 100 hides the resend view just made visible and shows the progress bar.
        updateResendButton();
    }
}
