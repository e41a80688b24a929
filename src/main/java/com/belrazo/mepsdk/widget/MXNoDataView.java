/*
 * Stacks two centred text views vertically; each setter shows its view only when given non-empty
 * text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty state of a list: a title and a line of explanation, centred; an empty text hides its
 * line.
 */
public class MXNoDataView extends LinearLayout {
    /**
     * Not final because init, which both constructors call, creates them.
     */
    private TextView titleView;
    private TextView infoView;

    public MXNoDataView(Context context) {
        super(context);
        init(context);
    }

    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        infoView = new TextView(context);
        infoView.setGravity(Gravity.CENTER);
        // Both start visible with no text until a setter runs.
        addView(titleView);
        addView(infoView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // Null or "" hides the title, so the info line alone stays centred.
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setInfo(String info) {
        infoView.setText(info);
        infoView.setVisibility(TextUtils.isEmpty(info) ? GONE : VISIBLE);
    }
}
