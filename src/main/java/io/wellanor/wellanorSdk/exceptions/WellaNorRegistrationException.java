/*
 * Distinct API failure type, with the status and body handling of WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorRegistrationException extends WellaNorApiException {

    public WellaNorRegistrationException(Response<?> response) {
        super(response);
    }
}
