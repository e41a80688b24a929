package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard opens or closes in an activity, judged by how much of
 * the window the visible frame loses (over a quarter of the root height counts as the keyboard).
 */
public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShow(int height);

        void onKeyboardHide(int height);
    }

    private final View root;
    private final KeyboardListener listener;
    private boolean shown;

    private KeyboardHelper(View root, KeyboardListener listener) {
        this.root = root;
        this.listener = listener;
    }

    public static KeyboardHelper attach(Activity activity, KeyboardListener listener) {
        View root = activity.getWindow().getDecorView();
        KeyboardHelper helper = new KeyboardHelper(root, listener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(helper);
        return helper;
    }

    public void release() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getRootView().getHeight();
        int keyboard = height - visible.bottom;
        boolean nowShown = keyboard > height / 4;
        if (nowShown != shown) {
            shown = nowShown;
            if (shown) {
                listener.onKeyboardShow(keyboard);
            } else {
                listener.onKeyboardHide(keyboard);
            }
        }
    }
}
