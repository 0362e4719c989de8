/*
 * Robolectric tests of the sign-in screen against the stub backend. They cover a successful
 * sign-in with a vehicle, reopening while signed in, a wrong password, and location turned off.
 * They also cover remember-me filling the fields on the next start. start() builds a fresh sign-in
 * activity through setup(), so each call gives the activity as a user would first see it.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;

import io.wellanor.wellanorSdk.WellaNorClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DispatchState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void signInWithAVehicleSavesTheDriverRegistersThePushIdAndOpensTheMainScreen() throws Exception {
        LoginActivity login = TestSupport.signIn("akhan", "drive1003");

        DispatchState.Driver driver = StubServer.state().driver("1003");
        // The push id is registered asynchronously, so the test waits for it before reading the
        // other driver fields.
        TestSupport.waitFor(() -> driver.regId != null);
        assertTrue(driver.signedIn);
        // The driver is tied to vehicle 7, and the vehicle field shows its label with the plate in
        // brackets.
        assertEquals("7", driver.vehicle.id);
        assertEquals("Ambulatory Van ( NV-2041 )", TestSupport.text(login, R.id.userVehicalET));
        UserDataSingleton user = UserDataSingleton.getInstance(login);
        // Called before the singleton's fields are read below.
        user.updateObjectOnLogin();
        assertTrue(user.isLoggedIn);
        // Joins the code, first name, last name and domain into one string.
        assertEquals("1003 Aisha Khan localhost", user.drv_code + " " + user.fname + " " + user.lname + " " + user.domain);
        assertTrue(login.getSharedPreferences("member", 0).getString("membername", "").contains("Maria Lopez"));
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A sign-in through this path leaves the voice client uninitialized.
        assertFalse(WellaNorClient.isInitialized());
    }

    @Test
    public void reopeningWhileSignedInGoesStraightToTheMainScreen() throws Exception {
        TestSupport.openMain("akhan", "drive1003");

        // Opening the screen again while signed in forwards to the main screen and finishes.
        LoginActivity again = start();

        assertEquals(MainFragmentActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsInvalidAndStays() throws Exception {
        // The password belongs to a different code, so the backend refuses it.
        LoginActivity login = TestSupport.signIn("akhan", "drive1001");

        assertEquals("Invalid User ID/PASSWORD", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused sign-in leaves driver 1003 signed out on the server.
        assertFalse(StubServer.state().driver("1003").signedIn);
    }

    @Test
    public void locationOffShowsEnableGpsAndAsksNothing() throws Exception {
        LoginActivity login = start();
        // Turns off the GPS provider before the login click.
        shadowOf((LocationManager) login.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.type(login, R.id.userDomainET, "localhost");

        login.findViewById(R.id.loginButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable GPS", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens the system location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
        // The vehicle field stays hidden, so the form never got past the GPS check.
        assertFalse(login.findViewById(R.id.userVehicalET).isShown());
    }

    @Test
    public void rememberMeFillsTheFieldsOnTheNextStartOnlyWhileChecked() throws Exception {
        LoginActivity login = start();
        TestSupport.type(login, R.id.userDomainET, "localhost");
        TestSupport.type(login, R.id.userNameET, "akhan");
        TestSupport.type(login, R.id.userPasswordET, "drive1003");
        ((CheckBox) login.findViewById(R.id.rememberMeCheckButton)).setChecked(true);
        // Signs in with remember-me checked, which saves the three fields.
        login.findViewById(R.id.loginButton).performClick();

        LoginActivity next = start();
        // The next start fills domain, user and password from the saved values and keeps the box
        // checked.
        assertEquals("localhost akhan drive1003", TestSupport.text(next, R.id.userDomainET, R.id.userNameET, R.id.userPasswordET));
        assertTrue(((CheckBox) next.findViewById(R.id.rememberMeCheckButton)).isChecked());

        ((CheckBox) next.findViewById(R.id.rememberMeCheckButton)).setChecked(false);
        next.findViewById(R.id.loginButton).performClick();
        // After signing in unchecked, the next start shows three empty fields, which join into two
        // spaces.
        assertEquals("  ", TestSupport.text(start(), R.id.userDomainET, R.id.userNameET, R.id.userPasswordET));
    }
}
