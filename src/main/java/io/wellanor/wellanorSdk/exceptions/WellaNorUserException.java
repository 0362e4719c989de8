/*
 * Typed API failure with its parent's code and message.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUserException extends WellaNorApiException {

    public WellaNorUserException(Response<?> response) {
        super(response);
    }
}
