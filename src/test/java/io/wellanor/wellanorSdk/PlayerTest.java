/*
 * Plays seeded voice messages through the signed-in client's message player. Each listener
 * callback is recorded by name in the shared events list, and the tests check those events for
 * normal play, failure, pre-streamed talks, pause and resume, timeouts and the choice of audio
 * stream. Some tests hold the main looper queue's lock while the Robolectric clock is advanced, so
 * the engine's events wait and a timeout can fall due first.
 */
package io.wellanor.wellanorSdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

public class PlayerTest extends SignedInTest {

    WellaNorMessagePlayer player;
    /**
     * One message object is shared by each test: listen sets its id, and some tests swap it.
     */
    final WellaNorMessage message = new WellaNorMessage();

    @Before
    public void listen() {
        // The seeded 3.5 s message of jcarter in Dispatch, a channel of the signed-in mlopez.
        message.id = voice.messages(voice.channels(c -> c.name.equals("Dispatch")).get(0)).stream()
                .filter(m -> m.duration == 3.5f).findFirst().get().id;
        message.type = "voice";
        // client and voice come from SignedInTest, whose @Before runs before this one under JUnit
        // 4.
        player = client.getMessagePlayer();
        player.setPlayerEventListener(new WellaNorPlayerEventListener() {
            public void onMessagePlaybackStarted(WellaNorMessage m) { events.add("started"); }
            public void onMessagePlaybackPaused(WellaNorMessage m) { events.add("paused"); }
            public void onMessagePlaybackResumed(WellaNorMessage m) { events.add("resumed"); }
            public void onMessagePlaybackFinished(WellaNorMessage m) { events.add("finished"); }
            public void onMessagePlaybackInterrupted(WellaNorMessage m) { events.add("interrupted"); }
            public void onMessagePlaybackInterruptionEnded(WellaNorMessage m) { events.add("interruption ended"); }
            public void onMessagePlaybackStopped(WellaNorMessage m) { events.add("stopped"); }
            public void onMessagePlaybackFailed(WellaNorMessage m, WellaNorException e) { events.add("failed"); }
            public void onMessagePlaybackDownloadRequested(WellaNorMessage m) { events.add("download requested"); }
            public void onMessagePlaybackDownloadStarted(WellaNorMessage m) { events.add("download started"); }
            public void onMessagePlaybackDownloadFinished(WellaNorMessage m) { events.add("download finished"); }
        });
    }

    @Test
    public void playsAMessageForItsLengthAndFailsOnOneTheServiceDoesNotHold() throws Exception {
        player.playMessage(message);
        assertTrue(player.isPlaying());
        await("started");
        long started = System.currentTimeMillis();
        await("finished");
        // The third argument is a tolerance, so any length from 3200 to 3800 ms passes for the
        // 3500 ms message.
        assertEquals(3500, System.currentTimeMillis() - started, 300);
        // The list must match exactly: all three download events come before started, and nothing
        // else may appear between them.
        assertEquals(Arrays.asList("download requested", "download started", "download finished", "started",
                "finished"), events);
        assertFalse(player.isPlaying() || player.isPaused());
        assertNull(player.getActiveMessage());

        events.clear();
        // For an id the stub server does not hold, only download requested comes before failed,
        // with no download started.
        message.id = "no-such-message";
        player.playMessage(message);
        await("failed");
        assertEquals(Arrays.asList("download requested", "failed"), events);
    }

    @Test
    public void playsATalkFromWhatThePreStreamReceiverBrought() throws Exception {
        client.setAudioPreStreamEnabled(true);
        // Waiting for CONNECTED first means the talk is sent while the pre-stream receiver is
        // listening.
        TestSupport.waitFor(() -> client.getOptimisticReceiver().receiver.getConnectionState() == WellaNorConnectionState.CONNECTED);
        String dispatch = voice.channels(c -> c.name.equals("Dispatch")).get(0).id;
        assertEquals(201, VoiceTesting.talk(voice.users("jcarter").get(0).id, dispatch, "streamed", 500, p -> { }));
        // The service forgets the talk: it can only be played from the pre-stream.
        StubServer.reset();
        message.id = "streamed";
        player.playMessage(message);
        await("finished");
        // Unlike the first test, no download events appear, because playback starts from what the
        // receiver brought.
        assertEquals(Arrays.asList("started", "finished"), events);
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        player.playMessage(message);
        await("started");
        player.pause();
        await("paused");
        assertTrue(player.isPaused());
        // While paused, 1.2 s of real time passes and the main looper is drained, yet no finished
        // event may have been posted.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("finished"));

        player.resume();
        await("resumed");
        assertTrue(player.isPlaying());
        // After stop, the test waits up to 500 ms for finished, and then the player must be
        // neither playing nor paused.
        player.stop();
        TestSupport.waitFor(500, () -> events.contains("finished"));
        assertFalse(player.isPlaying() || player.isPaused());
    }

    @Test
    public void timeoutStopsAMessageThatHasNotStarted() throws Exception {
        // The timeout is in milliseconds and matches the 1000 ms clock advance below.
        player.setTimeout(1000L);
        // Holding the main queue's lock keeps the engine's events back until the timeout is due.
        synchronized (Looper.getMainLooper().getQueue()) {
            player.playMessage(message);
            Thread.sleep(200);
            // Advancing the shadow clock by the full timeout makes it due, and idle runs it while
            // the engine's events are still held back by the lock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, finished must arrive within 500 ms and the player must no
        // longer be playing.
        TestSupport.waitFor(500, () -> events.contains("finished"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void aLateEndOfTheStoppedMessageLeavesTheNextOnesTimeout() throws Exception {
        // This is the same setup as the timeout test, except that a first message is started and
        // stopped just before.
        player.setTimeout(1000L);
        player.playMessage(message);
        await("started");
        player.stop();
        // The stopped message's end waits on the main queue while the next message is played.
        Thread.sleep(200);
        WellaNorMessage next = new WellaNorMessage();
        next.id = voice.messages(voice.channels(c -> c.name.equals("Dispatch")).get(0)).stream()
                .filter(m -> m.duration == 2.0f).findFirst().get().id;
        events.clear();
        synchronized (Looper.getMainLooper().getQueue()) {
            player.playMessage(next);
            Thread.sleep(200);
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test requires a finished event within 500 ms of releasing the queue, with events
        // cleared before the next message was played.
        TestSupport.waitFor(500, () -> events.contains("finished"));
    }

    @Test
    public void aListenerRemovedWhileItsCallbackIsOnItsWayDoesNotCrash() throws Exception {
        player.playMessage(message);
        // The download-requested hook is invoked directly and the listener is removed right after
        // it. settle lets any pending callback run, and the test passes only if nothing throws.
        player.onDownloadRequested(message.id);
        player.setPlayerEventListener(null);
        TestSupport.settle();
    }

    @Test
    public void passesOnlyTheFourStreamTypes() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[] {AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_RING,
                AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC}) {
            // STREAM_ALARM, set right after each accepted stream, must have no effect: the focus
            // request still carries the stream that was set first.
            player.setPlaybackStream(stream);
            player.setPlaybackStream(AudioManager.STREAM_ALARM);
            events.clear();
            player.playMessage(message);
            await("started");
            // The last audio focus request seen by the shadow AudioManager shows which stream
            // playback used.
            assertEquals(stream, shadowOf(audio).getLastAudioFocusRequest().streamType);
            player.stop();
            // Each round waits for finished after stop, so the next playMessage starts from an
            // idle player.
            await("finished");
        }
    }
}
