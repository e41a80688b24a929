package com.belrazo.binder.config;

/**
 * The host's hook for the position of a binder's content: its top within the layout and on screen.
 */
public interface LayoutListener {
    void onContentTopChanged(int top, int screenY);
}
