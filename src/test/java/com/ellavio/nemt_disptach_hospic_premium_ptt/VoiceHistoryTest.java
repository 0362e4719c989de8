/*
 * Checks the voice side after sign-in: the voice session, the listeners the home screen registers,
 * the channel the history button opens, the history rows, the retry of a failed channel fetch, and
 * signing in again after a restart. Each test starts from a fresh process state with a fixed
 * default time zone, so history times format the same way everywhere. @After resets the voice
 * client and restores the zone. Expected times are formatted from the server's own message
 * timestamps.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static io.wellanor.wellanorSdk.VoiceTesting.listeners;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MassegeListActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.MessageListAdapter;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.HomeScreenFragment;
import com.google.gson.Gson;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import stubserver.VoiceState;

/** Job 12 of the voice SDK, in the app: voice sign-in, the home page's channel and listeners, the voice history. */
@RunWith(RobolectricTestRunner.class)
public class VoiceHistoryTest {

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        TestSupport.freshStart();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
    }

    @After
    public void reset() {
        WellaNorClient.Reset();
        TimeZone.setDefault(zone);
    }

    @Test
    public void voiceSignInTheHomeChannelAndTheHistoryWithRealNamesAndLocalTimes() throws Exception {
        LoginActivity login = TestSupport.signInWithVoice();
        WellaNorClient client = WellaNorClient.getInstance();
        assertEquals("mlopez", client.getCurrentUser().name);
        // Clearing both listeners makes the check below prove that the home screen registers its
        // own; every registered listener must be declared inside HomeScreenFragment.
        client.setMessageEventListener(null);
        client.setConnectionListener(null);

        Intent main = shadowOf(login).getNextStartedActivity();
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        // The wait ends once no listener slot is null.
        waitFor(() -> !listeners().contains(null));
        for (Object listener : listeners()) {
            assertEquals(HomeScreenFragment.class, listener.getClass().getEnclosingClass());
        }
        home.findViewById(R.id.voice_history).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The history button passes the channel as an extra, here Dispatch.
        assertEquals("Dispatch", ((WellaNorChannel) opened.getExtras().get("channel")).name);

        ListView list = Robolectric.buildActivity(MassegeListActivity.class, opened).setup().get().findViewById(R.id.lvMessages);
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.message_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.message_subtitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.message_time)).getText());
        }
        // Rows show the four server messages in reverse order, so row 0 matches index 3. Voice
        // rows read Voice Message with the sender's full name, and text rows show the text with
        // Dispatch.
        List<VoiceState.Message> seeded = StubServer.voice().messages(StubServer.voice().channel(
                ((WellaNorChannel) opened.getExtras().get("channel")).id));
        // Formats in the default zone set in @Before, the same zone the adapter uses for local
        // times.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(List.of(
                "Maria, your 11:00 pickup is ready early | Dispatch | " + local.format(new Date(seeded.get(3).created)),
                "Voice Message | Maria Lopez | " + local.format(new Date(seeded.get(2).created)),
                "Voice Message | James Carter | " + local.format(new Date(seeded.get(1).created)),
                "Route 9 is closed at Elm St, use Harbor Rd | Dispatch | " + local.format(new Date(seeded.get(0).created))),
                rows);
    }

    @Test
    public void withoutSavedNamesARowShowsTheSenderAndATimeWithoutMillisecondsAsSent() {
        // A voice message with only a user name and an ISO time; with no saved member names, the
        // row shows the name and the time string as sent.
        WellaNorMessage message = new Gson().fromJson(
                "{\"type\":\"voice\",\"user\":{\"name\":\"jcarter\"},\"created_at\":\"2026-12-17T16:05:00Z\"}", WellaNorMessage.class);
        Context app = RuntimeEnvironment.getApplication();
        View row = new MessageListAdapter(app, new ArrayList<>(List.of(message))).getView(0, null, new ListView(app));
        assertEquals("jcarter 2026-12-17T16:05:00Z", ((TextView) row.findViewById(R.id.message_subtitle)).getText() + " "
                + ((TextView) row.findViewById(R.id.message_time)).getText());
    }

    @Test
    public void voiceHistoryOpensTheDriversChannelWhereverItIsListed() throws Exception {
        // the driver's channel is Night Shift, listed after Dispatch, which he also belongs to
        StubServer.state().driver("1001").chanel_name = "Night Shift";
        // Points the driver's record at the later-listed channel and adds the driver as its
        // member, so the history must pick the channel by name, not by list position.
        StubServer.voice().channels(c -> c.name.equals("Night Shift")).get(0).members.add(StubServer.voice().users("mlopez").get(0).id);
        LoginActivity login = TestSupport.signInWithVoice();
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> !listeners().contains(null));

        home.findViewById(R.id.voice_history).performClick();
        assertEquals("Night Shift", ((WellaNorChannel) shadowOf(home).getNextStartedActivity().getExtras().get("channel")).name);
    }

    private static long failedChannelFetches() {
        // Counts log entries with that tag and message; the test below counts each one as a failed
        // channel fetch.
        return ShadowLog.getLogsForTag("sdbbcxcxx").stream().filter(log -> log.msg.equals("lllll")).count();
    }

    @Test
    public void aFailedChannelFetchIsRetriedAfterAPauseNotAtOnce() throws Exception {
        // A voice password the voice server does not accept makes the channel fetch fail.
        StubServer.state().driver("1001").voice_layer_password = "not the voice password";
        TestSupport.openMain("mlopez", "drive1001");
        waitFor(() -> failedChannelFetches() > 0);
        // Two settle rounds give any immediate retry time to show up; the count must still be 1.
        TestSupport.settle();
        TestSupport.settle();
        assertEquals(1, failedChannelFetches());

        // Moving the looper clock on by 5 s runs the delayed retry, which fails a second time.
        TestSupport.idleFor(5000);
        waitFor(() -> failedChannelFetches() == 2);
    }

    @Test
    public void reopeningTheAppSignsInToVoiceAgain() throws Exception {
        TestSupport.signInWithVoice();
        String token = WellaNorClient.getInstance().getSessionToken();
        // Resetting the client and dropping the singletons stands in for a new process. Creating
        // LoginActivity must then open a new voice session whose token differs from the old one
        // and is known to the server.
        WellaNorClient.Reset();
        TestSupport.dropSingletons();
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(WellaNorClient::isUserSessionActive);
        assertEquals("mlopez", WellaNorClient.getInstance().getCurrentUser().name);
        assertNotEquals(token, WellaNorClient.getInstance().getSessionToken());
        assertNotNull(StubServer.voice().session(WellaNorClient.getInstance().getSessionToken()));
    }
}
