/*
 * Checks the clipboard for a meeting link each time an event delivers a Context, and routes the
 * outcome. A link that needs a login opens the anonymous enter-name screen, an accepted link opens
 * HandleJoinMeetActivity, and a finished join needs no further step.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.sdk.common.EventListener;

public class JoinMeetEventListener implements EventListener<Context> {
    @Override
    public void onEvent(Context event) {
        // here we need to check whether should handle the meet link.
        MeetLinkHandler.getInstance().checkClipboard(event, new MeetLinkHandler.MeetLinkListener() {

            @Override
            public void onLoginRequired(Context context, String domain, UserBinder binder) {
                AnonymousEnterNameActivity.start(context, domain, binder);
            }

            @Override
            public void onLinkAccepted(Context context, Uri uri, String meetId, String domain) {
                // The URI's authority is passed alongside the domain that the handler supplies;
                // meetId itself is not forwarded.
                HandleJoinMeetActivity.launch(context, uri, uri.getAuthority(), domain);
            }

            @Override
            public void onMeetJoined() {

            }
        });
    }
}
