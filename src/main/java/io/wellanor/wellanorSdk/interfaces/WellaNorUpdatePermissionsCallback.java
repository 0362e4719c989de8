/*
 * Callback for a permissions update; its only argument is a WellaNorException.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorUpdatePermissionsCallback {

    void onPermissionsUpdated(WellaNorException e);
}
