package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Stand-in for the horizontal list view base of the HListView library (it.sephiroth, not served by
 * the registry), under the name the code uses; the code only tests views against it.
 */
public abstract class a_2 extends AdapterView<ListAdapter> {
    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
