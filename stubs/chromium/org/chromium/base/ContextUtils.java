// A plain stand-in for the SDK's trimmed copy of Chromium's base ContextUtils, which can't be had here: it holds the application context.
package org.chromium.base;

import android.content.Context;

public class ContextUtils {

    private static Context sApplicationContext;

    public static void initApplicationContext(Context appContext) {
        sApplicationContext = appContext;
    }

    public static Context getApplicationContext() {
        if (sApplicationContext == null) {
            throw new IllegalStateException("The application context has not been set.");
        }
        return sApplicationContext;
    }
}
