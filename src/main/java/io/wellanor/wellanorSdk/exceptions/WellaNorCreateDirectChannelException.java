/*
 * Distinct catchable API failure, built from the response exactly as its parent builds it.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateDirectChannelException extends WellaNorApiException {

    public WellaNorCreateDirectChannelException(Response<?> response) {
        super(response);
    }
}
