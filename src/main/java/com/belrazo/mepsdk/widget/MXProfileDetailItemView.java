/*
 * Builds a horizontal row on the MXCommonItemLayout card: a vertical title-and-subtitle column
 * that takes the spare width, then a right-hand text view that starts hidden. The title is read
 * once from the android:text attribute; the subtitle and right text are set from code.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A contact detail row of a profile: its title (android:text) over the value (subtitle), and a
 * right-hand text (e.g. a badge) that stays hidden until the screen shows it.
 */
public class MXProfileDetailItemView extends MXCommonItemLayout {
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView rightTextView;

    public MXProfileDetailItemView(Context context) {
        this(context, null);
    }

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // 16dp on the sides, half that above and below.
        setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        // Width 0 with weight 1 lets the column take the space left after the right text's own
        // width.
        addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightTextView = new TextView(context);
        rightTextView.setVisibility(GONE);
        addView(rightTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // Index 0 matches the single attribute requested. Built from code with no attrs, there is
        // no text and the title stays empty. The TypedArray must be recycled after use.
        titleView.setText(a.getText(0));
        a.recycle();
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public TextView getRightTextView() {
        return rightTextView;
    }
}
