/*
 * Lists the states reported through WellaNorConnectionListener.onConnectionStateChanged.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    RECONNECTING
}
