/*
 * Owns one Pusher client per SDK client and turns its events into SDK calls. Connection builds the
 * Pusher options from the configured host, subscribes to the current user's channel and passes
 * each channel event to EventDispatcher. ConnectionForwarder relays connection states and errors
 * to the app's listener on the main thread. On CONNECTED, it starts fetching missed messages page
 * by page from the cached timestamp. Event and fetch callbacks first check that this manager's
 * client is still the initialised instance, so the connection of a replaced client delivers
 * nothing.
 */
package io.wellanor.wellanorSdk;

import android.os.Handler;
import android.os.Looper;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

import java.util.List;
import java.util.Map;

/**
 * Realtime events over a Pusher connection, with the app's connection listener. The signed-in
 * user's public channel "user-<id>" carries the user's events; after
 * each connect the messages missed since the cached timestamp are fetched and reported.
 */
final class PusherManager {

    private static final String PROPERTY_REALTIME_HOST = "wellanor.realtimeHost";
    /**
     * Page size of the missed-message fetch; it also decides whether another page remains.
     */
    private static final int MISSED_MESSAGES_PER_PAGE = 50;

    final Connection connection;
    WellaNorConnectionListener connectionListener;

    private final WellaNorClient mClient;

    PusherManager(WellaNorClient client) {
        mClient = client;
        connection = new Connection();
    }

    private void fetchMissedMessages(final long since, final int page) {
        // With no active user session nothing is fetched, and a chain of pages stops at its next
        // page.
        if (!WellaNorClient.isUserSessionActive()) {
            return;
        }
        mClient.getMessagesSince(since, page, MISSED_MESSAGES_PER_PAGE, new WellaNorFetchCallback<PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>>>() {
            @Override
            public void onFetchComplete(PaginatedResponse<Map<WellaNorChannel, List<WellaNorMessage>>> response, WellaNorException e) {
                // A null response ends the chain without a report. So does a reply that arrives
                // after the client was replaced.
                if (response == null || !isCurrentClient()) {
                    return;
                }
                // An empty page is not reported, but paging still continues according to the
                // total.
                if (!response.getResult().isEmpty()) {
                    EventDispatcher.getInstance().dispatchMissedMessages(response.getResult());
                }
                // For example, with a total of 120, page 2 reaches 100 < 120, so page 3 is
                // fetched, and 150 ≥ 120 ends the chain. A total of 0 from a missing header stops
                // after the first page.
                if (page * MISSED_MESSAGES_PER_PAGE < response.getPagination().total) {
                    fetchMissedMessages(since, page + 1);
                }
            }
        });
    }

    private boolean isCurrentClient() {
        // Compares by identity, so a new client created after a reset is a different object even
        // if it looks alike.
        return WellaNorClient.isInitialized() && WellaNorClient.getInstance() == mClient;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The Pusher connection. The host comes from the configuration; a host given through the
     * wellanor.realtimeHost property is reached without TLS.
     */
    final class Connection {

        private final Pusher mPusher;
        private final SubscriptionEventListener mEventListener = new SubscriptionEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                WellaNorEvent wellaNorEvent = WellaNorEvent.create(event.getEventName(), event.getData());
                // A connection that Reset left behind may still carry events: they belong to no current session.
                if (wellaNorEvent != null && isCurrentClient()) {
                    EventDispatcher.getInstance().dispatch(wellaNorEvent);
                }
            }
        };
        private String mChannelName;
        private volatile boolean mDisconnectAsked;

