// A small working replacement for the voice service, which can't be had here: its state in memory (the app, users
// and their sessions, channels with members, invitations and join requests, messages), seeded from the drivers of
// seed.json and its "voice" part.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

public class VoiceState {

    /** Voice audio is 8 kHz, 16-bit mono PCM. */
    public static final int AUDIO_BYTES_PER_SECOND = 16000;

    public static class App {
        public String id;
        public String name;
        public transient String key;
        public transient String secret;
    }

    public static class User {
        public String id;
        public String name;
        public Map<String, Object> data;
        transient String email;
        transient String password;
        public transient String notificationToken;
    }

    public static class Channel {
        public String id;
        public String name;
        public transient boolean open;
        public transient boolean managed;
        public transient boolean broadcast;
        public final transient Set<String> members = new LinkedHashSet<>();
        public final transient Set<String> invited = new LinkedHashSet<>();
        public final transient Set<String> requested = new LinkedHashSet<>();
        transient String direct;
    }

    public static class Message {
        public String id;
        public String channel_id;
        public String type;
        public float duration;
        public User user;
        public Map<String, Object> data = new LinkedHashMap<>();
        public String created_at;
        public String updated_at;
        public transient long created;
        /** A voice message's audio (8 kHz, 16-bit mono PCM), complete once its upload has ended. */
        transient byte[] audio = new byte[0];
        transient int length;
        transient boolean complete = true;
        /** False when its upload broke off: the same author may then upload it again. */
        transient boolean uploaded = true;

        synchronized void restart() {
            length = 0;
            complete = false;
            uploaded = false;
        }

        synchronized void append(byte[] bytes, int count) {
            if (length + count > audio.length) {
                audio = Arrays.copyOf(audio, Math.max(length + count, audio.length * 2));
            }
            System.arraycopy(bytes, 0, audio, length, count);
            length += count;
            notifyAll();
        }

        /** Ends the upload; the duration is that of the audio received. */
        synchronized void end(boolean whole) {
            complete = true;
            uploaded = whole;
            duration = length / (float) AUDIO_BYTES_PER_SECOND;
            notifyAll();
        }

        /** The audio after the first bytes, once there is some; null when there is no more. */
        synchronized byte[] after(int from) throws InterruptedException {
            while (length <= from && !complete) {
                wait();
            }
            return from < length ? Arrays.copyOfRange(audio, from, length) : null;
        }
    }

    private static class Seed {
        List<DispatchState.Driver> drivers;
        VoiceSeed voice;
    }

    private static class VoiceSeed {
        App app;
        List<SeedUser> users;
        List<SeedChannel> channels;
        List<SeedMessage> messages;
    }

    private static class SeedUser {
        String name;
        String email;
        String password;
    }

    private static class SeedChannel {
        String name;
        @SerializedName("public")
        boolean open;
        List<String> members = new ArrayList<>();
        List<String> invited = new ArrayList<>();
        List<String> requested = new ArrayList<>();
    }

    private static class SeedMessage {
        String channel;
        String user;
        String type;
        String text;
        float duration;
        int minutes_ago;
    }

    private final SecureRandom random = new SecureRandom();
    private App app;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private int lastId;

