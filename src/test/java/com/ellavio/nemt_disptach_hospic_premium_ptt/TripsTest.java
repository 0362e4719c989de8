/*
 * Drives the trip screens end to end against the server replacement. Each test signs driver 1003
 * in, opens the main screen and reads the today and next-day schedule fragments through their list
 * adapters. A trip is opened by clicking its row, taking the intent the click recorded and
 * building SchedualDetailActivity from it while the main activity is paused and stopped; back()
 * waits for the trip screen to finish, then restarts the main screen. Results are checked on
 * screen (texts, visible buttons, toasts) and in the server state, which some tests edit first to
 * set up a case.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.text;
import static com.ellavio.nemt_disptach_hospic_premium_ptt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.SignatureActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.ScheduleListAdapter;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.NextScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.ScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.CallDetailSingleton;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * list() compares classes with ==, so TODAY never matches a NextScheduleScreenFragment even
     * though that class extends ScheduleScreenFragment.
     */
    private static final Class<ScheduleScreenFragment> TODAY = ScheduleScreenFragment.class;
    private static final Class<NextScheduleScreenFragment> NEXT = NextScheduleScreenFragment.class;

    /**
     * Main screen from the latest signIn; open() pauses and stops it, and back() restarts and
     * resumes it around each trip screen.
     */
    private ActivityController<MainFragmentActivity> main;

    @Before
    public void startServer() throws Exception {
        TestSupport.freshStart();
        // The selected trip and this static flag outlive a test, so both are put back before each
        // test to keep an earlier test's trip and flag from leaking in.
        CallDetailSingleton.getInstance().setSchedualObjectDataModel(null);
        SchedualDetailActivity.CheckCurrentTripstatus = true;
    }

    /** Signs in as akhan (driver 1003, no push-to-talk), clocked in or out by dispatch; waits for today's list. */
    private void signIn(boolean clockedIn) throws InterruptedException {
        // The clock-in state is set on the server before sign-in. The wait then requires the app
        // to have stored the same value under UserClockIn, because rows alone can appear before
        // that preference is written.
        StubServer.state().driver("1003").clockedIn = clockedIn;
        main = TestSupport.openMain("akhan", "drive1003");
        waitFor(() -> rows(TODAY) > 0
                && clockedIn == main.get().getSharedPreferences("com.ellavio.nemt_disptach_hospic", 0).getBoolean("UserClockIn", false));
    }

    /**
     * Finds the fragment of exactly that class in the main activity's fragment manager and unwraps
     * the pull-to-refresh view to its inner ListView; if the page is missing, it fails with an
     * AssertionError naming the class.
     */
    private ListView list(Class<? extends ScheduleScreenFragment> page) {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f.getClass() == page) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
            }
        }
        throw new AssertionError(page);
    }

    private ScheduleListAdapter adapter(Class<? extends ScheduleScreenFragment> page) {
        // The ListView's adapter is a HeaderViewListAdapter; getWrappedAdapter returns the app's
        // ScheduleListAdapter, whose counts and positions leave out header rows.
        return (ScheduleListAdapter) ((HeaderViewListAdapter) list(page).getAdapter()).getWrappedAdapter();
    }

    private int rows(Class<? extends ScheduleScreenFragment> page) {
        return adapter(page).getCount();
    }

    /**
     * Linear search by trip id; returns -1 when the trip is not listed, which the tests use to
     * wait for a trip to leave a list. adapter() is looked up again on each pass, so a reloaded
     * adapter is seen.
     */
    private int row(Class<? extends ScheduleScreenFragment> page, String tdid) {
        for (int i = 0; i < rows(page); i++) {
            if (((SchedualObjectDataModel) adapter(page).getItem(i)).tdid.equals(tdid)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the trip's row and opens the trip screen the tap starts. */
    private SchedualDetailActivity open(Class<? extends ScheduleScreenFragment> page, String tdid) throws InterruptedException {
        // The list may still be loading or reloading after back(), so the row is awaited before
        // clicking.
        waitFor(() -> row(page, tdid) >= 0);
        ListView list = list(page);
        // ListView positions count header views but adapter positions do not, so the header count
        // is added; with one header, adapter row 1 is clicked at position 2.
        list.performItemClick(null, list.getHeaderViewsCount() + row(page, tdid), 0);
        // Under Robolectric the click only records the intent, so the test checks that it targets
        // the trip screen and builds that activity itself.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SchedualDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Mirrors the lifecycle of an activity covered by another one; back() must follow later to
        // bring the main screen back to resumed.
        main.pause().stop();
        return Robolectric.buildActivity(SchedualDetailActivity.class, intent).setup().get();
    }

    /** Back on the main screen once the trip screen closed. */
    private void back(Activity closed) throws InterruptedException {
        // Closing only marks the activity as finishing; waiting on that flag lets the server reply
        // that triggers the close run first.
        waitFor(closed::isFinishing);
        main.restart().resume();
    }

    private static boolean shown(View view) {
        // Checks only the view's own visibility, unlike isShown(), so a visible view inside a
        // hidden parent still counts.
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void todayAndNextDayListsShowTheTripsAndOpenThem() throws InterruptedException {
        signIn(true);
        ScheduleListAdapter today = adapter(TODAY);
        // Driver 1003 has three trips today; one row is rendered straight from the adapter so that
        // its five fields can be compared.
        assertEquals(3, today.getCount());
        View rowView = today.getView(row(TODAY, "50302"), null, list(TODAY));
        int[] ids = {R.id.pickupTimeTV, R.id.clientNameTV, R.id.pickupAddressTV, R.id.dropAddressTV, R.id.statusTV};
        String[] values = {"13:40", "Carmen Diaz", "66 Walnut St, Apt 1C, Springfield", "64 River St, Springfield", "New"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], ((TextView) rowView.findViewById(ids[i])).getText().toString());
        }

        SchedualDetailActivity trip = open(TODAY, "50302");
        assertEquals("50302", text(trip, R.id.sd_callIdTV));
        // Opened from TODAY, the selected trip has nextDayTrip false; opened from NEXT below, it
        // is true, so the flag follows the list the row came from.
        assertFalse(CallDetailSingleton.getInstance().getSchedualObjectDataModel().nextDayTrip);
        trip.finish();
        back(trip);
        // Two next-day trips; the deny test below brings this count down to one.
        assertEquals(2, rows(NEXT));
        open(NEXT, "50311");
        assertTrue(CallDetailSingleton.getInstance().getSchedualObjectDataModel().nextDayTrip);
    }

    @Test
    public void acknowledgeAndDenyAreRecordedAndTheListsReload() throws InterruptedException {
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50302");
        // Acknowledge takes trip 50302 from status 9 (the status the refused-update test sees
        // kept) to 5. The toast and the server status are checked after back(), because the screen
        // closes only once the reply arrives.
        trip.findViewById(R.id.callAcknowledgeButton).performClick();
        back(trip);
        assertEquals("Call status updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("5", StubServer.state().trip("50302").status);
        // The list reloads asynchronously, so the item reaching status 5 is awaited rather than
        // asserted.
        waitFor(() -> "5".equals(((SchedualObjectDataModel) adapter(TODAY)
                .getItem(row(TODAY, "50302"))).status));

        trip = open(NEXT, "50311");
        // Deny on a next-day trip clears its driver on the server, so the reloaded NEXT list
        // shrinks from two rows to one.
        trip.findViewById(R.id.callCancelButton).performClick();
        back(trip);
        assertNull(StubServer.state().trip("50311").driver);
        waitFor(() -> rows(NEXT) == 1);
    }

    @Test
    public void tripScreenShowsTheTrip() throws InterruptedException {
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50302");
        int[] ids = {R.id.sd_appTimeTV, R.id.sd_callIdTV, R.id.sd_loadedMilesTV, R.id.sd_tripTypeTV, R.id.sd_tripDateTV,
                R.id.sd_clientNameTV, R.id.sd_pickupTimeTV, R.id.sd_clientLocationTV, R.id.sd_clientAddressTV,
                R.id.sd_pickupPhoneTV, R.id.sd_clientPhoneTV, R.id.pickupInstrTV, R.id.sd_dropTimeTV,
                R.id.sd_dropLocationTV, R.id.sd_dropAddressTV, R.id.sd_destinationPhoneTV, R.id.sd_dropInstrTV,
                R.id.sd_weightTV, R.id.sd_vehiclePrefTV, R.id.sd_tripremarksTV};
        // Expected values follow the order of ids. The trip date is computed from today's date in
        // MM-dd-yyyy, so the check holds on any day.
        String[] values = {"02:30 PM", "50302", "B", "Wheelchair",
                LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd-yyyy")), "Carmen Diaz", "13:40", "Residence",
                "66 Walnut St, Apt 1C, Springfield", "555-0322", "555-0321", "Side door", "02:20 PM",
                "Springfield Cardiology", "64 River St, Springfield", "555-0194", "Second floor", "165 lbs",
                "Wheelchair", "Bring the ramp"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], text(trip, ids[i]));
        }
        assertTrue(shown(trip.findViewById(R.id.leg_id_layout)));
        int[] boxes = {R.id.sd_stretcherCB, R.id.sd_doubleStretcherCB, R.id.sd_bariatricStretcherCB, R.id.sd_escortCB,
                R.id.sd_wheelChairCB, R.id.sd_doubleWheelChairCB, R.id.sd_oxygenCB};
        String checked = "";
        for (int box : boxes) {
            // Each box adds 1 if checked and 0 if not, in the order of boxes; 0001100 means only
            // escort and wheelchair are ticked.
            checked += ((CheckBox) trip.findViewById(box)).isChecked() ? "1" : "0";
        }
        assertEquals("0001100", checked);
        // A trip at status 9 shows Acknowledge and Deny but no Update.
        assertEquals("AD", buttons(trip));
    }

    /** Presses Update on a trip at status 5, 2 or 10, answers "picked" and returns what the update started. */
    private Intent pickUp(SchedualDetailActivity trip, String comment) throws InterruptedException {
        // Ticking paperwork and medication while leaving the belongings box alone is sent as yes,
        // no, yes, which the next test checks.
        trip.findViewById(R.id.callUpdateButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.radio_picked).performClick();
        dialog.findViewById(R.id.paperWorkCheckBox).performClick();
        dialog.findViewById(R.id.medicationCheckBox).performClick();
        ((EditText) dialog.findViewById(R.id.commentsBoxET)).setText(comment);
        // The dialog's confirm button uses the same id as the trip screen's Acknowledge button;
        // searching the dialog finds the dialog's own button.
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        waitFor(trip::isFinishing);
        // The intent started by the picked update, which is the signature screen.
        return shadowOf(trip).getNextStartedActivity();
    }

    @Test
    public void statusDialogSendsPickedWithTheAnswersAndOpensTheSignature() throws InterruptedException {
        signIn(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.78);
        here.setLongitude(-89.65);
        // A GPS fix is simulated before the trip opens so the update can send it; 39.78 and -89.65
        // come back as the lati and langi strings.
        shadowOf((LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        SchedualDetailActivity trip = open(TODAY, "50301");
        // Trip 50301 starts at status 2 and picked takes it to 6.
        Intent signature = pickUp(trip, "Patient & aide ready");

        assertEquals("Call status updated.", ShadowToast.getTextOfLatestToast());
        DispatchState.Trip sent = StubServer.state().trip("50301");
        assertEquals("6", sent.status);
        DispatchState.StatusUpdate update = sent.updates.get(0);
        assertEquals("Patient & aide ready", update.comments);
        assertEquals("39.78", update.lati);
        assertEquals("-89.65", update.langi);
        // The timestamp depends on the clock, so only its local yyyy-MM-dd HH:mm:ss shape is
        // checked.
        assertTrue(update.timestamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("yes no yes", update.paperwork + " " + update.personal_belonging + " " + update.medication);
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertEquals("1003 localhost 50301", signature.getStringExtra("DriverId") + " "
                + signature.getStringExtra("DomainUrl") + " " + signature.getStringExtra("TripId"));
    }

    @Test
    public void dropPatientSendsStatus4AndCancelClosesTheScreen() throws InterruptedException {
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50303");
        trip.findViewById(R.id.callUpdateButton).performClick();
        // Cancel on the confirmation closes the trip screen without an update, so trip 50303 stays
        // at status 6.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        back(trip);
        assertEquals("6", StubServer.state().trip("50303").status);

        trip = open(TODAY, "50303");
        trip.findViewById(R.id.callUpdateButton).performClick();
        // At status 6, Update asks for a drop confirmation instead of opening the status dialog.
        // Confirming sends 4 both as the status and as the update's tripstatus, and the trip
        // leaves today's list.
        AlertDialog drop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are going to drop patient at assigned location", shadowOf(drop).getMessage().toString());
        drop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(trip);
        DispatchState.Trip sent = StubServer.state().trip("50303");
        assertEquals("4", sent.status);
        assertEquals("4", sent.updates.get(0).tripstatus);
        waitFor(() -> row(TODAY, "50303") < 0);
    }

    /**
     * Replays one stroke: ACTION_DOWN at the first x,y pair, ACTION_MOVE for each further pair,
     * then ACTION_UP back at the first point. For 10,10,60,40,120,20 the moves go to 60,40 and
     * 120,20 at event times 2 and 4, and the up goes to 10,10 at time 6. xy needs at least one
     * pair.
     */
    private static void draw(View pad, float... xy) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, xy.length, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
    }

    @Test
    public void signatureIsDrawnClearedAndSubmitted() throws InterruptedException {
        signIn(true);
        // pickUp supplies the signature intent with its driver, domain and trip extras.
        Intent intent = pickUp(open(TODAY, "50301"), "");
        SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        View pad = ((FrameLayout) screen.findViewById(R.id.signatureContainer)).getChildAt(0);
        draw(pad, 10, 10, 60, 40, 120, 20);
        // Clearing after a stroke leaves the pad empty, so Submit is refused with a toast and the
        // screen stays open.
        screen.findViewById(R.id.clearButton).performClick();
        screen.findViewById(R.id.submitButton).performClick();
        assertEquals("Kindly sign before submitting", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        draw(pad, 20, 30, 80, 90, 140, 40);
        screen.findViewById(R.id.submitButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Signature uploaded.", ShadowToast.getTextOfLatestToast());
        byte[] png = StubServer.state().trip("50301").signature;
        Bitmap signed = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The uploaded PNG decodes to the pad's own width and height.
        assertEquals(pad.getWidth() + "x" + pad.getHeight(), signed.getWidth() + "x" + signed.getHeight());
    }

    @Test
    public void tripContactsOpenTheDialerAndNavigation() throws InterruptedException {
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50301");
        int[] ids = {R.id.sd_clientPhoneTV, R.id.sd_pickupPhoneTV, R.id.sd_destinationPhoneTV, R.id.sd_clientAddressTV,
                R.id.sd_dropAddressTV};
        String[] uris = {"tel:555-0311", "tel:555-0163", "tel:555-0312", "google.navigation:q=19 Lake Dr, Springfield",
                "google.navigation:q=810 Hill Rd, Springfield"};
        for (int i = 0; i < ids.length; i++) {
            trip.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(trip).getNextStartedActivity();
            // The first three ids are phone numbers and start ACTION_DIAL with a tel: URI; the
            // last two are addresses and start ACTION_VIEW with a navigation query.
            assertEquals(i < 3 ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getData().toString());
        }
    }

    /** The trip screen's buttons that show: U update, A acknowledge, D deny. */
    private static String buttons(Activity trip) {
        return (shown(trip.findViewById(R.id.callUpdateButton)) ? "U" : "")
                + (shown(trip.findViewById(R.id.callAcknowledgeButton)) ? "A" : "")
                + (shown(trip.findViewById(R.id.callCancelButton)) ? "D" : "");
    }

    /**
     * Opens, reads and closes one trip, leaving the main screen resumed for the next call.
     */
    private String buttonsOf(Class<? extends ScheduleScreenFragment> page, String tdid) throws InterruptedException {
        SchedualDetailActivity trip = open(page, tdid);
        String shown = buttons(trip);
        trip.finish();
        back(trip);
        return shown;
    }

    @Test
    public void tripButtonsFollowTheStatusAndNextDayTripsOnlyAcceptOrDeny() throws InterruptedException {
        signIn(true);
        // 50301 at status 2 shows only Update, next-day 50311 offers Acknowledge and Deny, and
        // next-day 50312 shows no buttons.
        assertEquals("U", buttonsOf(TODAY, "50301"));
        assertEquals("AD", buttonsOf(NEXT, "50311"));
        assertEquals("", buttonsOf(NEXT, "50312"));
    }

    @Test
    public void notClockedInTheTripScreenSaysSoAndOffersNoUpdate() throws InterruptedException {
        signIn(false);
        // When the driver is not clocked in, today's trip shows no buttons and a toast asks them
        // to clock in; next-day trips show none either.
        assertEquals("", buttonsOf(TODAY, "50302"));
        assertEquals("You have to ClockIn First, For update call status.", ShadowToast.getTextOfLatestToast());
        assertEquals("", buttonsOf(NEXT, "50311"));
    }

    @Test
    public void statusDialogOffersTheNextStepsOfEachStatus() throws InterruptedException {
        // Set on the server before sign-in so the lists load them: 50302 at 5 and 50303 at 10.
        StubServer.state().trip("50302").status = "5";
        StubServer.state().trip("50303").status = "10";
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50302");
        trip.findViewById(R.id.callUpdateButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // At 5 only arrived is shown, and it is preselected with the picked options hidden;
        // confirming moves the trip to 10.
        assertTrue(shown(dialog.findViewById(R.id.radio_arrived)) && !shown(dialog.findViewById(R.id.radio_picked)));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_arrived)).isChecked());
        assertFalse(shown(dialog.findViewById(R.id.pickedStatusOptionsLinearLayout)));
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        back(trip);
        assertEquals("10", StubServer.state().trip("50302").status);

        trip = open(TODAY, "50303");
        trip.findViewById(R.id.callUpdateButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // At 10 arrived is disabled and picked is preselected with its options shown. Choosing not
        // at home hides the options and sends 7 with no paperwork answer, and the trip leaves the
        // list.
        assertFalse(dialog.findViewById(R.id.radio_arrived).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_picked)).isChecked());
        assertTrue(shown(dialog.findViewById(R.id.pickedStatusOptionsLinearLayout)));
        dialog.findViewById(R.id.radio_notAtHome).performClick();
        assertFalse(shown(dialog.findViewById(R.id.pickedStatusOptionsLinearLayout)));
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        back(trip);
        assertEquals("7", StubServer.state().trip("50303").status);
        assertNull(StubServer.state().trip("50303").updates.get(0).paperwork);
        waitFor(() -> row(TODAY, "50303") < 0);

        trip = open(TODAY, "50301");
        trip.findViewById(R.id.callUpdateButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // At 2 nothing is preselected, so confirming without a choice only shows a toast and the
        // server keeps status 2.
        assertFalse(((RadioButton) dialog.findViewById(R.id.radio_picked)).isChecked());
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        waitFor(() -> "Select a status".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", StubServer.state().trip("50301").status);
    }

    @Test
    public void refusedUpdatesKeepTheTripScreenOpen() throws InterruptedException {
        signIn(true);
        SchedualDetailActivity trip = open(TODAY, "50302");
        // The trip is reassigned on the server after the screen opened, so the acknowledge is
        // refused; the screen stays open and the status stays 9.
        StubServer.state().trip("50302").driver = "1002";
        trip.findViewById(R.id.callAcknowledgeButton).performClick();
        String refused = "Call status not updated.Kindly go back and refresh call schedule list";
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trip.isFinishing());
        assertEquals("9", StubServer.state().trip("50302").status);
        trip.finish();
        back(trip);

        trip = open(TODAY, "50303");
        // The screen loaded the trip at 6, so Update still asks to confirm a drop, but the server,
        // now at 10, refuses it and keeps 10.
        StubServer.state().trip("50303").status = "10";
        trip.findViewById(R.id.callUpdateButton).performClick();
        // Clears earlier toasts so the identical refusal toast from the first half cannot satisfy
        // the wait below.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trip.isFinishing());
        assertEquals("10", StubServer.state().trip("50303").status);
    }

    @Test
    public void anEmptyDayShowsNoSchedule() throws InterruptedException {
        // With both next-day trips unassigned, the next-day list is empty and the app shows No
        // Schedule Available.
        StubServer.state().trip("50311").driver = null;
        StubServer.state().trip("50312").driver = null;
        signIn(true);
        waitFor(() -> ShadowToast.showedToast("No Schedule Available"));
        assertEquals(0, rows(NEXT));
    }
}