        Connection() {
            WellaNorConfiguration configuration = mClient.getConfiguration();
            String realtimeHost = configuration.getRealtimeHost();
            // Only whether the property is set matters here; this class never reads its value.
            boolean useTls = System.getProperty(PROPERTY_REALTIME_HOST) == null;

            PusherOptions options = new PusherOptions().setUseTLS(useTls);
            // The last colon splits the host from the port: "host:8080" gives host "host" and port
            // 8080. The port is set as the wss port with TLS and as the ws port without it. A port
            // that is not a number throws NumberFormatException here.
            int separator = realtimeHost.lastIndexOf(':');
            if (separator < 0) {
                options.setHost(realtimeHost);
            } else {
                options.setHost(realtimeHost.substring(0, separator));
                int port = Integer.parseInt(realtimeHost.substring(separator + 1));
                if (useTls) {
                    options.setWssPort(port);
                } else {
                    options.setWsPort(port);
                }
            }

            mPusher = new Pusher(configuration.appKey, options);
            // Binding to ALL sends every state change to the forwarder.
            mPusher.getConnection().bind(ConnectionState.ALL, new ConnectionForwarder());
        }

        WellaNorConnectionState getState() {
            // Maps by enum name, so WellaNorConnectionState needs a constant for each Pusher
            // ConnectionState name, or valueOf throws IllegalArgumentException.
            return WellaNorConnectionState.valueOf(mPusher.getConnection().getState().name());
        }

        String getSocketId() {
            return mPusher.getConnection().getSocketId();
        }

        /**
         * Subscribes to the signed-in user's channel, leaving another user's channel, and
         * connects. A kept subscription is renewed by Pusher on every reconnect.
         */
        synchronized void connect() {
            WellaNorUser user = mClient.getCurrentUser();
            // With no signed-in user there is no channel to join, so connect does nothing and does
            // not connect.
            if (user == null) {
                return;
            }
            String channelName = "user-" + user.id;
            // A change of user unsubscribes the old channel first. The same user keeps the
            // existing subscription and its listener, so events are never bound twice.
            if (mChannelName != null && !mChannelName.equals(channelName)) {
                mPusher.unsubscribe(mChannelName);
                mChannelName = null;
            }
            if (mChannelName == null) {
                Channel channel = mPusher.subscribe(channelName);
                channel.bindGlobal(mEventListener);
                mChannelName = channelName;
            }
            // Cleared before connecting so the forwarder does not close this new connection
            // because of an earlier disconnect request.
            mDisconnectAsked = false;
            mPusher.connect();
        }

        void disconnect() {
            // Set before disconnecting so that a connection which still reaches CONNECTED is
            // closed by the forwarder.
            mDisconnectAsked = true;
            mPusher.disconnect();
        }
    }

    /**
     * Passes connection changes and errors to the app's listener on the main thread, and fetches
     * the missed messages once connected.
     */
    final class ConnectionForwarder implements ConnectionEventListener {

        @Override
        public void onConnectionStateChange(ConnectionStateChange change) {
            // Converted before posting so the listener sees the state of this change, even if the
            // connection moves on before the post runs.
            final WellaNorConnectionState state = WellaNorConnectionState.valueOf(change.getCurrentState().name());
            post(new Runnable() {
                @Override
                public void run() {
                    WellaNorConnectionListener listener = connectionListener;
                    if (listener != null) {
                        listener.onConnectionStateChanged(state);
                    }
                }
            });
            if (state == WellaNorConnectionState.CONNECTED) {
                // A connection closed while still opening connects all the same: close it as asked or when its session ended.
                if (connection.mDisconnectAsked || mClient.getCurrentUser() == null || !isCurrentClient()) {
                    connection.disconnect();
                    return;
                }
                // Fetching starts at page 1 from the cached timestamp, which EventDispatcher
                // advances for each posted or missed message.
                fetchMissedMessages(mClient.getCachedMessageTimestamp(), 1);
            }
        }

        @Override
        public void onError(final String message, String code, final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    WellaNorConnectionListener listener = connectionListener;
                    if (listener != null) {
                        // A null exception is replaced by one carrying Pusher's message, so the
                        // listener always receives an Exception.
                        listener.onConnectionError(e != null ? e : new Exception(message));
                    }
                }
            });
        }
    }
}
