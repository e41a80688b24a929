/*
 * A TextWatcher re-evaluates the end compound drawable after every edit, so the clear icon appears
 * only while there is text. A touch released over the icon's strip empties the field. Clearing
 * goes through setText, so the listener hears onSearchChanged with an empty string first and then
 * onSearchCleared.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A search field with a clear button at its end while it holds text. The listener hears each
 * change of the text and the clearing.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface SearchListener {
        void onSearchCleared();

        void onSearchChanged(String text);
    }

    private SearchListener listener;
    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearIcon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds are set by hand at half the intrinsic size because setCompoundDrawables uses the
        // bounds as given. The same width later defines the tappable strip.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth() / 2, clearIcon.getIntrinsicHeight() / 2);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
                if (listener != null) {
                    listener.onSearchChanged(s.toString());
                }
            }
        });
        // Applies the rule to any text set during construction, before this watcher existed.
        updateClearIcon();
    }

    public void setOnEventListener(SearchListener listener) {
        this.listener = listener;
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        // Keeps the start, top and bottom drawables and swaps only the end one.
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test is horizontal only: the strip runs from the right padding edge back by the
        // icon width. For example, width 400, padding 16 and icon 24 cover x ≥ 360.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            if (listener != null) {
                listener.onSearchCleared();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
