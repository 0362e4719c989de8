// A plain stand-in for Google's push service (InstanceIdResult), which can't be had here.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
