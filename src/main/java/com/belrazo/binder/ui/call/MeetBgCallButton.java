package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A round call-screen button: an icon over its label (keypad, speaker, ...).
 */
public class MeetBgCallButton extends Button {

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }
}
