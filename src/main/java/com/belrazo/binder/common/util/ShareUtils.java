package com.belrazo.binder.common.util;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.app.BinderAppManager;

/**
 * Hands text to the apps that can send it (mail, messages, ...): the system share sheet.
 */
public class ShareUtils {

    public static void shareText(String text) {
        Context context = BinderAppManager.getAppContext();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
