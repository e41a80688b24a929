package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The text of a bubble shown in a popup: in the bubble's font, size and colour, edged with its
 * stroke colour when it has one.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        super(context);
        if (fontColor != null) {
            setTextColor(fontColor);
        }
        if (fontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
        if (strokeColor != null && strokeWidth > 0) {
            setShadowLayer(strokeWidth, 0, 0, strokeColor);
        }
    }
}
