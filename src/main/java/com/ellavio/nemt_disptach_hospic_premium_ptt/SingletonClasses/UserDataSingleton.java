/*
 * A lazily created, process-wide copy of the signed-in driver's stored profile, read from private
 * shared preferences: the code, names, domain and login flag. The fields are loaded once at
 * creation, so after the preferences change, updateObjectOnLogin must be called again or
 * getInstance keeps returning the old values. Missing keys read as empty strings and false.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataSingleton {

    private static UserDataSingleton instance;

    private Context context;
    public boolean isLoggedIn;
    public String drv_code;
    public String fname;
    public String lname;
    public String domain;

    private UserDataSingleton(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to the
        // Activity that first created it.
        this.context = context.getApplicationContext();
        updateObjectOnLogin();
    }

    public static synchronized UserDataSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new UserDataSingleton(context);
        }
        return instance;
    }

    public void updateObjectOnLogin() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
        drv_code = sharedPref.getString("QST_DRIVER_CODE", "");
        fname = sharedPref.getString("QST_DRIVER_F_NAME", "");
        lname = sharedPref.getString("QST_DRIVER_L_NAME", "");
        domain = sharedPref.getString("QST_DRIVER_DOMAIN", "");
        isLoggedIn = sharedPref.getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
    }
}
