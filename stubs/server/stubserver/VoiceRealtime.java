// A small working replacement for the voice service's realtime channel, which can't be had here: the part of the
// Pusher protocol (over WebSocket) that the Pusher Java client uses, that is the connection established with a
// socket id, subscribe and unsubscribe, ping and pong, and events sent on each user's channel "user-<id>".
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VoiceRealtime extends WebSocketServer {

    private final VoiceState state;
    private final AtomicLong sockets = new AtomicLong();

    public VoiceRealtime(InetSocketAddress address, VoiceState state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
    }

    /** A client connects to /app/<app key>; another key is refused as Pusher refuses it. */
    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String key = handshake.getResourceDescriptor().replaceFirst("^/app/([^?]*).*$", "$1");
        JsonObject data = new JsonObject();
        if (!key.equals(state.app().key)) {
            data.addProperty("message", "App key " + key + " not in this cluster");
            data.addProperty("code", 4001);
            send(socket, "pusher:error", null, data.toString());
            socket.close(4001);
            return;
        }
        socket.setAttachment(ConcurrentHashMap.newKeySet());
        data.addProperty("socket_id", sockets.incrementAndGet() + "." + System.nanoTime() % 1000000);
        data.addProperty("activity_timeout", 120);
        send(socket, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Set<String> channels = socket.getAttachment();
        JsonObject frame;
        JsonElement data;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
            data = frame.get("data");
            if (data != null && data.isJsonPrimitive()) {
                data = JsonParser.parseString(data.getAsString());
            }
        } catch (RuntimeException e) {
            return;
        }
        String event = frame.has("event") ? frame.get("event").getAsString() : "";
        String channel = data != null && data.isJsonObject() && data.getAsJsonObject().has("channel")
                ? data.getAsJsonObject().get("channel").getAsString() : null;
        // Events other than subscribe, unsubscribe and ping, client- events among them, are
        // dropped here without an answer, unlike Pusher, which can pass client events on private
        // and presence channels to the other subscribers when the app enables them.
        if (channels == null) {
            return;
        } else if (event.equals("pusher:subscribe") && channel != null) {
            // Any channel name is subscribed without checking an auth signature, unlike Pusher,
            // which requires one for private- and presence- channels and refuses the subscription
            // without it.
            channels.add(channel);
            send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if (event.equals("pusher:unsubscribe") && channel != null) {
            channels.remove(channel);
        } else if (event.equals("pusher:ping")) {
            send(socket, "pusher:pong", null, "{}");
        }
    }

    /** Sends the message as the event to every member of its channel but its author. */
    public void toMembers(VoiceState.Channel channel, String authorId, String event, VoiceState.Message message) {
        List<String> userIds;
        synchronized (state) {
            userIds = new ArrayList<>(channel.members);
        }
        userIds.remove(authorId);
        String data = new Gson().toJson(message);
        for (String userId : userIds) {
            for (WebSocket socket : getConnections()) {
                Set<String> channels = socket.getAttachment();
                if (channels != null && channels.contains("user-" + userId)) {
                    send(socket, event, "user-" + userId, data);
                }
            }
        }
    }

    private static void send(WebSocket socket, String event, String channel, String data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (channel != null) {
            frame.addProperty("channel", channel);
        }
        frame.addProperty("data", data);
        try {
            socket.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // The client went away meanwhile.
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            System.err.println("voice realtime: " + e);
        }
    }

    @Override
    public void onStart() {
    }
}
