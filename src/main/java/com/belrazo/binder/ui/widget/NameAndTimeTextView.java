/*
 * Builds the view's text as spans from the stored name and time. setNameAndTime replaces both
 * fields together and re-renders, so the shown line matches the latest pair passed in.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

/**
 * One line "name  time": the name, optionally bold, then the time in a lighter colour.
 */
public class NameAndTimeTextView extends AppCompatTextView {
    private boolean nameBold;
    private String name;
    private String time;

    public NameAndTimeTextView(Context context) {
        super(context);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNameAndTime(String name, String time) {
        this.name = name;
        this.time = time;
        render();
    }

    private void render() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A null name or time is left out, and when both are null the view shows empty text.
        if (name != null) {
            sb.append(name);
            if (nameBold) {
                // The bold span covers only the name, from index 0 to its length, because the time
                // has not been appended yet.
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (time != null) {
            int start = sb.length();
            // The two-space gap goes in only when text precedes the time. For name "Ann" and time
            // "9:00", start is 3 and the grey span runs from 3 to 9, gap included. With no name,
            // the text is just "9:00".
            sb.append(start > 0 ? "  " : "").append(time);
            sb.setSpan(new ForegroundColorSpan(0xFF8E99A4), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb);
    }
}
