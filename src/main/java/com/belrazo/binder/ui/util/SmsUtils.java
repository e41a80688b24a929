/*
 * Opens the device's SMS app with a prefilled message and an optional recipient, choosing the
 * intent by platform version. On KitKat and later, a recipient gives an smsto ACTION_SENDTO
 * intent, and no recipient gives a plain-text ACTION_SEND aimed at the default SMS package when
 * one is known. Older versions use an ACTION_VIEW intent with the MMS/SMS type. Any intent that
 * was built is then launched from the given context as a new task.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

public class SmsUtils {

    private final static String TAG = "SmsUtils";

    /**
     * start SMS client only with a message
     *
     * @param message sms message
     */
    public static void sendSms(Context context, String message) {
        // A null recipient routes the call to the branch that builds no address.
        sendSmsTo(context, message, null);
    }

    /**
     * start SMS client with to address and message
     *
     * @param to      sms to address
     * @param message sms message
     */
    public static void sendSmsTo(Context context, String message, String to) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!TextUtils.isEmpty(to)) {
                Uri mmsSmsUri = Uri.parse("smsto:" + to);
                intent = new Intent(Intent.ACTION_SENDTO, mmsSmsUri);
                intent.putExtra("sms_body", message);
            } else {
                // The lookup uses the application context rather than the caller's. A null result
                // leaves the intent unbound, so any app handling plain-text ACTION_SEND can answer
                // it.
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(BinderAppManager.getContext());
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                if (defaultSmsPackageName != null) {
                    intent.setPackage(defaultSmsPackageName);
                }
            }
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("sms_body", message);
                intent.setType("vnd.android-dir/mms-sms");
                if (!TextUtils.isEmpty(to)) {
                    intent.setData(Uri.parse("sms:" + to));
                    intent.putExtra("address", to);
                }
            } catch (android.content.ActivityNotFoundException e) {
                Log.e(TAG, "LocalSMSClient", "send()", e);
            }
        }

        if (intent != null) {
            // The new-task flag lets a context that is not an activity start the SMS screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
