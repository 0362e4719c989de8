/*
 * Typed API failure whose code and message come unchanged from WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateChannelException extends WellaNorApiException {

    public WellaNorUpdateChannelException(Response<?> response) {
        super(response);
    }
}
