/*
 * Builds a pill-shaped red background once, at construction. From then on, setBadgeCount is the
 * only place that stores the count, sets the text and sets visibility, so getBadgeCount returns
 * the clamped value and not the one passed in.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A round count badge (unread counts); hidden at 0, "99+" above 99.
 */
public class BadgeView extends AppCompatTextView {
    private int badgeCount;

    public BadgeView(Context context) {
        super(context);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // A 100 px radius rounds both ends fully on any badge up to 200 px tall.
        bg.setCornerRadius(100);
        bg.setColor(Color.rgb(0xE0, 0x3C, 0x31));
        setBackground(bg);
        // Runs the count path once, so a new badge starts hidden with the text "0".
        setBadgeCount(0);
    }

    public void setBadgeCount(Integer count) {
        // Null and negative counts both become 0; for example, -3 stores 0 and hides the view.
        badgeCount = count == null ? 0 : Math.max(0, count);
        setText(badgeCount > 99 ? "99+" : String.valueOf(badgeCount));
        setVisibility(badgeCount > 0 ? VISIBLE : GONE);
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
