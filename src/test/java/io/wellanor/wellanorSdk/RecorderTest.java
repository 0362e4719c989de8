/*
 * Records messages to a channel through the signed-in client's recorder and checks the recorder
 * events, recorded by name, along with the pending and failed upload queues. The server URL system
 * property points at a port with nothing answering, so uploads end in UPLOAD_FAIL with a code; one
 * test puts back the saved URL to reach the stub server. listen and restore save and reinstate
 * that property around each test, and failed messages are discarded at the end of each test.
 */
package io.wellanor.wellanorSdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException;
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class RecorderTest extends SignedInTest {

    WellaNorMessageRecorder recorder;
    String serverUrl;
    final WellaNorChannel channel = new WellaNorChannel();

    @Before
    public void listen() {
        // No media endpoint answers here.
        serverUrl = System.setProperty("wellanor.serverUrl", "http://localhost:1");
        channel.id = "c1";
        recorder = client.getMessageRecorder();
        recorder.setRecorderEventListener(new WellaNorRecorderEventListener() {
            public void onRecorderEvent(WellaNorRecorderEvent event, WellaNorMessage message) {
                // Events are stored by enum name, and each failure is stored with its error code.
                // The cast assumes every failure is a WellaNorRecorderException.
                events.add(event.name());
            }

            public void onRecordingFailed(WellaNorException e, WellaNorMessage message) {
                events.add("FAIL " + ((WellaNorRecorderException) e).errorCode);
            }

            public void onUploadFailed(WellaNorException e, WellaNorMessage message) {
                events.add("UPLOAD_FAIL " + ((WellaNorRecorderException) e).errorCode);
            }
        });
    }

    @After
    public void restore() {
        if (serverUrl == null) {
            System.clearProperty("wellanor.serverUrl");
        } else {
            System.setProperty("wellanor.serverUrl", serverUrl);
        }
    }

    /**
     * Starts recording on channel, waits for START, and returns the message the recorder created.
     */
    WellaNorMessage record() throws InterruptedException {
        WellaNorMessage message = recorder.startRecording(channel);
        await("START");
        return message;
    }

    @Test
    public void recordsAMessageWhoseFailedUploadIsQueued() throws Exception {
        WellaNorMessage message = record();
        assertTrue(recorder.isRecording());
        // While recording is still running, the message already heads the pending upload queue.
        assertEquals(message, recorder.getPendingUploadMessagesQueue().peek());
        // The 50 ms sleep is why the returned length must be at least 0.05 s.
        Thread.sleep(50);
        float seconds = recorder.stopRecording();
        await("UPLOAD_FAIL 600");
        assertTrue(seconds >= 0.05f);
        // The value stopRecording returns is stored on the message exactly, with zero tolerance.
        assertEquals(seconds, message.duration, 0f);
        assertEquals(Arrays.asList("START", "UPLOAD_START", "FINISH", "UPLOAD_FAIL 600"), events);
        // After the failed upload, the message has moved from the pending queue to the failed one.
        assertTrue(recorder.getPendingUploadMessagesQueue().isEmpty());
        assertEquals(message, recorder.getFailedUploadMessagesQueue().peek());
        assertNull(recorder.getActiveMessage());
        recorder.discardFailedMessage(message);
    }

    @Test
    public void recordsOneMessageAtATimeAndOnlyWithPermission() throws Exception {
        WellaNorMessage message = record();
        // A second start while recording returns null instead of a new message.
        assertNull(recorder.startRecording(channel));
        recorder.stopRecording();
        await("UPLOAD_FAIL 600");
        recorder.discardFailedMessage(message);

        // Dropping RECORD_AUDIO from the app's requested permissions makes the next start return
        // null without recording.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.RECORD_AUDIO)).toArray(String[]::new);
        assertNull(recorder.startRecording(channel));
        assertFalse(recorder.isRecording());
    }

    @Test
    public void failedUploadIsRetriedThenDiscarded() throws Exception {
        WellaNorMessage message = record();
        recorder.stopRecording();
        await("UPLOAD_FAIL 600");
        events.clear();

        // A retry returns true and puts the message back on the pending queue, where it fails
        // again with the same code.
        assertTrue(recorder.uploadFailedMessage(message));
        assertEquals(message, recorder.getPendingUploadMessagesQueue().peek());
        await("UPLOAD_FAIL 600");
        assertEquals(Arrays.asList("UPLOAD_START", "UPLOAD_FAIL 600"), events);
        assertEquals(message, recorder.getFailedUploadMessagesQueue().peek());

        recorder.discardFailedMessage(message);
        assertTrue(recorder.getFailedUploadMessagesQueue().isEmpty());
        // Once the message is discarded, retrying it returns false.
        assertFalse(recorder.uploadFailedMessage(message));
    }

    @Test
    public void uploadTimeoutFailsAMessageThatNeverBeganUploading() throws Exception {
        // With a 5000 ms upload timeout, the failure must be absent at 4900 ms and present after
        // 100 ms more.
        recorder.setUploadTimeout(5000L);
        WellaNorMessage message = record();
        // The upload's connection is refused.
        TestSupport.settle();
        TestSupport.idleFor(4900);
        assertFalse(events.contains("UPLOAD_FAIL 602"));
        TestSupport.idleFor(100);
        assertTrue(events.contains("UPLOAD_FAIL 602"));
        // The cancelled upload may report too, for an id the failure already took off.
        recorder.onUploadFailed(message.id, 600);
        // The late report leaves exactly one copy of the message in the failed queue.
        assertEquals(Arrays.asList(message), new ArrayList<>(recorder.getFailedUploadMessagesQueue()));

        recorder.stopRecording();
        await("FINISH");
        TestSupport.settle();
        // The timeout failure comes before FINISH, because recording goes on until stopRecording.
        assertEquals(Arrays.asList("START", "UPLOAD_START", "UPLOAD_FAIL 602", "FINISH"), events);
        recorder.discardFailedMessage(message);
    }

    @Test
    public void aTalkLongerThanTheUploadTimeoutUploadsWhileTheServiceIsUp() throws Exception {
        // Putting back the saved URL sends the upload to the stub server, and Dispatch is a
        // channel the signed-in mlopez belongs to.
        System.setProperty("wellanor.serverUrl", serverUrl);
        channel.id = voice.channels(c -> c.name.equals("Dispatch")).get(0).id;
        recorder.setUploadTimeout(5000L);
        WellaNorMessage message = record();
        // The upload connects as the recording starts, which takes the message off the timeout wheel.
        TestSupport.settle();
        // 5500 ms is past the 5000 ms upload timeout, yet no failure event may appear.
        TestSupport.idleFor(5500);
        recorder.stopRecording();
        await("UPLOAD_FINISH");
        assertEquals(Arrays.asList("START", "UPLOAD_START", "FINISH", "UPLOAD_FINISH"), events);
        // The stub server now holds the message under the id the recorder gave it.
        assertNotNull(voice.message(message.id));
    }

    @Test
    public void bluetoothScoConnectAndLaterDisconnectResetTheRecorder() throws Exception {
        String action = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
        String extra = "android.media.extra.SCO_AUDIO_STATE";
        WellaNorMessage first = record();
        // On the Android SCO state extra, 0 is SCO_AUDIO_STATE_DISCONNECTED and 1 is
        // SCO_AUDIO_STATE_CONNECTED. A disconnect with no connect before it leaves the recording
        // running.
        app.sendBroadcast(new Intent(action).putExtra(extra, 0));
        TestSupport.settle();
        assertEquals(Arrays.asList("START", "UPLOAD_START"), events);

        app.sendBroadcast(new Intent(action).putExtra(extra, 1));
        // The connect ends the first recording with FINISH and a failed upload.
        await("UPLOAD_FAIL 601");
        assertEquals(Arrays.asList("START", "UPLOAD_START", "FINISH", "UPLOAD_FAIL 601"), events);
        events.clear();

        WellaNorMessage second = record();
        // With SCO connected from before, the later disconnect ends the second recording the same
        // way.
        app.sendBroadcast(new Intent(action).putExtra(extra, 0));
        await("UPLOAD_FAIL 601");
        // Both messages sit in the failed queue, oldest first.
        assertEquals(Arrays.asList(first, second), new ArrayList<>(recorder.getFailedUploadMessagesQueue()));
        recorder.discardFailedMessage(first);
        recorder.discardFailedMessage(second);
    }
}
