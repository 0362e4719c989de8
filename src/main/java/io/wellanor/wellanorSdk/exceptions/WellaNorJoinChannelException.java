/*
 * Adds only a distinct type to WellaNorApiException's status code and message.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorJoinChannelException extends WellaNorApiException {

    public WellaNorJoinChannelException(Response<?> response) {
        super(response);
    }
}
