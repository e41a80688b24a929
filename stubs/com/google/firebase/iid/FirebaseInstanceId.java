package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for firebase-iid's FirebaseInstanceId (not served by the registry). The instance id and
 * its push token are generated on this device, kept until deleteInstanceId, and handed out through
 * a completed play-services Task.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        }
        return id;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String instanceId = getId();
        final String pushToken = token();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return instanceId;
            }

            @Override
            public String getToken() {
                return pushToken;
            }
        });
    }

    public synchronized void deleteInstanceId() {
        id = null;
        token = null;
    }

    private synchronized String token() {
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
