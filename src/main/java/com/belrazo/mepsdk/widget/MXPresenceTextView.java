package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.mepsdk.util.PresenceUtils;

/**
 * A presence status line: a dot in the status colour, then the status label (or the user's own
 * title for a customized status).
 */
public class MXPresenceTextView extends AppCompatTextView {
    private final GradientDrawable dot = new GradientDrawable();

    public MXPresenceTextView(Context context) {
        this(context, null);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        dot.setShape(GradientDrawable.OVAL);
        dot.setSize(size, size);
        setCompoundDrawablePadding(size / 2);
        setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    }

    /**
     * status: the presence code (100 available, 200 busy, 300 invisible, 400 out of office); a
     * non-empty title replaces the status label.
     */
    public void setPresence(int status, String title) {
        dot.setColor(PresenceUtils.getPresenceColor(status));
        setText(TextUtils.isEmpty(title) ? getResources().getString(PresenceUtils.getPresenceLabel(status)) : title);
    }

    public void setStatus(int status, String title) {
        setPresence(status, title);
    }
}
