package com.belrazo.binder.core.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * Content shared into the app (ACTION_SEND, ACTION_SEND_MULTIPLE; a file opened in it:
 * OpenInIntentHandler): the user picks a chat (SelectChatActivity, for the host's request code), the
 * content is posted there, and the result's "extra_open_in_binder" carries the chat.
 */
public final class ShareIntentHandler {
    private static final String TAG = "ShareIntentHandler";

    private ShareIntentHandler() {
    }

    /**
     * Returns whether the intent was shared content, and so the picker started.
     */
    public static boolean handle(Activity activity, int requestCode, Intent intent) {
        if (activity == null || intent == null) {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        String text = null;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                uris.add((Uri) stream);
            }
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Parcelable stream : streams == null ? new ArrayList<Parcelable>() : streams) {
                if (stream instanceof Uri) {
                    uris.add((Uri) stream);
                }
            }
        }
        if (uris.isEmpty() && (text == null || text.isEmpty())) {
            return false;
        }
        Log.d(TAG, "handle(), files={}, text={}", uris.size(), text != null);
        activity.startActivityForResult(SelectChatActivity.createShareIntent(activity, uris, text), requestCode);
        return true;
    }
}
