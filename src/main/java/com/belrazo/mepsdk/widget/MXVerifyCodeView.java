/*
 * A six-digit numeric code input. The constructor builds and styles one EditText, caps it at
 * DIGITS characters, and wires its text and focus events to two optional listeners, which the
 * setters may replace or clear at any time. Callers check fullness with isFull and reset the field
 * with clear. setErrorEnabled toggles the red look, falling back to the colour captured when the
 * field was built.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The input of a verification code of getmEtNumber() digits. The listener hears the code at every
 * change; the focus listener hears the field gaining or losing focus.
 */
public class MXVerifyCodeView extends LinearLayout {
    private static final int DIGITS = 6;

    public interface OnCodeChangeListener {
        void onCodeChanged(MXVerifyCodeView view, String code);
    }

    public interface OnChildFocusChangeListener {
        void onChildFocusChanged(boolean focused);
    }

    private final EditText codeView;
    private final int textColor;
    private OnCodeChangeListener codeListener;
    private OnChildFocusChangeListener focusListener;

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeView = new EditText(context);
        codeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter drops any input past DIGITS, so typing or pasting "1234567" leaves
        // "123456", and isFull never sees more than six characters.
        codeView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DIGITS)});
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        codeView.setLetterSpacing(0.5f);
        // Captured before any error colour is applied, so setErrorEnabled(false) restores the
        // field's own theme colour rather than a fixed one.
        textColor = codeView.getCurrentTextColor();
        addView(codeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        codeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (codeListener != null) {
                    codeListener.onCodeChanged(MXVerifyCodeView.this, s.toString());
                }
            }
        });
        codeView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) {
                    focusListener.onChildFocusChanged(hasFocus);
                }
            }
        });
    }

    /**
     * The number of digits of a code.
     */
    public int getmEtNumber() {
        return DIGITS;
    }

    public boolean isFull() {
        // Checks length only; TYPE_CLASS_NUMBER asks for a digit keyboard, and six characters
        // count as full.
        return codeView.length() == DIGITS;
    }

    public void clear() {
        codeView.setText("");
    }

    /**
     * Shows the code as wrong (in red) or normal.
     */
    public void setErrorEnabled(boolean enabled) {
        codeView.setTextColor(enabled ? Color.RED : textColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The child field is switched too, because disabling this layout alone would leave the
        // EditText editable.
        super.setEnabled(enabled);
        codeView.setEnabled(enabled);
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        this.codeListener = listener;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener listener) {
        this.focusListener = listener;
    }
}
