/*
 * Extends the material date picker with an optional button labelled Remove, added beside the done
 * controls when the argument showCustomButton is true. Tapping it dismisses the dialog and then
 * reports the dialog's tag and the clicked view to the registered listener. All other clicks go to
 * the base picker.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.common.framework.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class CustomButtonDatePickerDialog extends DatePickerDialog {
    private OnCustomButtonListener listener;

    public interface OnCustomButtonListener {
        void onCustomButtonClick(String tag, View v);
    }

    /**
     * The dialog is dismissed before the listener call, and with no listener set the tap only
     * closes the dialog.
     */
    private void dismissWithCustomAction(View v) {
        super.dismiss();
        if (this.listener != null) {
            this.listener.onCustomButtonClick(this.getTag(), v);
        }

    }

    /**
     * Without arguments, or without the flag, no button is added.
     */
    private boolean shouldShowCustomButton() {
        if (super.getArguments() == null) {
            return false;
        } else {
            boolean shouldShow = super.getArguments().getBoolean("showCustomButton", false);
            return shouldShow;
        }
    }

    public void setOnCustomButtonListener(OnCustomButtonListener listener) {
        this.listener = listener;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.custom) {
            this.dismissWithCustomAction(v);
        } else {
            super.onClick(v);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup donebackground = (ViewGroup) res.findViewById(
                com.wdullaer.materialdatetimepicker.R.id.mdtp_done_background);

        // The button is inserted at index 1 of the done-button container, after its first child.
        // If the picker layout has no such container, nothing is added.
        if (donebackground != null && this.shouldShowCustomButton()) {
            Button customButton = (Button) inflater.inflate(R.layout.datepicker_custom_button, (ViewGroup) null, false);
            customButton.setOnClickListener(this);
            customButton.setTextColor(ThemeManager.getInstance().getPrimaryColor());
            customButton.setText(R.string.Remove);
            donebackground.addView(customButton, 1);
        }

        return res;
    }
}
