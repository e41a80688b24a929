package com.belrazo.sdk.common;

import android.view.View;

/**
 * A host-app hook for a button or item: the view that was tapped (may be null) and the object it
 * acts on.
 */
public interface ActionListener<T> {
    void onAction(View view, T data);
}