    /** Drops everything and loads the seed again; message times count back from now. */
    public synchronized void load(Path seedFile) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        users.clear();
        sessions.clear();
        channels.clear();
        messages.clear();
        lastId = 0;
        app = seed.voice.app;
        for (SeedUser u : seed.voice.users) {
            addUser(u.name, u.email, u.password);
        }
        List<DispatchState.Driver> drivers = new ArrayList<>();
        for (DispatchState.Driver driver : seed.drivers) {
            if (driver.voice_layer_user != null && !driver.voice_layer_user.isEmpty()) {
                app.key = driver.voice_layer_udid;
                app.secret = driver.voice_layer_key;
                addUser(driver.voice_layer_user, null, driver.voice_layer_password);
                drivers.add(driver);
            }
        }
        for (SeedChannel c : seed.voice.channels) {
            Channel channel = addChannel(c.name, c.open, false, false);
            c.members.forEach(name -> channel.members.add(userNamed(name).id));
            c.invited.forEach(name -> channel.invited.add(userNamed(name).id));
            c.requested.forEach(name -> channel.requested.add(userNamed(name).id));
        }
        for (DispatchState.Driver driver : drivers) {
            Channel channel = channelNamed(driver.chanel_name);
            channel = channel != null ? channel : addChannel(driver.chanel_name, false, false, false);
            channel.members.add(userNamed(driver.voice_layer_user).id);
        }
        long now = System.currentTimeMillis();
        for (SeedMessage m : seed.voice.messages) {
            Map<String, Object> data = new LinkedHashMap<>();
            if (m.text != null) {
                data.put("text", m.text);
            }
            Message message = addMessage(channelNamed(m.channel), userNamed(m.user), "m" + (++lastId), m.type,
                    m.duration, data, now - m.minutes_ago * 60000L);
            if ("voice".equals(m.type)) {
                message.audio = new byte[Math.round(m.duration * AUDIO_BYTES_PER_SECOND / 2) * 2];
                message.length = message.audio.length;
            }
        }
    }

    private User addUser(String name, String email, String password) {
        User user = new User();
        user.id = "u" + (++lastId);
        user.name = name;
        user.email = email;
        user.password = password;
        users.put(user.id, user);
        return user;
    }

    private Channel addChannel(String name, boolean open, boolean managed, boolean broadcast) {
        Channel channel = new Channel();
        channel.id = "c" + (++lastId);
        channel.name = name;
        channel.open = open;
        channel.managed = managed;
        channel.broadcast = broadcast;
        channels.put(channel.id, channel);
        return channel;
    }

    private User userNamed(String name) {
        return users.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    private Channel channelNamed(String name) {
        return channels.values().stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    public synchronized App app() {
        return app;
    }

    /** A new session token for the user whose name or email and password match; null when none does. */
    public synchronized String login(String username, String password) {
        for (User user : users.values()) {
            if (user.password != null && user.password.equals(password)
                    && (user.name.equals(username) || username != null && username.equalsIgnoreCase(user.email))) {
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                sessions.put(token, user.id);
                return token;
            }
        }
        return null;
    }

    public synchronized User session(String token) {
        return token == null ? null : users.get(sessions.get(token));
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** False when a field is missing, the passwords differ or the email is taken. */
    public synchronized boolean register(String name, String email, String password, String confirmation) {
        if (name == null || name.isEmpty() || email == null || !email.contains("@") || password == null
                || password.isEmpty() || !password.equals(confirmation) || userByEmail(email) != null) {
            return false;
        }
        addUser(name, email, password);
        return true;
    }

    public synchronized User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email))
                .findFirst().orElse(null);
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** The users whose name holds the query, in any letter case. */
    public synchronized List<User> users(String query) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (user.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                list.add(user);
            }
        }
        return list;
    }

    public synchronized Channel channel(String id) {
        return channels.get(id);
    }

    public synchronized List<Channel> channels(Predicate<Channel> which) {
        List<Channel> list = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (which.test(channel)) {
                list.add(channel);
            }
        }
        return list;
    }

    /** A user sees a channel that is public or that they belong to, are invited to or asked to join. */
    public synchronized boolean visible(Channel channel, User user) {
        return channel.open || channel.members.contains(user.id) || channel.invited.contains(user.id)
                || channel.requested.contains(user.id);
    }

    public synchronized Channel createChannel(User creator, String name, boolean open, boolean managed,
            boolean broadcast) {
        Channel channel = addChannel(name, open, managed, broadcast);
        channel.members.add(creator.id);
        return channel;
    }

    /** The channel of just these two users, made on first use. */
    public synchronized Channel directChannel(User user, User other) {
        String key = user.id.compareTo(other.id) < 0 ? user.id + "/" + other.id : other.id + "/" + user.id;
        for (Channel channel : channels.values()) {
            if (key.equals(channel.direct)) {
                return channel;
            }
        }
        Channel channel = createChannel(user, user.name + ", " + other.name, false, false, false);
        channel.members.add(other.id);
        channel.direct = key;
        return channel;
    }

    public synchronized Message message(String id) {
        return messages.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    public synchronized List<Message> messages(Channel channel) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (message.channel_id.equals(channel.id)) {
                list.add(message);
            }
        }
        return list;
    }

    /** Messages of the user's channels made strictly after the time, oldest first. */
    public synchronized List<Message> messagesSince(User user, long since) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (message.created > since && channels.get(message.channel_id).members.contains(user.id)) {
                list.add(message);
            }
        }
        return list;
    }

    /** Stores a message made at the given time, keeping messages oldest first. */
    public synchronized Message addMessage(Channel channel, User user, String id, String type, float duration,
            Map<String, Object> data, long created) {
        Message message = new Message();
        message.id = id;
        message.channel_id = channel.id;
        message.type = type;
        message.duration = duration;
        message.user = user;
        message.data.putAll(data);
        message.created = created;
        message.created_at = time(created);
        message.updated_at = message.created_at;
        int at = messages.size();
        while (at > 0 && messages.get(at - 1).created > created) {
            at--;
        }
        messages.add(at, message);
        return message;
    }

    /** Times as the SDK reads them: UTC, the milliseconds written as six digits. */
    public static String time(long millis) {
        return format().format(new Date(millis));
    }

    /** -1 when the text is no such time. */
    public static long time(String text) {
        try {
            return format().parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
