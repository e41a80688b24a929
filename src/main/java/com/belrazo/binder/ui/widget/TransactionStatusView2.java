/*
 * Sets the label's text and one colour, used for both the text and a rounded outline behind it.
 * setStatus maps the server's style to that colour, while showCanceled uses a fixed grey.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.common.framework.R;

/**
 * A transaction's status label: the server's display status (text, with a colour per style),
 * or "Canceled".
 */
public class TransactionStatusView2 extends AppCompatTextView {

    public TransactionStatusView2(Context context) {
        super(context);
    }

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(WorkflowTask.DisplayStatus status) {
        // A null status leaves the previous text and colour on screen.
        if (status == null) {
            return;
        }
        setText(status.text);
        applyColor(colorOf(status.style));
    }

    public void showCanceled() {
        setText(R.string.Canceled);
        applyColor(Color.rgb(0x8E, 0x99, 0xA4));
    }

    private static int colorOf(String style) {
        // Style matching ignores case, so "Success" also gives green. An unknown or null style
        // falls through to blue.
        if ("success".equalsIgnoreCase(style)) {
            return Color.rgb(0x2B, 0xB6, 0x73);
        } else if ("danger".equalsIgnoreCase(style) || "error".equalsIgnoreCase(style)) {
            return Color.rgb(0xE0, 0x3C, 0x31);
        } else if ("warning".equalsIgnoreCase(style)) {
            return Color.rgb(0xF5, 0xA6, 0x23);
        }
        return Color.rgb(0x1F, 0x6F, 0xD6);
    }

    private void applyColor(int color) {
        setTextColor(color);
        GradientDrawable bg = new GradientDrawable();
        // A fresh drawable is made on each call, with 4dp corners. The stroke width is the density
        // truncated to an int but at least 1px: 1.5 gives 1px and 3.0 gives 3px.
        bg.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        bg.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), color);
        setBackground(bg);
    }
}
