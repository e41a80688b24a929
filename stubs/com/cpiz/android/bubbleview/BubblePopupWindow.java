package com.cpiz.android.bubbleview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for bubbleview's BubblePopupWindow (com.cpiz.android:bubbleview, not served by the
 * registry): a PopupWindow holding the bubble content, shown against an anchor view at a
 * RelativePos with margins.
 */
public class BubblePopupWindow extends PopupWindow {
    private final View bubbleView;

    public BubblePopupWindow(View contentView, View bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.bubbleView = bubbleView;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Dismisses the popup on a touch inside it. */
    public void setCancelOnTouch(boolean cancel) {
        bubbleView.setOnClickListener(cancel ? v -> dismiss() : null);
    }

    /** Dismisses the popup on a touch outside it. */
    public void setCancelOnTouchOutside(boolean cancel) {
        setOutsideTouchable(cancel);
        setFocusable(cancel);
    }

    public void showArrowTo(View anchor, RelativePos relativePos, int marginH, int marginV) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + position(relativePos.getXRelative(), anchor.getWidth(), width) + marginH;
        int y = location[1] + position(relativePos.getYRelative(), anchor.getHeight(), height) + marginV;
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /** Offset of the popup against the anchor on one axis. */
    private static int position(int relative, int anchorSize, int popupSize) {
        switch (relative) {
            case RelativePos.TO_LEFT:
                return -popupSize;
            case RelativePos.ALIGN_LEFT:
                return 0;
            case RelativePos.ALIGN_RIGHT:
                return anchorSize - popupSize;
            case RelativePos.TO_RIGHT:
                return anchorSize;
            default:
                return (anchorSize - popupSize) / 2;
        }
    }
}
