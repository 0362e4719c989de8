/*
 * Drives one pre-stream connection whose socket lives in native code, reached through static
 * WellaNorClient calls. connect opens the connection on a new thread, and disconnect stops the
 * keep-alive and any pending reconnect. onDisconnected, onData and onText receive the native
 * callbacks, decode the frames and hand the results back to WellaNorClient. Reconnects run through
 * mReconnect on the keep-alive's main-looper handler, and only while the manager still holds this
 * receiver.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The pre-stream receiver over the native connection. Text frames are JSON {"event", "data"}:
 * "stream.start" and "stream.end" with data.message_id. A binary frame is one byte n, n bytes of
 * message id (UTF-8), then audio for that message. Disconnect code 0 means the client closed the
 * connection; any other code is a loss, answered by a reconnect after a delay growing with the
 * failed attempts. reconnectAtOnce is set when a reconnect at once is asked for.
 */
final class PreStreamReceiver extends OptimisticReceiver {

    boolean reconnectAtOnce;
    final KeepAlive keepAlive;
    /**
     * Scales the reconnect delay at 2 s per attempt, capped at 30 s.
     */
    int connectAttempts;

    private final OptimisticReceiverManager mManager;
    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            // The identity check stops a reconnect queued before a stop or a receiver swap from
            // reviving this instance.
            if (mManager.receiver == PreStreamReceiver.this) {
                connect();
            }
        }
    };

    PreStreamReceiver(OptimisticReceiverManager manager) {
        mManager = manager;
        keepAlive = new KeepAlive(this);
    }

    @Override
    void connect() {
        // A fresh thread for each connect keeps the native call off the caller's thread, which may
        // be the main thread running mReconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WellaNorClient.connectNativeOptimisticReceiver();
            }
        }).start();
    }

    @Override
    void disconnect() {
        keepAlive.stop();
        // A delayed reconnect is removed as well, so a loss just before disconnect does not reopen
        // the connection.
        keepAlive.handler.removeCallbacks(mReconnect);
        state.set(WellaNorConnectionState.DISCONNECTED);
        WellaNorClient.disconnectNativeOptimisticReceiver();
    }

    @Override
    void sendFilter() {
        JsonArray channels = new JsonArray();
        // Iterates over a copy of the list. A null filter is sent as JSON null, as in
        // {"event":"filter","data":{"filter":null,"channels":[]}}.
        for (String channelId : new ArrayList<>(filterChannelIds)) {
            channels.add(channelId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("filter", filter != null ? filter.name().toLowerCase(Locale.US) : null);
        data.add("channels", channels);
        JsonObject command = new JsonObject();
        command.addProperty("event", "filter");
        command.add("data", data);
        WellaNorClient.sendOptimisticReceiverCommand(command.toString());
    }

    @Override
    void reconnect() {
        WellaNorConnectionState state = getConnectionState();
        // Only a connected or connecting receiver is torn down; a disconnected one is left alone.
        // Because reconnectAtOnce is set, onDisconnected then uses a delay of zero.
        if (state == WellaNorConnectionState.CONNECTED || state == WellaNorConnectionState.CONNECTING) {
            reconnectAtOnce = true;
            WellaNorClient.disconnectNativeOptimisticReceiver();
        }
    }

    void applyFilter() {
        if (filterSet && getConnectionState() == WellaNorConnectionState.CONNECTED) {
            sendFilter();
        }
    }

    void onDisconnected(int code) {
        state.set(WellaNorConnectionState.DISCONNECTED);
        applyFilter();
        keepAlive.stop();
        if (code != 0 || reconnectAtOnce) {
            // Code 0 with no immediate reconnect asked for means the client closed the connection,
            // and it stays closed. Otherwise the delay is 0 when an immediate reconnect was asked
            // for, else connectAttempts × 2000 ms, capped at 30000. So 3 attempts wait 6 s, 20
            // attempts wait 30 s, and 0 attempts retry at once.
            keepAlive.handler.postDelayed(mReconnect, reconnectAtOnce ? 0L : Math.min(connectAttempts * 2000L, 30000L));
        }
    }

    void onData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Masked to the range 0–255 because Java bytes are signed. For example, a first byte of
        // 0x05 makes bytes 1–5 the id, and the audio starts at index 6.
        int idLength = data[0] & 0xff;
        // A frame shorter than its declared id is dropped. An id that fills the whole frame gives
        // empty audio.
        if (data.length < 1 + idLength) {
            return;
        }
        String messageId = new String(data, 1, idLength, StandardCharsets.UTF_8);
        byte[] audio = Arrays.copyOfRange(data, 1 + idLength, data.length);
        WellaNorClient.didReceiveOptimisticMessageData(messageId, audio, audio.length);
    }

    void onText(String text) {
        JsonObject event;
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return;
            }
            event = element.getAsJsonObject();
        } catch (JsonParseException e) {
            return;
        }
        JsonElement name = event.get("event");
        JsonElement data = event.get("data");
        // A frame is ignored unless it is an object with a primitive event and object data. Events
        // other than the two stream events also do nothing.
        if (name == null || !name.isJsonPrimitive() || data == null || !data.isJsonObject()) {
            return;
        }
        JsonElement messageId = data.getAsJsonObject().get("message_id");
        if (messageId == null || !messageId.isJsonPrimitive()) {
            return;
        }
        if ("stream.start".equals(name.getAsString())) {
            WellaNorClient.didStartReceivingOptimisticMessageData(messageId.getAsString());
        } else if ("stream.end".equals(name.getAsString())) {
            WellaNorClient.didFinishReceivingOptimisticMessageData(messageId.getAsString());
        }
    }
}
