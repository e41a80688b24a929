/*
 * Starts an external mail app to compose a message, with either an HTML body or plain text. Both
 * methods build a mailto ACTION_SENDTO intent, but they handle a missing mail app differently: the
 * HTML path catches the launch failure and logs it, while the plain path first checks that some
 * activity resolves the intent.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.belrazo.util.Log;

public class MailUtils {

    private static final String TAG = "MailUtils";

    /**
     * prevent create instance outside of utility class
     */
    private MailUtils() {
    }


    /**
     * Use this method send email with html format.
     *
     * @param address mail to address
     */
    public static void sendHtmlEmail(Context context, String address, String subject, String content) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/html");
        // A null address becomes a bare mailto: URI, so no recipient is filled in.
        intent.setData(Uri.parse("mailto:" + (address == null ? "" : address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(content));
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, MailUtils.class.getSimpleName(), "No mail client");
        }
    }

    public static void sendEmail(Context context, String email, String subject, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + email));

        if (!TextUtils.isEmpty(subject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!TextUtils.isEmpty(text)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // Without this check startActivity would throw when no app handles mailto; here the launch
        // is simply skipped.
        if (emailIntent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(emailIntent);
    }
}
