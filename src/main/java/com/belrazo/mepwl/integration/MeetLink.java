/*
 * Recognizes meeting links and pulls out their session code. isMeetLink matches the path against
 * /meet, ignoring case, after removing an optional leading /universal segment. isValid requires an
 * action of join or view and a nonempty sessioncode. handle passes that code to the callback given
 * at construction.
 */
package com.belrazo.mepwl.integration;

import app.link.base.ChatProvider;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

public final class MeetLink extends ChatProvider {
    interface SessionCodeCallback {
        void onSessionCode(String code);
    }

    private static final String logTag = "MeetLink";
    private final SessionCodeCallback callback;

    public MeetLink(Uri uri, SessionCodeCallback callback) {
        super(uri);
        this.callback = callback;
    }

    public static boolean isMeetLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (path.startsWith("/universal")) {
            // Drops the 10-character /universal prefix, so /universal/meet becomes /meet.
            path = path.substring(10);
        }

        if (!"/meet".equalsIgnoreCase(path)) {
            Log.d(logTag, "This is not meet link, path[{}] not matched!", path);
            return false;
        }

        return true;
    }

    @Override
    public void handle() {
        callback.onSessionCode(uri.getQueryParameter("sessioncode"));
    }

    @Override
    public boolean isValid() {
        String action = uri.getQueryParameter("action");
        if (!("join".equalsIgnoreCase(action) || "view".equalsIgnoreCase(action))) {
            return false;
        }
        return !TextUtils.isEmpty(uri.getQueryParameter("sessioncode"));
    }
}
