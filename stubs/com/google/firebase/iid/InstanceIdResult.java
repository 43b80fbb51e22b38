/*
 * Stand-in for Firebase Instance ID's result (com.google.firebase:firebase-iid): the app
 * instance's id and its push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
