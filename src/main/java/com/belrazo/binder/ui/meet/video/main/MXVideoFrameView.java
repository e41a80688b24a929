/*
 * Wraps the video surface container in a coloured border. onLayout stretches the border over the
 * whole view and insets the container by 2 px on each side, so a 2 px ring of border colour shows
 * around the video. setSelected and setSurfaceFrameColor both recolour that ring: selection uses
 * the theme colour, deselection grey.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.common.framework.R;

public class MXVideoFrameView extends ConstraintLayout {
    private FrameLayout border;
    private MXVideoSurfaceContainerView surfaceContainer;

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.partial_video_frame_view, this);
        // The view background is dark, while the border's colour is what shows as the ring.
        setBackgroundResource(android.R.color.background_dark);
        border = (FrameLayout) super.findViewById(R.id.border);
        border.setBackgroundColor(Color.GRAY);
        surfaceContainer = (MXVideoSurfaceContainerView) super.findViewById(R.id.video_container);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        border.layout(0, 0, w, h);
        // A 200x150 frame puts the container at (2,2) to (198,148), which is 196x146.
        surfaceContainer.layout(2, 2, w - 2, h - 2);
    }

    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.RenderViewListener listener) {
        surfaceContainer.setOnSurfaceContainerViewListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        // Guards calls made before initView has found the border.
        if (border != null) {
            if (selected)
                border.setBackgroundColor(ThemeManager.getInstance().getThemeColor());
            else
                border.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * The colour holds until the next setSelected or setSurfaceFrameColor call replaces it.
     */
    public void setSurfaceFrameColor(int color) {
        border.setBackgroundColor(color);
    }
}
