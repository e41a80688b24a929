/*
 * Shows a participant name with an optional role icon beside it, inflated from a layout, and
 * recolours the name for a size code chosen by the caller.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.widget.MeetImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class MXRosterNameView extends LinearLayout {
    private MeetImageView roleIndicator;
    private TextView nameView;

    public MXRosterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.partial_roster_name_view, this);
        roleIndicator = (MeetImageView) super.findViewById(R.id.iv_role_indicator);
        nameView = (TextView) super.findViewById(R.id.tv_name);
    }

    public void setNameAndRole(String name, boolean showIndicator) {
        nameView.setText(name);
        // GONE rather than INVISIBLE, so a hidden icon takes no space and the name moves over.
        roleIndicator.setVisibility(showIndicator? VISIBLE : GONE);
    }

    /**
     * Codes match the size classes that MXVideoActiveView.onVideoSizeChanged computes: 2 large, 1
     * medium, 0 small.
     */
    public void updateNameColor(int videoSize) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", videoSize);
        if (videoSize == 2) { //large
            nameView.setTextColor(Color.GREEN);
        } else if (videoSize == 1) { //medium
            nameView.setTextColor(Color.WHITE);
        } else { //small
            nameView.setTextColor(Color.RED);
        }
    }

}
