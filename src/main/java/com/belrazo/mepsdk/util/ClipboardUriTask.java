/*
 * Reads the clipboard text on the handler's thread, turns it into a Uri, and passes it to
 * MeetLinkHandler.processUri with the context, prompt flag and listener held by the
 * ClipboardCheckTask.
 */
package com.belrazo.mepsdk.util;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.util.Log;

class ClipboardUriTask implements Runnable {
    final ClipboardCheckTask task;

    ClipboardUriTask(ClipboardCheckTask clipboardCheckTask) {
        task = clipboardCheckTask;
    }

    @Override
    public void run() {
        String clip = ClipboardUtils.getText(task.context);
        Log.v(MeetLinkHandler.LOG_TAG, "clipboard text={}", clip);
        if (!TextUtils.isEmpty(clip)) {
            String url = clip;
            Uri uri = Uri.parse(url);
            // Decoding percent escapes and reparsing lets an encoded link such as
            // https%3A%2F%2Fh%2Fp%3Faction%3Djoin expose its scheme and query parameters.
            uri = Uri.parse(Uri.decode(uri.toString()));
            Log.d(MeetLinkHandler.LOG_TAG, "Uri from clipboard: {}", uri);
            if (task.outer.processUri(task.context, uri, task.showPrompt, task.listener)) {
                // The clipboard is cleared only when processUri accepts a join or view link, so
                // the same link is not offered again by the next check.
                ClipboardUtils.clear(task.context);
            }

        }
    }
}
