/*
 * Catchable subtype of WellaNorApiException carrying its parent's code and message.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorMessageException extends WellaNorApiException {

    public WellaNorMessageException(Response<?> response) {
        super(response);
    }
}
