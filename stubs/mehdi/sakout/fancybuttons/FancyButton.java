package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for FancyButton (com.github.medyo:fancybuttons, not served by the registry): a
 * clickable layout that shows an icon and its text (android:text) on its background colour.
 */
public class FancyButton extends LinearLayout {
    private final ImageView iconView;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Only android:text is read; the library's own attributes, such as fb_defaultColor,
        // fb_radius and fb_iconResource, are ignored here, so colours, corners and icons set in
        // XML never show.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        if (a.getText(0) != null) {
            TextView textView = new TextView(context);
            textView.setText(a.getText(0));
            textView.setTextColor(Color.WHITE);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        a.recycle();
    }

    public void setIconResource(int drawable) {
        iconView.setImageResource(drawable);
    }

    public void setIconResource(android.graphics.drawable.Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }
}
