/*
 * Adds nothing to WellaNorApiException except a type that callers can catch on its own.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateChannelUserException extends WellaNorApiException {

    public WellaNorUpdateChannelUserException(Response<?> response) {
        super(response);
    }
}
