package com.belrazo.binder.ui.pageview.sign;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;

/**
 * A sign field to drag onto the page while preparing a file: a labelled box that, on a long
 * press, starts a drag carrying its kind ("signature", "ab" for initials, "date", "checkbox" or
 * "text") with itself as the local state, so the drop gets its size.
 */
public class SignatureView extends TextView implements View.OnLongClickListener {
    private final String kind;

    public SignatureView(Context context, String kind, CharSequence label) {
        super(context);
        this.kind = kind;
        setText(label);
        setGravity(Gravity.CENTER);
        setTextColor(AnnotationWidget.themeColor);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setStroke(2, AnnotationWidget.themeColor);
        frame.setCornerRadius(8);
        setBackground(frame);
        setOnLongClickListener(this);
    }

    public String getKind() {
        return kind;
    }

    @Override
    public boolean onLongClick(View v) {
        return startDrag(ClipData.newPlainText(kind, kind), new DragShadowBuilder(this), this, 0);
    }
}
