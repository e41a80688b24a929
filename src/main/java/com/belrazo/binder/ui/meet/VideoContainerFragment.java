package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.meet.video.main.VideoView;
import com.belrazo.util.Log;

/**
 * The video panel of the meet screen: it shows the meet's video view (LiveMeetManager's) while it
 * is the active panel. Taps and video changes go to the screen that holds it (Listener).
 */
public class VideoContainerFragment extends Fragment {
    private static final String TAG = "VideoContainerFragment";

    /**
     * The meet screen around the video panel.
     */
    public interface Listener {
        void onVideoPanelTapped();

        void onVideoSizeChanged(int width, int height);

        void onVideoStarted();
    }

    private FrameLayout container;
    private boolean active;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        container.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onVideoPanelTapped();
            }
        });
        return container;
    }

    /**
     * Only the active panel holds the video view, so it is shown in one place at a time.
     */
    public void setActive(boolean active) {
        Log.d(TAG, "setActive: {}", active);
        this.active = active;
        refreshLayout();
    }

    /**
     * Moves the meet's video view into this panel (or out of it when not active).
     */
    public void refreshLayout() {
        VideoView videoView = LiveMeetManager.getInstance().getVideoView();
        if (videoView == null || container == null) {
            return;
        }
        if (active || isVisibleInFlipper()) {
            boolean added = videoView.getParent() != container;
            videoView.setOwnerView(container);
            if (added && getListener() != null) {
                getListener().onVideoStarted();
                getListener().onVideoSizeChanged(container.getWidth(), container.getHeight());
            }
        } else if (videoView.getParent() == container) {
            videoView.setOwnerView(null);
        }
    }

    private boolean isVisibleInFlipper() {
        return getView() != null && getView().getParent() instanceof View
                && ((View) getView().getParent()).isShown();
    }

    private Listener getListener() {
        return getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
    }

    @Override
    public void onDestroyView() {
        VideoView videoView = LiveMeetManager.getInstance().getVideoView();
        if (videoView != null && videoView.getParent() == container) {
            videoView.setOwnerView(null);
        }
        super.onDestroyView();
    }
}
