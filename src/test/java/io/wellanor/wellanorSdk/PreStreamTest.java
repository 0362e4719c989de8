package io.wellanor.wellanorSdk;

import static org.junit.Assert.*;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PreStreamTest extends SignedInTest {

    g connect() throws InterruptedException {
        client.setAudioPreStreamEnabled(true);
        g receiver = (g) client.getOptimisticReceiver().a;
        // The native thread reports CONNECTED, then schedules the keep-alive.
        TestSupport.waitFor(() -> receiver.c() == WellaNorConnectionState.CONNECTED && receiver.c.b.hasCallbacks(receiver.c.c));
        return receiver;
    }

    @Test
    public void receiverStartsAndStops() throws Exception {
        g receiver = connect();
        client.setAudioPreStreamEnabled(false);
        assertNull(client.getOptimisticReceiver().a);
        assertEquals(WellaNorConnectionState.DISCONNECTED, receiver.c());
    }

    @Test
    public void keepAlivePingIsAnsweredWithPong() throws Exception {
        g receiver = connect();
        for (int round = 0; round < 2; round++) {
            TestSupport.idleFor(9000);
            TestSupport.waitFor(1000, () -> !receiver.c.a);
            assertTrue(receiver.c.b.hasCallbacks(receiver.c.c));
        }
        assertSame(receiver, client.getOptimisticReceiver().a);
        assertEquals(WellaNorConnectionState.CONNECTED, receiver.c());
    }

    @Test
    public void channelFilterAppliesWhileConnected() throws Exception {
        WellaNorChannel channel = new WellaNorChannel();
        channel.id = "c1";
        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.INCLUDE, Arrays.asList(channel));
        g receiver = connect();
        assertFalse(receiver.g);

        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.EXCLUDE, Arrays.asList(channel));
        assertTrue(receiver.g);
        assertEquals(WellaNorPreStreamFilter.EXCLUDE, receiver.h);
        assertEquals(Arrays.asList("c1"), receiver.i);
        client.setAudioPreStreamChannelFilter(WellaNorPreStreamFilter.EXCLUDE, Collections.emptyList());
        assertTrue(receiver.i.isEmpty());
    }
}
