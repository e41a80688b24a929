package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.MXAvatarImageView;

/**
 * The round picture of a row: a user's avatar (picture or initials) or a conversation's cover.
 * AvatarBinder fills it.
 */
public class MXCoverView extends MXAvatarImageView {

    public MXCoverView(Context context) {
        super(context);
    }

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
