/*
 * Builds a clickable MXCommonItemLayout row holding one 16sp title that spans the full width, read
 * once from android:text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A settings row of a profile that opens another screen: its title (android:text).
 */
public class MXProfileDetailItemView2 extends MXCommonItemLayout {

    public MXProfileDetailItemView2(Context context) {
        this(context, null);
    }

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No orientation is set, so the LinearLayout default, horizontal, applies.
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Index 0 is the only attribute asked for; without attrs the title is empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Clickable so the row takes taps for the listener a screen sets.
        setClickable(true);
    }
}
