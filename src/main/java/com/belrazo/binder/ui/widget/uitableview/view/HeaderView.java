package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of a table section header, updated by a CellFactory.
 */
public class HeaderView extends FrameLayout {
    public HeaderView(Context context) {
        super(context);
    }
}
