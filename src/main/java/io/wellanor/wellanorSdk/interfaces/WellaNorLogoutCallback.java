/*
 * Reports logout completion with only an exception argument for a failure.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorLogoutCallback {

    void onLogoutComplete(WellaNorException e);
}
