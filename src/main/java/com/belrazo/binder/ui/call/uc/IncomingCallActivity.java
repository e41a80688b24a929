/*
 * Shows an incoming phone-system call, started with an intent from createIntent that carries the
 * Call as a parcelable extra. onCreate reads the call back and lists the peer's name above Accept
 * and Decline buttons. Accept asks LiveMeetManager to join the PBX call. On success it stores the
 * call and its session in UcCallManager and CallSessionManager, then closes the screen. On error
 * it logs the code and message, then closes the screen. Decline only closes the screen.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.call.session.CallSessionManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

/**
 * An incoming phone-system (UC) call: the caller's name with Accept (join the call) and Decline.
 */
public class IncomingCallActivity extends Activity {
    private static final String TAG = "IncomingCallActivity";

    public static Intent createIntent(Context context, Call call) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        // The key must match the one onCreate reads, and onCreate reads the value back with
        // getParcelableExtra.
        intent.putExtra("call_item", call);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the activity was started without the extra, in which case the name
        // line stays empty.
        final Call call = getIntent().getParcelableExtra("call_item");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView peer = new TextView(this);
        peer.setText(call == null ? "" : call.getPeerName());
        root.addView(peer);
        Button accept = new Button(this);
        accept.setText(R.string.Accept);
        accept.setOnClickListener(v -> LiveMeetManager.getInstance().joinPbxCall(call, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                // UcCallManager posts its update event from this call; the session manager
                // receives the session next, and the activity only closes after both are set.
                UcCallManager.getInstance().setCurrentCall(call, session);
                CallSessionManager.getInstance().setSession(session);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The error is logged and the screen closes, so the user is shown no failure
                // message here.
                Log.w(TAG, "joinPbxCall failed {} {}", errorCode, errorMsg);
                finish();
            }
        }));
        root.addView(accept);
        Button decline = new Button(this);
        decline.setText(R.string.Decline);
        // Closing the activity is all that Decline does in this code.
        decline.setOnClickListener(v -> finish());
        root.addView(decline);
        setContentView(root);
    }
}
