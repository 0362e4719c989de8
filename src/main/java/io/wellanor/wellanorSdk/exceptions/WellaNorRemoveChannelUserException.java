/*
 * Separate catchable type carrying WellaNorApiException's status code and message, with nothing
 * added.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorRemoveChannelUserException extends WellaNorApiException {

    public WellaNorRemoveChannelUserException(Response<?> response) {
        super(response);
    }
}
