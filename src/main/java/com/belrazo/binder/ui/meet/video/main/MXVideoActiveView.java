/*
 * Shows the active participant's video in a frame fitted to the video's aspect ratio, with a name
 * label and a pin control. setActiveRoster moves the active flag from the old participant to the
 * new one, applies a new video size when the window mode differs, and binds the participant into
 * the frame's surface container. onVideoSizeChanged stores the size, recolours the name and
 * requests layout, after which onLayout fits and centres the frame. The active, locked and
 * oneOnOne flags together decide whether the pin text or the lock button is visible. Clicks on the
 * pin text go to the SwitchBackListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.VideoParticipant;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class MXVideoActiveView extends ConstraintLayout implements MXVideoSurfaceContainerView.RenderViewListener {
    private static final String TAG = MXVideoActiveView.class.getSimpleName();
    private MXRosterNameView rosterNameView;
    private MXVideoFrameView frameView;
    private VideoParticipant activeRoster;
    private ImageButton lockButton;
    private TextView lockVideoText;
    /**
     * Set by lockActiveVideo and cleared by unlockActiveVideo; onLockClicked reads it to choose
     * between cancelling a pin and switching back.
     */
    private boolean locked = false;
    private boolean oneOnOne;
    private boolean active = false;
    /**
     * Stays 0 until a size arrives; onLayout then uses the view's own size instead.
     */
    private int videoWidth;
    private int videoHeight;

    private SwitchBackListener switchBackListener = null;

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * update the Video Size with new ActiveRoster if necessary.
     */
    private void updateVideoSize(VideoParticipant oldActiveRoster, VideoParticipant newActiveRoster) {
        // With no window mode there is no size to apply, so the size in effect is kept.
        if (newActiveRoster.getWindowMode() == null)
            return;

        // When there is no earlier participant or no earlier size, the new size is always applied.
        if (oldActiveRoster == null || oldActiveRoster.getWindowMode() == null) {
            onVideoSizeChanged(newActiveRoster.getWindowMode().width, newActiveRoster.getWindowMode().height);
            return;
        }

        //check if the windowMode changed for the new ActiveRoster
        if (oldActiveRoster.getWindowMode().width != newActiveRoster.getWindowMode().width ||
                oldActiveRoster.getWindowMode().height != newActiveRoster.getWindowMode().height) {
            onVideoSizeChanged(newActiveRoster.getWindowMode().width, newActiveRoster.getWindowMode().height);
        }
    }

    private void onLockClicked() {
        if (locked) {
            unlockActiveVideo();
            if (switchBackListener != null) {
                switchBackListener.onSwitchBackActive();
            }
        } else {
            // Not locked: only an active view with global pin on asks the listener to switch back.
            if (active && LiveMeetManager.getInstance().getMyRoster().isGlobalPinEnabled()) {
                switchBackListener.onSwitchBack();
            }
        }
    }

    public void showSurfaceProgress(boolean show) {
        if (frameView != null && frameView.getSurfaceContainer() != null) {
            frameView.getSurfaceContainer().showProgressBar(show);
        }
    }

    public void deactivate() {
        // Acts only on the active-to-inactive transition, so repeated calls do nothing.
        if (active) {
            active = false;
            lockVideoText.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
        }
    }

    public void unlockActiveVideo() {
        Log.d(TAG, "unlockActiveVideo");
        locked = false;
        // Hides only the pin text; the lock button keeps its visibility.
        lockVideoText.setVisibility(View.GONE);
    }


    @Override
    public void onRenderViewDetached() {
        Log.d(TAG, "onRenderViewDeattched");
    }

    @Override
    public void onRenderViewAttached(ViewGroup container) {
        Log.d(TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    public VideoParticipant getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int vw = videoWidth;
        int vh = videoHeight;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Without a known video size, the view size is used, so the scale is 1 and the frame fills
        // the view.
        if (videoWidth == 0 || videoHeight == 0) {
            vw = viewWidth;
            vh = viewHeight;
        }

        // fit the video frame into the view, keeping its aspect ratio
        float scale = 1.0f * viewWidth / vw > 1.0f * viewHeight / vh ? 1.0f * viewHeight / vh : 1.0f * viewWidth / vw;
        // Example: a 1000x600 view and 640x480 video give ratios 1.5625 and 1.25; the smaller
        // wins, giving 800x600 at left 100, top 0.
        int width = (int) (vw * scale);
        int height = (int) (vh * scale);

        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        frameView.layout(left, top, left + width, top + height);

        // Both pin controls go to the top-left corner at the sizes measured in the measure pass.
        lockVideoText.layout(0, 0, lockVideoText.getMeasuredWidth(), lockVideoText.getMeasuredHeight());
        lockButton.layout(0, 0, lockButton.getMeasuredWidth(), lockButton.getMeasuredHeight());
    }

    /**
     * Repeats activate's visibility choice without changing the active flag, so it reflects a
     * changed global pin setting.
     */
    public void refreshLockState() {
        if (active) {
            if (LiveMeetManager.getInstance().getMyRoster().isGlobalPinEnabled()) {
                lockVideoText.setText(R.string.Cancel_Global_Pin);
                lockVideoText.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
            } else {
                lockButton.setVisibility(View.VISIBLE);
                lockVideoText.setVisibility(View.GONE);
            }
        }
    }

    public void set1On1Mode(boolean oneOnOne) {
        this.oneOnOne = oneOnOne;
        // In 1-on-1 mode the pin text is hidden; leaving it brings the text back only while
        // locked.
        if (oneOnOne) {
            lockVideoText.setVisibility(View.GONE);
        } else {
            if (locked) {
                lockVideoText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * mRoster is dereferenced and must be non-null.
     */
    public void setActiveRoster(VideoParticipant mRoster) {
        if (activeRoster != null) {
            activeRoster.setActive(false);
        }
        // Must run before activeRoster is replaced, because it compares the old participant's
        // window size with the new one's.
        updateVideoSize(activeRoster, mRoster);
        activeRoster = mRoster;
        activeRoster.setActive(true);
        if (frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);
            frameView.getSurfaceContainer().bindRoster(mRoster, true);
        }

        if (rosterNameView != null) {
            // The name label is shown only once the participant's video has started.
            if (mRoster.isVideoStarted()) {
                rosterNameView.setVisibility(View.VISIBLE);
                rosterNameView.setNameAndRole(mRoster.getName(), mRoster.isPresenter());
            } else {
                rosterNameView.setVisibility(View.GONE);
            }
        }
    }

    public void setSwitchBackToActiveSpeakerListener(SwitchBackListener switchBackListener) {
        this.switchBackListener = switchBackListener;
    }

    protected void initView(Context context) {
        // On API 29 and up, force-dark is turned off so the system does not recolour this view
        // tree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            setForceDarkAllowed(false);
        }
        LayoutInflater.from(context).inflate(R.layout.partial_active_video_view, this);
        frameView = (MXVideoFrameView) super.findViewById(R.id.video_frame_view);
        frameView.setOnSurfaceContainerViewListener(this);
        frameView.setSurfaceFrameColor(Color.DKGRAY);

        rosterNameView = (MXRosterNameView) super.findViewById(R.id.roster_view);
        rosterNameView.setVisibility(View.GONE);
        lockVideoText = (TextView) super.findViewById(R.id.tv_lock_video);
        lockVideoText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockClicked();
            }
        });
        lockVideoText.setVisibility(View.GONE);
        lockButton = (ImageButton) super.findViewById(R.id.btn_lock);
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Both null counts as the same. A null active participant with a non-null argument does not.
     * Otherwise the comparison is left to isSameParticipant.
     */
    public boolean isSameRoster(VideoParticipant roster) {
        if (activeRoster == null && roster == null)
            return true;

        if (activeRoster == null) return false;

        return activeRoster.isSameParticipant(roster);
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        // Shows the cancel-global-pin text when global pin is on, or else the lock button, the
        // same choice as refreshLockState.
        if (!active) {
            active = true;
            if (LiveMeetManager.getInstance().getMyRoster().isGlobalPinEnabled()) {
                lockVideoText.setText(R.string.Cancel_Global_Pin);
                lockVideoText.setVisibility(View.VISIBLE);
                lockButton.setVisibility(View.GONE);
            } else {
                lockButton.setVisibility(View.VISIBLE);
                lockVideoText.setVisibility(View.GONE);
            }
        }
    }

    public void lockActiveVideo() {
        Log.d(TAG, "lockActiveVideo");
        locked = true;
        // In 1-on-1 mode only the flag is set; a later set1On1Mode(false) shows the text.
        if (!oneOnOne) {
            lockVideoText.setText(R.string.Cancel_Pin);
            lockVideoText.setVisibility(View.VISIBLE);
        }
    }

    public void onVideoSizeChanged(int vw, int vh) {
        this.videoWidth = vw;
        this.videoHeight = vh;
        Log.w(TAG, "onVideoSizeChanged width=" + vw + " height=" + vh);

        if (rosterNameView != null) {
            int videoSize;
            // Either dimension can raise the class: 640x360 is large, 480x270 is medium because
            // 480 is at least 320, and 160x120 is small.
            if (videoWidth >= 640 || videoHeight >= 600) //large video
                videoSize = 2;
            else if ((videoWidth >= 320) || (videoHeight >= 300)) //medium video
                videoSize = 1;
            else //small video
                videoSize = 0;
            rosterNameView.updateNameColor(videoSize);
        }
        // A layout pass is scheduled, so the frame takes the new size at once.
        requestLayout();
    }

    /**
     * Implemented by the view's owner; onSwitchBackActive runs after a pin is cancelled, and
     * onSwitchBack runs when the pin text is clicked while global pin is on.
     */
    public interface SwitchBackListener {
        public void onSwitchBackActive();

        public void onSwitchBack();
    }
}
