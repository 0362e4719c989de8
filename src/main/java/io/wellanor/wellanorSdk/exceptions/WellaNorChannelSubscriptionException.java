/*
 * Distinct API failure type; the code and message come unchanged from WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelSubscriptionException extends WellaNorApiException {

    public WellaNorChannelSubscriptionException(Response<?> response) {
        super(response);
    }
}
