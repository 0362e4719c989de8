// A small working replacement for the voice service's pre-stream endpoint, which can't be had here: a signed-in
// user's engine POSTs to /prestream and keeps the exchange open; both bodies are chunked streams of frames, each one
// byte of type ('t' text, 'b' binary), four bytes of length (big-endian) and the payload. The engine sends ping and
// filter commands; the service answers pong and, while a talk is uploaded in one of the user's channels (not the
// user's own talk), sends stream.start, the talk's audio in binary frames (one byte n, n bytes of message id, audio)
// and stream.end.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class VoicePreStream {

    /** One connected engine: its user, the channel filter it sent, and its answer stream. */
    static final class Listener {
        final VoiceState.User user;
        final OutputStream out;
        volatile String filter;
        volatile Set<String> channels = new HashSet<>();

        Listener(VoiceState.User user, OutputStream out) {
            this.user = user;
            this.out = out;
        }

        boolean hears(VoiceState.Channel channel) {
            boolean listed = channels.contains(channel.id);
            return "include".equals(filter) ? listed : !"exclude".equals(filter) || !listed;
        }

        synchronized void send(char type, byte[] payload) throws IOException {
            byte[] frame = new byte[5 + payload.length];
            frame[0] = (byte) type;
            for (int i = 0; i < 4; i++) {
                frame[1 + i] = (byte) (payload.length >>> (24 - 8 * i));
            }
            System.arraycopy(payload, 0, frame, 5, payload.length);
            out.write(frame);
            out.flush();
        }
    }

    private final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
    private final VoiceState state;

    VoicePreStream(VoiceState state) {
        this.state = state;
    }

    /** Serves one engine's connection until either side ends it. */
    void serve(HttpExchange exchange, VoiceState.User user) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        Listener listener = new Listener(user, exchange.getResponseBody());
        listeners.add(listener);
        try {
            // The body is read through a buffer: the server's chunked stream loses its place on single-byte reads.
            DataInputStream in = new DataInputStream(new BufferedInputStream(exchange.getRequestBody()));
            for (int type; (type = in.read()) >= 0; ) {
                byte[] payload = in.readNBytes(in.readInt());
                if (type == 't') {
                    command(listener, new String(payload, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The engine went away.
        } finally {
            listeners.remove(listener);
        }
    }

    private void command(Listener listener, String text) throws IOException {
        JsonObject command = JsonParser.parseString(text).getAsJsonObject();
        String event = command.get("event").getAsString();
        if (event.equals("ping")) {
            listener.send('t', "{\"event\":\"pong\",\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        } else if (event.equals("filter")) {
            JsonObject data = command.getAsJsonObject("data");
            JsonElement filter = data.get("filter");
            Set<String> channels = new HashSet<>();
            data.getAsJsonArray("channels").forEach(id -> channels.add(id.getAsString()));
            listener.channels = channels;
            listener.filter = filter == null || filter.isJsonNull() ? null : filter.getAsString();
        }
    }

    /** Starts a talk's stream to the engines of the channel's other members whose filter lets it through. */
    List<Listener> begin(VoiceState.Channel channel, VoiceState.User author, String messageId) {
        List<Listener> to = new ArrayList<>();
        for (Listener listener : listeners) {
            boolean member;
            synchronized (state) {
                member = channel.members.contains(listener.user.id);
            }
            if (member && !listener.user.id.equals(author.id) && listener.hears(channel)) {
                to.add(listener);
            }
        }
        event(to, "stream.start", messageId);
        return to;
    }

    void audio(List<Listener> to, String messageId, byte[] audio, int length) {
        byte[] id = messageId.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + id.length + length];
        payload[0] = (byte) id.length;
        System.arraycopy(id, 0, payload, 1, id.length);
        System.arraycopy(audio, 0, payload, 1 + id.length, length);
        send(to, 'b', payload);
    }

    void end(List<Listener> to, String messageId) {
        event(to, "stream.end", messageId);
    }

    private void event(List<Listener> to, String event, String messageId) {
        JsonObject data = new JsonObject();
        data.addProperty("message_id", messageId);
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", data);
        send(to, 't', frame.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An engine that can't be written to is dropped from the stream. */
    private static void send(List<Listener> to, char type, byte[] payload) {
        to.removeIf(listener -> {
            try {
                listener.send(type, payload);
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }
}
