package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * A text input with @-mentions: typing "@" starts a mention, the text from it up to a space is
 * the query that filters the adapter's drop-down, and picking an entry replaces the text after
 * the "@" with the entry's text. The listener hears when a mention starts and each query.
 */
public class AutoMentionedTextView extends AppCompatMultiAutoCompleteTextView {

    public interface AutoMentionListener {
        void onAutoMentionStart();

        void onAutoMentionQuery(CharSequence query);
    }

    private AutoMentionListener listener;

    public AutoMentionedTextView(Context context) {
        super(context);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(new MentionTokenizer());
        setThreshold(0);
    }

    public void setOnAutoMentionedListener(AutoMentionListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the mention typed so far, from its "@", whenever it changes ("@" alone is a new
     * mention); the mention adapters match names by it ("@al").
     */
    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        CharSequence query = text.subSequence(start - 1, end);
        if (query.length() == 1) {
            onMentionStarted();
        }
        onMentionQuery(query);
        super.performFiltering(text, start - 1, end, keyCode);
    }

    @Override
    public boolean enoughToFilter() {
        Editable text = getText();
        int end = getSelectionEnd();
        if (text == null || end < 0) {
            return false;
        }
        int start = getTokenizerStart(text, end);
        return start > 0 && text.charAt(start - 1) == '@';
    }

    private int getTokenizerStart(CharSequence text, int cursor) {
        return new MentionTokenizer().findTokenStart(text, cursor);
    }

    protected void onMentionStarted() {
        if (listener != null) {
            listener.onAutoMentionStart();
        }
    }

    protected void onMentionQuery(CharSequence query) {
        if (listener != null) {
            listener.onAutoMentionQuery(query);
        }
    }

    private static class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != '@') {
                if (Character.isWhitespace(text.charAt(i - 1))) {
                    return cursor;
                }
                i--;
            }
            return i > 0 ? i : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }
}
