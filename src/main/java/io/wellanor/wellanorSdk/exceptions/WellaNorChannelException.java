/*
 * Separate catchable type, with the same status code and message as its parent.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelException extends WellaNorApiException {

    public WellaNorChannelException(Response<?> response) {
        super(response);
    }
}
