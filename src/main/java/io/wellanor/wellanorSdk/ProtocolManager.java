/*
 * Holds the current transport, starting at the fallback d, and tells its listeners when it
 * changes. start registers a connectivity receiver, unregistering it first so that repeated starts
 * leave a single registration, and then checks QUIC. With a network and a QUIC media server URL,
 * native pinging begins; otherwise pinging stops and the fallback is chosen.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses between QUIC and the fallback transport. Native pinging of the QUIC server reports
 * availability; the listeners are told of each change.
 */
final class ProtocolManager {

    interface Listener {
        void onProtocolChanged(Protocol protocol);
    }

    final WellaNorClient client;
    Protocol protocol = Protocol.d;
    final List<Listener> listeners = new ArrayList<>();
    final WellaNorDeviceStateReceiver deviceStateReceiver = new WellaNorDeviceStateReceiver();

    ProtocolManager(WellaNorClient client) {
        this.client = client;
    }

    void useFallback() {
        // Does nothing when the fallback is already in use, so listeners hear only real changes.
        // Native QUIC support is turned off before the listeners are told.
        if (protocol != Protocol.d) {
            protocol = Protocol.d;
            client.setNativeQuicSupportEnabled(false);
            for (Listener listener : listeners) {
                listener.onProtocolChanged(protocol);
            }
        }
    }

    void start() {
        Context context = client.getContext();
        try {
            context.unregisterReceiver(deviceStateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered yet.
        }
        context.registerReceiver(deviceStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkQuic();
    }

    void checkQuic() {
        if (WellaNorClient.isNetworkAvailable(client.getContext()) && !TextUtils.isEmpty(client.getQuicMediaServerUrl())) {
            WellaNorClient.startPingingQuicServer();
        } else {
            WellaNorClient.stopPingingQuicServer();
            useFallback();
        }
    }
}
