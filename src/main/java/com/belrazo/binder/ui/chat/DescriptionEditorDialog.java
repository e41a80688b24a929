/*
 * Shows a one-field edit dialog prefilled with the description passed to newInstance. On Done it
 * hands the trimmed text to the presenter set with setPresenter; Cancel just closes it.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.common.framework.R;

/**
 * Edits the conversation's description (the chat's header); Done saves it through the chat
 * presenter.
 */
public class DescriptionEditorDialog extends DialogFragment {
    /**
     * Held only in memory, not in the arguments, so a dialog rebuilt by the framework has it null
     * until setPresenter runs again, and Done then saves nothing.
     */
    private ChatContract presenter;

    public static DescriptionEditorDialog newInstance(String description) {
        DescriptionEditorDialog dialog = new DescriptionEditorDialog();
        Bundle args = new Bundle();
        args.putString("description", description);
        dialog.setArguments(args);
        return dialog;
    }

    public void setPresenter(ChatContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // A missing arguments bundle or key leaves the field empty rather than failing.
        input.setText(getArguments() == null ? null : getArguments().getString("description"));
        return new TintedAlertDialogBuilder(getActivity())
                .setTitle(R.string.Add_description)
                .setView(input)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            // Surrounding spaces are trimmed, so "  hi " is saved as "hi" and an
                            // all-space entry as an empty string.
                            presenter.setDescription(input.getText().toString().trim());
                        }
                    }
                }).create();
    }
}
