/*
 * Holds either a participant's video render group or, when there is none, an avatar that draws
 * their name, with a progress spinner centred above both. setRenderView swaps in a render group,
 * hides the avatar and tells the RenderViewListener it attached. removeRenderView drops the group,
 * shows the avatar and reports the detach. bindRoster refreshes the avatar's text and may reveal
 * it. onLayout stretches the render group, or else the avatar, to the full container.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.VideoParticipant;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.util.Log;

public class MXVideoSurfaceContainerView extends ConstraintLayout {

    private static final String TAG = MXVideoSurfaceContainerView.class.getSimpleName();
    private RenderViewListener renderViewListener;
    private MXAvatarImageView avatarView;
    private ProgressBar progressBar;
    private RenderViewGroup renderView;

    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.partial_video_surface_container, this);
        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar_view);
        avatarView.setVisibility(View.GONE);

        progressBar = (ProgressBar) super.findViewById(R.id.loading_indicator);
        progressBar.setVisibility(View.GONE);
    }

    public RenderViewGroup getRenderView() {
        return renderView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myWidth = right - left;
        int myHeight = bottom - top;
        Log.d(TAG, "onLayout myWidth=" + myWidth);
        if (renderView != null) {
            renderView.layout(0, 0, myWidth, myHeight);
        } else {
            // The avatar is laid out only when no render group is present.
            avatarView.layout(0, 0, myWidth, myHeight);
        }
        // The spinner is a quarter of the height, capped at 120: a height of 300 gives 75, and 800
        // gives 120.
        int size = myHeight / 4;
        if (size > 120)
            size = 120;
        int x = (myWidth - size) / 2;
        int y = (myHeight - size) / 2;
        progressBar.layout(x, y, x + size, y + size);
    }

    public void setRenderView(RenderViewGroup view) {
        if (renderView != null) {
            // The old group is removed first, so the container holds at most one render group.
            removeView(renderView);
        }
        addView(view);
        renderView = view;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        renderView.setLayoutParams(params);
        avatarView.setVisibility(View.GONE);

        // The listener is told only after the avatar has been hidden.
        if (renderViewListener != null)
            renderViewListener.onRenderViewAttached(view);
    }

    public void setHorizontalFlip(boolean flip) {
        Log.d(TAG, "Flip={}", flip);
    }

    public void setOnSurfaceContainerViewListener(RenderViewListener listener) {
        this.renderViewListener = listener;
    }

    /**
     * Only SurfaceView children placed directly in the render group are changed; both z-order
     * settings take the same flag.
     */
    public void setZOrderOnTop(boolean bTop) {
        Log.d(TAG, "bTop=" + bTop + " childs=" + getChildCount());
        if (renderView == null)
            return;

        if (renderView.getChildCount() > 0) {
            for (int i = 0; i < renderView.getChildCount(); i++) {
                View child = renderView.getChildAt(i);
                if (child instanceof SurfaceView) {
                    SurfaceView surfaceView = (SurfaceView) child;
                    surfaceView.setZOrderOnTop(bTop);
                    surfaceView.setZOrderMediaOverlay(bTop);
                }
            }
        }
    }

    public void relayoutRenderView() {
        if (renderView != null) {
            // Lays the render group out again at the current container size without a full layout
            // pass.
            renderView.layout(0, 0, getWidth(), getHeight());
        }
    }

    public void removeRenderView() {
        if (renderView == null)
            return;

        removeView(renderView);
        renderView = null;

        avatarView.setVisibility(View.VISIBLE);
        // The listener hears of the detach after the avatar is already visible.
        if (renderViewListener != null)
            renderViewListener.onRenderViewDetached();
    }

    public void bindRoster(VideoParticipant roster, boolean active) {
        avatarView.setRoster(roster);
        // The avatar is shown unless this is the active view showing yourself with audio on or
        // video joining; this call never hides it.
        if (!active
                || !roster.isMyself()
                || (!LiveMeetManager.getInstance().isAudioEnabled2()
                && !LiveMeetManager.getInstance().isVideoJoining())) {
            avatarView.setVisibility(VISIBLE);
        }
    }

    public void showProgressBar(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        progressBar.setVisibility(bShow ? VISIBLE : GONE);
    }

    /**
     * Receives attach and detach events for the render group; MXVideoActiveView uses the attach to
     * turn its frame white.
     */
    public interface RenderViewListener {
        public void onRenderViewDetached();

        public void onRenderViewAttached(ViewGroup container);
    }

}
