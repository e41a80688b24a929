package android.support.text.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name the code uses for the support library's EmojiAppCompatTextView.
 */
public class c_2 extends EmojiAppCompatTextView {
    public c_2(Context context) {
        super(context);
    }

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
