/*
 * Single callback that takes a registration's name, email and a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorRegistrationCallback {

    void onRegistrationComplete(String name, String email, WellaNorException e);
}
