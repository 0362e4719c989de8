/*
 * A typed API failure whose code and message come from WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorDeleteMessageException extends WellaNorApiException {

    public WellaNorDeleteMessageException(Response<?> response) {
        super(response);
    }
}
