/*
 * Subtype of WellaNorApiException that adds nothing but its type for callers to catch.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelAccessException extends WellaNorApiException {

    public WellaNorChannelAccessException(Response<?> response) {
        super(response);
    }
}
