/*
 * Reports that a password reset request finished, with only an exception argument for a failure.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorPasswordResetCallback {

    void onPasswordResetComplete(WellaNorException e);
}
