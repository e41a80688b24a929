package com.belrazo.binder.base.delegate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * A file opened in the app from another app (ACTION_VIEW of a content or file Uri): the user picks
 * a chat (SelectChatActivity, for the host's request code), the file is posted there, and the
 * result's "extra_open_in_binder" carries the chat.
 */
public final class OpenInIntentHandler {
    private static final String TAG = "OpenInIntentHandler";

    private OpenInIntentHandler() {
    }

    /**
     * Returns whether the intent opened a file, and so the picker started.
     */
    public static boolean handle(Activity activity, int requestCode, Intent intent) {
        if (activity == null || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null || !("content".equals(uri.getScheme()) || "file".equals(uri.getScheme()))) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        Log.d(TAG, "handle(), uri={}", uri);
        activity.startActivityForResult(SelectChatActivity.createShareIntent(activity, uris, null), requestCode);
        return true;
    }
}
