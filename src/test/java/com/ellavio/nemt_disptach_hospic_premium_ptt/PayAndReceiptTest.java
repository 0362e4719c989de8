/*
 * Robolectric tests of the pay summary and fuel receipt pages against the stub backend. pull()
 * fakes the pull-to-refresh drag. takePhoto() stands in for a camera app: it writes a JPEG to the
 * uri the app supplies and returns RESULT_OK. fill() types the three receipt fields. The tests
 * check the pay figures and their refresh, that a refresh failing after the activity is destroyed
 * is dropped, and the upload and validation of fuel receipts.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayAndReceiptTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    /**
     * Fakes a downward drag. Touch-down is at y=10, then 15 moves from y=40 to y=880 in 60-pixel
     * steps, then touch-up at y=900. Event times follow y, so the whole gesture spans 1000 ms.
     */
    private static void pull(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 900; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    @Test
    public void paySummaryShowsTheFiguresAndPullingRefreshesThem() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("jcarter", "drive1002").get();
        main.findViewById(R.id.payDetaliesScreenIB).performClick();
        // Waits for the first load of the figures before reading them.
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.currentPay_totalHours).equals("28"));

        // TestSupport.text joins several views' texts with single spaces. Here 28 h × $18.75 gives
        // $525.00.
        assertEquals("28 0 $18.75 $525.00 19 240", TestSupport.text(main, R.id.currentPay_totalHours, R.id.currentPay_overTimeHours,
                R.id.currentPay_hourlyRate, R.id.currentPay_payableAmount, R.id.currentPay_cr_runs, R.id.currentPay_cr_miles));
        assertEquals("42 2 $843.75 36 455", TestSupport.text(main, R.id.lastPay_totalHours, R.id.lastPay_overTimeHours,
                R.id.lastPay_payableAmount, R.id.lastPay_last_runs, R.id.lastPay_last_miles));
        // 7.5 h × $18.75 = 140.625, which is shown rounded as $140.63.
        assertEquals("7.5 0 $140.63 Pending 6 70", TestSupport.text(main, R.id.yesterday_hours, R.id.yesterday_overTimeHours,
                R.id.yesterday_amount, R.id.yesterday_status, R.id.yesterday_pr_runs, R.id.yesterday_pr_miles));
        // The period label reads as two dd-dd-yyyy dates joined by " to ".
        assertTrue(TestSupport.text(main, R.id.currentPayPeriodLabeldate).matches("\\d\\d-\\d\\d-\\d{4} to \\d\\d-\\d\\d-\\d{4}"));

        // Only the stub's hours change here. A pull must fetch them again.
        StubServer.state().driver("1002").pay.current.totalhours = "30";
        pull(main.findViewById(R.id.pull_refresh_scrollview));
        TestSupport.idleFor(1000);
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.currentPay_totalHours).equals("30"));
        // 30 × $18.75 = $562.50, so the amount follows the new hours.
        assertEquals("$562.50", TestSupport.text(main, R.id.currentPay_payableAmount));
    }

    @Test
    public void payRefreshFailingAfterTheAppClosedIsDropped() throws Exception {
        ActivityController<MainFragmentActivity> controller = TestSupport.openMain("jcarter", "drive1002");
        MainFragmentActivity main = controller.get();
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.currentPay_totalHours).equals("28"));
        // a backend that takes the connection and answers nothing, until it goes away
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is on a system-chosen loopback port with a backlog of 1. Connections are
            // accepted but never answered, so the refresh hangs with its dialog showing.
            UserDataSingleton.getInstance(main).domain = "localhost:" + silent.getLocalPort();
            pull(main.findViewById(R.id.pull_refresh_scrollview));
            TestSupport.idleFor(1000);
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
            // The activity is destroyed while the request is still open. Closing the socket at the
            // end of the try block then makes the request fail.
            controller.pause().stop().destroy();
        }
        // Passes if, within 20 s, the failed request closes the dialog even though its activity is
        // gone.
        TestSupport.waitFor(20000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the photo button and answers as the camera does: a picture written to the given uri, then OK. */
    private static void takePhoto(MainFragmentActivity main) throws Exception {
        // Registers a made-up activity that accepts ACTION_IMAGE_CAPTURE in the DEFAULT category,
        // so the app's camera intent resolves.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);

        main.findViewById(R.id.uploadReciptIB).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The app supplies the output uri. Its authority must equal the package name, so the photo
        // goes to the app's own provider.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getPackageName(), output.getAuthority());
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // Writes a 64×48 JPEG at quality 90 to that uri, as a camera would.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns RESULT_OK with no data intent, so the app finds the picture through the uri
        // alone.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    private static void fill(MainFragmentActivity main, String gallons, String price, String mileage) {
        // Types gallons, price per gallon and mileage into the three receipt fields, in that
        // order.
        TestSupport.type(main, R.id.totalGallonET, gallons);
        TestSupport.type(main, R.id.pricePerGallonET, price);
        TestSupport.type(main, R.id.currentVehicleMillageET, mileage);
    }

    @Test
    public void fuelReceiptWithPhotoIsUploadedAndTheFormCleared() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();
        main.findViewById(R.id.recipetScreenIB).performClick();

        takePhoto(main);
        fill(main, "12.5", "3.89", "48211");
        main.findViewById(R.id.submitButton).performClick();
        // First waits for the upload to reach the server, then for the form to be cleared.
        TestSupport.waitFor(() -> StubServer.state().receipts().size() == 1);
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.totalGallonET).isEmpty());

        DispatchState.Receipt receipt = StubServer.state().receipts().get(0);
        // Joins the driver id, gallons, price and mileage into one string; the values arrive
        // exactly as typed.
        assertEquals("1003 12.5 3.89 48211", receipt.driverID + " " + receipt.total_galon + " " + receipt.price_per_galon
                + " " + receipt.current_vehicle_milage);
        // The uploaded receipt carries non-empty image bytes.
        assertTrue(receipt.image.length > 0);
        // Two empty fields joined with a space give " ".
        assertEquals(" ", TestSupport.text(main, R.id.pricePerGallonET, R.id.currentVehicleMillageET));

        fill(main, "10", "3.90", "48400");
        main.findViewById(R.id.submitButton).performClick();
        // A second submit without a new photo is refused, so each photo serves one upload only.
        assertEquals("Kindly select Receipt Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiptWithAMissingFieldShowsItsToastAndSendsNothing() throws Exception {
        MainFragmentActivity main = TestSupport.openMain("akhan", "drive1003").get();

        // An empty price fails validation before anything is sent.
        fill(main, "12.5", "", "48211");
        main.findViewById(R.id.submitButton).performClick();
        assertEquals("Kindly enter valid text is Required feilds", ShadowToast.getTextOfLatestToast());
        // Lets queued work finish so the zero count is not just an upload still in flight.
        TestSupport.settle();
        assertEquals(0, StubServer.state().receipts().size());
    }
}
