/*
 * For each connectivity broadcast, asks the shared client's protocol manager to re-check QUIC. It
 * skips the sticky broadcast replayed at registration, and it does nothing before the client is
 * initialized.
 */
package io.wellanor.wellanorSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-checks QUIC reachability whenever connectivity changes.
 */
public class WellaNorDeviceStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || !WellaNorClient.isInitialized()) {
            return;
        }
        WellaNorClient.getInstance().getProtocolManager().checkQuic();
    }
}
