package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.video.VideoParticipant;
import com.belrazo.binder.ui.util.UiUtils;

/**
 * One participant's tile in the video strip: a video frame with the participant's name, sized as
 * a 16:9 item (3:4 for a one-on-one portrait item).
 */
public class VideoItemView extends FrameLayout {

    /**
     * Told of taps on a tile; subinterfaces add the kinds of tap a tile reports.
     */
    public interface VideoItemListener {
    }

    protected static final int FRAME_WIDTH_1ON1 = 90;
    protected static final int FRAME_HEIGHT_1ON1 = 120;
    private static final int FRAME_WIDTH = 160;
    private static final int FRAME_HEIGHT = 90;

    protected final View contentView;
    protected VideoItemListener itemListener;
    protected VideoParticipant roster;
    private final TextView nameView;

    public VideoItemView(Context context) {
        super(context);
        contentView = new FrameLayout(context);
        nameView = new TextView(context);
        nameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ((FrameLayout) contentView).addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentView, new LayoutParams(getItemViewWidth(), getItemViewHeight()));
    }

    public void setItemListener(VideoItemListener listener) {
        this.itemListener = listener;
    }

    public void setRoster(VideoParticipant roster) {
        this.roster = roster;
        nameView.setText(roster == null ? null : roster.getName());
    }

    public int getItemViewWidth() {
        return dp(FRAME_WIDTH);
    }

    public int getItemViewHeight() {
        return dp(FRAME_HEIGHT);
    }

    public int getItemViewWidth1On1() {
        return dp(FRAME_WIDTH_1ON1);
    }

    public int getItemViewHeight1On1() {
        return dp(FRAME_HEIGHT_1ON1);
    }

    protected int getVideoFrameWidth() {
        return FRAME_WIDTH;
    }

    protected int getVideoFrameHeight() {
        return FRAME_HEIGHT;
    }

    /**
     * Lays the frame out at the current frame size, centred in the tile.
     */
    protected void updateLayout() {
        int w = dp(getVideoFrameWidth());
        int h = dp(getVideoFrameHeight());
        int left = Math.max(0, (getWidth() - w) / 2);
        int top = Math.max(0, (getHeight() - h) / 2);
        contentView.layout(left, top, left + w, top + h);
    }

    /**
     * Gives the tile the item size that goes with the current orientation.
     */
    protected void resizeItemView() {
        contentView.setLayoutParams(new LayoutParams(getItemViewWidth(), getItemViewHeight()));
        requestLayout();
    }

    private int dp(int value) {
        return UiUtils.dpToPx(getContext(), value);
    }
}
