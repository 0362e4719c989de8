/*
 * Catchable subtype of WellaNorApiException with no added fields or behaviour.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateMessageException extends WellaNorApiException {

    public WellaNorUpdateMessageException(Response<?> response) {
        super(response);
    }
}
