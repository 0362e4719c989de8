/*
 * Distinct type whose status code and message come from WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateUserException extends WellaNorApiException {

    public WellaNorUpdateUserException(Response<?> response) {
        super(response);
    }
}
