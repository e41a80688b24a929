/*
 * Builds a clickable MXCommonItemLayout row with a 16sp title on the left that takes the spare
 * width. On the right sits an info text whose icon, if any, is placed at its end. The title comes
 * from android:text; the info text and icon come from the two setters.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the profile tab: its title (android:text) on the left, an info text with an optional
 * trailing icon on the right.
 */
public class MXProfileItemView extends MXCommonItemLayout {
    private final TextView titleView;
    private final TextView infoView;

    public MXProfileItemView(Context context) {
        this(context, null);
    }

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        infoView = new TextView(context);
        // Half the 16dp row padding separates the info text from its icon.
        infoView.setCompoundDrawablePadding(padding / 2);
        addView(infoView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Read after the views exist; with no attrs the title stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        setClickable(true);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoTextDrawable(int drawableRes) {
        // The icon goes in the end slot; passing 0 clears it.
        infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0);
    }
}
