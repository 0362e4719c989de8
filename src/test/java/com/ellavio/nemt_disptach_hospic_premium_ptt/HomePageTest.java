/*
 * Robolectric tests of the home page against the stub backend: the clock-in button and its running
 * timer, the clock state read on each poll, text messages sent to dispatch, and dispatch messages
 * that arrive by push. Tests change fields of StubServer.state() directly and then wait with
 * idleFor/waitFor until the screen shows the new state. Push payloads are built with push() and
 * handed straight to MyFirebaseMessagingService. The service keeps them in the "gcmmsg" value as
 * "text,hh:mm:ss" entries joined by '^'. A later poll shows each entry as a chat bubble and
 * empties that value, and lastBubble reads a view inside the newest bubble.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.fcm.MyFirebaseMessagingService;
import com.ellavio.nemt_disptach_hospic_premium_ptt.fcm.UserSessionManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.DispatchState;
import stubserver.StubServer;

/**
 * Robolectric runs the activities, services and views on the JVM, so no device or emulator is
 * needed.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins after freshStart.
        TestSupport.freshStart();
    }

    /**
     * Reads the arguments in pairs, key then value: push("message", "x") gives a bundle with
     * message=x. An odd number of arguments makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** A text of the last bubble in the chat, null when that bubble has no such view. */
    private static String lastBubble(MainFragmentActivity main, int id) {
        LinearLayout chat = main.findViewById(R.id.chatMessagesLinearLayout);
        // Index count - 1 is the newest bubble. On an empty chat getChildAt returns null, and the
        // findViewById call then throws NullPointerException.
        TextView view = chat.getChildAt(chat.getChildCount() - 1).findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void clockInRunsTheTimerAndClockOutStopsIt() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("jcarter", "drive1002").get();
        DispatchState.Driver driver = StubServer.state().driver("1002");

        main.findViewById(R.id.checkInCheckOutButton).performClick();
        // The label names the next action, so it reads "Clock Out" once the driver is clocked in.
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.checkInTimeTV).equals("Clock Out"));
        assertTrue(driver.clockedIn);
        // Sleeps just over a second of real time and then idles a second, so the counter has
        // ticked at least once. The regex accepts 00:00:01 to 00:00:09.
        Thread.sleep(1100);
        TestSupport.idleFor(1000);
        assertTrue(TestSupport.text(main, R.id.currentCheckInTimeTV).matches("00:00:0[1-9]"));

        main.findViewById(R.id.checkInCheckOutButton).performClick();
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.checkInTimeTV).equals("Clock In"));
        // Clocking out must clear clockedIn and also record clockedOutAt on the stub driver.
        assertTrue(!driver.clockedIn && driver.clockedOutAt != null);
    }

    @Test
    public void eachPollAppliesTheBackendClockState() throws Exception {
        ActivityController<MainFragmentActivity> controller = TestSupport.openMain("jcarter", "drive1002");
        MainFragmentActivity main = controller.get();
        DispatchState.Driver driver = StubServer.state().driver("1002");

        // The flag is changed on the stub with no click, so the label can only follow it by
        // reading the backend.
        driver.clockedIn = true;
        // Idles 20 s so that a poll falls inside the wait.
        TestSupport.idleFor(20000);
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.checkInTimeTV).equals("Clock Out"));

        driver.clockedIn = false;
        // The pause/resume cycle is relied on to read the backend again without waiting for the
        // timer.
        controller.pause().resume();
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.checkInTimeTV).equals("Clock In"));
    }

    @Test
    public void messageToDispatchIsSentAndShownAsTheDriversBubble() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();

        // The comma and the ampersand must reach the server and the bubble unchanged.
        TestSupport.type(main, R.id.userEnterdMessageTV, "Running late, 10 min & counting");
        main.findViewById(R.id.messageSendButton).performClick();
        // The first wait is for the request to reach the server, the second for the bubble to be
        // drawn.
        TestSupport.waitFor(() -> StubServer.state().messages().size() == 1);
        TestSupport.waitFor(() -> lastBubble(main, R.id.userMessageTV) != null);

        assertEquals("Running late, 10 min & counting", StubServer.state().messages().get(0).text);
        assertEquals("Running late, 10 min & counting", lastBubble(main, R.id.userMessageTV));
        assertEquals("Aisha Khan", lastBubble(main, R.id.tv_dname));
        // The bubble time is 12-hour clock, for example "09:05 PM".
        assertTrue(lastBubble(main, R.id.tv_datetime).matches("\\d\\d:\\d\\d [AP]M"));
        // The input field is empty after a successful send.
        assertEquals("", TestSupport.text(main, R.id.userEnterdMessageTV));
    }

    @Test
    public void emptyMessageSendsNothing() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();
        // Counts the bubbles before the click, so the check below is relative to that count.
        int bubbles = ((LinearLayout) main.findViewById(R.id.chatMessagesLinearLayout)).getChildCount();

        main.findViewById(R.id.messageSendButton).performClick();
        // Lets any queued work finish before asserting that nothing was sent or added.
        TestSupport.settle();

        assertEquals(0, StubServer.state().messages().size());
        assertEquals(bubbles, ((LinearLayout) main.findViewById(R.id.chatMessagesLinearLayout)).getChildCount());
    }

    @Test
    public void dispatchMessageIsShownWithItsTimeOnTheNextPollAndCleared() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();

        // Calls onMessageReceived on a service built by Robolectric, the same entry point a real
        // push uses.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push("message", "Pick up Mr. Hill, gate 3"));
        // The message is stored at once, before any poll, as text, a comma and a two-digit
        // hh:mm:ss time.
        assertTrue(new UserSessionManager().getmsg(main, "gcmmsg").matches("Pick up Mr. Hill, gate 3,\\d\\d:\\d\\d:\\d\\d"));
        TestSupport.idleFor(20000);
        TestSupport.waitFor(() -> "Pick up Mr. Hill, gate 3".equals(lastBubble(main, R.id.adminMessageTV)));

        assertTrue(lastBubble(main, R.id.tv_datetime).matches("\\d\\d:\\d\\d [AP]M"));
        // Once shown, the stored value is emptied.
        assertEquals("", new UserSessionManager().getmsg(main, "gcmmsg"));
    }

    @Test
    public void aCaretInADispatchMessageKeepsTheMessagesReadable() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        // A '^' inside the text collides with the '^' that separates stored entries, as the last
        // test shows.
        service.onMessageReceived(push("message", "Gate ^3 closed"));
        service.onMessageReceived(push("message", "Use gate 4"));
        TestSupport.idleFor(20000);
        TestSupport.waitFor(() -> "Use gate 4".equals(lastBubble(main, R.id.adminMessageTV)));

        LinearLayout chat = main.findViewById(R.id.chatMessagesLinearLayout);
        // The second-to-last bubble holds the first message with its caret turned into U+02C6. So
        // the two messages stay separate bubbles, and neither is split at the caret.
        assertEquals("Gate \u02C63 closed", ((TextView) chat.getChildAt(chat.getChildCount() - 2).findViewById(R.id.adminMessageTV)).getText().toString());
        assertEquals("", new UserSessionManager().getmsg(main, "gcmmsg"));
    }

    @Test
    public void pushServiceAppendsDispatchMessagesAndLeavesVoicePushesToTheSdk() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(push("message", "First"));
        // A push with an event key and no message key adds no entry to gcmmsg.
        service.onMessageReceived(push("event", "message.posted", "data", "{}"));
        service.onMessageReceived(push("message", "Second"));

        // Expected value: "First,hh:mm:ss^Second,hh:mm:ss", with no third entry for the event push
        // in between.
        assertTrue(new UserSessionManager().getmsg(service, "gcmmsg").matches("First,[\\d:]{8}\\^Second,[\\d:]{8}"));
    }
}
