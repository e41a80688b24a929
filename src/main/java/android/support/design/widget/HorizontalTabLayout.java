package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The landing screen's bottom tabs: a TabLayout whose tabs show their icon beside the label.
 */
public class HorizontalTabLayout extends TabLayout {

    public HorizontalTabLayout(Context context) {
        this(context, null);
    }

    public HorizontalTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.design.R.attr.tabStyle);
    }

    public HorizontalTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInlineLabel(true);
    }
}
