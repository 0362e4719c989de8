package io.wellanor.wellanorSdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses between QUIC and the fallback transport. Native pinging of the QUIC server reports
 * availability; the listeners in c are told of each change.
 */
final class k {

    interface a {
        void a(m protocol);
    }

    final WellaNorClient a;
    m b = m.d;
    final List<k.a> c = new ArrayList<>();
    final WellaNorDeviceStateReceiver d = new WellaNorDeviceStateReceiver();

    k(WellaNorClient client) {
        a = client;
    }

    void a() {
        if (b != m.d) {
            b = m.d;
            a.setNativeQuicSupportEnabled(false);
            for (k.a listener : c) {
                listener.a(b);
            }
        }
    }

    void b() {
        Context context = a.getContext();
        try {
            context.unregisterReceiver(d);
        } catch (IllegalArgumentException e) {
            // Not registered yet.
        }
        context.registerReceiver(d, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        c();
    }

    void c() {
        if (WellaNorClient.isNetworkAvailable(a.getContext()) && !TextUtils.isEmpty(a.getQuicMediaServerUrl())) {
            WellaNorClient.startPingingQuicServer();
        } else {
            WellaNorClient.stopPingingQuicServer();
            a();
        }
    }
}
