package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

/**
 * The status line of a routed (ACD) conversation: while no agent has picked the conversation up
 * (its request status is waiting, 10) it says so above the timeline; otherwise it is hidden.
 */
public class AcdStatusHelper {
    /** Told when the status can't be shown. */
    public interface AcdStatusListener {
        void onFailure(int errorCode, String msg);
    }

    private boolean enabled;
    private ViewGroup layout;
    private TextView statusText;
    private AcdStatusListener listener;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init(Activity activity, View layout, AcdStatusListener listener) {
        this.listener = listener;
        if (!(layout instanceof ViewGroup)) {
            if (listener != null) {
                listener.onFailure(-1, "no status layout");
            }
            return;
        }
        this.layout = (ViewGroup) layout;
        statusText = new TextView(activity);
        int pad = UiUtils.dpToPx(activity, 8);
        statusText.setPadding(pad, pad, pad, pad);
        this.layout.addView(statusText);
    }

    /**
     * Shows or hides the line for the conversation's current state; blank is true while the
     * conversation has no message yet.
     */
    public void onAcdStatusChanged(Board board, boolean blank) {
        if (layout == null) {
            return;
        }
        boolean waiting = enabled && board != null && board.isAcd() && board.getAcdSrStatus() == 10;
        layout.setVisibility(waiting ? View.VISIBLE : View.GONE);
        if (waiting) {
            statusText.setText(R.string.Waiting_);
        }
    }
}
