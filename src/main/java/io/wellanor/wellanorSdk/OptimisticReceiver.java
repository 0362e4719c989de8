package io.wellanor.wellanorSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A pre-stream receiver: its connection state, and the channel filter (filterSet once a filter is
 * given, the filter mode, the channel ids) that is sent to the server while connected.
 */
abstract class OptimisticReceiver {

    final State state = new State();
    boolean filterSet;
    WellaNorPreStreamFilter filter;
    final List<String> filterChannelIds = new ArrayList<>();

    WellaNorConnectionState getConnectionState() {
        return state.get();
    }

    abstract void connect();

    abstract void disconnect();

    abstract void sendFilter();

    abstract void reconnect();

    static final class State {
        private volatile WellaNorConnectionState mState = WellaNorConnectionState.DISCONNECTED;

        void set(WellaNorConnectionState state) {
            mState = state;
        }

        WellaNorConnectionState get() {
            return mState;
        }
    }
}
