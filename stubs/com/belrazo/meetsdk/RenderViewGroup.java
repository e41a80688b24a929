package com.belrazo.meetsdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a participant's video is rendered into. Stand-in for the media device: it holds no
 * renderer, so it stays empty; the meet screens place and size it like the real one.
 */
public class RenderViewGroup extends FrameLayout {

    public RenderViewGroup(Context context) {
        super(context);
    }
}
