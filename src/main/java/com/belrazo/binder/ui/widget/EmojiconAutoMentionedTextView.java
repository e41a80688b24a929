/*
 * Passes the base mention hooks on to a second listener type. Each override calls super first, so
 * the base listener, if set, hears a start or query before the message-screen listener. onKeyDown
 * reports a delete key before the normal handling, while the text still holds the character about
 * to go.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The message input: an @-mention input (see AutoMentionedTextView) whose listeners are the
 * message screens' own kinds, and which reports the delete key.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    public interface OnAutoMentionedListener {
        void onMentionStart();

        void onMentionTextChanged(CharSequence text);
    }

    public interface DelKeyEventListener {
        void onDelKeyPressed();
    }

    private OnAutoMentionedListener mentionListener;
    private DelKeyEventListener delKeyListener;

    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads the base setter rather than replacing it: the two listener types live in separate
     * fields, and both are called.
     */
    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        mentionListener = listener;
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        delKeyListener = listener;
    }

    @Override
    protected void onMentionStarted() {
        super.onMentionStarted();
        if (mentionListener != null) {
            mentionListener.onMentionStart();
        }
    }

    @Override
    protected void onMentionQuery(CharSequence query) {
        super.onMentionQuery(query);
        if (mentionListener != null) {
            mentionListener.onMentionTextChanged(query);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the press even when the field is empty, and never consumes it.
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyListener != null) {
            delKeyListener.onDelKeyPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
