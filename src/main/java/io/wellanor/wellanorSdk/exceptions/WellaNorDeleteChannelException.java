/*
 * Catchable subtype of WellaNorApiException with no added fields or behaviour.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorDeleteChannelException extends WellaNorApiException {

    public WellaNorDeleteChannelException(Response<?> response) {
        super(response);
    }
}
