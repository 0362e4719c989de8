// A small working replacement for the voice service, which can't be had here: the REST API the voice SDK calls
// and the media upload, audio download and pre-stream (VoicePreStream) its native engine uses, answered from
// VoiceState. Requests name the app (X-App-Id, X-App-Key) and, once signed in, carry the session token
// (Authorization: Bearer); lists answer one page with the X-Pagination-* headers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VoiceApi implements HttpHandler {

    /** Who may call a route: anyone, a caller naming the app, or a signed-in user of the app. */
    static final int OPEN = 0, APP = 1, AUTH = 2;

    interface Action {
        void run(Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final int access;
        final Action action;

        Route(String method, String path, int access, Action action) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.access = access;
            this.action = action;
        }
    }

    /** One request: its path groups, parameters, JSON body and signed-in user, and the ways to answer it. */
    final class Call {
        final HttpExchange exchange;
        final Matcher path;
        final Map<String, String> params;
        final String token;
        final VoiceState.User user;
        final JsonObject body;
        final String json;

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            json = type != null && type.startsWith("application/json")
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            body = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
            params = Exchanges.params(exchange);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            user = state.session(token);
        }

        String text(String name) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        int number(String name, int otherwise) {
            String value = params.get(name);
            return value == null ? otherwise : Integer.parseInt(value);
        }

        /** The page the page and per_page parameters ask for, its place told in the headers. */
        <T> List<T> page(List<T> all) {
            int page = Math.max(1, number("page", 1));
            int perPage = Math.min(100, Math.max(1, number("per_page", 20)));
            paging(page, perPage, all.size());
            int from = Math.min(all.size(), (page - 1) * perPage);
            return all.subList(from, Math.min(all.size(), from + perPage));
        }

        void paging(int page, int perPage, int total) {
            exchange.getResponseHeaders().set("X-Pagination-Page", String.valueOf(page));
            exchange.getResponseHeaders().set("X-Pagination-Per-Page", String.valueOf(perPage));
            exchange.getResponseHeaders().set("X-Pagination-Total", String.valueOf(total));
        }

        void json(int code, Object body) throws IOException {
            Exchanges.sendJson(exchange, code, gson.toJsonTree(body));
        }

        void done() throws IOException {
            exchange.sendResponseHeaders(204, -1);
        }

        void error(int code, String message) throws IOException {
            Exchanges.sendError(exchange, code, message);
        }
    }

    final Gson gson = new Gson();
    final VoiceState state;
    final VoiceRealtime realtime;
    private final VoicePreStream preStream;
    private final List<Route> routes = new ArrayList<>();

    public VoiceApi(VoiceState state, VoiceRealtime realtime) {
        this.state = state;
        this.realtime = realtime;
        this.preStream = new VoicePreStream(state);
        route("GET", "app", APP, c -> c.json(200, state.app()));
        route("POST", "users/login", APP, this::login);
        route("POST", "users", APP, c -> {
            if (state.register(c.text("name"), c.text("email"), c.text("password"), c.text("password_confirmation"))) {
                c.done();
            } else {
                c.error(422, "name, email and matching passwords are needed, and the email must be free");
            }
        });
        route("POST", "users/password/reset", APP, c -> {
            if (state.userByEmail(c.params.get("email")) != null) {
                c.done();
            } else {
                c.error(404, "no user has this email");
            }
        });
        route("GET", "users/me", AUTH, c -> c.json(200, c.user));
        route("POST", "users/logout", AUTH, c -> {
            state.logout(c.token);
            c.done();
        });
        route("PUT", "users/me/notification_token", AUTH, c -> {
            String token = c.text("token");
            if (token == null || token.isEmpty()) {
                c.error(422, "token is needed");
                return;
            }
            c.user.notificationToken = token;
            c.done();
        });
        route("DELETE", "users/me/notification_token", AUTH, c -> {
            c.user.notificationToken = null;
            c.done();
        });
        route("GET", "users/me/channels", AUTH, c -> c.json(200, c.page(state.channels(ch -> ch.members.contains(c.user.id)))));
        route("GET", "users/me/channels/invited", AUTH, c -> c.json(200, c.page(state.channels(ch -> ch.invited.contains(c.user.id)))));
        route("GET", "users/me/channels/requested", AUTH, c -> c.json(200, c.page(state.channels(ch -> ch.requested.contains(c.user.id)))));
        route("GET", "users/me/messages", AUTH, this::missedMessages);
        route("GET", "users/search", AUTH, c -> c.json(200, c.page(state.users(c.params.getOrDefault("query", "")))));
        route("GET", "users", AUTH, c -> c.json(200, c.page(state.users(""))));
        route("GET", "users/([^/]+)", AUTH, c -> {
            VoiceState.User user = state.user(c.path.group(1));
            if (user == null) {
                c.error(404, "no such user");
            } else {
                c.json(200, user);
            }
        });
        route("POST", "users/([^/]+)/direct_channel", AUTH, c -> {
            VoiceState.User other = state.user(c.path.group(1));
            if (other == null || other == c.user) {
                c.error(other == null ? 404 : 422, other == null ? "no such user" : "a direct channel needs another user");
            } else {
                c.json(200, state.directChannel(c.user, other));
            }
        });
        route("GET", "channels", APP, c -> c.json(200, c.page(state.channels(ch -> ch.open))));
        route("POST", "channels", AUTH, c -> {
            String name = c.text("name");
            if (name == null || name.trim().isEmpty()) {
                c.error(422, "name is needed");
                return;
            }
            c.json(201, state.createChannel(c.user, name, flag(c.body, "public"), flag(c.body, "managed"),
                    "broadcast".equals(c.text("type"))));
        });
        route("GET", "channels/([^/]+)", AUTH, c -> {
            VoiceState.Channel channel = visibleChannel(c);
            if (channel != null) {
                c.json(200, channel);
            }
        });
        route("GET", "channels/([^/]+)/messages", AUTH, this::channelMessages);
        route("POST", "apps/([^/]+)/channels/([^/]+)/messages", OPEN, this::media);
        route("POST", "prestream", OPEN, c -> {
            VoiceState.User user = jwtUser(c.token, state.app().secret);
            if (user == null) {
                c.error(401, "no valid token");
            } else {
                preStream.serve(c.exchange, user);
            }
        });
        route("GET", "messages/([^/]+)/audio", OPEN, this::audio);
        route("GET", "messages/([^/]+)", AUTH, c -> {
            VoiceState.Message message = state.message(c.path.group(1));
            if (message == null) {
                c.error(404, "no such message");
            } else if (!state.channel(message.channel_id).members.contains(c.user.id)) {
                c.error(403, "not a member of the message's channel");
            } else {
                c.json(200, message);
            }
        });
    }

    /**
     * A voice message upload, signed as the SDK's recorder signs it: the app's key, the md5 of the JSON request and
     * the signature of "POST", the path and the query before auth_signature, with a JWT of the uploader (HS256, the
     * app's secret). The body is the JSON request, a newline, then the audio as it is recorded. The channel's other
     * members hear the message posted when the upload begins (and its audio on their pre-stream), and updated, with
     * the duration of the audio received, when it ends. A message whose upload broke off may be uploaded again.
     */
    private void media(Call c) throws IOException {
        InputStream body = new BufferedInputStream(c.exchange.getRequestBody());
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = body.read()) >= 0 && b != '\n'; ) {
            line.write(b);
        }
        String json = line.toString(StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        VoiceState.App app = state.app();
        String query = c.exchange.getRequestURI().getRawQuery();
        String signed = "POST\n" + c.exchange.getRequestURI().getPath() + "\n"
                + (query == null ? "" : query.replaceFirst("&auth_signature=[^&]*$", ""));
        VoiceState.User user = jwtUser(c.token, app.secret);
        VoiceState.Channel channel = state.channel(c.path.group(2));
        String id = request.has("message_id") ? request.get("message_id").getAsString() : null;
        VoiceState.Message message = id == null ? null : state.message(id);
        if (!app.id.equals(c.path.group(1)) || !app.key.equals(c.params.get("auth_key"))
                || !md5(json).equals(c.params.get("body_md5"))
                || !HexFormat.of().formatHex(hmac(app.secret, signed)).equals(c.params.get("auth_signature"))) {
            c.error(401, "the request is not signed by the app");
        } else if (user == null) {
            c.error(401, "no valid token");
        } else if (channel == null || !channel.members.contains(user.id)) {
            c.error(403, "not a member of the channel");
        } else if (id == null || message != null && (message.uploaded || !message.user.id.equals(user.id))) {
            c.error(422, "a new message_id is needed");
        } else {
            if (message == null) {
                Map<String, Object> data = new LinkedHashMap<>();
                if (request.has("data")) {
                    request.getAsJsonObject("data").entrySet()
                            .forEach(e -> data.put(e.getKey(), gson.fromJson(e.getValue(), Object.class)));
                }
                message = state.addMessage(channel, user, id, "voice", 0f, data, System.currentTimeMillis());
            }
            message.restart();
            List<VoicePreStream.Listener> listeners = preStream.begin(channel, user, id);
            realtime.toMembers(channel, user.id, "vl-msg-post", message);
            boolean whole = false;
            try {
                byte[] audio = new byte[4096];
                for (int n; (n = body.read(audio)) >= 0; ) {
                    message.append(audio, n);
                    preStream.audio(listeners, id, audio, n);
                }
                whole = true;
            } finally {
                message.end(whole);
                preStream.end(listeners, id);
                realtime.toMembers(channel, user.id, "vl-msg-update", message);
            }
            c.json(201, message);
        }
    }

    /** A voice message's audio, to a member of its channel (signed in, or with the JWT the engine sends); sent as it arrives. */
    private void audio(Call c) throws IOException {
        VoiceState.User user = c.user != null ? c.user : jwtUser(c.token, state.app().secret);
        VoiceState.Message message = state.message(c.path.group(1));
        if (user == null) {
            c.error(401, "no valid token");
        } else if (message == null) {
            c.error(404, "no such message");
        } else if (!state.channel(message.channel_id).members.contains(user.id)) {
            c.error(403, "not a member of the message's channel");
        } else {
            c.exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            c.exchange.sendResponseHeaders(200, 0);
            OutputStream out = c.exchange.getResponseBody();
            try {
                int sent = 0;
                for (byte[] audio; (audio = message.after(sent)) != null; sent += audio.length) {
                    out.write(audio);
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.close();
        }
    }

    /** The user a JWT signed with the secret names, while it has not expired; null otherwise. */
    private VoiceState.User jwtUser(String token, String secret) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !parts[2].equals(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(hmac(secret, parts[0] + "." + parts[1])))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.has("sub") && claims.has("exp")
                && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000
                ? state.user(claims.get("sub").getAsString()) : null;
    }

    private static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Routes are tried in the order they were added. */
    void route(String method, String path, int access, Action action) {
        routes.add(new Route(method, path, access, action));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        boolean known = false;
        try {
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                known = true;
                if (!route.method.equals(exchange.getRequestMethod())) {
                    continue;
                }
                Call call = new Call(exchange, matcher);
                VoiceState.App app = state.app();
                if (route.access >= APP && !(app.id.equals(exchange.getRequestHeaders().getFirst("X-App-Id"))
                        && app.key.equals(exchange.getRequestHeaders().getFirst("X-App-Key")))) {
                    call.error(401, "unknown app");
                } else if (route.access == AUTH && call.user == null) {
                    call.error(401, "not signed in");
                } else {
                    route.action.run(call);
                }
                return;
            }
            Exchanges.sendJson(exchange, known ? 405 : 404, new JsonObject());
        } catch (RuntimeException e) {
            Exchanges.sendError(exchange, 400, "bad request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void login(Call c) throws IOException {
        String token = state.login(c.text("username"), c.text("password"));
        if (token == null) {
            c.error(401, "wrong user name or password");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("user", gson.toJsonTree(state.session(token)));
        Exchanges.sendJson(c.exchange, 200, answer);
    }

    /** The messages made after "since" in the user's channels, paged as messages, grouped by channel. */
    private void missedMessages(Call c) throws IOException {
        long since = VoiceState.time(c.params.get("since"));
        if (since < 0) {
            c.error(422, "since must be a time");
            return;
        }
        Map<String, JsonArray> byChannel = new LinkedHashMap<>();
        for (VoiceState.Message message : c.page(state.messagesSince(c.user, since))) {
            byChannel.computeIfAbsent(message.channel_id, id -> new JsonArray()).add(gson.toJsonTree(message));
        }
        JsonArray histories = new JsonArray();
        byChannel.forEach((id, messages) -> {
            JsonObject history = new JsonObject();
            history.addProperty("id", id);
            history.add("messages", messages);
            histories.add(history);
        });
        Exchanges.sendJson(c.exchange, 200, histories);
    }

    /**
     * At most "count" messages, newest first, from "start_id" going older; a start_id that names no message of
     * the channel starts at the newest.
     */
    private void channelMessages(Call c) throws IOException {
        VoiceState.Channel channel = visibleChannel(c);
        if (channel == null) {
            return;
        }
        if (!channel.members.contains(c.user.id)) {
            c.error(403, "not a member of the channel");
            return;
        }
        int count = c.number("count", 20);
        List<VoiceState.Message> all = state.messages(channel);
        int start = all.size() - 1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(c.params.get("start_id"))) {
                start = i;
            }
        }
        List<VoiceState.Message> answer = new ArrayList<>();
        for (int i = start; i >= 0 && answer.size() < count; i--) {
            answer.add(all.get(i));
        }
        c.paging(1, count, all.size());
        c.json(200, answer);
    }

    /** The channel the path names; answers 404 or 403 and gives null when the user can't see it. */
    private VoiceState.Channel visibleChannel(Call c) throws IOException {
        VoiceState.Channel channel = state.channel(c.path.group(1));
        if (channel == null) {
            c.error(404, "no such channel");
        } else if (!state.visible(channel, c.user)) {
            c.error(403, "the channel is private");
        } else {
            return channel;
        }
        return null;
    }

    private static boolean flag(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }
}
