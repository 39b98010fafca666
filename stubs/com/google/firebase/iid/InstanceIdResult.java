/*
 * Stand-in for Firebase's InstanceIdResult (Firebase is not usable here): only what the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
