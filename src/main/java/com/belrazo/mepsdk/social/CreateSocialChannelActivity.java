/*
 * Hosts SelectChannelFragment and drives a Send button from what the fragment reports. The
 * fragment must implement SelectChannelCallback and gets this activity as its ChannelControl.
 * Through it the fragment calls setSelectionValid, setSelectedItem and setSending. A Send click
 * disables the button, shows progress and calls onSendClicked. valid remembers the last selection
 * state, so the button returns to the right state when sending ends.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.R;

/**
 * Invite a client through a channel: hosts SelectChannelFragment and owns its Send button, which
 * is enabled while the picked channel has what it needs and disabled while sending.
 */
public class CreateSocialChannelActivity extends BaseActivity implements SelectChannelCallback.ChannelControl {

    /**
     * Intent extra keys that newIntent writes and onCreate reads back.
     */
    private static final String EXTRA_ARGS = "channel_args";
    private static final String EXTRA_SHOW_CHANNEL = "show_belrazo_channel";

    private SelectChannelCallback callback;
    private View sendButton;
    private boolean valid;

    /**
     * args: the new client's details (keys "is_new_client_*", "open_profile"), null for none;
     * showBelrazoChannel: whether the app's own conversation is one of the channels.
     */
    public static Intent newIntent(Context context, Bundle args, boolean showBelrazoChannel) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        // A null args is stored as an empty Bundle, so the fragment always receives arguments.
        intent.putExtra(EXTRA_ARGS, args == null ? new Bundle() : args);
        intent.putExtra(EXTRA_SHOW_CHANNEL, showBelrazoChannel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_social_channel);
        Toolbar toolbar = findViewById(R.id.toolbar_social_channel);
        toolbar.setTitle(R.string.mep_Invite);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> finish());
        sendButton = findViewById(R.id.btn_social_channel_send);
        // Send stays disabled until the fragment reports a valid selection.
        sendButton.setEnabled(false);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // After recreation the fragment manager restores the fragment, so a new one is added only
        // on first creation; commitNow attaches it before the cast below.
        if (fragment == null) {
            Bundle args = getIntent().getBundleExtra(EXTRA_ARGS);
            fragment = SelectChannelFragment.newInstance(args == null ? new Bundle() : args,
                    getIntent().getBooleanExtra(EXTRA_SHOW_CHANNEL, false));
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, fragment).commitNow();
        }
        // The cast throws ClassCastException if the fragment in that container does not implement
        // SelectChannelCallback.
        callback = (SelectChannelCallback) fragment;
        callback.setControlListener(this);
        sendButton.setOnClickListener(v -> {
            // setSending(true) runs first, so the button is disabled before the fragment starts
            // sending and a second tap has no effect.
            setSending(true);
            callback.onSendClicked();
        });
    }

    @Override
    public void setSelectionValid(boolean valid) {
        this.valid = valid;
        sendButton.setEnabled(valid);
    }

    @Override
    public void setSelectedItem(ChannelAdapter.ChannelItem item) {
        // A missing item or an invalid one disables Send.
        setSelectionValid(item != null && item.isValid());
    }

    @Override
    public void setSending(boolean sending) {
        // Enabled only when not sending and the selection is valid; for example, setSending(false)
        // after an invalid selection keeps the button disabled.
        sendButton.setEnabled(!sending && valid);
        if (sending) {
            showProgress();
        } else {
            hideProgress();
        }
    }
}
