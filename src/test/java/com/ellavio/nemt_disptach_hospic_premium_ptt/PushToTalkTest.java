/*
 * Robolectric tests of push-to-talk, with the voice client signed in as driver 1001 from the
 * sign-in screen. openHome opens the main screen and waits for the client to be ready. reset stops
 * playback and only then resets the client. talk() holds the in-ear button down for a given time
 * and checks the recorder state and the mic icon at press and release. The tests cover uploading a
 * talk and rejecting it with a wrong secret. They also cover another user's live talk shown on all
 * pages, and playing messages from a broadcast or from the history list.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.settle;
import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static io.wellanor.wellanorSdk.VoiceTesting.listeners;
import static io.wellanor.wellanorSdk.VoiceTesting.subscribed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MassegeListActivity;
import com.google.gson.Gson;

import io.wellanor.wellanorSdk.VoiceTesting;
import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.WellaNorMessagePlayer;
import io.wellanor.wellanorSdk.WellaNorMessageRecorder;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Push-to-talk from LoginActivity, signed in as driver 1001: talk, hear another driver, play a message again. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {

    /**
     * Voice side of the stub server; each test instance gets it when the instance is created.
     */
    private final VoiceState voice = StubServer.voice();
    private MainFragmentActivity main;
    private VoiceState.Channel dispatch;
    private WellaNorMessagePlayer player;

    @Before
    public void openHome() throws Exception {
        TestSupport.freshStart();
        // Picks the channel named "Dispatch". get(0) throws if the stub has no such channel.
        dispatch = voice.channels(c -> c.name.equals("Dispatch")).get(0);
        LoginActivity login = TestSupport.signInWithVoice();
        // The main screen is built from the intent the sign-in started, as in the app.
        main = Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Waits until no listener slot is null and the current user is subscribed before any test
        // talks or listens.
        waitFor(() -> !listeners().contains(null) && subscribed(WellaNorClient.getInstance().getCurrentUser().id));
        player = WellaNorClient.getInstance().getMessagePlayer();
    }

    @After
    public void reset() throws InterruptedException {
        // Stops playback and waits until it has ended, so Reset runs with nothing playing.
        player.stop();
        waitFor(() -> !player.isPlaying());
        WellaNorClient.Reset();
    }

    private WellaNorMessage talk(WellaNorMessageRecorder recorder, long millis) throws InterruptedException {
        View button = main.findViewById(R.id.inear_btn);
        ImageView mic = main.findViewById(R.id.img_mack_show);
        // Touch-down starts recording and turns the mic icon red. The icon is checked by the
        // resource id it was created from.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(recorder.isRecording());
        assertEquals(R.drawable.mic_red, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // Takes the active message during recording, because it is not read after release.
        WellaNorMessage message = recorder.getActiveMessage();
        // The hold time in real milliseconds becomes the message length; talk(recorder, 0)
        // releases at once.
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(recorder.isRecording());
        assertEquals(R.drawable.mic, shadowOf(mic.getDrawable()).getCreatedFromResId());
        return message;
    }

    @Test
    public void holdingTheTalkButtonUploadsTheMessageToTheChannelAndAWrongSignatureFails() throws Exception {
        WellaNorMessageRecorder recorder = WellaNorClient.getInstance().getMessageRecorder();
        main.findViewById(R.id.talkBtn).performClick();
        WellaNorMessage sent = talk(recorder, 1000);
        // The upload is done when the stub holds the message and the pending queue is empty.
        waitFor(() -> voice.message(sent.id) != null && recorder.getPendingUploadMessagesQueue().isEmpty());
        VoiceState.Message stored = voice.message(sent.id);
        assertEquals("mlopez voice " + dispatch.id, stored.user.name + " " + stored.type + " " + stored.channel_id);
        // A 1000 ms hold gives a duration of 1.0 s ± 0.2, and the server's copy matches it within
        // 0.01.
        assertEquals(1.0f, sent.duration, 0.2f);
        assertEquals(sent.duration, stored.duration, 0.01f);
        assertTrue(recorder.getFailedUploadMessagesQueue().isEmpty());
        settle();
        // The user's own talk shows no "speaking" label, and nothing is left playing.
        assertEquals(View.GONE, main.findViewById(R.id.userCallTv).getVisibility());
        assertNull(player.getActiveMessage());

        // Changing appSecret in the live configuration makes the next upload fail. That message
        // reaches the failed queue and never the stub.
        WellaNorClient.getInstance().getConfiguration().appSecret = "not the app's secret";
        WellaNorMessage refused = talk(recorder, 0);
        waitFor(() -> refused.equals(recorder.getFailedUploadMessagesQueue().peek()));
        assertNull(voice.message(refused.id));
    }

    @Test
    public void anotherDriversTalkIsHeardOnEveryPageWhileItLasts() throws Exception {
        // Collects the userCallTv label from each of the 5 page fragments.
        List<TextView> labels = main.getSupportFragmentManager().getFragments().stream()
                .map(page -> (TextView) page.getView().findViewById(R.id.userCallTv)).collect(Collectors.toList());
        assertEquals(5, labels.size());
        // Another user talks on the dispatch channel for 2000 ms on a separate thread. The integer
        // result is checked once the talk ends.
        FutureTask<Integer> james = new FutureTask<>(() -> VoiceTesting.talk(voice.users("jcarter").get(0).id, dispatch.id,
                "from-james", 2000, p -> { }));
        new Thread(james).start();

        // While the other user is talking, every page shows the label, the talk button is disabled
        // and the player holds that message.
        waitFor(() -> labels.stream().allMatch(label -> label.getVisibility() == View.VISIBLE));
        for (TextView label : labels) {
            assertEquals("James Carter is speaking", label.getText().toString());
        }
        assertFalse(main.findViewById(R.id.inear_btn).isEnabled());
        assertEquals("from-james", player.getActiveMessage().id);
        // The task is not done yet, so playback happens during the talk, not after it.
        assertFalse("heard only once the talk ended", james.isDone());

        // After the talk, every label is hidden and the talk button is enabled again.
        waitFor(() -> labels.stream().noneMatch(label -> label.getVisibility() == View.VISIBLE));
        assertTrue(main.findViewById(R.id.inear_btn).isEnabled());
        assertEquals(201, (int) james.get());
        assertEquals(2.0f, voice.message("from-james").duration, 0.01f);
    }

    @Test
    public void aBroadcastMessageAndATappedVoiceMessagePlayButATextMessageDoesNot() throws Exception {
        List<VoiceState.Message> seeded = voice.messages(dispatch);
        // Round-trips the stub's record through Gson to get a WellaNorMessage with the same
        // fields.
        WellaNorMessage james = new Gson().fromJson(new Gson().toJson(seeded.get(1)), WellaNorMessage.class);
        // Sends the message as an extra of a MESSAGE_POST broadcast; the player must start on it.
        main.sendBroadcast(new Intent("io.wellanor.voicelayersdksample.intent.MESSAGE_POST").putExtra("message", james));
        waitFor(() -> player.isPlaying() && james.id.equals(player.getActiveMessage().id));

        main.findViewById(R.id.voice_history).performClick();
        // The history button starts MassegeListActivity, which is built here from the intent the
        // main screen started.
        ListView list = Robolectric.buildActivity(MassegeListActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.lvMessages);
        waitFor(() -> list.getAdapter() != null);
        // List position 1 plays seeded.get(2), so list positions do not match seeded indices.
        list.performItemClick(null, 1, 0);
        waitFor(() -> seeded.get(2).id.equals(player.getActiveMessage().id));
        // Tapping position 0 leaves seeded.get(2) as the active message.
        list.performItemClick(null, 0, 0);
        assertEquals(seeded.get(2).id, player.getActiveMessage().id);
    }
}
