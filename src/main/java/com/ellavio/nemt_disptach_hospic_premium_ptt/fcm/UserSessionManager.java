/*
 * Reads and writes single string values in one private preferences file. A missing key reads as an
 * empty string, not null. setmsg uses commit, so the write reaches disk before the method returns.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {

    private static final String PREFS_NAME = "com.ellavio.nemt_disptach_hospic.session";

    public String getmsg(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public void setmsg(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
