package com.belrazo.meetsdk.session;

import android.content.Context;
import android.os.Looper;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Makes and holds the process's meet session. joinSession starts a meet (no meetId in the options)
 * or joins one; the callback gets the session once the server has given its meet key. Sessions
 * that could not be ended or left are kept and ended or left again when the user is back online.
 */
public class MeetSessionFactory {
    private static final String TAG = "MeetSessionFactory";
    private static final MeetSessionFactory INSTANCE = new MeetSessionFactory();

    private MeetSessionCore currentSession;
    private ApiClient client;
    private final List<GhostSession> ghostSessions = new ArrayList<>();

    public static MeetSessionFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Throws when MeetingSdk.init has not been called in this process.
     */
    public static void ensureInitialized() {
        if (!MeetingSdk.isInitialized()) {
            throw new IllegalStateException("MeetingSdk.init was not called");
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public MeetSessionCore getCurrentSession() {
        return currentSession;
    }

    /**
     * Starts (options.meetId empty) or joins a meet through the given client. serverUrl is the meet
     * server of the caller's brand; the client already talks to it.
     */
    public void joinSession(Context context, String serverUrl, ApiClient apiClient, MeetSessionModel.JoinOptions options,
                            MeetingSdk.MeetingSdkListener listener, final MeetCallback<? super MeetSessionCore> callback) {
        ensureInitialized();
        Log.i(TAG, "joinSession options={} server={}", options, serverUrl);
        this.client = apiClient;
        final MeetSessionCore session = new MeetSessionCore(context, apiClient, context.getPackageName());
        session.setEndCallback(new EndCallback() {
            @Override
            public void onEnded() {
                if (currentSession == session) {
                    currentSession = null;
                }
            }

            @Override
            public void onEndFailed(GhostSession ghost, int errorCode, String message) {
                Log.w(TAG, "session left behind, meetKey={} code={}", ghost.meetKey, errorCode);
                ghostSessions.add(ghost);
                onEnded();
            }
        });
        session.joinSession(options, new MeetCallback<String>() {
            @Override
            public void onCompleted(String sessionKey) {
                session.setSessionValid(true);
                currentSession = session;
                if (callback != null) {
                    callback.onCompleted(session);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                session.cleanupSession();
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        }, listener);
    }

    /**
     * Ends or leaves again, on the server, every session that could not be ended or left before.
     */
    public void onUserOnline() {
        if (client == null) {
            return;
        }
        for (GhostSession ghost : new ArrayList<>(ghostSessions)) {
            Request request = new Request(ghost.endRequested ? "END_MEET" : "LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("meet_key", ghost.meetKey);
            client.sendRequest(request, null);
            ghostSessions.remove(ghost);
        }
    }

    /**
     * Ends the current session through its own end path (its meet's screen and service go), then drops it (the user
     * signed out).
     */
    public void cleanup() {
        MeetSessionCore session = currentSession;
        if (session != null) {
            session.onSessionEnded();
            session.cleanupSession();
            currentSession = null;
        }
        ghostSessions.clear();
        client = null;
    }
}
