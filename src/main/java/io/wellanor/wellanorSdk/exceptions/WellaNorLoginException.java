/*
 * Distinct API failure type, built from the response exactly like its parent.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorLoginException extends WellaNorApiException {

    public WellaNorLoginException(Response<?> response) {
        super(response);
    }
}
