// Stand-in for Firebase Instance ID (not served): the push token of this app instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
