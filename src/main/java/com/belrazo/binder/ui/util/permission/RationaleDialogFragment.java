/*
 * A support DialogFragment that shows a permission rationale message with two buttons. Settings
 * opens the system App info screen for this app, and Dismiss only closes the dialog. The message
 * travels in the fragment's arguments, so it survives recreation by the fragment manager.
 */
package com.belrazo.binder.ui.util.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.common.framework.R;

public class RationaleDialogFragment extends DialogFragment {

    public static RationaleDialogFragment newInstance(String rationale) {
        RationaleDialogFragment retval = new RationaleDialogFragment();
        Bundle args = new Bundle();
        // The "rational" key is read back in onCreateDialog, so both places must use the same
        // spelling.
        args.putString("rational", rationale);
        retval.setArguments(args);
        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        // With no activity or no arguments, it falls back to the base class's dialog instead of
        // building this one.
        if (activity == null || arguments == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(activity);
        builder.setMessage(arguments.getString("rational"))
                .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is read again at click time because the fragment may have
                        // been detached after the dialog was built. Plain startActivity is used,
                        // so no result comes back.
                        Activity host = getActivity();
                        if (host == null) {
                            return;
                        }
                        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingIntent.setData(Uri.fromParts("package", host.getPackageName(), null));
                        host.startActivity(settingIntent);
                    }
                })
                .setNegativeButton(R.string.Dismiss, null);
        return builder.create();
    }
}
