/*
 * Exercises the SDK's realtime connection, missed-message catch-up and push delivery against
 * StubServer. Before each test, listen builds a persistent-session client and installs listeners
 * that turn every connection and message event into one text line in heard. The tests then act
 * through the client or through StubServer, either seeding messages or sending realtime events to
 * channel members, and poll heard with waitFor until the expected line appears. After each test,
 * the message listener is detached before the client singleton is reset.
 */
package io.wellanor.wellanorSdk;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static io.wellanor.wellanorSdk.VoiceTesting.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Jobs 9 and 10 of the voice SDK: the realtime connection with its events and missed messages, and pushes. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRealtimeTest {

    /** What the listeners heard, one line each. */
    private final List<String> heard = new ArrayList<>();
    private WellaNorClient client;
    /**
     * The channel named "Dispatch" in StubServer's seeded voice state; get(0) throws if no such
     * channel exists.
     */
    private VoiceState.Channel dispatch;

    /**
     * Both listeners are installed before any test logs in, so the first CONNECTED line and the
     * missed-messages lines of the login are caught.
     */
    @Before
    public void listen() throws Exception {
        TestSupport.freshStart();
        dispatch = StubServer.voice().channels(c -> c.name.equals("Dispatch")).get(0);
        client = client(true);
        client.setConnectionListener(new WellaNorConnectionListener() {
            @Override
            public void onConnectionStateChanged(WellaNorConnectionState state) {
                // Records the enum name, e.g. "CONNECTED" or "DISCONNECTED", which the tests match
                // by exact string.
                heard.add(state.name());
            }

            @Override
            public void onConnectionError(Exception e) {
                heard.add("error " + e);
            }
        });
        client.setMessageEventListener(new WellaNorMessageEventListener() {
            @Override
            public void onMessagePosted(WellaNorMessage message) {
                heard.add("posted " + message.user.name + " in " + message.channel.name);
            }

            @Override
            public void onMessageUpdated(WellaNorMessage message) {
                heard.add("updated " + message.id);
            }

            @Override
            public void onMessageRemoved(String messageId, WellaNorChannel channel) {
                heard.add("removed " + messageId);
            }

            @Override
            public void onMessageReuploaded(WellaNorMessage message) {
                heard.add("reuploaded " + message.id);
            }

            @Override
            public void onMissedMessagesRetrieved(Map<WellaNorChannel, List<WellaNorMessage>> messages) {
                // Adds one line per channel per callback, so missed messages that arrive in pages
                // give one line per page, e.g. "missed 50 in Dispatch" and then "missed 5 in
                // Dispatch".
                messages.forEach((channel, list) -> heard.add("missed " + list.size() + " in " + channel.name));
            }
        });
    }

    @After
    public void reset() {
        // Events still queued in this test's dispatcher must not reach its listener in the next test.
        client.setMessageEventListener(null);
        WellaNorClient.Reset();
    }

    @Test
    public void theConnectionOpensWithTheMissedMessagesAndCarriesEvents() throws Exception {
        List<VoiceState.Message> messages = StubServer.voice().messages(dispatch);
        // Caching the second seeded message's time makes the login ask only for messages after it;
        // the test expects two of them for Dispatch.
        client.cacheMessageTimestamp(DateUtil.parse(messages.get(1).created_at));
        client.login("mlopez", "vl-mlopez-1001");
        waitFor(() -> heard.contains("missed 2 in Dispatch"));
        assertTrue(heard.contains("CONNECTED"));
        assertEquals(WellaNorConnectionState.CONNECTED, client.getConnectionState());
        // A socket id exists only once the realtime connection is open.
        assertNotNull(client.getRequestManager().getSocketId());

        VoiceState.Message message = messages.get(1);
        // The second seeded message's author is jcarter, so the posted line reads "posted jcarter
        // in Dispatch".
        StubServer.realtime().toMembers(dispatch, message.user.id, WellaNorEvent.MESSAGE_POSTED, message);
        waitFor(() -> heard.contains("posted jcarter in Dispatch"));
        StubServer.realtime().toMembers(dispatch, message.user.id, WellaNorEvent.MESSAGE_UPDATED, message);
        waitFor(() -> heard.contains("updated " + message.id));

        client.disconnect();
        waitFor(() -> heard.contains("DISCONNECTED"));
        assertEquals(WellaNorConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    public void aDisconnectWhileConnectingClosesTheConnectionOnceOpen() throws Exception {
        // The disconnect comes while the connection is still opening, and the connection must
        // still open, giving CONNECTED, and then close, leaving the user's realtime channel
        // unsubscribed on StubServer.
        client.login("mlopez", "vl-mlopez-1001");
        client.disconnect();
        waitFor(() -> heard.contains("CONNECTED"));
        waitFor(() -> heard.contains("DISCONNECTED") && !VoiceTesting.subscribed(client.getCurrentUser().id));
    }

    @Test
    public void missedMessagesComePageByPageAndTheTimestampOnlyMovesForward() throws Exception {
        List<VoiceState.Message> seeded = StubServer.voice().messages(dispatch);
        VoiceState.Message last = seeded.get(seeded.size() - 1);
        long now = System.currentTimeMillis();
        // Adds 55 messages stamped now+1 through now+55, all after the last seeded one, so a
        // catch-up needs more than one page.
        for (int i = 1; i <= 55; i++) {
            StubServer.voice().addMessage(dispatch, last.user, "late-" + i, "text", 0, Map.<String, Object>of("text", "late " + i), now + i);
        }
        client.cacheMessageTimestamp(DateUtil.parse(last.created_at));
        client.login("jcarter", "vl-jcarter-1002");
        // The 5-message page is awaited, and the 50-message page must have come before it; the
        // cached timestamp then sits at the newest, now+55.
        waitFor(() -> heard.contains("missed 5 in Dispatch"));
        assertTrue(heard.contains("missed 50 in Dispatch"));
        assertEquals(now + 55, client.getCachedMessageTimestamp());

        // Re-posting the older seeded message must not move the cached timestamp backwards.
        StubServer.realtime().toMembers(dispatch, last.user.id, WellaNorEvent.MESSAGE_POSTED, last);
        waitFor(() -> heard.contains("posted dispatch in Dispatch"));
        assertEquals(now + 55, client.getCachedMessageTimestamp());
        client.logout();
        WellaNorClient.Reset();
        // A new client after logout and Reset still reads now+55, so the timestamp outlives both.
        assertEquals(now + 55, client(true).getCachedMessageTimestamp());
    }

    @Test
    public void aPushReachesTheListenerOnlyDuringASession() throws Exception {
        // Builds the push payload: the event name and the message as JSON, in the keys
        // NotifyReceivedRemoteMessage reads.
        Bundle data = new Bundle();
        data.putString("event", WellaNorEvent.MESSAGE_POSTED);
        data.putString("data", new Gson().toJson(StubServer.voice().messages(dispatch).get(0)));
        // Without a session the push is refused with false; after login the same push is accepted
        // and reaches the message listener.
        assertFalse(WellaNorClient.NotifyReceivedRemoteMessage(new RemoteMessage(data)));
        client.login("mlopez", "vl-mlopez-1001");
        assertTrue(WellaNorClient.NotifyReceivedRemoteMessage(new RemoteMessage(data)));
        waitFor(() -> heard.contains("posted dispatch in Dispatch"));
    }

    @Test
    public void missedMessagesAnsweredAfterResetStillReachTheirCaller() throws Exception {
        client.login("mlopez", "vl-mlopez-1001");
        List<String> got = new ArrayList<>();
        // The callback records the name of the first channel in the answer's result map.
        client.getMessagesSince(0, 1, 50, (page, e) -> got.add(page.getResult().keySet().iterator().next().name));
        // Reset runs before the answer arrives, and the callback must still be called.
        WellaNorClient.Reset();
        waitFor(() -> !got.isEmpty());
        assertEquals(List.of("Dispatch"), got);
    }
}
