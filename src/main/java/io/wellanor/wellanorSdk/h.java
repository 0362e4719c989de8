package io.wellanor.wellanorSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A pre-stream receiver: its connection state a, and the channel filter (g set once a filter is
 * given, h the filter mode, i the channel ids) that is sent to the server while connected.
 */
abstract class h {

    final a a = new a();
    boolean g;
    WellaNorPreStreamFilter h;
    final List<String> i = new ArrayList<>();

    WellaNorConnectionState c() {
        return a.a();
    }

    abstract void e();

    abstract void f();

    abstract void g();

    abstract void j();

    static final class a {
        private volatile WellaNorConnectionState a = WellaNorConnectionState.DISCONNECTED;

        void a(WellaNorConnectionState state) {
            a = state;
        }

        WellaNorConnectionState a() {
            return a;
        }
    }
}
