/*
 * Draws a two-label horizontal switch and keeps one boolean, phoneSelected, as the only state of
 * the choice. Every change, whether from a tap on the layout or from code, goes through
 * setPhoneSelected. That method repaints both labels through showSelection and then notifies the
 * listener. The switch starts with email chosen and reports nothing until the choice first
 * changes.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.mepsdk.R;

/**
 * Chooses between signing in with an email address and with a phone number: two labels, the chosen
 * one in the brand colour. A tap switches to the other (screens that set their own click listener
 * switch through setPhoneSelected); the listener hears every change of the choice.
 */
public class EmailPhoneNumberSwitch extends LinearLayout {

    public interface OnSelectedListener {
        void onSelectionChanged(boolean phoneSelected);
    }

    private final TextView emailLabel;
    private final TextView phoneLabel;
    /**
     * False means email is chosen; the label colours and weights are derived from this value
     * alone.
     */
    private boolean phoneSelected;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        emailLabel = addLabel(R.string.Email_Address);
        phoneLabel = addLabel(R.string.Phone_Number);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhoneSelected(!phoneSelected);
            }
        });
        // Paints the initial state, email chosen, without calling any listener, which cannot be
        // set yet anyway.
        showSelection();
    }

    private TextView addLabel(int textRes) {
        TextView label = new TextView(getContext());
        label.setText(textRes);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // 8dp converted to pixels, e.g. 16 px at density 2.0.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 makes the two labels split the row equally, with email on the left
        // since it is added first.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return label;
    }

    private void showSelection() {
        int chosen = ThemeManager.getInstance().getPrimaryColor();
        int other = ThemeManager.getInstance().getDisabledColor();
        emailLabel.setTextColor(phoneSelected ? other : chosen);
        emailLabel.setTypeface(null, phoneSelected ? Typeface.NORMAL : Typeface.BOLD);
        phoneLabel.setTextColor(phoneSelected ? chosen : other);
        phoneLabel.setTypeface(null, phoneSelected ? Typeface.BOLD : Typeface.NORMAL);
    }

    public boolean isPhoneSelected() {
        return phoneSelected;
    }

    public boolean isPhoneNumberSelected() {
        return isPhoneSelected();
    }

    public void setPhoneSelected(boolean selected) {
        // Setting the current value again is ignored, so the listener hears only real changes.
        if (selected == phoneSelected) {
            return;
        }
        phoneSelected = selected;
        showSelection();
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    public void setPhoneNumberSelected(boolean selected) {
        setPhoneSelected(selected);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * While disabled the choice cannot be changed by a tap.
     */
    public void setSwitchEnabled(boolean enabled) {
        // A disabled view fires no click listener, so the tap toggle stops; setPhoneSelected from
        // code still works. Both labels fade to half opacity.
        setEnabled(enabled);
        setClickable(enabled);
        phoneLabel.setAlpha(enabled ? 1f : 0.5f);
        emailLabel.setAlpha(enabled ? 1f : 0.5f);
    }
}
