/*
 * Paints a thin translucent black line in onDraw, beneath the items, at each visible child's
 * bottom edge between the list's side paddings. It reserves no item offsets, so each line lies on
 * the boundary with the next item.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A one-pixel line under every item of a vertical list but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The list that owns the decoration.
     */
    public interface DividerListener {
    }

    private final Paint paint = new Paint();
    private DividerListener listener;

    public DividerDecoration(Context context, AttributeSet attrs) {
        paint.setColor(0x1F000000);
        paint.setStrokeWidth(1);
    }

    public void setDividerListener(DividerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // Stopping at count - 1 skips the last visible child, which is the list's last item only
        // when the list is scrolled to the end.
        for (int i = 0; i < count - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding translationY keeps the line with its item while an animation moves it.
            float y = child.getBottom() + child.getTranslationY();
            c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, paint);
        }
    }
}
