/*
 * Same data as WellaNorApiException; only the type differs for catch blocks.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateMessageException extends WellaNorApiException {

    public WellaNorCreateMessageException(Response<?> response) {
        super(response);
    }
}
