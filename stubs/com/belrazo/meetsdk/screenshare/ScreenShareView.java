package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.widget.FrameLayout;

import com.belrazo.binder.common.page.PageView;

/**
 * Stand-in for the renderer of a shared screen (a media library): the page that shows another
 * participant's screen, as the page view of a screen share page (type 80); it draws nothing and
 * has no position comments.
 */
public class ScreenShareView extends FrameLayout implements PageView {
    private boolean sharing;

    public ScreenShareView(Context context) {
        super(context);
    }

    public void startShare() {
        sharing = true;
    }

    public void release() {
        sharing = false;
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
    }
}
