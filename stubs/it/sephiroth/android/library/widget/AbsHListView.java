package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Stand-in for AbsHListView, the horizontal list view base of the HListView library (it.sephiroth,
 * not served by the registry); the code only tests views against it.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
