/*
 * Paints its own white GradientDrawable background and a one-pixel light grey line along the
 * bottom. Screens set the two rounding flags and the divider flag for each row. The corner setters
 * rebuild the corner radii, and the divider setter triggers a redraw that onDraw honours.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of a grouped settings list: a white card whose top and bottom corners are rounded on the
 * first and last visible row, with a divider under rows that have one below.
 */
public class MXCommonItemLayout extends LinearLayout {
    private final GradientDrawable background = new GradientDrawable();
    private final Paint dividerPaint = new Paint();
    private final float radius;
    private boolean topRounded;
    private boolean bottomRounded;
    private boolean dividerShown;

    public MXCommonItemLayout(Context context) {
        this(context, null);
    }

    public MXCommonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp in pixels, e.g. 24 px at density 3.0. Both flags start false, so corners stay square
        // until a setter runs.
        radius = 8 * getResources().getDisplayMetrics().density;
        background.setColor(Color.WHITE);
        dividerPaint.setColor(Color.LTGRAY);
        setBackground(background);
        // A LinearLayout skips onDraw by default, so without this the divider would never be
        // drawn.
        setWillNotDraw(false);
    }

    public void setTopRounded(boolean topRounded) {
        this.topRounded = topRounded;
        updateCorners();
    }

    public void setBottomRounded(boolean bottomRounded) {
        this.bottomRounded = bottomRounded;
        updateCorners();
    }

    public void setDividerShown(boolean dividerShown) {
        this.dividerShown = dividerShown;
        invalidate();
    }

    private void updateCorners() {
        float top = topRounded ? radius : 0;
        float bottom = bottomRounded ? radius : 0;
        // Radii run top-left, top-right, bottom-right, bottom-left, each as an x, y pair. So the
        // first four values round the top and the last four round the bottom.
        background.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerShown) {
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), dividerPaint);
        }
    }
}
