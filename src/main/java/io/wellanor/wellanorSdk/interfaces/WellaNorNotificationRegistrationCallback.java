/*
 * Reports registering, which passes the token back, and unregistering, which passes only an
 * exception argument.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorNotificationToken;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorNotificationRegistrationCallback {

    void onNotificationTokenRegistered(WellaNorNotificationToken token, WellaNorException e);

    void onNotificationTokenUnregistered(WellaNorException e);
}
