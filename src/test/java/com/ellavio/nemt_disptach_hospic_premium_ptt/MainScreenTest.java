/*
 * Robolectric tests of the main screen around its pages. They cover the bottom navigation buttons
 * and the Back key, the pay features hidden for one account, and what logout does locally and on
 * the stub server. They also cover the background service, TestServices, and the periodic
 * SchedulerJjob that starts it again. The shadow application kept in app is read to see which
 * service intents were started, one per call.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.SchedulerJjob;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.TestServices;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;

import io.wellanor.wellanorSdk.WellaNorClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Shadow of the application. getNextStartedService removes and returns the oldest
     * started-service intent, so each call consumes one.
     */
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bottomButtonsShowTheirPagesAndBackMovesTheAppToTheBackground() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("jcarter", "drive1002").get();
        ViewPager pager = main.findViewById(R.id.viewpager);

        int[] buttons = {R.id.homeScreenIB, R.id.schedualScreenIB, R.id.payDetaliesScreenIB, R.id.recipetScreenIB, R.id.nextSchedualScreenIB};
        // Goes from the last button down to the first, so each click lands on a new page. The page
        // index equals the button's position, 4 down to 0.
        for (int page = buttons.length - 1; page >= 0; page--) {
            main.findViewById(buttons[page]).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // Back is consumed (returns true) and moves the task to the back without finishing the
        // activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void payButtonAndClockAreHiddenWhenHidepaysummaryIsOne() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();

        // For this account both the pay button and the clock area are gone.
        assertEquals(View.GONE, main.findViewById(R.id.payDetaliesScreenIB).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.clockinbuttonvalue_layout).getVisibility());
        // The pager still has 5 pages, so hiding the pay button does not remove a page.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void logoutSignsOutEverywhereStopsTheBackgroundWorkAndOpensSignIn() throws Exception {
        ActivityController<MainFragmentActivity> controller = TestSupport.openMain("jcarter", "drive1002");
        MainFragmentActivity main = controller.get();
        JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Before logout there is one scheduled job, a held wake lock and a "Start" intent for the
        // service. The getNextStartedService call consumes that intent, so the next call returns
        // "Stop".
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Start", app.getNextStartedService().getAction());

        main.findViewById(R.id.logoutIB).performClick();
        // Logout completes asynchronously, so the activity finishing is the signal to check its
        // effects.
        TestSupport.waitFor(main::isFinishing);

        // Logout must clear each of these: the server's signedIn flag, the singleton, the saved
        // login flag, the voice client user, the job, the service and the wake lock. It then opens
        // sign-in.
        assertFalse(StubServer.state().driver("1002").signedIn);
        assertFalse(UserDataSingleton.getInstance(main).isLoggedIn);
        assertFalse(main.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", 0).getBoolean("QST_DRIVER_LOGGEDIN_STATUS", true));
        assertNull(WellaNorClient.getInstance().getCurrentUser());
        assertEquals(0, jobs.getAllPendingJobs().size());
        assertEquals("Stop", app.getNextStartedService().getAction());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Tears the activity down and idles, so its leftover work runs inside this test.
        controller.pause().stop().destroy();
        TestSupport.idleFor(1000);
        TestSupport.settle();
    }

    @Test
    public void logoutAnswerOtherThanTrueShowsRetryAndStaysSignedIn() throws Exception {
        // signIn returns the sign-in activity. The intent it started is reused below to open the
        // main screen.
        Intent next = shadowOf(TestSupport.signIn("akhan", "drive1003")).getNextStartedActivity();
        // the backend no longer knows this driver's code
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", 0)
                .edit().putString("QST_DRIVER_CODE", "1999").commit();
        // The main screen is built after the saved code changes, so logout runs with code 1999.
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();

        main.findViewById(R.id.logoutIB).performClick();
        // When the logout answer is not true, a "Retry..." toast appears. The screen, session and
        // wake lock stay as they were.
        TestSupport.waitFor(() -> "Retry...".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(main.isFinishing());
        assertTrue(UserDataSingleton.getInstance(main).isLoggedIn);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void testServicesRunsInTheForegroundUntilStopAndTheJobStartsItAgainWhileSignedIn() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();

        Intent start = app.getNextStartedService();
        // Joins the class name and action into one string, so a single assertion checks both.
        assertEquals(TestServices.class.getName() + " Start", start.getComponent().getClassName() + " " + start.getAction());
        // Starts the service by hand with that intent. The arguments are flags 0 and start id 1.
        ServiceController<TestServices> service = Robolectric.buildService(TestServices.class, start).create().startCommand(0, 1);
        // A foreground notification exists, so the service went to the foreground on start.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // A "Stop" intent with start id 2 makes the service stop itself and leave the foreground.
        service.withIntent(new Intent(main, TestServices.class).setAction("Stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).isForegroundStopped());

        JobInfo job = ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        // Job id 1 runs SchedulerJjob every 900000 ms, which is 15 minutes.
        assertEquals(SchedulerJjob.class.getName() + " 900000", job.getService().getClassName() + " " + job.getIntervalMillis());
        // Runs the job by hand while signed in; the JobParameters argument is null here. It must
        // start the service with "Start" again.
        Robolectric.setupService(SchedulerJjob.class).onStartJob(null);
        assertEquals("Start", app.getNextStartedService().getAction());
    }

    @Test
    public void schedulerJobStartsNothingWhileSignedOut() {
        // With no sign-in, the same job call starts no service at all.
        Robolectric.setupService(SchedulerJjob.class).onStartJob(null);

        assertNull(app.getNextStartedService());
    }
}
