/*
 * Video tile that switches its item and frame dimensions to the 1-on-1 sizes from VideoItemView
 * whenever the video is taller than it is wide. setRoster skips null or unchanged participants,
 * otherwise hands the participant to the superclass and passes its window size into
 * onVideoSizeChanged. That method resizes the item only when the orientation flips, and updates
 * the layout every time. A click on the content reaches the listener only if it implements
 * CollapsedClickListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.ui.meet.video.VideoParticipant;
import com.belrazo.util.Log;

public class MXVideoCollapsedView extends VideoItemView {

    public interface CollapsedClickListener extends VideoItemView.VideoItemListener {
        public void onCollapsedViewClick(VideoItemView itemView);
    }

    private int videoWidth;
    private int videoHeight;

    public MXVideoCollapsedView(Context context) {
        super(context);
        initClickListener();
    }

    private void initClickListener() {
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MXVideoCollapsedView", "onClick");
                if (itemListener instanceof CollapsedClickListener) {
                    ((CollapsedClickListener) itemListener).onCollapsedViewClick(MXVideoCollapsedView.this);
                }
            }
        });
    }

    private boolean isPortrait() {
        // Equal sides, including 0x0 before any size arrives, count as landscape.
        return videoWidth < videoHeight;
    }

    @Override
    public int getItemViewHeight() {
        if (isPortrait())
            return getItemViewHeight1On1();
        else
            return super.getItemViewHeight();
    }

    @Override
    public int getItemViewWidth() {
        if (isPortrait())
            return getItemViewWidth1On1();
        else
            return super.getItemViewWidth();
    }

    @Override
    protected int getVideoFrameHeight() {
        if (isPortrait()) {
            // The portrait tile uses the 1-on-1 frame constants instead of the superclass frame
            // size.
            return FRAME_HEIGHT_1ON1;
        }
        return super.getVideoFrameHeight();
    }

    @Override
    protected int getVideoFrameWidth() {
        if (isPortrait()) {
            return FRAME_WIDTH_1ON1;
        }
        return super.getVideoFrameWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the tile's internal layout after every layout pass of the superclass.
        updateLayout();
    }

    public void onVideoSizeChanged(int vw, int vh) {
        boolean videoPort = vw < vh;
        // Taken before the fields are overwritten, so it holds the old orientation; going from
        // 640x480 to 360x640 flips it and triggers resizeItemView.
        boolean rosterPort = videoWidth < videoHeight;
        videoWidth = vw;
        videoHeight = vh;

        if ((videoPort) != (rosterPort)) {
            resizeItemView();
        }
        updateLayout();
    }

    @Override
    public void setRoster(VideoParticipant r) {
        if (r == null)
            return;

        // A participant whose state matches the current one causes no rebind or resize.
        if (r.isSameState(roster))
            return;

        super.setRoster(r);
        if (r.getWindowMode() != null) {
            onVideoSizeChanged(r.getWindowMode().width, r.getWindowMode().height);
        }
    }
}
