/*
 * Adds only a distinct type on top of WellaNorApiException's status and body message.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateChannelException extends WellaNorApiException {

    public WellaNorCreateChannelException(Response<?> response) {
        super(response);
    }
}
