/*
 * Draws a row of eight equal-width buttons and turns each tap into a call on TextStyleListener.
 * The view never writes to the text data; it only reads the TextTagData it was given to mark bold
 * and italic and to colour two buttons. initViews must run to create the buttons, but
 * setTextTagData and refresh can be called before it. The font and outline colours step through a
 * fixed palette, and the font button opens a FontPickerView in a popup.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;

/**
 * The text style popup of a text annotation: font (from the font list), smaller and larger, bold,
 * italic, text colour, outline colour and close. Each change goes to the listener.
 */
public class TextStyleSelectView extends LinearLayout implements View.OnClickListener {
    /**
     * The font and outline buttons share this palette; each tap moves one step along it and wraps
     * at the end.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, 0xff1f5fad, 0xff2e7d32, Color.WHITE};

    private TextStyleListener listener;
    private TextTagData data = new TextTagData();
    private Button fontButton;
    private Button smallerButton;
    private Button largerButton;
    private Button boldButton;
    private Button italicButton;
    private Button colorButton;
    private Button strokeButton;
    private Button closeButton;
    /**
     * colorIndex starts at 0, so the first tap on the font colour button sends COLORS[1].
     * strokeIndex starts at -1, so the first outline tap sends COLORS[0]. Neither index is read
     * back from the data.
     */
    private int colorIndex;
    private int strokeIndex = -1;

    public TextStyleSelectView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void initViews() {
        removeAllViews();
        fontButton = addButton("Aa");
        smallerButton = addButton("A-");
        largerButton = addButton("A+");
        boldButton = addButton("B");
        boldButton.setTypeface(Typeface.DEFAULT_BOLD);
        italicButton = addButton("I");
        italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        colorButton = addButton("A");
        strokeButton = addButton("O");
        closeButton = addButton("X");
        refresh();
    }

    private Button addButton(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        button.setOnClickListener(this);
        // A width of 0 with weight 1 makes every button take an equal share of the row. The
        // minimum widths and side padding are cleared above so that narrow buttons can shrink to
        // that share.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public void setTextTagData(TextTagData data) {
        this.data = data == null ? new TextTagData() : data;
        refresh();
    }

    public void setListener(TextStyleListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        // initViews creates the buttons; until it runs there is nothing to update.
        if (boldButton == null) {
            return;
        }
        boldButton.setSelected(data.bold);
        italicButton.setSelected(data.italic);
        colorButton.setTextColor(data.fontColor);
        // Text with no outline colour (null) shows the theme colour on the outline button.
        strokeButton.setTextColor(data.strokeColor == null ? AnnotationWidget.themeColor : data.strokeColor);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps do nothing: the font picker does not open and refresh is
        // skipped.
        if (listener == null) {
            return;
        }
        if (v == fontButton) {
            showFontPicker(v);
        } else if (v == smallerButton) {
            listener.onFontSizeDecreased();
        } else if (v == largerButton) {
            listener.onFontSizeIncreased();
        } else if (v == boldButton) {
            // The style name is built from data as it stands after onBoldChanged returns. It names
            // the new style only when the listener has updated this same TextTagData.
            listener.onBoldChanged(!data.bold);
            listener.onFontStyleChanged(styleName(data.bold, data.italic));
        } else if (v == italicButton) {
            listener.onItalicChanged(!data.italic);
            listener.onFontStyleChanged(styleName(data.bold, data.italic));
        } else if (v == colorButton) {
            colorIndex = (colorIndex + 1) % COLORS.length;
            listener.onFontColorChanged(COLORS[colorIndex]);
        } else if (v == strokeButton) {
            strokeIndex = (strokeIndex + 1) % COLORS.length;
            listener.onStrokeColorChanged(COLORS[strokeIndex]);
        } else if (v == closeButton) {
            listener.onClose();
        }
        // Redraws the selected states and the colours from data, which picks up any change the
        // listener made to it.
        refresh();
    }

    private static String styleName(boolean bold, boolean italic) {
        return bold && italic ? "bold italic" : bold ? "bold" : italic ? "italic" : "normal";
    }

    private void showFontPicker(View anchor) {
        FontPickerView picker = new FontPickerView(getContext(), data.fontFamily);
        picker.setBackgroundColor(Color.WHITE);
        // The last argument makes the popup focusable, so it receives input while shown.
        final PopupWindow popup = new PopupWindow(picker, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        picker.setListener(new FontPickerView.FontSelectListener() {
            @Override
            public void onFontSelected(String fontName) {
                listener.onFontFamilyChanged(fontName);
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }

    /**
     * Hears every change made in the popup.
     */
    public interface TextStyleListener {
        void onFontFamilyChanged(String fontFamily);

        void onFontStyleChanged(String fontStyle);

        void onFontSizeDecreased();

        void onFontSizeIncreased();

        void onBoldChanged(boolean bold);

        void onItalicChanged(boolean italic);

        void onFontColorChanged(int color);

        void onStrokeColorChanged(int color);

        void onClose();
    }
}
