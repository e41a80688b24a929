package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * The word of a button whose face is only a placeholder shape (style ButtonWord), for a button the code shows and
 * hides: it shows while the view it labels (android:labelFor, a sibling) shows. One of layout_width 0dp takes no
 * room from its parent (a toolbar's title, a view that places its children by hand) and sits over its button's lower
 * edge (a toolbar menu item's too). In a toolbar with no label, it is the word of the toolbar's navigation button
 * while that button's face is a placeholder shape. One with a hint reads the hint while its button is activated (a
 * voice clip's Play reads Stop while the clip plays).
 */
public class ButtonWord extends AppCompatTextView implements ViewTreeObserver.OnPreDrawListener {
    private final CharSequence word;

    public ButtonWord(Context context, AttributeSet attrs) {
        super(context, attrs);
        word = getText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    /** A word beside its button (clickable) hands a tap on to the button. */
    @Override
    public boolean performClick() {
        super.performClick();
        View button = button();
        return button != null && button.performClick();
    }

    @Override
    public boolean onPreDraw() {
        View button = button();
        int visibility = button != null ? button.getVisibility() : getLabelFor() == NO_ID ? GONE : getVisibility();
        if (visibility != getVisibility()) {
            setVisibility(visibility);
        }
        CharSequence shown = button != null && button.isActivated() ? getHint() : word;
        if (getHint() != null && !TextUtils.equals(shown, getText())) {
            setText(shown);
        }
        if (button != null && getLayoutParams().width == 0) {
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            Rect frame = new Rect(0, 0, button.getWidth(), button.getHeight());
            ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(button, frame);
            int left = frame.left + (frame.width() - getMeasuredWidth()) / 2;
            layout(left, frame.bottom - getMeasuredHeight(), left + getMeasuredWidth(), frame.bottom);
        }
        return true;
    }

    private View button() {
        if (getLabelFor() != NO_ID || !(getParent() instanceof Toolbar)) {
            return ((View) getParent()).findViewById(getLabelFor());
        }
        Toolbar bar = (Toolbar) getParent();
        for (int i = 0; bar.getNavigationIcon() instanceof GradientDrawable && i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() == bar.getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
