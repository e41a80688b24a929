/*
 * After an API call succeeds, waits 500 ms on the owner's timeout handler and then opens the
 * stored URI with an ACTION_VIEW intent limited to the app's own package, in whichever activity is
 * current at that moment. Failures are ignored.
 */
package com.belrazo.mepwl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.sdk.common.ApiCallback;

class OpenUriCallback implements ApiCallback<Void> {

    final WLApplication owner;
    final Uri uri;

    OpenUriCallback(final WLApplication owner, final Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void onCompleted(final Void result) {
        final Uri uri1 = uri;
        // The current activity is looked up only when the delayed runnable fires, so if no
        // activity is current by then nothing is opened.
        owner.timeoutHandler.postDelayed(() -> {
            final Activity activity = BinderAppManager.getCurrentActivity();
            if (activity == null) {
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
            // With the package set, only this app's own activities can match; if none resolves,
            // startActivity is skipped rather than left to throw ActivityNotFoundException.
            intent.setPackage(owner.getPackageName());
            if (UiUtils.isIntentResolvable(owner, intent)) {
                activity.startActivity(intent);
            }
        }, 500);
    }

    @Override
    public void onError(final int errorCode, final String errorMsg) {
        // do nothing
    }
}
