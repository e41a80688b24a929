package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The word of a button whose face is only a placeholder shape (style ButtonWord), for a button the code shows and
 * hides: it shows while the view it labels (android:labelFor, a sibling) shows.
 */
public class ButtonWord extends AppCompatTextView implements ViewTreeObserver.OnPreDrawListener {

    public ButtonWord(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        View button = ((View) getParent()).findViewById(getLabelFor());
        return button != null && button.performClick();
    }

    @Override
    public boolean onPreDraw() {
        View button = ((View) getParent()).findViewById(getLabelFor());
        if (button != null && button.getVisibility() != getVisibility()) {
            setVisibility(button.getVisibility());
        }
        return true;
    }
}
