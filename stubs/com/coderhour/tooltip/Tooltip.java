package com.coderhour.tooltip;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Stand-in for the coderhour tooltip library (not served by the registry): a PopupWindow holding
 * the content, placed on one side of an anchor rectangle (screen coordinates) and shown over a
 * parent view.
 */
public class Tooltip extends PopupWindow {
    /** Sides of the anchor rectangle, as setSide takes them. */
    public static final int LEFT = 1;
    public static final int TOP = 2;
    public static final int RIGHT = 3;
    public static final int BOTTOM = 4;

    private int side = BOTTOM;
    private RectF anchor = new RectF();

    public Tooltip(View contentView, int width, int height) {
        super(contentView, width, height);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** Background colour of the content. */
    public void setBackgroundColor(int color) {
        getContentView().setBackgroundColor(color);
    }

    /** Background colour of the content, from a colour resource. */
    public void setBackgroundColorResource(int colorRes) {
        Resources resources = getContentView().getResources();
        getContentView().setBackgroundColor(resources.getColor(colorRes, null));
    }

    /** Whether a touch outside dismisses the tooltip. */
    public void setDismissOnTouchOutside(boolean dismissOnTouchOutside) {
        setOutsideTouchable(dismissOnTouchOutside);
        setFocusable(dismissOnTouchOutside);
    }

    /** The anchor rectangle, in screen coordinates. */
    public void setAnchorRect(RectF anchor) {
        this.anchor = new RectF(anchor);
    }

    /** The side of the anchor where the tooltip stands: LEFT, TOP, RIGHT or BOTTOM. */
    public void setSide(int side) {
        this.side = side;
    }

    /** Shows the tooltip over the parent, next to the anchor rectangle. */
    public void show(View parent) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        float x;
        float y;
        switch (side) {
            case LEFT:
                x = anchor.left - width;
                y = anchor.centerY() - height / 2f;
                break;
            case TOP:
                x = anchor.centerX() - width / 2f;
                y = anchor.top - height;
                break;
            case RIGHT:
                x = anchor.right;
                y = anchor.centerY() - height / 2f;
                break;
            default:
                x = anchor.centerX() - width / 2f;
                y = anchor.bottom;
                break;
        }
        // kept wholly on the screen, wherever the anchor is
        View screen = parent.getRootView();
        x = Math.max(0, Math.min(x, screen.getWidth() - width));
        y = Math.max(0, Math.min(y, screen.getHeight() - height));
        if (isShowing()) {
            update((int) x, (int) y, -1, -1);
        } else {
            showAtLocation(parent, Gravity.NO_GRAVITY, (int) x, (int) y);
        }
    }
}
