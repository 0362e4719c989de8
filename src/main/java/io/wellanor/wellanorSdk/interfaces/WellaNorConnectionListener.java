/*
 * Receives state changes separately from errors, which arrive as a plain Exception rather than a
 * WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorConnectionState;

public interface WellaNorConnectionListener {

    void onConnectionStateChanged(WellaNorConnectionState state);

    void onConnectionError(Exception e);
}
