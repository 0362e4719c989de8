/*
 * Robolectric check of a freshly built sign-in screen. The domain, user name and password fields
 * are EditTexts, remember-me is a CheckBox, the login button is visible, and the vehicle field is
 * gone before any sign-in.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void loginActivityShowsTheSignInForm() {
        // setup() drives create, start, resume and visible, so these visibilities are the ones
        // first shown to the user.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.userDomainET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.userNameET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.userPasswordET) instanceof EditText);
        assertTrue(activity.findViewById(R.id.rememberMeCheckButton) instanceof CheckBox);
        Button login = activity.findViewById(R.id.loginButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.userVehicalET).getVisibility());
    }
}
