package io.wellanor.wellanorSdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Keep-alive of the pre-stream connection: every 9 s a ping is sent; a ping still unanswered
 * (a) at the next round makes the receiver reconnect.
 */
final class c {

    boolean a;
    final Handler b = new Handler(Looper.getMainLooper());
    final Runnable c;

    c(final h receiver) {
        c = new Runnable() {
            @Override
            public void run() {
                if (a) {
                    a = false;
                    receiver.j();
                    return;
                }
                a = true;
                WellaNorClient.sendOptimisticReceiverCommand("{\"event\":\"ping\",\"data\":{}}");
                b.postDelayed(this, 9000L);
            }
        };
    }

    void a() {
        b.removeCallbacks(c);
        a = false;
    }
}
