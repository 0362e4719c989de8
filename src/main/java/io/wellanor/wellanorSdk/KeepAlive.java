package io.wellanor.wellanorSdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Keep-alive of the pre-stream connection: every 9 s a ping is sent; a ping still unanswered
 * at the next round makes the receiver reconnect.
 */
final class KeepAlive {

    boolean pingPending;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable ping;

    KeepAlive(final OptimisticReceiver receiver) {
        ping = new Runnable() {
            @Override
            public void run() {
                if (pingPending) {
                    pingPending = false;
                    receiver.reconnect();
                    return;
                }
                pingPending = true;
                WellaNorClient.sendOptimisticReceiverCommand("{\"event\":\"ping\",\"data\":{}}");
                handler.postDelayed(this, 9000L);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(ping);
        pingPending = false;
    }
}
