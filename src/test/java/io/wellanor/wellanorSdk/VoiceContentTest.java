/*
 * Exercises the signed-in client's content calls against the stub voice server: app details,
 * channel lists and creation, user search and paging, single messages, messages since a time,
 * channel history, and the exception type each refusal arrives as. Each test starts fresh and logs
 * in as the seeded driver mlopez, so expected names and counts come from the stub's seed data.
 * Asynchronous calls put their result or error into an AtomicReference that waitFor polls, while
 * synchronous variants are checked directly.
 */
package io.wellanor.wellanorSdk;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static io.wellanor.wellanorSdk.VoiceTesting.client;
import static io.wellanor.wellanorSdk.VoiceTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.wellanor.wellanorSdk.WellaNorChannel.WellaNorChannelTrait;
import io.wellanor.wellanorSdk.exceptions.WellaNorApiException;
import io.wellanor.wellanorSdk.exceptions.WellaNorChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorCreateChannelException;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.exceptions.WellaNorMessageException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUpdateUserException;
import io.wellanor.wellanorSdk.exceptions.WellaNorUserException;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Jobs 6-8 of the voice SDK: app details, channels, users and messages, signed in as a seeded driver. */
@RunWith(RobolectricTestRunner.class)
public class VoiceContentTest {

    private WellaNorClient client;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshStart();
        // Unlike SignedInTest, which restores a cached session, this setup signs in with a login
        // call after a fresh start.
        client = client(true);
        client.login("mlopez", "vl-mlopez-1001");
    }

    @After
    public void reset() {
        WellaNorClient.Reset();
    }

    private static List<String> names(PaginatedResponse<List<WellaNorChannel>> page) {
        List<String> names = new ArrayList<>();
        page.getResult().forEach(channel -> names.add(channel.name));
        return names;
    }

    private static List<String> ids(List<WellaNorMessage> messages) {
        List<String> ids = new ArrayList<>();
        messages.forEach(message -> ids.add(message.id));
        return ids;
    }

    /**
     * Builds a new channel holding only the seeded Dispatch id and name, so each caller gets its
     * own object that it may rename.
     */
    private static WellaNorChannel dispatch() {
        VoiceState.Channel seeded = StubServer.voice().channels(c -> c.name.equals("Dispatch")).get(0);
        WellaNorChannel channel = new WellaNorChannel();
        channel.id = seeded.id;
        channel.name = seeded.name;
        return channel;
    }

    @Test
    public void channelsOfAllKindsAndNewOnes() throws Exception {
        assertEquals("PPTHITS", client.getAppDetails().id);
        AtomicReference<PaginatedResponse<List<WellaNorChannel>>> mine = new AtomicReference<>();
        // The callback keeps only the page; its error argument is ignored here.
        client.getChannels(1, 10, (page, e) -> mine.set(page));
        waitFor(() -> mine.get() != null);
        assertEquals(List.of("Dispatch"), names(mine.get()));
        String id = mine.get().getResult().get(0).id;
        // The channel cache is waited on before the channel is read by id.
        waitFor(() -> new ChannelCache(context()).get(id) != null);
        assertEquals("Dispatch", client.getChannel(id).name);
        // Night Shift is listed as both public and invited for mlopez, and Fleet Maintenance as
        // requested.
        assertEquals(List.of("Night Shift"), names(client.getPublicChannels(1, 10)));
        assertEquals(List.of("Night Shift"), names(client.getInvitedChannels(1, 10)));
        assertEquals(List.of("Fleet Maintenance"), names(client.getRequestedChannels(1, 10)));

        // PUBLIC and BROADCAST reach the stub as open and broadcast, and the new channel is not
        // managed.
        WellaNorChannel airport = client.createChannel("Airport runs", EnumSet.of(WellaNorChannelTrait.PUBLIC, WellaNorChannelTrait.BROADCAST));
        VoiceState.Channel stored = StubServer.voice().channel(airport.id);
        assertTrue(stored.open && stored.broadcast && !stored.managed);
        // The new channel now follows Dispatch in the list of mlopez's channels.
        assertEquals(List.of("Dispatch", "Airport runs"), names(client.getChannels(1, 10)));

        WellaNorUser carter = client.searchUsers("carter", 1, 10).getResult().get(0);
        AtomicReference<WellaNorChannel> direct = new AtomicReference<>();
        client.createDirectChannel(carter, (channel, e) -> direct.set(channel));
        waitFor(() -> direct.get() != null);
        // The direct channel holds two members, and a second, synchronous call for the same user
        // returns that channel's id instead of a new one.
        assertEquals(2, StubServer.voice().channel(direct.get().id).members.size());
        assertEquals(direct.get().id, client.createDirectChannel(carter).id);
    }

    @Test
    public void oneUserASearchAndTheList() throws Exception {
        // The upper-case query still finds jcarter.
        WellaNorUser carter = client.searchUsers("CART", 1, 10).getResult().get(0);
        assertEquals("jcarter", carter.name);
        AtomicReference<WellaNorUser> user = new AtomicReference<>();
        client.getUser(carter.id, (u, e) -> user.set(u));
        waitFor(() -> user.get() != null);
        assertEquals("jcarter", user.get().name);
        // The seed holds three users, so all fit on a page of ten and total reports 3.
        PaginatedResponse<List<WellaNorUser>> page = client.getUsers(1, 10);
        assertEquals(3, page.getResult().size());
        assertEquals(3, page.getPagination().total);
    }

    @Test
    public void oneMessageWithItsChannelAndTheMessagesSinceATime() throws Exception {
        VoiceState.Message seeded = StubServer.voice().messages(StubServer.voice().channel(dispatch().id)).get(1);
        // The synchronous fetch of the second seeded Dispatch message comes back with its channel
        // and user filled in by name.
        WellaNorMessage message = client.getMessage(seeded.id);
        assertEquals("Dispatch", message.channel.name);
        assertEquals("jcarter", message.user.name);
        assertEquals("voice", message.type);

        AtomicReference<WellaNorMessage> fetched = new AtomicReference<>();
        client.getMessage(seeded.id, (m, e) -> fetched.set(m));
        waitFor(() -> fetched.get() != null);
        // The callback's channel is compared with a freshly built one that carries only the seeded
        // id and name.
        assertEquals(dispatch(), fetched.get().channel);

        AtomicReference<Map<WellaNorChannel, List<WellaNorMessage>>> since = new AtomicReference<>();
        // The since time is the seeded message's own creation time. The result maps each channel
        // to its messages, and Dispatch has two of them.
        client.getMessagesSince(DateUtil.parse(seeded.created_at), 1, 50, (page, e) -> since.set(page.getResult()));
        waitFor(() -> since.get() != null);
        List<WellaNorMessage> later = since.get().get(dispatch());
        assertEquals(2, later.size());
        assertEquals("mlopez", later.get(0).user.name);
        // The second of these carries text data, and its channel is filled in by name.
        assertEquals("Maria, your 11:00 pickup is ready early", later.get(1).data.getText());
        assertEquals("Dispatch", later.get(1).channel.name);
    }

    @Test
    public void aMessageWhoseChannelIsRefusedComesBackAsTheRefusal() throws Exception {
        VoiceState.Channel channel = StubServer.voice().channel(dispatch().id);
        AtomicReference<WellaNorException> error = new AtomicReference<>();
        client.getMessage(StubServer.voice().messages(channel).get(1).id, (m, e) -> error.set(e));
        // The message's answer waits on the main queue while mlopez leaves its channel.
        Thread.sleep(300);
        // mlopez leaves the stub channel while the answer waits. The error that comes back is the
        // plain 403 API exception, not a subclass of it.
        channel.members.remove(client.getCurrentUser().id);
        waitFor(() -> error.get() != null);
        assertEquals(403, ((WellaNorApiException) error.get()).code);
        assertEquals(WellaNorApiException.class, error.get().getClass());
    }

    @Test
    public void aTextMessageIsStampedInUtcWhateverTheDevicesZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, which is why the finally block restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // prepareTextMessage is private and static, so it is reached by reflection and invoked
            // with a null receiver, a null user and a null map.
            Method prepare = WellaNorClient.class.getDeclaredMethod("prepareTextMessage", WellaNorUser.class,
                    WellaNorChannel.class, String.class, Map.class);
            prepare.setAccessible(true);
            long before = System.currentTimeMillis();
            WellaNorMessage message = (WellaNorMessage) prepare.invoke(null, null, dispatch(), "On my way", null);
            // The stamp must parse as an ISO-8601 instant and lie between the two clock reads. A
            // Chicago local time taken as UTC would be five or six hours off and fail this.
            long at = Instant.parse(message.createdAt).toEpochMilli();
            assertTrue(message.createdAt, before <= at && at <= System.currentTimeMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void refusalsComeWithTheOperationsExceptionType() throws Exception {
        // Each lookup of a missing id throws its own operation's exception type, and a blank
        // channel name is refused by createChannel.
        assertEquals(404, assertThrows(WellaNorApiException.class, () -> client.getChannel("c404")).code);
        assertThrows(WellaNorUserException.class, () -> client.getUser("u404"));
        assertThrows(WellaNorMessageException.class, () -> client.getMessage("m404"));
        assertThrows(WellaNorCreateChannelException.class, () -> client.createChannel(" ", EnumSet.noneOf(WellaNorChannelTrait.class)));
        WellaNorChannel fleet = client.getRequestedChannels(1, 10).getResult().get(0);
        AtomicReference<WellaNorException> error = new AtomicReference<>();
        // Fleet Maintenance refuses its messages, and the callback gets a channel exception whose
        // message contains 403.
        fleet.getMessages("1", 10, (page, e) -> error.set(e));
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof WellaNorChannelException && error.get().getMessage().contains("403"));

        // With the current user cleared, getChannels throws the API exception with 401, invited
        // channels throw a channel exception whose message contains 401, and token registration
        // throws an update-user exception.
        client.clearCurrentUser();
        assertEquals(401, assertThrows(WellaNorApiException.class, () -> client.getChannels(1, 10)).code);
        assertTrue(assertThrows(WellaNorChannelException.class, () -> client.getInvitedChannels(1, 10)).getMessage().contains("401"));
        assertThrows(WellaNorUpdateUserException.class, () -> client.registerNotificationToken(new WellaNorNotificationToken("t")));
    }

    @Test
    public void channelMessagesStartAtAMessageAndGoOlder() throws Exception {
        List<VoiceState.Message> seeded = StubServer.voice().messages(StubServer.voice().channel(dispatch().id));
        AtomicReference<List<WellaNorMessage>> newest = new AtomicReference<>();
        // With "1" and a size of 2, the newest two seeded messages come back, newest first.
        dispatch().getMessages("1", 2, (page, e) -> newest.set(page.getResult()));
        waitFor(() -> newest.get() != null);
        assertEquals(List.of(seeded.get(3).id, seeded.get(2).id), ids(newest.get()));
        assertEquals("Dispatch", newest.get().get(0).channel.name);
        // Starting at seeded message 1 includes that message and goes older to message 0, which
        // ends the seed.
        List<WellaNorMessage> older = client.getChannelMessages(dispatch(), seeded.get(1).id, 10).getResult();
        assertEquals(List.of(seeded.get(1).id, seeded.get(0).id), ids(older));
    }

    @Test
    public void aCachedChannelAnswersBeforeTheServer() throws Exception {
        WellaNorChannel cached = dispatch();
        cached.name = "Dispatch (cached)";
        // The renamed copy in the channel cache wins over the server's Dispatch name when the
        // message's channel is filled in.
        new ChannelCache(context()).put(List.of(cached));
        VoiceState.Message seeded = StubServer.voice().messages(StubServer.voice().channel(cached.id)).get(0);
        assertEquals("Dispatch (cached)", client.getMessage(seeded.id).channel.name);
    }

    @Test
    public void pagesTellTheirPlace() throws Exception {
        // Page 2 of size 2 over three users reports its page, size and total and holds the one
        // remaining user, and page 3 is empty.
        Pagination second = client.getUsers(2, 2).getPagination();
        assertEquals(List.of(2, 2, 3), List.of(second.page, second.perPage, second.total));
        assertEquals(1, client.getUsers(2, 2).getResult().size());
        assertTrue(client.getUsers(3, 2).getResult().isEmpty());
    }
}
