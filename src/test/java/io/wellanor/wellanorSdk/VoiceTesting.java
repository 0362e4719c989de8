package io.wellanor.wellanorSdk;

import android.content.Context;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Shared by the voice tests: the server replacement's app, the SDK set up on it, and requests signed as the SDK signs them. */
public final class VoiceTesting {

    private VoiceTesting() {
    }

    /** Initializes the SDK on the server replacement's app, as the app does, dropping what earlier tests left. */
    public static WellaNorClient client(boolean persistentSession) throws Exception {
        TestSupport.dropSingletons();
        VoiceState.App app = StubServer.voice().app();
        WellaNorConfiguration configuration = new WellaNorConfiguration(app.id, app.key, app.secret);
        configuration.noPersistentSession = !persistentSession;
        WellaNorClient.Initialize(context(), configuration);
        return WellaNorClient.getInstance();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The listeners the app installed: for message events and for the connection. */
    public static List<Object> listeners() {
        return Arrays.asList(EventDispatcher.getInstance().messageEventListener, WellaNorClient.getInstance().getMessagePusher().connectionListener);
    }

    /** The user's realtime channel is subscribed on the server replacement. */
    public static boolean subscribed(String userId) {
        return StubServer.realtime().getConnections().stream()
                .anyMatch(s -> s.<Set<String>>getAttachment() != null && s.<Set<String>>getAttachment().contains("user-" + userId));
    }

    /** A JWT of the user as the SDK signs it for native code, with the given secret and expiry (unix seconds). */
    public static String jwt(String secret, String userId, long expires) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String input = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"iss\":\"PPTHITS\",\"sub\":\"" + userId + "\",\"exp\":" + expires + "}")
                .getBytes(StandardCharsets.UTF_8));
        return input + "." + base64.encodeToString(SignatureUtil.hmacSha256(secret, input));
    }

    /**
     * Uploads a voice message from the user to the channel as the recorder signs it and the native engine sends
     * it; edit may change the parts {path, query, body, JWT, secret} before the query is signed with the secret.
     * Returns the answer's status.
     */
    public static int upload(String userId, String channelId, String messageId, Consumer<String[]> edit) throws Exception {
        return talk(userId, channelId, messageId, 0, edit);
    }

    /** As upload, with the given time of audio (silence, 8 kHz 16-bit mono) sent as a talk sends it, as it is recorded. */
    public static int talk(String userId, String channelId, String messageId, long millis, Consumer<String[]> edit)
            throws Exception {
        VoiceState.App app = StubServer.voice().app();
        String body = "{\"type\":\"voice\",\"message_id\":\"" + messageId + "\",\"data\":{}}";
        String[] parts = {"/apps/" + app.id + "/channels/" + channelId + "/messages", "auth_key=" + app.key
                + "&auth_timestamp=" + System.currentTimeMillis() / 1000 + "&body_md5=" + SignatureUtil.md5(body)
                + "&name=vl-msg-post&socket_id=unknown&version=2.0.0", body,
                jwt(app.secret, userId, System.currentTimeMillis() / 1000 + 3600), app.secret};
        edit.accept(parts);
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("wellanor.serverUrl") + parts[0]
                + "?" + parts[1] + "&auth_signature=" + SignatureUtil.sign(parts[4], "POST\n" + parts[0] + "\n" + parts[1]))
                .openConnection();
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Authorization", "Bearer " + parts[3]);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((parts[2] + "\n").getBytes(StandardCharsets.UTF_8));
            for (long sent = 0; sent < millis; sent += 20) {
                out.write(new byte[320]);
                out.flush();
                Thread.sleep(20);
            }
        }
        return connection.getResponseCode();
    }
}
