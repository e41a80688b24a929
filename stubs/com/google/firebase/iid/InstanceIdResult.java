package com.google.firebase.iid;

/**
 * Stand-in for firebase-iid's InstanceIdResult (not served by the registry).
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
