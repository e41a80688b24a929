/*
 * Emoji-capable text view that stops a long press on text with clickable spans from counting as a
 * click.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EmojiconTextView extends EmojiAppCompatTextView {
    private boolean clickBlocked = false;
    private long lastDownTime;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only Spannable text with at least one ClickableSpan has its presses timed; other text goes
     * straight to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (!clickBlocked && text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            ClickableSpan[] clickableSpans = sp.getSpans(0, end, ClickableSpan.class);

            if (clickableSpans != null && clickableSpans.length > 0) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDownTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a release after a long press does not trigger the clickable spans
                    if (System.currentTimeMillis() - lastDownTime > 500) {
                        // Returning true consumes the release, so the superclass never sees it.
                        // Example: down at 1000 ms and up at 1600 ms is 600 ms, over 500, so it is
                        // consumed.
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
