/*
 * Checks the pre-stream receiver that the client creates once audio pre-stream is enabled. The
 * receiver connects and keeps its connection alive with scheduled pings that get answered. It
 * stops and is dropped when pre-stream is disabled, and it takes on channel filter changes made
 * while it is connected.
 */
package io.wellanor.wellanorSdk;

import static org.junit.Assert.*;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PreStreamTest extends SignedInTest {

    /**
     * Enables pre-stream and returns the receiver only once it is connected and its keep-alive
     * ping is scheduled, so tests can inspect both.
     */
    PreStreamReceiver connect() throws InterruptedException {
        client.setAudioPreStreamEnabled(true);
        PreStreamReceiver receiver = (PreStreamReceiver) client.getOptimisticReceiver().receiver;
        // The native thread reports CONNECTED, then schedules the keep-alive.
        TestSupport.waitFor(() -> receiver.getConnectionState() == WellaNorConnectionState.CONNECTED && receiver.keepAlive.handler.hasCallbacks(receiver.keepAlive.ping));
        return receiver;
    }

    @Test
    public void receiverStartsAndStops() throws Exception {
        PreStreamReceiver receiver = connect();
        client.setAudioPreStreamEnabled(false);
        assertNull(client.getOptimisticReceiver().receiver);
        // The old receiver, still held here, reports DISCONNECTED after the client has let go of
        // it.
        assertEquals(WellaNorConnectionState.DISCONNECTED, receiver.getConnectionState());
    }

    @Test
    public void keepAlivePingIsAnsweredWithPong() throws Exception {
        PreStreamReceiver receiver = connect();
        for (int round = 0; round < 2; round++) {
            // There are two rounds of 9 s of idle time. After each round, no ping may be left
            // pending and another ping must be scheduled.
            TestSupport.idleFor(9000);
            TestSupport.waitFor(1000, () -> !receiver.keepAlive.pingPending);
            assertTrue(receiver.keepAlive.handler.hasCallbacks(receiver.keepAlive.ping));
        }
        // The same receiver object must survive both rounds and still be connected.
        assertSame(receiver, client.getOptimisticReceiver().receiver);
        assertEquals(WellaNorConnectionState.CONNECTED, receiver.getConnectionState());
    }

    @Test
    public void channelFilterAppliesWhileConnected() throws Exception {
        WellaNorChannel channel = new WellaNorChannel();
        channel.id = "c1";
        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.INCLUDE, Arrays.asList(channel));
        PreStreamReceiver receiver = connect();
        // A filter set before connecting is not marked as set on the receiver that connect creates
        // afterwards.
        assertFalse(receiver.filterSet);

        // While connected, a filter change reaches the receiver at once with its mode and channel
        // ids, and an empty list then empties the ids.
        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.EXCLUDE, Arrays.asList(channel));
        assertTrue(receiver.filterSet);
        assertEquals(WellaNorPreStreamFilter.EXCLUDE, receiver.filter);
        assertEquals(Arrays.asList("c1"), receiver.filterChannelIds);
        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.EXCLUDE, Collections.emptyList());
        assertTrue(receiver.filterChannelIds.isEmpty());
    }
}
